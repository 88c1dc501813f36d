/*
 * Maps a banner type string to an IBannerAdLoader; unknown types get the empty loader, just like
 * the explicit empty type.
 */
package com.lanvilia.dmfa.main.ads;

import com.lanvilia.dmfa.main.ads.structs.AdNetworkBannerTypes;
import com.lanvilia.dmfa.main.structs.AD;

public class BannerAdLoaderFactory {
	
	public static IBannerAdLoader getBannerAdLoader(String bannerType, AD appData){
		
		// Calls equals on bannerType, so a null type throws; the Admob type falls back to the web
		// loader when AD.isGooglePlayServicesSuccess returns false.
		if(bannerType.equals(AdNetworkBannerTypes.bannerAdmob) ){ 
			if(AD.isGooglePlayServicesSuccess(appData.mActivity))
				return new BannerAdmobGPSAdLoader(appData);
			else // Fall back to web
				return new BannerWebAdLoader(appData); 
		}
		else if(bannerType.equals(AdNetworkBannerTypes.bannerWeb) )
			return new BannerWebAdLoader(appData);
		else if(bannerType.equals(AdNetworkBannerTypes.bannerEmpty) )
			return new BannerEmptyAdLoader();
		else
			return new BannerEmptyAdLoader();
	}
}
