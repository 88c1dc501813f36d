/*
 * Holds one locally stored home page file (file name, numeric id, folder) and rebuilds lists of
 * them from one string, with records split on "#hils#" and fields on "#hivs#".
 */
package com.lanvilia.dmfa.browser.homepage.structs;

import java.util.ArrayList;

public class HomePageLocalSource {
	public String fileName;
	public int rawId;
	public String relativeFolder;
	
	public static ArrayList MassDeserialize(String serializedString) {
		ArrayList<HomePageLocalSource> result = new ArrayList<HomePageLocalSource>();
		if(serializedString != null && !serializedString.equals("")) {
			String[] allStrings = serializedString.split("#hils#");
			for(int i=0;i<allStrings.length;i++) {
				HomePageLocalSource ins = new HomePageLocalSource();
				ins.DeSerialize(allStrings[i]);
				result.add(ins);
			}
		}
		return result;
	}
	
	public void DeSerialize(String serializedString) {
		String[] hivs = serializedString.split("#hivs#");
		// A record with fewer than three fields keeps null names and id 0 but is still added by
		// MassDeserialize; a non-numeric id throws NumberFormatException.
		if(hivs.length >= 3) {
			this.fileName = hivs[0];
			this.rawId = Integer.parseInt(hivs[1]);
			this.relativeFolder = hivs[2];
		}
	}
}
