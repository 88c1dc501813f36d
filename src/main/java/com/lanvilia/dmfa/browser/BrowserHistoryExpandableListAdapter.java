/*
 * Builds the data behind an expandable history list. The constructor keeps the caller's list of
 * visited sites and sorts a copy of it into date-labelled groups. The list widget then reads
 * groups and children back through the position-based getters. historyCategories holds the group
 * labels in display order, and historyCollections maps each label to its sites; both are filled
 * together, so their sizes match. Tapping a row's delete icon removes the site from both its group
 * and the caller's list, then asks the widget to redraw.
 */
package com.lanvilia.dmfa.browser;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvilia.android.dm.browser.R;
import com.lanvilia.dmfa.browser.structs.VisitedSites;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class BrowserHistoryExpandableListAdapter extends BaseExpandableListAdapter {
	private Context context;
	/**
	 * This is the caller's own list, not a copy, so deletions made through a row's delete icon
	 * remove entries from it directly.
	 */
	ArrayList historyItems;
	/**
	 * Maps each group label to a raw ArrayList of the VisitedSites filed under that label.
	 */
	Map historyCollections;
	/**
	 * Group labels in the order they were first met during grouping; group positions index into
	 * this list.
	 */
	ArrayList historyCategories;

	public BrowserHistoryExpandableListAdapter(Context context,ArrayList historyItems) {
		this.context = context;
		this.historyItems = historyItems;
		createGroups();
		
	}

	/**
	 * Fills both group structures from historyItems, and each site lands in exactly one label. A
	 * time of 0 goes to "...", another year to a month-and-year label, another day of this year to
	 * a day label, and today to that day label plus " - " and the today string. Only the
	 * constructor calls this, so later deletions never regroup the list.
	 */
	@SuppressLint("NewApi")
	private void createGroups() {
		historyCollections = new HashMap();
		historyCategories = new ArrayList();
		Calendar cal = Calendar.getInstance();
		Calendar calTmp = Calendar.getInstance();
		String category = "";

		// Sorting a copy leaves the order of the caller's list unchanged.
		ArrayList ordered = new ArrayList();
		for(int i=0;i<historyItems.size();i++)
			ordered.add(historyItems.get(i));

		// newest visits first
		Collections.sort(ordered,new Comparator<VisitedSites>() {
			@Override
			public int compare(VisitedSites lhs, VisitedSites rhs) {
				// Sorts by time, newest first, so groups are created newest first. Sites with time
				// 0 sort after any positive time, so their "..." group comes after those dated
				// groups.
				if(lhs.lastVisitTime>rhs.lastVisitTime)
					return -1;
				else if(lhs.lastVisitTime<rhs.lastVisitTime)
					return 1;
				else
					return 0;
			}
		});

		for(int i=0;i<ordered.size();i++){

			// Zero marks a site with no recorded visit time; it goes to the "..." group without
			// any date lookup.
			if(((VisitedSites)ordered.get(i)).lastVisitTime==0){
				category = "...";
				if(!historyCollections.containsKey(category)){
					historyCollections.put(category, new ArrayList());
					historyCategories.add(category);
				}
				((ArrayList)historyCollections.get(category)).add(ordered.get(i));
				continue;
			}

			calTmp.setTimeInMillis(((VisitedSites)ordered.get(i)).lastVisitTime);

			// For a year other than the current one, the label is month plus year. MONTH is
			// zero-based, so month index 2 gives the long localized month name plus the year on
			// SDK 9 and up, or "03/" plus the year below SDK 9.
			if(calTmp.get(Calendar.YEAR)!=cal.get(Calendar.YEAR)){
				category = "";
				if(Build.VERSION.SDK_INT>=9)
					category = calTmp.getDisplayName(calTmp.MONTH, calTmp.LONG, Locale.getDefault())+" ";
				else if(calTmp.get(Calendar.MONTH)+1>9)
					category+=(calTmp.get(Calendar.MONTH)+1)+"/";
				else category+="0"+(calTmp.get(Calendar.MONTH)+1)+"/";
				category+=calTmp.get(Calendar.YEAR);
				if(!historyCollections.containsKey(category)){
					historyCollections.put(category, new ArrayList());
					historyCategories.add(category);
				}
				((ArrayList)historyCollections.get(category)).add(ordered.get(i));
				continue;
			}
			// Same year but a different month or day: the label is a two-digit day, then the
			// month, then the year. Day 5 in month index 2 gives "05" + " <month name> " + year,
			// or "05/03/" + year below SDK 9.
			if(calTmp.get(Calendar.MONTH)!=cal.get(Calendar.MONTH) || calTmp.get(Calendar.DAY_OF_MONTH)!=cal.get(Calendar.DAY_OF_MONTH)){
				category = "";
				if(Build.VERSION.SDK_INT>=9)
					category = " "+calTmp.getDisplayName(calTmp.MONTH, calTmp.LONG, Locale.getDefault())+" ";
				else if(calTmp.get(Calendar.MONTH)+1>9)
					category="/"+(calTmp.get(Calendar.MONTH)+1)+"/";
				else category="/0"+(calTmp.get(Calendar.MONTH)+1)+"/";
				// Days below 10 get a leading zero, so every label starts with a two-digit day.
				if(calTmp.get(Calendar.DAY_OF_MONTH)>9)
					category=calTmp.get(Calendar.DAY_OF_MONTH)+category+(calTmp.get(Calendar.YEAR));
				else category="0"+calTmp.get(Calendar.DAY_OF_MONTH)+category+(calTmp.get(Calendar.YEAR));
				if(!historyCollections.containsKey(category)){
					historyCollections.put(category, new ArrayList());
					historyCategories.add(category);
				}
				((ArrayList)historyCollections.get(category)).add(ordered.get(i));
				continue;
			}
			else{
				// Same year, month and day as the current date: builds the same day label as
				// above, then appends " - " and the localized today string.
				category = "";
				if(Build.VERSION.SDK_INT>=9)
					category = " "+calTmp.getDisplayName(calTmp.MONTH, calTmp.LONG, Locale.getDefault())+" ";
				else if(calTmp.get(Calendar.MONTH)+1>9)
					category="/"+(calTmp.get(Calendar.MONTH)+1)+"/";
				else category="/0"+(calTmp.get(Calendar.MONTH)+1)+"/";
				if(calTmp.get(Calendar.DAY_OF_MONTH)>9)
					category=calTmp.get(Calendar.DAY_OF_MONTH)+category+(calTmp.get(Calendar.YEAR))+" - "+context.getResources().getString(R.string.browser_history_today);
				else category="0"+calTmp.get(Calendar.DAY_OF_MONTH)+category+(calTmp.get(Calendar.YEAR))+" - "+context.getResources().getString(R.string.browser_history_today);
				if(!historyCollections.containsKey(category)){
					historyCollections.put(category, new ArrayList());
					historyCategories.add(category);
				}
				((ArrayList)historyCollections.get(category)).add(ordered.get(i));
				continue;
			}
		}
	}

	@Override
	public VisitedSites getChild(int groupPosition, int childPosition) {
		// Looks up the label by group position, then the site by its position in that label's
		// list; a position out of range throws from ArrayList.get.
		return (VisitedSites)((ArrayList)historyCollections.get(historyCategories.get(groupPosition))).get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Child ids repeat across groups, because each group's children are numbered from 0.
		return childPosition;
	}

	@Override
	public View getChildView(final int groupPosition, final int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		final String webUrl = getChild(groupPosition, childPosition).url;
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// A recycled row view is reused as it is, and every field below is set again on each call
		// so nothing carries over from a previous site.
		if(convertView == null){
			convertView = inflater.inflate(R.layout.browser_history_item_layout, null);
		}

		final TextView mainText = (TextView)convertView.findViewById(R.id.historyDialogMainText);
		TextView historyDialogTitleText = (TextView)convertView.findViewById(R.id.historyDialogTitleText);
		TextView lastVisitTimeText = (TextView)convertView.findViewById(R.id.historyDialogLastVisitTimeText);
		TextView historyDialogHitCountText = (TextView)convertView.findViewById(R.id.historyDialogHitCountText);
		ImageView historyDialogDeleteImg = (ImageView)convertView.findViewById(R.id.historyDialogDeleteImg);
		// A fresh listener is set on every bind, so a recycled row deletes using its current group
		// and child positions.
		historyDialogDeleteImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				ArrayList collection = (ArrayList)historyCollections.get(historyCategories.get(groupPosition));
				// collection.get returns Object, so this calls remove(Object) and drops the first
				// equal entry from the caller's list. It has to run before collection.remove
				// shifts the positions.
				historyItems.remove(collection.get(childPosition));
				collection.remove(childPosition);
				// The group stays even when its list becomes empty, because groups are only built
				// in the constructor.
				BrowserHistoryExpandableListAdapter.this.notifyDataSetChanged();
			}
		});

		mainText.setText(webUrl);
		// The title row is hidden when the title is null or empty.
		if(getChild(groupPosition, childPosition).title != null && !getChild(groupPosition, childPosition).title.equals("") && getChild(groupPosition, childPosition).title.length()>=1){
			historyDialogTitleText.setVisibility(View.VISIBLE);
			historyDialogTitleText.setText(getChild(groupPosition, childPosition).title);			
		}else historyDialogTitleText.setVisibility(View.GONE);

		// A time of 0 means no visit time was recorded, so the time row is hidden.
		if(getChild(groupPosition, childPosition).lastVisitTime==0)
			lastVisitTimeText.setVisibility(View.GONE);
		else{
			lastVisitTimeText.setVisibility(View.VISIBLE);

			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(getChild(groupPosition, childPosition).lastVisitTime);

			// Builds yyyy/MM/dd HH:mm:ss with each field after the year padded to two digits; for
			// example, hour 7, minute 5 and second 30 give "07:05:30".
			String visitDate = "";
			visitDate+=cal.get(Calendar.YEAR);

			// Calendar.MONTH is zero-based
			if(cal.get(Calendar.MONTH)+1>9) visitDate+="/"+(cal.get(Calendar.MONTH)+1)+"/";
			else visitDate+="/0"+(cal.get(Calendar.MONTH)+1)+"/";

			if(cal.get(Calendar.DAY_OF_MONTH)>9) visitDate+=cal.get(Calendar.DAY_OF_MONTH)+" ";
			else visitDate+="0"+cal.get(Calendar.DAY_OF_MONTH)+" ";

			if(cal.get(Calendar.HOUR_OF_DAY)>9) visitDate+=cal.get(Calendar.HOUR_OF_DAY)+":";
			else visitDate+="0"+cal.get(Calendar.HOUR_OF_DAY)+":";

			if(cal.get(Calendar.MINUTE)>9) visitDate+=cal.get(Calendar.MINUTE)+":";
			else visitDate+="0"+cal.get(Calendar.MINUTE)+":";

			if(cal.get(Calendar.SECOND)>9) visitDate+=cal.get(Calendar.SECOND);
			else visitDate+="0"+cal.get(Calendar.SECOND);

			lastVisitTimeText.setText(visitDate);
		}

		// A count of zero hides the row; otherwise the row shows the count followed by " - ".
		if(getChild(groupPosition, childPosition).visitCount==0)
			historyDialogHitCountText.setVisibility(View.GONE);
		else{
			historyDialogHitCountText.setVisibility(View.VISIBLE);
			historyDialogHitCountText.setText(getChild(groupPosition, childPosition).visitCount+" - ");
		}

		return convertView;
	}

	@Override
	public int getChildrenCount(int arg0) {
		return ((ArrayList)historyCollections.get(historyCategories.get(arg0))).size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return historyCategories.get(groupPosition);
	}

	@Override
	public int getGroupCount() {		
		// Equals the number of labels in historyCategories, since both are filled together for
		// each new label.
		return historyCollections.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(final int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		String groupTitle = (String) getGroup(groupPosition);
		if (convertView == null) {
			LayoutInflater infalInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = infalInflater.inflate(R.layout.browser_history_group_title_layout, null);
		}

		TextView historyGroupTitleText = (TextView)convertView.findViewById(R.id.historyGroupTitleText);
		
		// Bold is applied again on each bind, which also covers recycled views.
		historyGroupTitleText.setTypeface(null, Typeface.BOLD);
		historyGroupTitleText.setText(groupTitle);

		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		return false; // ids are positions, which a deletion shifts
	}

	@Override
	public boolean isChildSelectable(int arg0, int arg1) {
		return true;
	}
}
