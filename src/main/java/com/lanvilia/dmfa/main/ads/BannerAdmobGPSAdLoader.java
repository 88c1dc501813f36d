/*
 * Shows an Admob smart banner whose ad unit id is read from app preferences. The view is created
 * and an ad is requested on the first getBannerAdview call, and the lifecycle callbacks forward to
 * that view once it exists.
 */
package com.lanvilia.dmfa.main.ads;

import android.view.View;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.lanvilia.dmfa.main.structs.AD;

public class BannerAdmobGPSAdLoader implements IBannerAdLoader {
	AdView adView;
	AD appData;
	
	public BannerAdmobGPSAdLoader(AD appData) {
		this.appData = appData;
	}
	
	@Override
	public View getBannerAdview() {
		// Later calls reuse this AdView, so only one ad request is made per loader.
		if(adView == null){
			adView = new AdView(appData.mActivity);
			adView.setAdUnitId(appData.appPrefs.getString("prefs_ads_banner_admob_id", "ADMOB_BANNER_AD_UNIT_ID"));
			adView.setAdSize(AdSize.SMART_BANNER);
			adView.loadAd(new AdRequest.Builder()
		        .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
		        .build());
		}
		
		return adView;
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
