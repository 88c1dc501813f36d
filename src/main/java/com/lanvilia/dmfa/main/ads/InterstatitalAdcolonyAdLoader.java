/*
 * Shows AdColony video interstitials. The constructor configures the SDK with the options, app id
 * and zone ids from preferences. Each getInterstatialView call builds a video ad for the zone id
 * preference and shows it, and pause and resume forward to the SDK.
 */
package com.lanvilia.dmfa.main.ads;

import com.jirbo.adcolony.AdColony;
import com.jirbo.adcolony.AdColonyVideoAd;
import com.lanvilia.dmfa.main.structs.AD;

public class InterstatitalAdcolonyAdLoader implements IInterstatitalAdLoader {
	AD appData;
	
	public InterstatitalAdcolonyAdLoader(AD appData) {
		this.appData = appData;
		// Runs at construction, so the SDK is configured before any show or resume call goes
		// through this loader.
		AdColony.configure(appData.mActivity,  appData.appPrefs.getString("prefs_ads_fullscreen_adcolony_options", "version:4.40,store:google"), 
				 appData.appPrefs.getString("prefs_ads_fullscreen_adcolony_appid", "ADCOLONY_APP_ID"), 
				 appData.appPrefs.getString("prefs_ads_fullscreen_adcolony_zoneids", "ADCOLONY_ZONE_ID"));
	}

	@Override
	public void getInterstatialView() {
		// Nothing is shown once the activity is finishing.
		if(!appData.mActivity.isFinishing())
		{
			AdColonyVideoAd adCVideoAd = new AdColonyVideoAd(appData.appPrefs.getString("prefs_ads_fullscreen_adcolony_zoneids", "ADCOLONY_ZONE_ID"));
			adCVideoAd.show();
		}
	}

	@Override
	public void onPause() {
		AdColony.pause();
	}

	@Override
	public void onResume() {
		AdColony.resume(appData.mActivity);
	}

	@Override
	public void onDestroy() {}

}
