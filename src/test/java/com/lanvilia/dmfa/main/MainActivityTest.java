package com.lanvilia.dmfa.main;

import static com.lanvilia.dmfa.AppDriver.screen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.webkit.WebView;

import com.lanvilia.android.dm.browser.R;
import com.lanvilia.dmfa.AppDriver;
import com.lanvilia.dmfa.browser.BrowserFragment;
import com.lanvilia.dmfa.main.options.GeneralPrefs;
import com.lanvilia.dmfa.main.structs.AD;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The start, the drawer's screens and the back key. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	@Test
	public void startsOnTheBrowserWithToolbarAndDrawerEntries() {
		MainActivity activity = AppDriver.start();
		assertTrue(screen(activity, "browser") instanceof BrowserFragment);
		assertTrue(screen(activity, "browser").isVisible());
		assertEquals("DM Browser", activity.getSupportActionBar().getTitle().toString());
		// Settings sits among the drawer entries and must be visible on the first screen too.
		for (int id : new int[] {R.id.browserNavigator, R.id.downloaderNavigator, R.id.fileManagerNavigator,
				R.id.musicPlayerNavigator, R.id.videoPlayerNavigator, R.id.bottom_menu_settings})
			assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
	}

	@Test
	public void eachDrawerEntryShowsItsScreenAndSettingsOpensGeneralPrefs() {
		MainActivity activity = AppDriver.start();
		int[] entries = {R.id.downloaderNavigator, R.id.fileManagerNavigator, R.id.musicPlayerNavigator,
				R.id.videoPlayerNavigator, R.id.browserNavigator};
		String[] tags = {"downloads", "files", "music", "video", "browser"};
		// Entries and tags pair by index, so both arrays keep the same order. Each click must show
		// only its own screen; every other tag is absent or hidden. Browser comes last, so the
		// loop ends where the app started.
		for (int i = 0; i < entries.length; i++) {
			activity.findViewById(entries[i]).performClick();
			// Screen changes are posted, so they are run before visibility is checked.
			AppDriver.idle();
			for (String tag : tags)
				assertEquals(tag, tag.equals(tags[i]), screen(activity, tag) != null && screen(activity, tag).isVisible());
		}

		activity.findViewById(R.id.bottom_menu_settings).performClick();
		Intent settings = shadowOf(activity).getNextStartedActivity();
		assertEquals(GeneralPrefs.class.getName(), settings.getComponent().getClassName());
	}

	@Test
	public void backClosesTheDrawerThenGoesBackInTheBrowserThenLeaves() {
		MainActivity activity = AppDriver.start();
		DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
		drawer.openDrawer(GravityCompat.START);
		// Opening the drawer animates, so its state is checked only after AppDriver.settle.
		AppDriver.settle(drawer);
		assertTrue(drawer.isDrawerOpen(GravityCompat.START));
		WebView tab = (WebView) activity.findViewById(R.id.myWebView1);
		// Two entries give the tab one step it can go back.
		shadowOf(tab).pushEntryToHistory("http://127.0.0.1/1.html");
		shadowOf(tab).pushEntryToHistory("http://127.0.0.1/2.html");

		// The first back only closes the drawer and keeps the activity.
		activity.onBackPressed();
		AppDriver.settle(drawer);
		assertFalse(drawer.isDrawerOpen(GravityCompat.START));
		assertFalse(activity.isFinishing());

		// The second back goes back once in the tab. The third leaves the activity.
		activity.onBackPressed();
		assertEquals(1, shadowOf(tab).getGoBackInvocations());
		assertFalse(activity.isFinishing());

		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void rotatingWhileThePrivacyPolicyShowsLeavesOnlyTheNewActivitysDialog() {
		ActivityController<MainActivity> controller = AppDriver.launch(new Intent(Intent.ACTION_MAIN));
		// Clears acceptance, so the recreated activity starts as if the policy was never accepted.
		AD.getInstance(controller.get()).appPrefs.edit().putBoolean(AD.PREF_APP_IS_PRIVACY_POLICY_ACCEPTED, false).commit();
		controller.recreate(); // a start before the policy was accepted
		Dialog policy = ShadowDialog.getLatestDialog();
		assertTrue(policy.isShowing());

		// A second recreate must dismiss the old activity's dialog and show exactly one new one.
		controller.recreate();
		assertFalse(policy.isShowing());
		assertTrue(ShadowDialog.getLatestDialog() != policy && ShadowDialog.getLatestDialog().isShowing());
	}
}
