/*
 * Backs the address bar's drop-down suggestions with rows built from a list of visited sites. The
 * filter keeps entries whose url or title contains the typed text, ignoring case, and always puts
 * a search row for that text first. publishResults copies the result into suggestValues and stores
 * the typed text in searchedTxt, which getView then uses to colour each match. getView draws two
 * kinds of rows: a search row whose right-hand icon cycles the chosen search engine through shared
 * preferences, and history rows that show a visit count and the last visit time.
 */
package com.lanvilia.dmfa.browser;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvilia.android.dm.browser.R;
import com.lanvilia.dmfa.browser.structs.SearchEngineSites;
import com.lanvilia.dmfa.browser.structs.VisitedSites;
import com.lanvilia.dmfa.main.structs.AD;
import com.lanvilia.dmfa.main.structs.ADDef;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class SuggestArrAdapter extends ArrayAdapter {

    /**
     * Obtained from AD.getInstance(context); getView and the filter read resources, preferences
     * and the search-engine lists through it.
     */
    public AD appData;

    /**
     * The same list passed to the ArrayAdapter constructor; the filter scans it and nothing here
     * modifies it.
     */
    ArrayList allValues;
    /**
     * Stays null until a filter result is first published, so getCount returns 0 and no rows show
     * before any text is typed.
     */
    ArrayList suggestValues;
    public SuggestArrAdapter that;
    /**
     * Lowercased text of the last published constraint; while it is empty, highlighted() marks
     * nothing.
     */
    String searchedTxt = "";

    public SuggestArrAdapter(Context context, int textViewRes, ArrayList visOb) {
        super(context, textViewRes, visOb);

        allValues = visOb;
        suggestValues = null;
        this.that = this;

        appData = AD.getInstance(context);
    }

    @Override
    public int getCount() {
        // Counts the filtered rows rather than the base list, so only the current suggestions are
        // shown.
        return (suggestValues != null) ? suggestValues.size() : 0;
    }

    public String getCroppedDomainHash(String dm) {
        // Wraps the string's hashCode in 'a' on both sides, so a hash of -5 gives "a-5a"; null
        // input gives the fixed "a123456789a".
        return (dm != null) ? "a" + Integer.toString(dm.hashCode()) + "a" : "a123456789a";
    }

    @Override
    public Filter getFilter() {

        // Filter calls performFiltering on a worker thread and publishResults on the UI thread, so
        // the adapter's fields change only in publishResults.
        Filter suggestFiltr = new Filter() {


            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults = new FilterResults();

                // For a null constraint the results keep count 0, publishResults then does
                // nothing, and the rows already shown remain.
                if (constraint != null) {

                    // This local shadows the field, so the worker thread never writes searchedTxt.
                    String searchedTxt = constraint.toString().toLowerCase(Locale.ENGLISH);

                    ArrayList foundVals = new ArrayList();
                    // Synthetic first row whose url is the search label plus the typed text;
                    // actionType 1 tells getView to draw it as a search row, and it makes the
                    // count at least 1 for any non-null constraint.
                    VisitedSites vs = new VisitedSites();
                    vs.url = appData.appRes.getString(R.string.search_bar_search) + ": " + constraint.toString();
                    vs.actionType = 1;
                    foundVals.add(vs);

                    if (allValues != null) {
                        for (int i = 0; i < allValues.size(); i++) {
                            // Each entry must be a VisitedSites with a non-null url; the title is
                            // tested only when present, so an entry matches on either field.
                            if (((VisitedSites) allValues.get(i)).url.toLowerCase(Locale.ENGLISH).contains(searchedTxt) ||
                                    (((VisitedSites) allValues.get(i)).title != null) && ((VisitedSites) allValues.get(i)).title.toLowerCase(Locale.ENGLISH).contains(searchedTxt)) {
                                foundVals.add(allValues.get(i));
                            }
                        }
                    }

                    filterResults.values = foundVals;
                    filterResults.count = foundVals.size();
                }
                return filterResults;
            }


            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                if (results != null && results.count > 0) {
                    searchedTxt = constraint.toString().toLowerCase(Locale.ENGLISH); // with the rows it highlights, on the UI thread
                    if (results.values instanceof ArrayList) {
                        // A fresh list each time, so the list the filter returned is not kept as
                        // adapter state.
                        suggestValues = new ArrayList<VisitedSites>();
                        ArrayList vals = (ArrayList) results.values;
                        for (int i = 0; i < results.count; i++) {
                            suggestValues.add(vals.get(i));
                        }
                    }
                    // Runs only when there is a result, which tells the list to redraw from the
                    // new suggestValues.
                    notifyDataSetChanged();
                }
            }
        };
        return suggestFiltr;
    }

    @Override
    public VisitedSites getItem(int position) {
        // Returns null for a position past the end of the filtered list, and also before the first
        // publish.
        return (suggestValues != null && suggestValues.size() > position) ? (VisitedSites) suggestValues.get(position) : null;
    }

    @SuppressLint("NewApi")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row keeps the text, visibility and listeners it had before, so the branches
        // below set every view's state again.
        if (convertView == null) {
            LayoutInflater vi = (LayoutInflater) parent.getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = vi.inflate(R.layout.suggestions_list, null);
        }

        TextView mainText = (TextView) convertView
                .findViewById(R.id.suggestMainTextView);

        String urlRaw = getItem(position).url;

        // Drops the alpha byte and writes six hex digits for the HTML font tag, so colour
        // 0xFF3366CC becomes "#3366CC".
        String foundCol = String.format("#%06X", (0xFFFFFF & appData.appRes.getColor(R.color.c_ld_suggestions_list_item_matched_txt)));

        mainText.setText(Html.fromHtml(highlighted(urlRaw, foundCol)));

        TextView subText = (TextView) convertView
                .findViewById(R.id.suggestSubTextView);

        if (getItem(position).title != null) {
            // The title is shown lowercased while the url keeps its case; highlighted() compares
            // ignoring case, so matches are marked in both.
            subText.setText(Html.fromHtml(highlighted(getItem(position).title.toLowerCase(Locale.ENGLISH), foundCol)));
            subText.setVisibility(TextView.VISIBLE);
        } else {
            subText.setVisibility(TextView.GONE);

        }

        ImageView rightImage = (ImageView) convertView
                .findViewById(R.id.suggestRightImageView);

        LinearLayout bIcon = (LinearLayout) convertView.findViewById(R.id.suggestBrowseHistoryDatas);

        TextView bCount = (TextView) convertView.findViewById(R.id.suggestBrowserHitCount);
        TextView bLastVisit = (TextView) convertView.findViewById(R.id.suggestBrowseLastVisit);


        // actionType 1 marks the synthetic search row; every other value is drawn as a history
        // row.
        if (getItem(position).actionType == 1) {
            rightImage.setImageResource(R.drawable.search_prime);

            if (appData != null) {

                // Index 0 means search in the page; an index k above 0 selects entry k-1 of both
                // searchSites and searchEngineDrawables.
                int selectedSearchSiteIndex = appData.appPrefs.getInt("pref_browser_selected_search_site_index", ADDef.DEFLT_BROWSER_SELECTED_SEARCH_SITE_INDEX);

                // The default search icon stays unless a drawable exists for the chosen engine.
                if (selectedSearchSiteIndex != 0 && appData.searchEngineDrawables.size() > (selectedSearchSiteIndex - 1)) {
                    rightImage.setImageDrawable((Drawable) appData.searchEngineDrawables.get(selectedSearchSiteIndex - 1));
                }

                rightImage.setBackgroundResource(R.drawable.app_ld_button_suggestion_right_image_background);

                rightImage.setClickable(true);
                rightImage.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        if (appData != null) {


                            int selectedSearchSiteIndex = appData.appPrefs.getInt("pref_browser_selected_search_site_index", ADDef.DEFLT_BROWSER_SELECTED_SEARCH_SITE_INDEX);

                            // Steps through 0..searchSites.size() and wraps: with 3 sites, index 3
                            // becomes 4 % 4 = 0, back to in-page search.
                            selectedSearchSiteIndex += 1;
                            selectedSearchSiteIndex = selectedSearchSiteIndex % (appData.searchSites.size() + 1);

                            // The new index is stored before the icon changes, so the long-click
                            // handler and later rows read the updated choice.
                            AD.applyPrefs(appData.appPrefs.edit().putInt("pref_browser_selected_search_site_index", selectedSearchSiteIndex));


                            // writePrefs is called only when a matching drawable exists; the wrap
                            // to 0 just restores the default icon.
                            if (selectedSearchSiteIndex != 0) {
                                if (appData.searchEngineDrawables.size() > (selectedSearchSiteIndex - 1)) {
                                    ((ImageView) v).setImageDrawable((Drawable) appData.searchEngineDrawables.get(selectedSearchSiteIndex - 1));
                                    appData.writePrefs();
                                }
                            } else {
                                ((ImageView) v).setImageResource(R.drawable.search_prime);
                            }


                            // Names the engine now chosen, or the in-page search when the index
                            // has wrapped to 0.
                            if (selectedSearchSiteIndex > 0) {

                                Toast toast = Toast.makeText(appData.appContext, appData.appRes.getString(R.string.search_engine_prefix) + " " + ((SearchEngineSites) appData.searchSites.get(selectedSearchSiteIndex - 1)).name + " " + appData.appRes.getString(R.string.search_engine_postfix), Toast.LENGTH_SHORT);
                                toast.setGravity(Gravity.TOP | Gravity.RIGHT, 0, 0);
                                toast.show();

                            } else {

                                Toast toast = Toast.makeText(appData.appContext, appData.appRes.getString(R.string.search_in_page), Toast.LENGTH_SHORT);
                                toast.setGravity(Gravity.TOP | Gravity.RIGHT, 0, 0);
                                toast.show();
                            }
                        }
                    }
                });

                rightImage.setLongClickable(true);
                // Reports the current choice without changing it.
                rightImage.setOnLongClickListener(new OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {

                        if (appData != null) {


                            int selectedSearchSiteIndex = appData.appPrefs.getInt("pref_browser_selected_search_site_index", ADDef.DEFLT_BROWSER_SELECTED_SEARCH_SITE_INDEX);


                            if (selectedSearchSiteIndex > 0) {

                                Toast toast = Toast.makeText(appData.appContext, appData.appRes.getString(R.string.search_engine_prefix) + " " + ((SearchEngineSites) appData.searchSites.get(selectedSearchSiteIndex - 1)).name + " " + appData.appRes.getString(R.string.search_engine_postfix), Toast.LENGTH_SHORT);
                                toast.setGravity(Gravity.TOP | Gravity.RIGHT, 0, 0);
                                toast.show();

                            } else {

                                Toast toast = Toast.makeText(appData.appContext, appData.appRes.getString(R.string.search_in_page), Toast.LENGTH_SHORT);
                                toast.setGravity(Gravity.TOP | Gravity.RIGHT, 0, 0);
                                toast.show();
                            }
                        }

                        // Returning true consumes the long press, so the click handler does not
                        // also cycle the engine.
                        return true;
                    }
                });

            }
            rightImage.setVisibility(View.VISIBLE);

            bIcon.setVisibility(LinearLayout.GONE);
        } else {
            // A recycled search row may still be clickable with a button background, so both are
            // cleared here.
            rightImage.setImageResource(R.drawable.browser_prime);

            rightImage.setClickable(false);
            rightImage.setLongClickable(false);
            rightImage.setBackgroundColor(Color.TRANSPARENT);

            bIcon.setVisibility(LinearLayout.VISIBLE);

            // With visits, the count replaces the right-hand icon; with none, the block below
            // hides all history fields and shows the icon again.
            if (getItem(position).visitCount > 0) {
                bCount.setText("" + getItem(position).visitCount);
                bCount.setVisibility(TextView.VISIBLE);
                rightImage.setVisibility(View.GONE);

                if (getItem(position).lastVisitTime > 0) {
                    Calendar currDate = Calendar.getInstance();

                    Calendar lastDate = Calendar.getInstance();

                    lastDate.setTimeInMillis(getItem(position).lastVisitTime);


                    // The label gets coarser as the visit gets older: a different year shows the
                    // month and year, another month or day shows day and month, and the same day
                    // shows the time. Fields are padded to two digits.
                    if (lastDate.get(Calendar.YEAR) != currDate.get(Calendar.YEAR)) {

                        bLastVisit.setText((Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD ? lastDate.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault()) + " " : ((lastDate.get(Calendar.MONTH) + 1) > 9 ? (lastDate.get(Calendar.MONTH) + 1) + "/" : "0" + (lastDate.get(Calendar.MONTH) + 1) + "/")) + lastDate.get(Calendar.YEAR));

                    } else if (lastDate.get(Calendar.MONTH) != currDate.get(Calendar.MONTH)) {
                        // Same year but another month: the day padded to two digits, then the
                        // month name, or "/" and a two-digit month before Gingerbread.
                        bLastVisit.setText((lastDate.get(Calendar.DAY_OF_MONTH) > 9 ? lastDate.get(Calendar.DAY_OF_MONTH) + (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD ? " " + lastDate.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault()) : ((lastDate.get(Calendar.MONTH) + 1) > 9 ? "/" + (lastDate.get(Calendar.MONTH) + 1) : "/0" + (lastDate.get(Calendar.MONTH) + 1))) : "0" + lastDate.get(Calendar.DAY_OF_MONTH) + (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD ? " " + lastDate.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault()) : ((lastDate.get(Calendar.MONTH) + 1) > 9 ? "/" + (lastDate.get(Calendar.MONTH) + 1) : "/0" + (lastDate.get(Calendar.MONTH) + 1)))));
                    } else if (lastDate.get(Calendar.DATE) != currDate.get(Calendar.DATE)) {
                        // Same month but another day: the padded day with the month name on
                        // Gingerbread and later.
                        bLastVisit.setText((lastDate.get(Calendar.DAY_OF_MONTH) > 9 ? lastDate.get(Calendar.DAY_OF_MONTH) + (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD ? " " + lastDate.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault()) : ((lastDate.get(Calendar.MONTH) + 1) > 9 ? (lastDate.get(Calendar.MONTH) + 1) + "/" : "0" + (lastDate.get(Calendar.MONTH) + 1) + "/")) : "0" + lastDate.get(Calendar.DAY_OF_MONTH) + (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD ? " " + lastDate.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault()) : ((lastDate.get(Calendar.MONTH) + 1) > 9 ? (lastDate.get(Calendar.MONTH) + 1) + "/" : "0" + (lastDate.get(Calendar.MONTH) + 1) + "/"))));

                    } else {
                        // Same day, so only the time is shown: hour 7 and minute 5 give "07:05".
                        bLastVisit.setText((lastDate.get(Calendar.HOUR_OF_DAY) > 9 ? lastDate.get(Calendar.HOUR_OF_DAY) + ":" : "0" + lastDate.get(Calendar.HOUR_OF_DAY) + ":") + (lastDate.get(Calendar.MINUTE) > 9 ? lastDate.get(Calendar.MINUTE) : "0" + lastDate.get(Calendar.MINUTE)));

                    }

                    bLastVisit.setVisibility(TextView.VISIBLE);
                } else {
                    bLastVisit.setVisibility(TextView.GONE);
                }
            } else {
                // Resets every history field, since a recycled row may have shown them.
                bCount.setVisibility(View.GONE);
                rightImage.setVisibility(View.VISIBLE);
                bLastVisit.setVisibility(TextView.GONE);
                bIcon.setVisibility(LinearLayout.GONE);
            }
        }
        return convertView;
    }

    // text shown as plain text, with each part that matches the searched text (in any case) in the found colour
    private String highlighted(String text, String foundCol) {
        StringBuilder html = new StringBuilder();
        int start = 0;
        // With an empty searchedTxt the loop never runs, and the whole text is returned encoded
        // with no highlight.
        for (int i = 0; searchedTxt.length() > 0 && i + searchedTxt.length() <= text.length(); i++) {
            // Requiring i >= start stops overlapping matches: searching "aa" in "aaaa" marks
            // positions 0 and 2, skipping 1 and 3.
            if (i >= start && text.regionMatches(true, i, searchedTxt, 0, searchedTxt.length())) {
                // The text between matches is HTML-encoded, so characters such as '<' or '&' in a
                // url are not read as markup by Html.fromHtml.
                html.append(TextUtils.htmlEncode(text.substring(start, i))).append("<font color='" + foundCol + "'>")
                        .append(TextUtils.htmlEncode(text.substring(i, i + searchedTxt.length()))).append("</font>");
                start = i + searchedTxt.length();
            }
        }
        // Appends the encoded tail after the last match, or the whole text when nothing matched.
        return html.append(TextUtils.htmlEncode(text.substring(start))).toString();
    }
}
