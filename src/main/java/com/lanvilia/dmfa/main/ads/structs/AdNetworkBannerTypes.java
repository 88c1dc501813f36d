/*
 * String keys naming the banner ad choices; each constant's value equals its own field name.
 */
package com.lanvilia.dmfa.main.ads.structs;

public class AdNetworkBannerTypes {

	public static final String bannerAdmob = "bannerAdmob";
	public static final String bannerWeb = "bannerWeb";
	public static final String bannerEmpty = "bannerEmpty";

}
