package com.lanvilia.dmfa;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.Window;

import com.lanvilia.android.dm.browser.R;
import com.lanvilia.dmfa.main.ApplicationModel;
import com.lanvilia.dmfa.main.MainActivity;
import com.lanvilia.dmfa.main.structs.AD;
import com.lanvilia.dmfa.stubs.VendorServer;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** Starts the app as a user would and steps its main looper; shared by the tests. */
public class AppDriver {
	/**
	 * Builds MainActivity through create, start and resume, then dismisses the privacy dialog if
	 * it shows.
	 */
	public static ActivityController<MainActivity> launch(Intent intent) {
		// a new test's app is a new process: the app's singletons of a previous test are dropped
		AD previous = ReflectionHelpers.getStaticField(AD.class, "singletonObject");
		// Robolectric makes a new Application for each test, so a singleton holding another
		// Application is left from an earlier test.
		if (previous != null && previous.appContext.getApplicationContext() != RuntimeEnvironment.getApplication())
			newProcess();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		// A test that called vendorServer first has already set the pages, and those are kept.
		if (!prefs.contains(AD.PREF_APP_REMOTE_PREF_PAGE)) // no server in this test: the app's pages lead to a closed port here
			pointPagesAt(prefs, "http://127.0.0.1:9").commit();
		// Granted before the activity is built, so its startup sees them.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
				"android.permission.INTERNET", "android.permission.ACCESS_NETWORK_STATE",
				"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE");
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
		idle();
		Dialog privacy = ShadowDialog.getLatestDialog();
		// The OK button check makes sure only the privacy dialog is clicked, not some other latest
		// dialog.
		if (privacy != null && privacy.isShowing() && privacy.findViewById(R.id.privayPolicyOKButton) != null)
			privacy.findViewById(R.id.privayPolicyOKButton).performClick();
		// Runs the work queued by dismissing the dialog.
		idle();
		return controller;
	}

	public static MainActivity start() {
		return launch(new Intent(Intent.ACTION_MAIN)).get();
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Steps the main looper until the condition holds (background tasks run on real threads). */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		waitFor(condition, Duration.ofMillis(10));
	}

	/** The same, moving the fake clock by step each time (the ads' timeouts and refreshes run on it). */
	public static void waitFor(Callable<Boolean> condition, Duration step) throws Exception {
		// The limit is 30 s of real time, since background threads use the real clock.
		long end = System.currentTimeMillis() + 30000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			// The sleep gives the real threads time to post their results before the looper runs
			// them.
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idleFor(step);
		}
	}

	/** Runs the drawer's slide, which only the fake clock and drawing would step. */
	public static void settle(DrawerLayout drawer) {
		// 60 frames of 16 ms is about 1 s of fake time. Each computeScroll moves the drawer's
		// scroller on one frame.
		for (int frame = 0; frame < 60; frame++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			drawer.computeScroll();
		}
	}

	public static Fragment screen(MainActivity activity, String tag) {
		return activity.getSupportFragmentManager().findFragmentByTag(tag);
	}

	/** Drops the app's singletons (AD, ApplicationModel), as a new process starts without them. */
	public static void newProcess() {
		ReflectionHelpers.setStaticField(AD.class, "singletonObject", null);
		ReflectionHelpers.setStaticField(ApplicationModel.class, "singletonObject", null);
	}

	/** Taps a visible item of the toolbar's menu. */
	public static void clickMenuItem(Activity activity, int id) {
		// Runs pending work first, so the menu has been built and shows the current state.
		idle();
		MenuItem item = ((Toolbar) activity.findViewById(R.id.toolbar_id)).getMenu().findItem(id);
		if (item == null || !item.isVisible())
			throw new AssertionError("no menu item " + id);
		activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
		idle();
	}

	/** Starts the vendor-server stand-in on a free port, serving folder, and points the app's server pages (and the search icon) at it. */
	public static VendorServer vendorServer(File folder) throws IOException {
		// Port 0 lets the system pick a free port.
		VendorServer server = new VendorServer(0, folder);
		pointPagesAt(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()), server.url(""))
				.putString(AD.PREF_BROWSER_SEARCH_SITE_LIST,
						"Google#ssvs#https://www.google.com/search?q=#ssvs#" + server.url("/php/img/search_google.png"))
				.commit();
		return server;
	}

	/**
	 * Returns the editor uncommitted, so callers can add more values before committing.
	 */
	private static SharedPreferences.Editor pointPagesAt(SharedPreferences prefs, String server) {
		return prefs.edit()
				.putString(AD.PREF_APP_REMOTE_PREF_PAGE, server + "/php/prefs.php?cmd=v2")
				.putString(AD.PREF_APP_PUSH_SERVICE_PAGE, server + "/php/service.php?cmd=ps")
				.putString(AD.PREF_APP_SEND_PUSH_MESSAGE_INFO_PAGE, server + "/php/service.php?cmd=pmi")
				.putString(AD.PREF_APP_SEND_DOWNLOAD_INFO_PAGE, server + "/php/info.php?cmd=di");
	}
}
