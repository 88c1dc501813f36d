/*
 * Contract for banner sources: supply the banner view and follow the activity lifecycle.
 */
package com.lanvilia.dmfa.main.ads;

import android.view.View;

public interface IBannerAdLoader {
	View getBannerAdview();
	void onPause();
	void onResume();
	void onDestroy();
}
