package com.lanvilia.dmfa.main.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.android.vending.billing.InAppBilling;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.lanvilia.android.dm.browser.R;
import com.lanvilia.dmfa.AppDriver;
import com.lanvilia.dmfa.main.MainActivity;
import com.lanvilia.dmfa.main.ads.structs.AdNetworkBannerTypes;
import com.lanvilia.dmfa.main.ads.structs.AdNetworkInterstatitalTypes;
import com.lanvilia.dmfa.main.structs.AD;
import com.lanvilia.dmfa.main.structs.ResultCodes;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** The banner and the full-screen ad as the stored ad settings choose them, and the "remove ads" purchase. */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {
	/**
	 * The tests only compare these with the WebViews' last loaded URL.
	 */
	private static final String BANNER_URL = "http://127.0.0.1/banner.html";
	private static final String FULLSCREEN_URL = "http://127.0.0.1/fullscreen.html";
	/**
	 * One fake-clock step, and also the waiting limit. runAdClock takes 36 steps: 36 × 5 s = 180
	 * s.
	 */
	private static final Duration AD_STEP = Duration.ofSeconds(5);

	@After
	public void notPurchased() {
		// The purchased state is static, so a true left behind would carry into the next test.
		InAppBilling.setPurchased(false);
	}

	/** Stores the ad settings as the remote settings would, then starts the app offline: the model's
	 * mainActivityDatasLoaded comes without a server. */
	private static ActivityController<MainActivity> startWithAds(String banner, String fullscreen, boolean removeAdsPurchased) {
		Context app = RuntimeEnvironment.getApplication();
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no network info for either Wi-Fi or mobile, the device is offline at launch.
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		AppDriver.newProcess();
		AD.getInstance(app).appPrefs.edit()
				.putString(AD.PREF_ADS_BANNER_SELECTED_NETWORK, banner).putString(AD.PREF_ADS_BANNER_WEB_URL, BANNER_URL)
				.putString(AD.PREF_ADS_FULLSCREEN_SELECTED_NETWORK, fullscreen).putString(AD.PREF_ADS_FULLSCREEN_WEB_URL, FULLSCREEN_URL)
				.putBoolean(AD.PREF_IAP_IS_REMOVE_ADS_PURCHASED, removeAdsPurchased).commit();
		return AppDriver.launch(new Intent(Intent.ACTION_MAIN));
	}

	private static ViewGroup adFrame(MainActivity activity) {
		return (ViewGroup) activity.findViewById(R.id.adFrame);
	}

	private static String bannerPage(MainActivity activity) {
		// The banner's WebView is the ad frame's first child.
		return shadowOf((WebView) adFrame(activity).getChildAt(0)).getLastLoadedUrl();
	}

	private static String popupPage(Dialog popup) {
		return shadowOf((WebView) ((ViewGroup) popup.findViewById(R.id.fullScreenBanner)).getChildAt(0)).getLastLoadedUrl();
	}

	private static Menu menu(MainActivity activity) {
		// Idles first, so menu changes posted to the main looper, such as after a purchase, have
		// been applied.
		AppDriver.idle();
		return ((Toolbar) activity.findViewById(R.id.toolbar_id)).getMenu();
	}

	/**
	 * getShownDialogs keeps every dialog ever shown, dismissed ones too, so only those still
	 * showing are counted.
	 */
	private static int shownDialogs() {
		int shown = 0;
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			shown += dialog.isShowing() ? 1 : 0;
		return shown;
	}

	private static void assertShowFullscreenAdShowsNothing(MainActivity activity) {
		// Compares the count before and after the call, so dialogs from earlier steps don't
		// matter.
		int dialogs = shownDialogs();
		activity.sendToActivity(null, "showFullscreenAd");
		AppDriver.idle();
		assertEquals(dialogs, shownDialogs());
	}

	/** Menu 909, then the store's purchase screen gives its answer. */
	private static void buyRemoveAds(MainActivity activity) {
		activity.onOptionsItemSelected(menu(activity).findItem(909));
		ShadowActivity.IntentForResult purchase = shadowOf(activity).getNextStartedActivityForResult();
		// The store's answer follows InAppBilling.setPurchased. Without a prior
		// setPurchased(true), it reports the item as not purchased.
		assertEquals(ResultCodes.GOOGLEPLAY_RESULTCODE, purchase.requestCode);
		shadowOf(activity).receiveResult(purchase.intent, Activity.RESULT_OK, new Intent());
	}

	/** Runs the fake clock for three minutes, leaving the ads' worker threads time to answer. */
	private static void runAdClock() throws InterruptedException {
		// Thread.sleep gives the worker threads real time between steps, because the fake clock
		// only moves the main looper.
		for (int i = 0; i < 36; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(AD_STEP);
			Thread.sleep(20);
		}
	}

	@Test
	public void webBannerInAdFrameAndAfterAVideoTheFullscreenPopupWithItsCloseButton() {
		ActivityController<MainActivity> controller = startWithAds(AdNetworkBannerTypes.bannerWeb,
				AdNetworkInterstatitalTypes.interstatitalWeb, false);
		MainActivity activity = controller.get();
		assertEquals(BANNER_URL, bannerPage(activity));

		// a video played, then the user leaves the video screen
		activity.findViewById(R.id.videoPlayerNavigator).performClick();
		// The video screen is handed a video before the user leaves for the browser screen.
		controller.newIntent(new Intent().putExtra("type", "watch_video").putExtra("videoPath", "/sdcard/Download/a.mp4"));
		activity.findViewById(R.id.browserNavigator).performClick();
		AppDriver.idle();
		Dialog popup = ShadowDialog.getLatestDialog();
		assertTrue(popup.isShowing());
		assertEquals(FULLSCREEN_URL, popupPage(popup));
		popup.findViewById(R.id.fullScreenClose).performClick();
		assertFalse(popup.isShowing());
	}

	@Test
	public void webAdPagesEndWhenClosedOrWithTheActivity() {
		ActivityController<MainActivity> controller = startWithAds(AdNetworkBannerTypes.bannerWeb,
				AdNetworkInterstatitalTypes.interstatitalWeb, false);
		MainActivity activity = controller.get();
		WebView banner = (WebView) adFrame(activity).getChildAt(0);
		Dialog closed = showFullscreenAd(activity);
		closed.findViewById(R.id.fullScreenClose).performClick();
		AppDriver.idle();
		assertTrue(shadowOf(popupWebView(closed)).wasDestroyCalled());

		Dialog popup = showFullscreenAd(activity);
		// Destroying the activity must close the open popup and destroy both its WebView and the
		// banner's.
		controller.pause().stop().destroy();
		AppDriver.idle();
		assertFalse(popup.isShowing());
		assertTrue(shadowOf(popupWebView(popup)).wasDestroyCalled());
		assertTrue(shadowOf(banner).wasDestroyCalled());
	}

	private static Dialog showFullscreenAd(MainActivity activity) {
		activity.sendToActivity(null, "showFullscreenAd");
		AppDriver.idle();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		return ShadowDialog.getLatestDialog();
	}

	private static WebView popupWebView(Dialog popup) {
		return (WebView) ((ViewGroup) popup.findViewById(R.id.fullScreenBanner)).getChildAt(0);
	}

	@Test
	@Config(shadows = ShadowPlayServicesAvailable.class)
	public void admobBannerPausesResumesAndEndsWithTheActivityAndAFailedInterstitialShowsNothing() throws Exception {
		ActivityController<MainActivity> controller = startWithAds(AdNetworkBannerTypes.bannerAdmob,
				AdNetworkInterstatitalTypes.interstatitalMediationAdmobAdcolony, false);
		MainActivity activity = controller.get();
		AdView banner = (AdView) adFrame(activity).getChildAt(0);
		// An array, so the anonymous listener can count into it.
		final int[] failed = {0}; // no ad arrives under Robolectric: each request ends in onAdFailedToLoad
		banner.setAdListener(new AdListener() {
			@Override
			public void onAdFailedToLoad(int errorCode) {
				failed[0]++;
			}
		});
		AppDriver.waitFor(() -> failed[0] == 1, AD_STEP);

		controller.pause(); // no refresh while paused
		runAdClock();
		// Three minutes of fake time while paused bring no second request.
		assertEquals(1, failed[0]);
		controller.resume();
		AppDriver.waitFor(() -> failed[0] == 2, AD_STEP);

		activity.sendToActivity(null, "showFullscreenAd");
		runAdClock();
		assertNull(shadowOf(activity).getNextStartedActivity()); // no AdActivity

		controller.pause().stop().destroy();
		// After destroy, three more minutes must bring no new request.
		int before = failed[0];
		runAdClock();
		assertEquals(before, failed[0]);
	}

	@Test
	public void withoutPlayServicesAdmobFallsBackToWebAndOtherChoicesShowNothing() {
		ActivityController<MainActivity> controller = startWithAds(AdNetworkBannerTypes.bannerAdmob,
				AdNetworkInterstatitalTypes.interstatitalAdmob, false);
		MainActivity activity = controller.get();
		// Without ShadowPlayServicesAvailable, Robolectric has no Play services, so the admob
		// choices load the web URLs.
		assertEquals(BANNER_URL, bannerPage(activity));
		activity.sendToActivity(null, "showFullscreenAd");
		AppDriver.idle();
		assertEquals(FULLSCREEN_URL, popupPage(ShadowDialog.getLatestDialog()));
		controller.pause().stop().destroy();

		// an unknown banner network and AdColony (its stand-in shows no ad)
		controller = startWithAds("bannerInmobi", AdNetworkInterstatitalTypes.interstatitalAdcolony, false);
		activity = controller.get();
		// An unknown banner network leaves the frame empty.
		assertEquals(0, adFrame(activity).getChildCount());
		assertShowFullscreenAdShowsNothing(activity);
	}

	@Test
	public void buyingRemoveAdsSetsThePrefEmptiesTheAdsAndDropsMenu909() {
		MainActivity activity = startWithAds(AdNetworkBannerTypes.bannerWeb, AdNetworkInterstatitalTypes.interstatitalWeb, false).get();
		// Set before the purchase, so the store's answer is "purchased".
		InAppBilling.setPurchased(true);
		buyRemoveAds(activity);

		assertTrue(AD.getInstance(activity).appPrefs.getBoolean(AD.PREF_IAP_IS_REMOVE_ADS_PURCHASED, false));
		assertEquals(0, adFrame(activity).getChildCount());
		assertNull(menu(activity).findItem(909));
		assertShowFullscreenAdShowsNothing(activity);
	}

	@Test
	public void notPurchasedChangesNothingAndABoughtAppStartsWithoutAds() {
		MainActivity activity = startWithAds(AdNetworkBannerTypes.bannerWeb, AdNetworkInterstatitalTypes.interstatitalWeb, false).get();
		buyRemoveAds(activity);
		assertFalse(AD.getInstance(activity).appPrefs.getBoolean(AD.PREF_IAP_IS_REMOVE_ADS_PURCHASED, false));
		assertEquals(1, adFrame(activity).getChildCount());
		assertNotNull(menu(activity).findItem(909));

		// A second start in the same test. startWithAds begins a new process, so only the stored
		// pref carries over.
		activity = startWithAds(AdNetworkBannerTypes.bannerWeb, AdNetworkInterstatitalTypes.interstatitalWeb, true).get();
		assertEquals(0, adFrame(activity).getChildCount());
		assertNull(menu(activity).findItem(909));
	}
}
