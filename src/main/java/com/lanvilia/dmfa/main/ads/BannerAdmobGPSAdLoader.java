package com.lanvilia.dmfa.main.ads;

import android.view.View;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.lanvilia.dmfa.main.structs.AD;

public class BannerAdmobGPSAdLoader implements IBannerAdLoader {
	AdView adviv;
	AD appData;
	
	public BannerAdmobGPSAdLoader(AD appData) {
		this.appData = appData;
	}
	
	@Override
	public View getBannerAdview() {
		if(adviv == null){
			adviv = new AdView(appData.mActivity);
			adviv.setAdUnitId(appData.appPrefs.getString("prefs_ads_banner_admob_id", "ADMOB_BANNER_AD_UNIT_ID"));
			adviv.setAdSize(AdSize.SMART_BANNER);
			adviv.loadAd(new AdRequest.Builder()
		        .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
		        .build());
		}
		
		return adviv;
	}
	
	@Override
	public void onPause() {
		if(adviv != null)
			adviv.pause();
	}

	@Override
	public void onResume() {
		if(adviv != null)
			adviv.resume();
	}

	@Override
	public void onDestroy() {
		if(adviv != null)
			adviv.destroy();
	}
	
}
