/*
 * Contract for full-screen ad sources: show the ad and follow the activity lifecycle.
 */
package com.lanvilia.dmfa.main.ads;

public interface IInterstatitalAdLoader {
	void getInterstatialView();
	void onPause();
	void onResume();
	void onDestroy();
}
