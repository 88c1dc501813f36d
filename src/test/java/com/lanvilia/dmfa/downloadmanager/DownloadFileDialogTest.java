package com.lanvilia.dmfa.downloadmanager;

import static com.lanvilia.dmfa.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvilia.android.dm.browser.R;
import com.lanvilia.dmfa.AppDriver;
import com.lanvilia.dmfa.filemanager.FilesLayout;
import com.lanvilia.dmfa.filemanager.FolderPickDialog;
import com.lanvilia.dmfa.main.MainActivity;
import com.lanvilia.dmfa.main.structs.ResultCodes;
import com.lanvilia.dmfa.videoplayer.FullscreenVideoPlayer;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

/** The download dialog, opened by the browser and by other apps. */
@RunWith(RobolectricTestRunner.class)
public class DownloadFileDialogTest extends DownloadAppTest {
	/**
	 * This is the request the browser opened the dialog with. It is null when another app opened
	 * the dialog, and then press hands the answer on as an intent.
	 */
	private IntentForResult request;

	/** The dialog as the browser opens it for a link. */
	private DownloadFileDialog fromBrowser(String url) {
		activity.sendToActivity(link(url, MainActivity.getFileNameFromUrl(url)), "showDownloadDialog");
		request = shadowOf(activity).getNextStartedActivityForResult();
		// press sends the result back under this request, so the dialog must be the one the
		// browser asked for.
		assertEquals(ResultCodes.DOWNLOADDIALOG_RESULTCODE, request.requestCode);
		return open(request.intent);
	}

	private DownloadFileDialog open(Intent intent) {
		// setup takes the dialog through create, start and resume, so its views are filled before
		// they are read.
		return Robolectric.buildActivity(DownloadFileDialog.class, intent).setup().get();
	}

	private void click(Activity dialog, int id) {
		dialog.findViewById(id).performClick();
		AppDriver.idle();
	}

	/** Presses a button and hands the dialog's answer to the app: as a result to the browser, or as an intent to MainActivity. */
	private void press(DownloadFileDialog dialog, int button) {
		click(dialog, button);
		// The dialog has to finish itself when a button is pressed. Only then are its result or
		// started intent final.
		assertTrue(dialog.isFinishing());
		if (request != null)
			shadowOf(activity).receiveResult(request.intent, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
		else
			controller.newIntent(shadowOf(dialog).getNextStartedActivity());
		AppDriver.idle();
	}

	private static String text(Activity dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	private static boolean shown(Activity dialog, int id) {
		return dialog.findViewById(id).getVisibility() == View.VISIBLE;
	}

	@Test
	public void fromTheBrowserTheChosenPartCountAndHeadersReachTheDownload() throws Exception {
		DownloadFileDialog dialog = fromBrowser(server.url("clip.mp4"));
		assertEquals("clip.mp4", text(dialog, R.id.downloadDialogFileNameText));
		assertTrue(shown(dialog, R.id.downloadDialogWatchButton) && shown(dialog, R.id.downloadDialogDownloadButton));

		click(dialog, R.id.downloadDialogPartCountButton);
		// Item 1 of the part count list is 2 parts, as the text checked next confirms.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals("2", text(dialog, R.id.downloadDialogPartCountText));
		press(dialog, R.id.downloadDialogDownloadButton);

		assertEquals("clip.mp4", assertArrivedWhole(appData.dItems.get(0)).fileName);
		// Two parts: the probe plus one request for each part.
		assertEquals(3, server.ranges.size());
		assertLinkHeadersSent();
	}

	@Test
	public void anotherAppsViewOrSharedTextOpensTheDialogAndDownloads() throws Exception {
		// The app's own scheme stands for http. The dialog shows the http address further down.
		String custom = server.url("song.mp3").replace("http://", "dmfa://");
		Intent[] intents = {new Intent(Intent.ACTION_VIEW, Uri.parse(custom)).putExtra("referrer", "http://127.0.0.1/page.html")
						.putExtra("cookie", "session=7").putExtra("userAgent", "TestAgent/1").putExtra("auth", "user:pw"),
				new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(server.url("clip.mp4")), "video/mp4"),
				new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("https://127.0.0.1/pack.zip"), "application/zip"),
				new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, server.url("notes.pdf"))};
		// Each intent must resolve to the dialog through the manifest's filters, or other apps
		// could not reach it.
		for (Intent intent : intents)
			assertEquals(DownloadFileDialog.class.getName(), activity.getPackageManager().resolveActivity(intent, 0).activityInfo.name);

