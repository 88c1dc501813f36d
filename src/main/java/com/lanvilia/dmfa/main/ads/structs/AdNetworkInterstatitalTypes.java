/*
 * String keys naming the interstatital ad choices: one per network, a mediation entry and an empty
 * one, each value equal to its field name.
 */
package com.lanvilia.dmfa.main.ads.structs;

public class AdNetworkInterstatitalTypes {

	public static final String interstatitalAdmob = "interstatitalAdmob";
	public static final String interstatitalWeb = "interstatitalWeb";
	public static final String interstatitalAdcolony = "interstatitalAdcolony";
	public static final String interstatitalMediationAdmobAdcolony = "interstatitalMediationAdmobAdcolony";
	public static final String interstatitalEmpty = "interstatitalEmpty";

}
