/*
 * A banner loader that shows no ad: getBannerAdview returns null and the pause, resume and destroy
 * callbacks do nothing.
 */
package com.lanvilia.dmfa.main.ads;

import android.view.View;

public class BannerEmptyAdLoader implements IBannerAdLoader {

	public BannerEmptyAdLoader() {}

	@Override
	public View getBannerAdview() {
		return null;
	}

	@Override
	public void onPause() {}

	@Override
	public void onResume() {}

	@Override
	public void onDestroy() {}

}
