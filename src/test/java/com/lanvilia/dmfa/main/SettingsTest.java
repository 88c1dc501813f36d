package com.lanvilia.dmfa.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.lanvilia.android.dm.browser.R;
import com.lanvilia.dmfa.AppDriver;
import com.lanvilia.dmfa.browser.structs.VisitedSites;
import com.lanvilia.dmfa.downloadmanager.DownloadItem;
import com.lanvilia.dmfa.main.options.GeneralPrefs;
import com.lanvilia.dmfa.main.structs.AD;
import com.lanvilia.dmfa.main.structs.ResultCodes;
import com.lanvilia.dmfa.musicplayer.structs.PlaylistItem;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The settings screen (GeneralPrefs): its clear commands and the settings the app reads. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	private ActivityController<MainActivity> controller;
	private ShadowActivity.IntentForResult request;

	@Before
	public void setUp() throws Exception {
		AppDriver.newProcess();
	}

	/**
	 * Takes the result request the activity started, checks its code, and pauses the activity as
	 * if settings covered it.
	 */
	private GeneralPrefs openSettings() {
		request = shadowOf(controller.get()).getNextStartedActivityForResult();
		assertEquals(GeneralPrefs.class.getName(), request.intent.getComponent().getClassName());
		assertEquals(ResultCodes.OPTIONS_RESULTCODE, request.requestCode);
		controller.pause();
		return Robolectric.buildActivity(GeneralPrefs.class, request.intent).setup().get();
	}

	/**
	 * Hands settings' result code and intent back before resuming, the order a real return takes.
	 * Idle then runs what resuming posts.
	 */
	private void closeSettings(GeneralPrefs settings) {
		settings.finish(); // what the back key does
		shadowOf(controller.get()).receiveResult(request.intent, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
		controller.resume();
		AppDriver.idle();
	}

	/** Taps the preference's row on the settings list. */
	private static void tap(GeneralPrefs settings, String key) {
		// Clicks the preference's list row rather than writing the value, so the preference's own
		// click handling runs. Rows are matched by identity.
		ListView list = settings.getListView();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++)
			if (adapter.getItem(i) == settings.findPreference(key))
				list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
		AppDriver.idle();
	}

	/** Taps the item of the list dialog the last tap opened. */
	private static void choose(int item) {
		ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		// The item's position is also passed as its id.
		list.performItemClick(list.getAdapter().getView(item, null, list), item, item);
		AppDriver.idle();
	}

	@Test
	public void settingsFromTheMenuClearHistoryDownloadsAndPlaylistAfterAsking() throws Exception {
		VisitedSites visit = new VisitedSites();
		visit.url = "http://127.0.0.1/page.html";
		visit.title = "page";
		DownloadItem download = new DownloadItem(null);
		download.url = "http://127.0.0.1/file.zip";
		download.fileName = "file.zip";
		PlaylistItem song = new PlaylistItem();
		song.filePath = "/sdcard/Music/song.mp3";
		ArrayList<Object> visits = new ArrayList<Object>(), downloads = new ArrayList<Object>(), songs = new ArrayList<Object>();
		visits.add(visit);
		downloads.add(download);
		songs.add(song);
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString(AD.PREF_BROWSER_VISITED_SITE_LIST, VisitedSites.MassSerialize(visits))
				.putString(AD.PREF_DOWNLOAD_ITEM_LIST, DownloadItem.MassSerialize(downloads))
				.putString(AD.PREF_MUSIC_PLAYLIST, PlaylistItem.MassSerialize(songs)).commit();

		controller = AppDriver.launch(new Intent(Intent.ACTION_MAIN));
		MainActivity activity = controller.get();
		// Opening downloads and music builds their views so their rows can be counted. The browser
		// is shown again afterwards.
		activity.findViewById(R.id.downloaderNavigator).performClick();
		activity.findViewById(R.id.musicPlayerNavigator).performClick();
		activity.findViewById(R.id.browserNavigator).performClick();
		AppDriver.idle();
		ViewGroup downloadRows = (ViewGroup) activity.findViewById(R.id.downloadListLayoutParent);
		ViewGroup playlistRows = (ViewGroup) activity.findViewById(R.id.playerPlayList);
		assertEquals(1, downloadRows.getChildCount());
		assertEquals(1, playlistRows.getChildCount());

		// Menu item 901 must start settings for a result, which openSettings checks.
		shadowOf(activity).clickMenuItem(901);
		GeneralPrefs settings = openSettings();
		for (String key : new String[] {"clearBrowserHistory", "clearDownloadList", "clearPlayList"}) {
			tap(settings, key);
			((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			AppDriver.idle();
		}
		closeSettings(settings);

		shadowOf(activity).clickMenuItem(220); // the browser's history
		assertEquals(0, ((ExpandableListView) activity.findViewById(R.id.browserHistoryExpandableListView)).getExpandableListAdapter().getGroupCount());
		assertEquals(0, downloadRows.getChildCount());
		assertEquals(0, playlistRows.getChildCount());
		// The playlist was cleared last, so its toast is the latest one.
		assertEquals(activity.getString(R.string.settings_clearplaylist_toast), ShadowToast.getTextOfLatestToast());
		SharedPreferences prefs = AD.getInstance(activity).appPrefs;
		// Cleared lists are stored as empty strings. A removed key would return the null default
		// instead.
		for (String key : new String[] {AD.PREF_BROWSER_VISITED_SITE_LIST, AD.PREF_DOWNLOAD_ITEM_LIST, AD.PREF_MUSIC_PLAYLIST})
			assertEquals(key, "", prefs.getString(key, null));
	}

	@Test
	public void changedSettingsTakeEffectWhereTheAppReadsThem() throws Exception {
		controller = AppDriver.launch(new Intent(Intent.ACTION_MAIN));
		MainActivity activity = controller.get();

		activity.findViewById(R.id.bottom_menu_settings).performClick();
		GeneralPrefs settings = openSettings();
		// Each tap flips one check box from its default. Below, JavaScript, mobile network,
		// completed sound and push are expected off, and incognito on.
		for (String key : new String[] {AD.PREF_BROWSER_IS_JAVASCRIPT_ENABLED, AD.PREF_BROWSER_IS_INCOGNITIO_MODE_ENABLED,
				AD.PREF_DOWNLOAD_IS_MOBILE_NETWORK_ENABLED, AD.PREF_DOWNLOAD_IS_COMPLETED_SOUND_ENABLED, AD.PREF_PUSH_MESSAGE_IS_ENABLED})
			tap(settings, key);
		tap(settings, AD.PREF_BROWSER_USER_AGENT);
		// Index 1 of the user-agent list. The tab's agent must start with the value at that same
		// index of user_agent_values.
		choose(1);
		tap(settings, AD.PREF_DOWNLOAD_PARALLEL_DOWNLOAD_PART_COUNT);
		// Index 0 must store "1" and index 2 must store "8192", as the asserts below expect.
		choose(0);
		tap(settings, AD.PREF_DOWNLOAD_DOWNLOAD_BUFFER_SIZE);
		choose(2);
		closeSettings(settings);

		WebView tab = (WebView) activity.findViewById(R.id.myWebView1);
		assertFalse(tab.getSettings().getJavaScriptEnabled());
		assertTrue(tab.getSettings().getUserAgentString().startsWith(activity.getResources().getStringArray(R.array.user_agent_values)[1]));
		SharedPreferences prefs = AD.getInstance(activity).appPrefs;
		assertTrue(prefs.getBoolean("pref_browser_is_incognitio_mode_enabled", false));
		assertFalse(prefs.getBoolean("pref_download_is_mobile_network_enabled", true));
		assertFalse(prefs.getBoolean("pref_download_is_completed_sound_enabled", true));
		assertFalse(prefs.getBoolean("pref_push_message_id_enabled", true));
		// These list preferences store their values as strings, hence the parse.
		assertEquals(1, Integer.parseInt(prefs.getString("pref_download_parallel_download_part_count", "4")));
		assertEquals(8192, Integer.parseInt(prefs.getString("pref_download_download_buffer_size", "1024")));
	}
}
