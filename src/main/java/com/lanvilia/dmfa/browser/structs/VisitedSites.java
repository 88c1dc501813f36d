/*
 * Records one history entry (URL, domain, title, visit count, action type and last visit time) and
 * turns lists of them into one string and back, with records joined by "#vsls#" and the six fields
 * by "#vsvs#". A null domain or title is written as "null" and read back as null. An actionType of
 * 0 shows the full URL in toString; any other value shows only the text after the colon.
 */
package com.lanvilia.dmfa.browser.structs;

import java.util.ArrayList;

public class VisitedSites {
	public String url;
	public String domain;
	public String title;
	public int visitCount;
	public int actionType;
	public long lastVisitTime; 
	
	public VisitedSites() {
		this.actionType = 0;
		this.lastVisitTime = 0;
	}
	
	public static ArrayList MassDeSerialize(String serializedString) {
		ArrayList result = new ArrayList<VisitedSites>();
		if(serializedString != null && !serializedString.equals("")) {
			String[] allStrings = serializedString.split("#vsls#");
			for(int i=0;i<allStrings.length;i++) {
				VisitedSites ins = new VisitedSites();
				ins.DeSerialize(allStrings[i]);
				result.add(ins);
			}
		}
		return result;
	}
	
	public static String MassSerialize(ArrayList collection) {
		String result = "";
		for(int i=0;i<collection.size();i++) {
			VisitedSites ins = (VisitedSites)collection.get(i);
			result += ins.Serialize();
			if(i+1 < collection.size())
				result += "#vsls#";
		}
		return result;
	}
	
	public void DeSerialize(String serializedString) {
		String[] vsvs = serializedString.split("#vsvs#");
		// With fewer than six fields the defaults stay: null texts, visit count 0, action 0 and
		// time 0. A non-numeric count, action or time throws NumberFormatException.
		if(vsvs.length > 5) {
			this.url = vsvs[0];
			if(vsvs[1].equals("null"))
				this.domain = null;
			else
				this.domain = vsvs[1];
			if(vsvs[2].equals("null"))
				this.title = null;
			else
				this.title = vsvs[2];
			this.visitCount = Integer.parseInt(vsvs[3]);
			this.actionType = Integer.parseInt(vsvs[4]);
			this.lastVisitTime = Long.parseLong(vsvs[5]);
		}
	}
	
	public String Serialize() {
		return this.url + "#vsvs#" + this.domain + "#vsvs#" + this.title + "#vsvs#" +
				this.visitCount + "#vsvs#" + this.actionType + "#vsvs#" + this.lastVisitTime;
	}
	
	// Returns the text after the first slash pair up to the next slash, or "none" without a url
	public String setDomain() {
		String result = "none";
		if(this.url != null) {
			int firstSlash = this.url.indexOf('/');
			int domainEnd = this.url.indexOf('/', firstSlash + 2);
			if(domainEnd > 0) {
				String domain = this.url.substring(firstSlash + 2, domainEnd);
				if(domain != null)
					result = this.url.substring(firstSlash + 2, domainEnd);
			}
			else {
				String domain = this.url.substring(firstSlash + 2);
				if(domain != null)
					result = this.url.substring(firstSlash + 2);
			}
		}
		return result;
	}
	
	@Override
	public String toString() {
		String result = this.url;
		if(this.actionType == 0)
			result = this.url;
		else {
			// Actions show only the text after their label's colon
			String protocol = result;
			// For "Search: cats" the colon is at 6 and the text from index 8, "cats", is returned;
			// if nothing follows the colon and its space, the whole url stays.
			int hyphanIndex = protocol.indexOf(":");
			if(result.length() > hyphanIndex + 2)
				result = protocol.substring(hyphanIndex + 2).trim();
		}
		return result;
	}
}
