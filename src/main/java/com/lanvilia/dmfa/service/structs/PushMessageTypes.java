/*
 * String codes for push message types; each value equals its field name.
 */
package com.lanvilia.dmfa.service.structs;

public class PushMessageTypes {

	public static final String none = "none";
	public static final String installNewApp = "installNewApp";

}
