// Stand-in for the AdColony SDK, which no registry serves; it shows no ad.
package com.jirbo.adcolony;

public class AdColonyVideoAd {

	public AdColonyVideoAd(String zoneId) {}

	public void show() {}

}
