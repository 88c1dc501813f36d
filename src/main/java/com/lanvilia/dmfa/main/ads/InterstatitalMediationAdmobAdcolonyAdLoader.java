/*
 * Requests an Admob interstitial that carries AdColony mediation extras. The constructor
 * configures the AdColony SDK from preferences. Each getInterstatialView call builds a new
 * InterstitialAd, adds an AdColony extras bundle for the zone id preference, and shows the ad from
 * its load callback.
 */
package com.lanvilia.dmfa.main.ads;

import android.app.Activity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.jirbo.adcolony.AdColony;
import com.jirbo.adcolony.AdColonyAdapter;
import com.jirbo.adcolony.AdColonyBundleBuilder;
import com.lanvilia.dmfa.main.structs.AD;

public class InterstatitalMediationAdmobAdcolonyAdLoader implements IInterstatitalAdLoader {

	AdView adView;
	AD appData;
	
	public InterstatitalMediationAdmobAdcolonyAdLoader(AD appData) {
		this.appData = appData;
		// Configured at construction, so the SDK is set up before any request carries AdColony
		// extras.
		AdColony.configure(appData.mActivity,  appData.appPrefs.getString("prefs_ads_fullscreen_adcolony_options", "version:4.40,store:google"), 
			 appData.appPrefs.getString("prefs_ads_fullscreen_adcolony_appid", "ADCOLONY_APP_ID"), 
			 appData.appPrefs.getString("prefs_ads_fullscreen_adcolony_zoneids", "ADCOLONY_ZONE_ID"));
	}
	
	@Override
	public void getInterstatialView() {
		if(!appData.mActivity.isFinishing())
		{
			final Activity activity = appData.mActivity;
			final InterstitialAd ad = new InterstitialAd(activity);
			ad.setAdUnitId(appData.appPrefs.getString("pref_ads_fullscreen_admob_id", "ADMOB_INTERSTITIAL_AD_UNIT_ID"));
			// The zone id is set through a static call on AdColonyBundleBuilder, ahead of the
			// build() call that makes the extras bundle for this request.
			AdColonyBundleBuilder.setZoneId(appData.appPrefs.getString("prefs_ads_fullscreen_adcolony_zoneids", "ADCOLONY_ZONE_ID"));
			ad.loadAd(new AdRequest.Builder()
				.addNetworkExtrasBundle(AdColonyAdapter.class, AdColonyBundleBuilder.build())
				.build());
					
			ad.setAdListener(new AdListener(){
					@Override
					public void onAdLoaded() {
						super.onAdLoaded();
						// Shows the ad only if the activity has not started finishing while the ad
						// loaded.
						if(!activity.isFinishing())
							ad.show();
					}});
		}
	}
	@Override
	public void onPause() {
		if(adView != null)
			adView.pause();
	}

	@Override
	public void onResume() {
		if(adView != null)
			adView.resume();
	}

	@Override
	public void onDestroy() {
		if(adView != null)
			adView.destroy();
	}
}
