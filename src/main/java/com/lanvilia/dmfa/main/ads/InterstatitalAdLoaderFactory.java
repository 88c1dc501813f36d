/*
 * Maps an interstitial type string to an IInterstatitalAdLoader. The plain Admob and the
 * Admob-with-AdColony mediation types fall back to the web loader when
 * AD.isGooglePlayServicesSuccess returns false. The AdColony-only type gets no such check, and
 * unknown types get the empty loader.
 */
package com.lanvilia.dmfa.main.ads;

import com.lanvilia.dmfa.main.ads.structs.AdNetworkInterstatitalTypes;
import com.lanvilia.dmfa.main.structs.AD;

public class InterstatitalAdLoaderFactory {
	
	public static IInterstatitalAdLoader getInterstatitalAdLoader(String interstatitalType, AD appData){
		
		// interstatitalType must not be null, because equals is called on it.
		if(interstatitalType.equals(AdNetworkInterstatitalTypes.interstatitalAdmob) ){ 
			if(AD.isGooglePlayServicesSuccess(appData.mActivity))
				return new InterstatitalAdmobGPSAdLoader(appData);
			else // Fall back to web Interstatital
				return new InterstatitalWebAdLoader(appData); 
		}
		else if(interstatitalType.equals(AdNetworkInterstatitalTypes.interstatitalWeb) )
			return new InterstatitalWebAdLoader(appData);
		else if(interstatitalType.equals(AdNetworkInterstatitalTypes.interstatitalAdcolony) )
			return new InterstatitalAdcolonyAdLoader(appData);
		else if(interstatitalType.equals(AdNetworkInterstatitalTypes.interstatitalMediationAdmobAdcolony) ){
			if(AD.isGooglePlayServicesSuccess(appData.mActivity))
				return new InterstatitalMediationAdmobAdcolonyAdLoader(appData);
			else // Fall back to web Interstatital
				return new InterstatitalWebAdLoader(appData); 
		}
		else if(interstatitalType.equals(AdNetworkInterstatitalTypes.interstatitalEmpty) )
			return new InterstatitalEmptyAdLoader();
		else
			return new InterstatitalEmptyAdLoader();
	}
}
