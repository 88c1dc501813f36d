/*
 * Returns a random UUID stored in the given preferences, creating and committing it on the first
 * call; the method is synchronized, so concurrent first calls through it create only one id.
 */
package com.lanvilia.dmfa.main.common;

import android.content.SharedPreferences;

import com.lanvilia.dmfa.main.structs.AD;

import java.util.UUID;

public class Installation {

	public static synchronized String id(SharedPreferences prefs) {
		String id = prefs.getString(AD.PREF_APP_INSTALLION_UNIQUE_ID, null);
		if (id == null) {
			id = UUID.randomUUID().toString();
			prefs.edit().putString(AD.PREF_APP_INSTALLION_UNIQUE_ID, id).commit();
		}
		return id;
	}

}
