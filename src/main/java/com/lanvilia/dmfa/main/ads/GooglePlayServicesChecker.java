package com.lanvilia.dmfa.main.ads;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

public class GooglePlayServicesChecker {
	
	public static String getGooglePlayServicesStatus(Context context){
		int isAvailable = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
		if(isAvailable == ConnectionResult.SUCCESS)
			return "Success";
		else
			return "Failed";
	}
	
}
