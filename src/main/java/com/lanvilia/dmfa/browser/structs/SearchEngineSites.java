/*
 * Describes one search engine (name, URL, icon URL) and turns lists of them into one string and
 * back, with records joined by "#ssls#" and fields by "#ssvs#".
 */
package com.lanvilia.dmfa.browser.structs;

import java.util.ArrayList;

public class SearchEngineSites {
	public String name;
	public String url;
	public String iconUrl;
	
	public static ArrayList MassDeSerialize(String serializedString) {
		ArrayList result = new ArrayList<SearchEngineSites>();
		if(serializedString != null && !serializedString.equals("")) {
			String[] allStrings = serializedString.split("#ssls#");
			for(int i=0;i<allStrings.length;i++) {
				SearchEngineSites ins = new SearchEngineSites();
				ins.DeSerialize(allStrings[i]);
				result.add(ins);
			}
		}
		return result;
	}
	
	public static String MassSerialize(ArrayList collection) {
		String result = "";
		for(int i=0;i<collection.size();i++) {
			SearchEngineSites ins = (SearchEngineSites)collection.get(i);
			result += ins.Serialize();
			if(i+1 < collection.size())
				result += "#ssls#";
		}
		return result;
	}
	
	public void DeSerialize(String serializedString) {
		String[] ssvs = serializedString.split("#ssvs#");
		// At least three fields are needed; otherwise all three stay null. Extra fields are
		// dropped.
		if(ssvs.length > 2) {
			this.name = ssvs[0];
			this.url = ssvs[1];
			this.iconUrl = ssvs[2];
		}
	}
	
	public String Serialize() {
		return this.name + "#ssvs#" + this.url + "#ssvs#" + this.iconUrl;
	}
	
	/**
	 * Only the URL is shown, not the name.
	 */
	@Override
	public String toString() {
		return this.url;
	}
}
