/*
 * Holds one bookmarked URL and turns lists of bookmarks into a single string and back, with
 * entries joined by "#bsls#"; each entry is just the URL text.
 */
package com.lanvilia.dmfa.browser.structs;

import java.util.ArrayList;

public class BookmarkSites {
	public String url;
	
	public static ArrayList MassDeSerialize(String serializedString) {
		ArrayList result = new ArrayList<BookmarkSites>();
		if(serializedString != null && !serializedString.equals("")) {
			String[] allStrings = serializedString.split("#bsls#");
			for(int i=0;i<allStrings.length;i++) {
				BookmarkSites ins = new BookmarkSites();
				ins.DeSerialize(allStrings[i]);
				result.add(ins);
			}
		}
		return result;
	}
	
	/**
	 * Separators go only between entries: ["a","b"] gives "a#bsls#b", and an empty list gives "",
	 * which MassDeSerialize reads back as an empty list.
	 */
	public static String MassSerialize(ArrayList collection) {
		String result = "";
		for(int i=0;i<collection.size();i++) {
			BookmarkSites ins = (BookmarkSites)collection.get(i);
			result += ins.Serialize();
			if(i+1 < collection.size())
				result += "#bsls#";
		}
		return result;
	}
	
	public void DeSerialize(String serializedString) {
		this.url = serializedString;
	}
	
	public String Serialize() {
		return this.url;
	}
	
	@Override
	public String toString() {
		return this.url;
	}
}
