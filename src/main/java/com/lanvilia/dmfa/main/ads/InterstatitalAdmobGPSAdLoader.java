/*
 * Shows an Admob interstitial on demand. Each getInterstatialView call creates a new
 * InterstitialAd with an ad unit id from preferences, starts loading it, and shows it from the
 * load callback if the activity is still alive. The pause, resume and destroy callbacks act on the
 * adView field when it is set.
 */
package com.lanvilia.dmfa.main.ads;

import android.app.Activity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.lanvilia.dmfa.main.structs.AD;

public class InterstatitalAdmobGPSAdLoader implements IInterstatitalAdLoader {

	AdView adView;
	AD appData;
	
	public InterstatitalAdmobGPSAdLoader(AD appData) {
		this.appData = appData;
	}
	
	@Override
	public void getInterstatialView() {
		if(!appData.mActivity.isFinishing())
		{
			final Activity activity = appData.mActivity;
			final InterstitialAd ad = new InterstitialAd(activity);
			ad.setAdUnitId(appData.appPrefs.getString("pref_ads_fullscreen_admob_id", "ADMOB_INTERSTITIAL_AD_UNIT_ID"));
			ad.loadAd(new AdRequest.Builder().build());
			
			ad.setAdListener(new AdListener(){
					@Override
					public void onAdLoaded() {
						super.onAdLoaded();
						// Loading finishes asynchronously, so the activity may have started
						// finishing since the request; in that case the show is skipped.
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