		DownloadFileDialog shared = open(intents[3]);
		assertEquals(server.url("notes.pdf"), text(shared, R.id.downloadDialogRemotePathText));
		assertEquals("notes.pdf", text(shared, R.id.downloadDialogFileNameText));

		DownloadFileDialog dialog = open(intents[0]);
		assertEquals(server.url("song.mp3"), text(dialog, R.id.downloadDialogRemotePathText));
		press(dialog, R.id.downloadDialogDownloadButton);
		assertEquals("song.mp3", assertArrivedWhole(appData.dItems.get(0)).fileName);
		assertLinkHeadersSent();
	}

	@Test
	public void nameAndTypeAreDerivedAndAClashGetsANumber() throws Exception {
		// pack.zip and pack1.zip already exist, so the next free name is pack2.zip. README is used
		// for the name handed by another app below.
		new File(folder.getRoot(), "pack.zip").createNewFile();
		new File(folder.getRoot(), "pack1.zip").createNewFile();
		new File(folder.getRoot(), "README").createNewFile();
		// A null name or icon is not checked for that case.
		String[][] cases = { // url, name, icon, Watch, Browse, Download
				{server.url("pack.zip"), "pack2.zip", "" + R.drawable.file_zip_prime, "false", "false", "true"},
				{server.url("film.mkv?x=1"), "film.mkv", "" + R.drawable.video_file_prime, "true", "false", "true"},
				{server.url("app.apk"), "app.apk", "" + R.drawable.apk_file_prime, "false", "false", "true"},
				{server.url("index.html"), "index.html", "" + R.drawable.browser_prime, "false", "true", "true"},
				{"http://files.example.mov/watch", null, "" + R.drawable.browser_prime, "false", "true", "true"},
				{"rtsp://127.0.0.1/live.mp4", "live.mp4", "" + R.drawable.video_file_prime, "true", "false", "false"},
				{"http://www.youtube.com/watch?v=1", null, null, "false", "true", "false"}};
		for (String[] expected : cases) {
			DownloadFileDialog dialog = open(new Intent(Intent.ACTION_VIEW, Uri.parse(expected[0])));
			if (expected[1] != null)
				assertEquals(expected[1], text(dialog, R.id.downloadDialogFileNameText));
			if (expected[2] != null) {
				ImageView icon = (ImageView) dialog.findViewById(R.id.downloadDialogFileNameTypeImage);
				assertEquals(expected[0], Integer.parseInt(expected[2]), shadowOf(icon.getDrawable()).getCreatedFromResId());
			}
			assertEquals(expected[0], expected[3], "" + shown(dialog, R.id.downloadDialogWatchButton));
			assertEquals(expected[0], expected[4], "" + shown(dialog, R.id.downloadDialogBrowseButton));
			assertEquals(expected[0], expected[5], "" + shown(dialog, R.id.downloadDialogDownloadButton));
		}
		// another app may hand the name, with no extension
		DownloadFileDialog named = open(new Intent(Intent.ACTION_VIEW, Uri.parse(server.url("get"))).putExtra("fileName", "README"));
		// A name without an extension gets its number at the end: README becomes README1.
		assertEquals("README1", text(named, R.id.downloadDialogFileNameText));
		// a download in the list will write this name, though its file is not there yet
		activity.sendToActivity(link("http://127.0.0.1:1/clip.mp4", "clip.mp4"), "startNewDownload");
		waitFor(() -> appData.dItems.get(0).paused);
		DownloadFileDialog listed = open(new Intent(Intent.ACTION_VIEW, Uri.parse(server.url("clip.mp4"))));
		assertEquals("clip1.mp4", text(listed, R.id.downloadDialogFileNameText));
		// from the browser a YouTube link offers Search and Watch instead
		DownloadFileDialog dialog = fromBrowser("http://www.youtube.com/watch?v=1");
		assertTrue(shown(dialog, R.id.downloadDialogSearchButton) && shown(dialog, R.id.downloadDialogWatchButton));
	}

	/**
	 * Any of the five tabs may load the address. A prefix match is used because a search loads its
	 * address with the query after it.
	 */
	private boolean tabLoaded(String url) {
		for (int tab : new int[] {R.id.myWebView1, R.id.myWebView2, R.id.myWebView3, R.id.myWebView4, R.id.myWebView5}) {
			String loaded = shadowOf((WebView) activity.findViewById(tab)).getLastLoadedUrl();
			if (loaded != null && loaded.startsWith(url))
				return true;
		}
		return false;
	}

	@Test
	public void watchBrowseAndSearchHandTheUrlOn() throws Exception {
		String video = server.url("clip.mp4");
		press(fromBrowser(video), R.id.downloadDialogWatchButton);
		assertEquals(video, shadowOf(activity).getNextStartedActivity().getStringExtra("videoPath"));
		press(fromBrowser(server.url("page.html")), R.id.downloadDialogBrowseButton);
		assertTrue(tabLoaded(server.url("page.html")));
		press(fromBrowser("http://www.youtube.com/watch?v=1"), R.id.downloadDialogSearchButton);
		assertTrue(tabLoaded("http://www.dailymotion.com/search/"));

		// With no browser request, press passes the dialog's started intent to MainActivity
		// through newIntent.
		request = null;
		press(open(new Intent(Intent.ACTION_VIEW, Uri.parse(video))), R.id.downloadDialogWatchButton);
		Intent player = shadowOf(activity).getNextStartedActivity();
		assertEquals(FullscreenVideoPlayer.class.getName(), player.getComponent().getClassName());
		assertEquals(video, player.getStringExtra("videoPath"));
		press(open(new Intent(Intent.ACTION_VIEW, Uri.parse(server.url("other.html")))), R.id.downloadDialogBrowseButton);
		assertTrue(tabLoaded(server.url("other.html")));
	}

	@Test
	public void theOptionsPickTheFolderAndKeepAutoOpen() throws Exception {
		File movies = folder.newFolder("Movies");
		DownloadFileDialog dialog = fromBrowser(server.url("clip.mp4"));
		click(dialog, R.id.downloadDialogMoreButton);
		assertTrue(shown(dialog, R.id.downloadDialogMoreOptions));
		click(dialog, R.id.downloadDialogAutoOpenButton);
		assertTrue(((CheckBox) dialog.findViewById(R.id.downloadDialogAutoOpenCheckbox)).isChecked());
		assertTrue(appData.appPrefs.getBoolean("pref_download_dialog_auto_open", false));

		click(dialog, R.id.downloadDialogFolderPick);
		IntentForResult pick = shadowOf(dialog).getNextStartedActivityForResult();
		FolderPickDialog picker = Robolectric.buildActivity(FolderPickDialog.class, pick.intent).setup().get();
		((FilesLayout) ((LinearLayout) picker.findViewById(R.id.filesItemListLayout)).getChildAt(0)).checkBox.performClick();
		assertTrue(picker.isFinishing());
		shadowOf(dialog).receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		assertTrue(text(dialog, R.id.downloadDialogFolderPathText).startsWith(movies.getPath()));
		// Closing the options keeps the action buttons, and the chosen folder stays for the
		// download.
		click(dialog, R.id.downloadDialogMoreButton); // closing the options keeps the buttons
		assertTrue(!shown(dialog, R.id.downloadDialogMoreOptions) && shown(dialog, R.id.downloadDialogDownloadButton)
				&& shown(dialog, R.id.downloadDialogWatchButton));
		press(dialog, R.id.downloadDialogDownloadButton);
		assertEquals(movies.getPath() + "/clip.mp4", assertArrivedWhole(appData.dItems.get(0)).sdCardPath);
	}
}
