/*
 * Reduces the Play services availability code to "Success" for ConnectionResult.SUCCESS and
 * "Failed" for any other code.
 */
package com.lanvilia.dmfa.main.ads;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

public class GooglePlayServicesChecker {
	
	public static String getGooglePlayServicesStatus(Context context){
		int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
		if(status == ConnectionResult.SUCCESS)
			return "Success";
		else
			return "Failed";
	}
	
}
