/*
 * Shows a banner as a full-width, JavaScript-enabled WebView that loads a page set in preferences.
 * The view is created once and reused, and destroy is the only lifecycle callback that does
 * anything.
 */
package com.lanvilia.dmfa.main.ads;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.lanvilia.dmfa.main.structs.AD;

public class BannerWebAdLoader implements IBannerAdLoader {
	AD appData;
	float scale = 1;
	WebView adWebView;
	
	public BannerWebAdLoader(AD appData) {
		this.appData = appData;
		scale = appData.appRes.getDisplayMetrics().density;
	}
	
	@Override
	public View getBannerAdview() {
		if(adWebView != null)
			return adWebView;
		adWebView = new WebView(appData.mActivity);
	    // Height is 52 dp scaled by the density read in the constructor, with +0.5 and the int
	    // cast rounding to the nearest pixel: density 1.5 gives 78.5, which becomes 78.
	    adWebView.setLayoutParams(new FrameLayout.LayoutParams(
	            ViewGroup.LayoutParams.FILL_PARENT,(int) (52 * scale +
	            0.5f)));

	    adWebView.getSettings().setJavaScriptEnabled(true);
	    adWebView.loadUrl(appData.appPrefs.getString("pref_ads_banner_web_url", "http://ads.example/php/alternativebannerads.php"));
	    adWebView.setVisibility(WebView.VISIBLE);
		
		return adWebView;
	}

	@Override
	public void onPause() {}

	@Override
	public void onResume() {}

	@Override
	public void onDestroy() {
		if(adWebView != null)
			adWebView.destroy();
	}

}
