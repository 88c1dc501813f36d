/*
 * Adapter that suggests files whose names contain the typed text and highlights each match. The
 * full list from the constructor is kept in allValues. The filter copies the case-insensitive name
 * matches into suggestValues and remembers the search text. getCount, getItem and getView work
 * only on that suggestion list, and getView wraps each occurrence of the text in the name and path
 * with a colour tag and renders it as HTML.
 */
package com.lanvilia.dmfa.filemanager;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import com.lanvilia.android.dm.browser.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Pattern;

public class SuggestFileSearchAdapter extends ArrayAdapter<File>
{
	/**
	 * Full list given to the constructor; filtering reads it and never changes it.
	 */
	ArrayList allValues;
	/**
	 * Null until the first filter result arrives, so the adapter reports no rows before any text
	 * is filtered.
	 */
	ArrayList suggestValues;
	String searchedTxt = "";
	public SuggestFileSearchAdapter that;
	private Context cntxt = null;
	
    public SuggestFileSearchAdapter(Context context, int resId, ArrayList values)
    {
        super(context, resId, values);
        allValues = values;
        suggestValues = null;
        that = this;
        cntxt = context;
    }

    public int getCount()
    {
        return suggestValues != null ? suggestValues.size() : 0;
    }
    
    @Override
    public Filter getFilter()
    {
        return new Filter()
        {
            @Override
            protected FilterResults performFiltering(CharSequence constraint)
            {
                FilterResults filterResults = new FilterResults();
                if (constraint != null)
                {
                	// Both sides are lower-cased with the English locale, so the match ignores
                	// case; typing ZIP matches archive.zip.
                	String filterTxt = constraint.toString().toLowerCase(Locale.ENGLISH);
                    ArrayList tempList = new ArrayList();
                    //add here searching condition
                    if(allValues != null)
                    {
                    	// Only the file name is searched, not its path, although getView
                    	// highlights matches in both.
                    	for(int i=0; i<allValues.size(); i++)
                    		if(((File)allValues.get(i)).getName().toLowerCase(Locale.ENGLISH).contains(filterTxt))
                    			tempList.add(allValues.get(i));
                    }
                    
                    filterResults.values = tempList;
                    filterResults.count = tempList.size();
                }
                // A null constraint returns results whose values are null; publishResults ignores
                // them and leaves the previous suggestions in place.
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence contraint, FilterResults results)
            {
                if (results != null && results.values != null)
                {
                    // Saved for getView, which highlights this text.
                    searchedTxt = contraint.toString().toLowerCase(Locale.ENGLISH);
                    if (results.values instanceof ArrayList)
                    {
                        suggestValues = new ArrayList();
                        ArrayList myval = (ArrayList) results.values;
                        for (int i = 0; i < results.count; i++)
                        {
                            suggestValues.add(myval.get(i));
                        }
                    }
                    notifyDataSetChanged();
                }
            }
        };
    }

    @Override
    public File getItem(int position)
    {
        // Returns null for positions past the end of the suggestion list.
        return suggestValues != null && suggestValues.size() > position ? (File) suggestValues.get(position) : null;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View v = convertView;
        if (v == null)
        {
            LayoutInflater vi = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.suggestionsearch_list, null);
        }

        TextView fNameView = (TextView)v.findViewById(R.id.suggestSearchFileName);
        String fileName = getItem(position).getName();
        // Keeps only the RGB part of the colour resource, so 0xFF33B5E5 becomes #33B5E5, the
        // six-digit form the font tag takes.
        String colorStr = "#"+String.format("%06X", (0xFFFFFF & cntxt.getResources().getColor(R.color.c_ld_files_search_text_matched_color)));
        // Pattern.quote keeps characters such as dots literal, (?i) matches regardless of case,
        // and $0 puts the matched text back in its original case inside the tag.
        fileName = fileName.replaceAll("(?i)"+Pattern.quote(searchedTxt), "<font color='"+colorStr+"'>$0</font>");
        fNameView.setText(Html.fromHtml(fileName));
        fNameView = (TextView)v.findViewById(R.id.suggestSearchFilePath);
        fileName = getItem(position).getAbsolutePath();
        
        fileName = fileName.replaceAll("(?i)"+Pattern.quote(searchedTxt), "<font color='"+colorStr+"'>$0</font>");
        fNameView.setText(Html.fromHtml(fileName));
        return v;
    }
}
