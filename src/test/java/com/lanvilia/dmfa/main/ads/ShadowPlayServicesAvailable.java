package com.lanvilia.dmfa.main.ads;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** A device with Google Play services: the admob loaders are chosen instead of their web fall-backs. */
@Implements(GooglePlayServicesUtil.class)
public class ShadowPlayServicesAvailable {
	@Implementation
	public static int isGooglePlayServicesAvailable(Context context) {
		// Always SUCCESS whatever the context, so a test that applies this shadow sees Play
		// services present.
		return ConnectionResult.SUCCESS;
	}
}
