package com.lanvilia.dmfa.main.common;

public class Base64 {

	// never wraps: the result goes into an HTTP header
	public static String encodeToString(byte[] input, int flags) {
		return android.util.Base64.encodeToString(input, flags | android.util.Base64.NO_WRAP);
	}

}
