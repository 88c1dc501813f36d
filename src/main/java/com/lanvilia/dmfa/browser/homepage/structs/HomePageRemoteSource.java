/*
 * Describes a home page file to fetch (local file name, source URL, folder under the home pages
 * folder) and turns lists of them into one string and back, with records joined by "#hils#" and
 * fields by "#hivs#". HomePageUpdaterTask reads this string to know what to download.
 */
package com.lanvilia.dmfa.browser.homepage.structs;

import java.util.ArrayList;

public class HomePageRemoteSource {
	public String fileName;
	public String remoteUrl;
	public String relativeFolder;
	
	public static ArrayList MassDeSerialize(String serializedString) {
		ArrayList<HomePageRemoteSource> result = new ArrayList<HomePageRemoteSource>();
		if(serializedString != null && !serializedString.equals("")) {
			String[] allStrings = serializedString.split("#hils#");
			for(int i=0;i<allStrings.length;i++) {
				HomePageRemoteSource ins = new HomePageRemoteSource();
				ins.DeSerialize(allStrings[i]);
				result.add(ins);
			}
		}
		return result;
	}
	
	/**
	 * Separators go only between records, so two sources give
	 * "a#hivs#u#hivs#f#hils#b#hivs#v#hivs#g" and an empty list gives "".
	 */
	public static String MassSerialize(ArrayList collection) {
		String result = "";
		for(int i=0;i<collection.size();i++) {
			HomePageRemoteSource ins = (HomePageRemoteSource)collection.get(i);
			result += ins.Serialize();
			if(i+1 < collection.size())
				result += "#hils#";
		}
		return result;
	}
	
	public void DeSerialize(String serializedString) {
		String[] hivs = serializedString.split("#hivs#");
		// With fewer than three fields all three stay null; extra fields are ignored.
		if(hivs.length >= 3) {
			this.fileName = hivs[0];
			this.remoteUrl = hivs[1];
			this.relativeFolder = hivs[2];
		}
	}
	
	public String Serialize() {
		// A null field is written as the text "null", and DeSerialize reads it back as that text,
		// not as null.
		return this.fileName + "#hivs#" + this.remoteUrl + "#hivs#" + this.relativeFolder;
	}
	
	@Override
	public String toString() {
		return this.fileName + " _ " + this.remoteUrl + " _ " + this.relativeFolder;
	}
}
