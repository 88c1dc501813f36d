package com.lanvilia.dmfa.downloadmanager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvilia.android.dm.browser.R;
import com.lanvilia.dmfa.AppDriver;
import com.lanvilia.dmfa.downloadmanager.structs.DownloadStartData;
import com.lanvilia.dmfa.downloadmanager.structs.DownloadStatus;
import com.lanvilia.dmfa.filemanager.structs.FileTypes;
import com.lanvilia.dmfa.main.ApplicationModel;
import com.lanvilia.dmfa.main.MainActivity;
import com.lanvilia.dmfa.main.structs.AD;
import com.lanvilia.dmfa.musicplayer.structs.PlayModeTypes;
import com.lanvilia.dmfa.musicplayer.structs.PlaylistItem;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** The downloads screen: its list, the action mode of the selection and each action in it. */
@RunWith(RobolectricTestRunner.class)
public class DownloadManagerFragmentTest {
	/**
	 * This test does not extend DownloadAppTest. It uses the app's default folder and a server of
	 * its own per test.
	 */
	private File folder;
	private ActivityController<MainActivity> controller;
	private MainActivity activity;
	private DownloadManagerFragment screen;
	private AD appData;
	private HttpServer server;
	/**
	 * 30000 bytes are shown as 29.2KB and half of them as 14.6KB: 30000 / 1024 = 29.29, cut to one
	 * decimal.
	 */
	private final byte[] body = new byte[30000];
	/**
	 * A held response waits on this latch. It is also counted down after each test, so a held
	 * handler thread ends.
	 */
	private final CountDownLatch released = new CountDownLatch(1);

	@Before
	public void newProcess() throws Exception {
		// every test is a fresh start of the app: its singletons begin empty
		AppDriver.newProcess();
		// the app's default download folder, on the external storage
		folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		folder.mkdirs();
		// One part means a single request without a Range header, which is the only request
		// serve's hold applies to.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("pref_download_parallel_download_part_count", "1").commit();
	}

	@After
	public void stopServer() {
		released.countDown();
		if (server != null)
			server.stop(0);
	}

	private void start() {
		controller = AppDriver.launch(new Intent(Intent.ACTION_MAIN));
		activity = controller.get();
		appData = AD.getInstance(activity);
	}

	private void showDownloads() {
		activity.findViewById(R.id.downloaderNavigator).performClick();
		AppDriver.idle();
		screen = (DownloadManagerFragment) AppDriver.screen(activity, "downloads");
	}

	/** Serves body with Range support; with hold the first whole-file answer stops half-way and drops when released. */
	private String serve(final boolean hold) throws IOException {
		for (int i = 0; i < body.length; i++)
			body[i] = (byte) (i * 7);
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// A pool of threads lets later requests be answered while the first one is held.
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				String range = exchange.getRequestHeaders().getFirst("Range");
				int from = 0, to = body.length - 1;
				if (range != null) {
					// A Range header is expected as "bytes=from-to" with both bounds given.
					String[] bounds = range.substring("bytes=".length()).split("-");
					from = Integer.parseInt(bounds[0]);
					// The end is clipped to the last byte, as a range reaching past the body asks.
					to = Math.min(Integer.parseInt(bounds[1]), to);
					exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + body.length);
				}
				// A ranged request gets 206 and its own length. Otherwise 200 and the whole body.
				exchange.sendResponseHeaders(range == null ? 200 : 206, to - from + 1);
				OutputStream out = exchange.getResponseBody();
				// Only half the body is sent, 15000 bytes. Then the response blocks until released
				// and throws, so the client sees a dropped connection.
				if (hold && range == null) {
					out.write(body, 0, body.length / 2);
					out.flush();
					try {
						released.await(10, TimeUnit.SECONDS);
					} catch (InterruptedException e) {
					}
					throw new IOException("connection dropped");
				}
				out.write(body, from, to - from + 1);
				out.close();
			}
		});
		server.start();
		// Port 0 lets the system pick a free port, which is put into the returned address.
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	/** An item as the app keeps it once its download finished, with its file on disk. */
	private DownloadItem finished(String name, FileTypes type) throws Exception {
		DownloadItem item = new DownloadItem(ApplicationModel.getInstance(activity));
		item.url = "http://127.0.0.1:1/" + name;
		item.fileName = name;
		item.sdCardPath = new File(folder, name).getAbsolutePath();
		Files.write(new File(item.sdCardPath).toPath(), ("data of " + name).getBytes());
		item.fileType = type;
		item.fileSize = new File(item.sdCardPath).length();
		// The file holds "data of " plus the name, e.g. 16 bytes for song.mp3, shown as "Finished
		// (16.0B)".
		item.progress = item.fileSize + ".0B";
		item.setStatus(DownloadStatus.finished);
		item.completed = true;
		item.downloadedSizes.add(item.fileSize);
		item.downloadedStatus.add(1);
		appData.dItems.add(item);
		return item;
	}

	/** An item whose download runs or was paused, with parts of 1000 bytes each. */
	private DownloadItem unfinished(String name, boolean paused, long... parts) {
		DownloadItem item = new DownloadItem(ApplicationModel.getInstance(activity));
		item.url = "http://127.0.0.1:1/" + name;
		item.fileName = name;
		item.sdCardPath = new File(folder, name).getAbsolutePath();
		item.fileType = MainActivity.getFileTypeFromUrl(name);
		item.fileSize = 1000 * parts.length;
		for (long part : parts) {
			item.downloadedSizes.add(part);
			item.downloadedStatus.add(paused ? 2 : 0);
		}
		// E.g. parts 1000, 500, 0 and 250 give "1750.0/4000.0B".
		item.progress = item.getTotalDownloadSize() + ".0/" + item.fileSize + ".0B";
		item.status = paused ? DownloadStatus.initialized : DownloadStatus.downloading;
		item.paused = paused;
		appData.dItems.add(item);
		return item;
	}

	/** A download started the way the browser hands it to the app. */
	private void startDownload(String url) {
		DownloadStartData start = new DownloadStartData();
		start.url = url;
		start.fileName = MainActivity.getFileNameFromUrl(url);
		start.fileType = MainActivity.getFileTypeFromUrl(url);
		start.cookie = ".";
		start.auth = ".";
		start.userAgent = "";
		start.referer = url;
		// New downloads are added on top of the list. The items from finished and unfinished are
		// appended at its end.
		activity.sendToActivity(start, "startNewDownload");
		AppDriver.idle();
	}

	private DownloadsLayout row(int index) {
		return (DownloadsLayout) list().getChildAt(index);
	}

	private ViewGroup list() {
		return (ViewGroup) screen.getView().findViewById(R.id.downloadListLayoutParent);
	}

	private String text(int row, int id) {
		return ((TextView) row(row).findViewById(id)).getText().toString();
	}

	private String label(int row) {
		return text(row, R.id.downloadSizeLabel);
	}

	private int icon(int row) {
		return shadowOf(((ImageView) row(row).findViewById(R.id.downloadFileTypeImage)).getDrawable()).getCreatedFromResId();
	}

	/** Taps the check boxes of these rows. */
	private void select(int... rows) {
		for (int index : rows)
			row(index).checkBox.performClick();
		AppDriver.idle();
	}

	private ActionMode actionMode() throws Exception {
		// The action mode is kept only in a private field, so it is read by reflection.
		Field field = DownloadManagerFragment.class.getDeclaredField("myActMode");
		field.setAccessible(true);
		return (ActionMode) field.get(screen);
	}

	private List<Integer> actions() throws Exception {
		List<Integer> ids = new ArrayList<Integer>();
		Menu menu = actionMode().getMenu();
		for (int i = 0; i < menu.size(); i++)
			ids.add(menu.getItem(i).getItemId());
		return ids;
	}

	/** Taps this item of the action mode. */
	private void act(int id) throws Exception {
		ActionMode mode = actionMode();
		assertNotNull("no action " + id + " in " + actions(), mode.getMenu().findItem(id));
		// The callback is called directly, as a tap on the menu item would call it.
		screen.myFragmentActionModeCallback.onActionItemClicked(mode, mode.getMenu().findItem(id));
		AppDriver.idle();
	}

	private Intent startedIntent() {
		return shadowOf(activity).getNextStartedActivity();
	}

	private byte[] content(String name) throws IOException {
		return Files.readAllBytes(new File(folder, name).toPath());
	}

	@Test
	public void listShowsEachItemAndFollowsItsDownload() throws Exception {
		start();
		showDownloads();
		assertEquals(View.VISIBLE, screen.getView().findViewById(R.id.downloadListEmptyText).getVisibility());
		assertEquals(0, list().getChildCount());

		finished("song.mp3", FileTypes.music);
		DownloadItem film = unfinished("film.mp4", false, 1000, 500, 0, 250);
		for (int update = 0; update < 2; update++) { // as its download task reports
			film.updateView();
			AppDriver.idle();
		}
		assertEquals(View.GONE, screen.getView().findViewById(R.id.downloadListEmptyText).getVisibility());
		assertEquals("song.mp3", text(0, R.id.downloadNameLabel));
		assertEquals("Finished (16.0B)", label(0));
		assertEquals(R.drawable.music_file_prime, icon(0));
		assertEquals("film.mp4", text(1, R.id.downloadNameLabel));
		assertEquals("Downloading (1750.0/4000.0B)", label(1));
		assertEquals(R.drawable.video_file_prime, icon(1));
		int width = row(1).findViewById(R.id.downloadItemContainerWidth).getMeasuredWidth();
		assertTrue(width > 0);
		int[] bars = {R.id.downloadProgressView1, R.id.downloadProgressView2, R.id.downloadProgressView3, R.id.downloadProgressView4,
				R.id.downloadProgressView5, R.id.downloadProgressView6, R.id.downloadProgressView7, R.id.downloadProgressView8};
		long[] parts = {1000, 500, 0, 250};
		for (int i = 0; i < bars.length; i++) {
			View bar = row(1).findViewById(bars[i]);
			assertEquals(i < 4 ? View.VISIBLE : View.GONE, bar.getVisibility());
			if (i < 4)
				assertEquals(width * parts[i] / 4000, bar.getLayoutParams().width);
		}

		film.progress = "3.9KB";
		film.completed = true;
		film.setStatus(DownloadStatus.finished);
		film.updateViewFinished();
		AppDriver.idle();
		assertEquals("Finished (3.9KB)", label(1));
		for (int bar : bars)
			assertEquals(View.GONE, row(1).findViewById(bar).getVisibility());
	}

	@Test
	public void finishedAndPausedItemsAreListedAfterARestart() throws Exception {
		start();
		finished("song.mp3", FileTypes.music);
		unfinished("film.mp4", true, 1000, 500);
		controller.pause().stop().destroy(); // the app saves its downloads when it goes away

		// A second newProcess empties the singletons, so the list below can come only from the
		// saved downloads.
		newProcess();
		start();
		showDownloads();
		assertEquals(2, list().getChildCount());
		assertEquals("song.mp3", text(0, R.id.downloadNameLabel));
		assertEquals("Finished (16.0B)", label(0));
		assertEquals("film.mp4", text(1, R.id.downloadNameLabel));
		assertEquals("Paused (1500.0/2000.0B)", label(1));
		select(1);
		// These are the same actions as for a paused item in the selection table.
		assertEquals(Arrays.asList(302, 303, 305, 311, 319, 320), actions());
	}

	@Test
	public void actionModeOffersTheActionsOfTheSelectedTypesAndStates() throws Exception {
		start();
		FileTypes[] types = {FileTypes.music, FileTypes.music, FileTypes.video, FileTypes.image, FileTypes.zip, FileTypes.apk, FileTypes.other};
		for (int i = 0; i < types.length; i++)
			finished("file" + i, types[i]);
		unfinished("running1.bin", false, 100);
		unfinished("running2.bin", false, 0);
		unfinished("paused1.bin", true, 100);
		unfinished("paused2.bin", true, 100);
		showDownloads();

		// Rows 0 to 6 are finished files, with 0 and 1 both music. Rows 7 and 8 are running and
		// rows 9 and 10 paused, 11 rows in all.
		int[][] selections = {{0}, {2}, {3}, {4}, {5}, {6}, {7}, {8}, {9}, {2, 3}, {0, 1}, {7, 8}, {9, 10}, {7, 9}, {0, 7}};
		Integer[][] menus = {
				{302, 305, 307, 311, 312, 313, 314, 316, 318, 319, 320, 321}, // music
				{302, 305, 308, 311, 316, 318, 319, 320}, // video
				{302, 305, 309, 311, 315, 316, 318, 319, 320}, // image
				{302, 305, 310, 311, 316, 317, 318, 319, 320}, // zip
				{302, 305, 306, 311, 316, 318, 319, 320}, // apk
				{302, 305, 310, 311, 316, 318, 319, 320}, // other
				{302, 304, 305, 311, 319, 320}, // running
				{302, 304, 305, 311, 319, 320}, // running, nothing received yet
				{302, 303, 305, 311, 319, 320}, // paused
				{302, 305, 311, 316, 319, 320}, // several finished
				{302, 305, 311, 316, 319, 320, 321}, // several finished songs
				{302, 304, 305, 311, 319, 320}, // several running
				{302, 303, 305, 311, 319, 320}, // several paused
				{302, 303, 304, 305, 311, 319, 320}, // running and paused
				{302, 303, 304, 305, 311, 319, 320}}; // finished and unfinished
		for (int i = 0; i < selections.length; i++) {
			select(selections[i]);
			assertEquals("selection " + i, Arrays.asList(menus[i]), actions());
			// The title counts the selected rows against all rows.
			assertEquals(selections[i].length + "/11", actionMode().getTitle().toString());
			// A second tap clears the selection, so the next case starts from nothing.
			select(selections[i]); // unselect
		}
		// Select all lives in the action mode, which only opens once a row is selected.
		select(0);
		act(302); // select all
		for (int i = 0; i < 11; i++)
			assertTrue(row(i).checkBox.isChecked());
		assertEquals("11/11", actionMode().getTitle().toString());
	}

	@Test
	public void openPlayWatchViewAndSetupStartTheViewerForTheFileType() throws Exception {
		start();
		String[] names = {"song.mp3", "film.mp4", "photo.png", "app.apk", "paper.pdf"};
		FileTypes[] types = {FileTypes.music, FileTypes.video, FileTypes.image, FileTypes.apk, FileTypes.other};
		for (int i = 0; i < names.length; i++)
			finished(names[i], types[i]);
		unfinished("part.pdf", false, 100);
		showDownloads();

		int[] actions = {307, 308, 309, 306, 310};
		String[] mimeTypes = {"audio/mpeg", "video/mp4", "image/png", "application/vnd.android.package-archive", "application/pdf"};
		for (int i = 0; i < actions.length; i++) {
			select(i);
			act(actions[i]);
			Intent open = startedIntent();
			assertEquals(Intent.ACTION_VIEW, open.getAction());
			assertEquals(Uri.fromFile(new File(folder, names[i])), open.getData());
			assertEquals(mimeTypes[i], open.getType());
		}

		// Row 4 is paper.pdf, a finished file. Row 5 is part.pdf, still running.
		row(4).rootView.performClick(); // a tap on a finished row opens it
		assertEquals(Uri.fromFile(new File(folder, "paper.pdf")), startedIntent().getData());
		row(5).rootView.performClick(); // an unfinished one does not
		assertNull(startedIntent());
	}

	@Test
	public void shareSendsOneFileOrSeveral() throws Exception {
		start();
		finished("paper.pdf", FileTypes.other);
		finished("photo.png", FileTypes.image);
		finished("README", FileTypes.other);
		showDownloads();

		select(2); // a file without an extension goes with the fallback type
		act(311);
		assertEquals("file/*", startedIntent().getType());

		select(0);
		act(311);
		Intent one = startedIntent();
		assertEquals(Intent.ACTION_SEND, one.getAction());
		assertEquals(Uri.fromFile(new File(folder, "paper.pdf")), one.getParcelableExtra(Intent.EXTRA_STREAM));
		assertEquals("application/pdf", one.getType());

		select(0, 1);
		act(311);
		Intent several = startedIntent();
		assertEquals(Intent.ACTION_SEND_MULTIPLE, several.getAction());
		assertEquals(Arrays.asList(Uri.fromFile(new File(folder, "paper.pdf")), Uri.fromFile(new File(folder, "photo.png"))),
				several.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void deleteRemovesTheFilesAndItemsOnlyOnceConfirmed() throws Exception {
		start();
		finished("a.pdf", FileTypes.other);
		finished("b.pdf", FileTypes.other);
		finished("c.pdf", FileTypes.other);
		showDownloads();

		select(0, 2);
		act(320);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		// Nothing is deleted or taken off the list until the dialog is confirmed.
		assertEquals("Delete 2 items", shadowOf(confirm).getTitle().toString());
		assertEquals(3, list().getChildCount());
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppDriver.idle();
		assertFalse(new File(folder, "a.pdf").exists());
		assertTrue(new File(folder, "b.pdf").exists());
		assertFalse(new File(folder, "c.pdf").exists());
		assertEquals(1, appData.dItems.size());
		assertEquals("b.pdf", text(0, R.id.downloadNameLabel));
		assertEquals("Deleted: 2 items", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void removeTakesOnlyTheSelectedItemOffTheList() throws Exception {
		start();
		// downloads over the mobile network are off and there is no Wi-Fi: the new downloads wait
		AD.applyPrefs(appData.appPrefs.edit().putBoolean("pref_download_is_mobile_network_enabled", false));
		startDownload("http://127.0.0.1:1/one.pdf");
		finished("b.pdf", FileTypes.other);
		startDownload("http://127.0.0.1:1/two.pdf");
		assertTrue(ShadowToast.showedToast("Downloads over the mobile network are off in settings"));
		showDownloads();
		assertEquals(3, list().getChildCount());

		select(1); // one.pdf: new downloads go on top
		act(319);
		assertEquals(2, list().getChildCount());
		assertEquals("two.pdf", text(0, R.id.downloadNameLabel));
		assertEquals("b.pdf", text(1, R.id.downloadNameLabel));

		// Row 1 is now b.pdf, a finished item. Taking it off the list leaves its file.
		select(1);
		act(319);
		assertEquals(1, appData.dItems.size());
		assertTrue(new File(folder, "b.pdf").exists()); // the file stays
	}

	@Test
	public void pauseStopsTheDownloadAndContinueCompletesIt() throws Exception {
		String url = serve(true) + "movie.pdf";
		start();
		showDownloads();
		startDownload(url);
		// The label shows 14.6/29.2KB once the held half of the 30000 bytes has arrived.
		AppDriver.waitFor(() -> list().getChildCount() == 1 && label(0).startsWith("Downloading (14.6/29.2KB)"));

		select(0);
		act(304);
		DownloadItem movie = appData.dItems.get(0);
		assertTrue(movie.isPaused());
		AppDriver.waitFor(() -> label(0).startsWith("Paused"));
		// The item is already paused when the held connection drops, so the drop must not change
		// its state.
		released.countDown(); // the server drops the first connection
		select(0);
		assertEquals(Arrays.asList(303, 305, 311, 319, 320), actions());

		// Continue has to fetch what the dropped connection did not send, or the file content
		// would differ.
		act(303);
		AppDriver.waitFor(() -> label(0).startsWith("Finished"));
		assertEquals("Finished (29.2KB)", label(0));
		assertArrayEquals(body, content("movie.pdf"));
	}

	@Test
	public void restartDownloadsTheFileAgain() throws Exception {
		String url = serve(false) + "clip.pdf";
		start();
		// The item points at the served body, so a restart replaces "data of clip.pdf" with those
		// 30000 bytes.
		finished("clip.pdf", FileTypes.other).url = url;
		showDownloads();

		select(0);
		act(305);
		AppDriver.waitFor(() -> label(0).startsWith("Finished (29.2KB)"));
		assertArrayEquals(body, content("clip.pdf"));
	}

	@Test
	public void aRestartWaitingForWifiStartsOverWhenResumed() throws Exception {
		String url = serve(false) + "clip.pdf";
		start();
		unfinished("clip.pdf", true, 15000).url = url;
		// The first 15000 bytes on disk match the part the item counts as received.
		Files.write(new File(folder, "clip.pdf").toPath(), Arrays.copyOf(body, 15000));
		AD.applyPrefs(appData.appPrefs.edit().putBoolean("pref_download_is_mobile_network_enabled", false));
		showDownloads();

		select(0);
		// The deleted half file and the cleared parts make the resumed download fetch all 30000
		// bytes.
		act(305); // restart: the file is deleted, the download waits for Wi-Fi
		assertTrue(ShadowToast.showedToast("Downloads over the mobile network are off in settings"));
		AD.applyPrefs(appData.appPrefs.edit().putBoolean("pref_download_is_mobile_network_enabled", true));
		select(0);
		act(303);
		AppDriver.waitFor(() -> label(0).startsWith("Finished (29.2KB)"));
		assertArrayEquals(body, content("clip.pdf"));
	}

	@Test
	public void renameRenamesTheFileAndTheItem() throws Exception {
		start();
		finished("a.pdf", FileTypes.other);
		finished("b.pdf", FileTypes.other);
		showDownloads();

		// the name of another file changes neither file nor item
		select(0);
		act(318);
		AlertDialog taken = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(taken).getView()).setText("b.pdf");
		taken.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppDriver.idle();
		assertEquals("data of b.pdf", new String(content("b.pdf")));
		assertEquals(new File(folder, "a.pdf").getAbsolutePath(), appData.dItems.get(0).sdCardPath);

		select(0);
		act(318);
		AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
		EditText name = (EditText) shadowOf(rename).getView();
		assertEquals("a.pdf", name.getText().toString());
		// The slash is dropped from the new name, so the file stays in the same folder as
		// newname.pdf.
		name.setText("new/name.pdf");
		rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppDriver.idle();
		assertFalse(new File(folder, "a.pdf").exists());
		assertTrue(new File(folder, "newname.pdf").exists());
		assertEquals("newname.pdf", text(0, R.id.downloadNameLabel));
		assertEquals(new File(folder, "newname.pdf").getAbsolutePath(), appData.dItems.get(0).sdCardPath);
	}

	@Test
	public void addToPlaylistHandsTheSongsToTheMusicPlayer() throws Exception {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		start();
		finished("song.mp3", FileTypes.music);
		finished("tune.mp3", FileTypes.music);
		showDownloads();

		select(0, 1);
		act(321);
		// The playlist takes the songs in reverse list order, tune.mp3 first, and playback starts
		// at position 0.
		assertEquals(new File(folder, "tune.mp3").getAbsolutePath(), ((PlaylistItem) appData.playlist.get(0)).filePath);
		assertEquals(new File(folder, "song.mp3").getAbsolutePath(), ((PlaylistItem) appData.playlist.get(1)).filePath);
		assertEquals(0, appData.playListPos);
		assertTrue(AppDriver.screen(activity, "music").isVisible());
		assertEquals(PlayModeTypes.player_playing, appData.playerMode); // the player plays the first
	}

	/** MediaStore as the sound actions use it: rows are inserted, a delete by path finds none. */
	public static class MediaRows extends ContentProvider {
		final List<ContentValues> rows = new ArrayList<ContentValues>();

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			return null;
		}

		@Override
		public String getType(Uri uri) {
			return "audio/mpeg";
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			rows.add(values);
			return ContentUris.withAppendedId(uri, rows.size());
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Test
	public void ringtoneNotificationAndAlarmSetTheSongAsThatSound() throws Exception {
		MediaRows media = new MediaRows();
		// Registered under MediaStore's authority, the provider receives the rows the sound
		// actions insert.
		ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, media);
		start();
		finished("song.mp3", FileTypes.music);
		showDownloads();

		int[] actions = {312, 313, 314};
		String[] settings = {Settings.System.RINGTONE, Settings.System.NOTIFICATION_SOUND, Settings.System.ALARM_ALERT};
		String[] toasts = {"Ringtone set", "Notification sound set", "Alarm sound set"};
		for (int i = 0; i < actions.length; i++) {
			select(0);
			act(actions[i]);
			assertEquals(i + 1, media.rows.size());
			assertEquals(new File(folder, "song.mp3").getAbsolutePath(), media.rows.get(i).getAsString(MediaStore.MediaColumns.DATA));
			assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
			// Each setting points at the row inserted for it, /media/1 to /media/3 in turn.
			assertTrue(Settings.System.getString(activity.getContentResolver(), settings[i]).endsWith("/media/" + (i + 1)));
		}
	}

	@Test
	public void zipPacksTheSelectedFilesAndUnzipUnpacksAZip() throws Exception {
		start();
		finished("a.txt", FileTypes.other);
		finished("b.txt", FileTypes.other);
		finished("pack.zip", FileTypes.zip);
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(folder, "pack.zip")))) {
			zip.putNextEntry(new ZipEntry("inner.txt"));
			zip.write("inner data".getBytes());
		}
		showDownloads();

		select(0, 1);
		act(316);
		// Zipping runs off the main thread. The wait ends when the ZipPack_ file exists and its
		// toast has shown.
		AppDriver.waitFor(() -> folder.list((dir, name) -> name.startsWith("ZipPack_")).length == 1
				&& String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Zip"));
		try (ZipFile zip = new ZipFile(folder.listFiles((dir, name) -> name.startsWith("ZipPack_"))[0])) {
			assertEquals("data of b.txt", new String(zip.getInputStream(zip.getEntry("b.txt")).readAllBytes()));
			assertNotNull(zip.getEntry("a.txt"));
		}

		select(2);
		act(317);
		// Unzip writes into a folder named after the zip without its extension.
		AppDriver.waitFor(() -> new File(folder, "pack/inner.txt").exists() && String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Unzip"));
		assertEquals("inner data", new String(content("pack/inner.txt")));
	}

	@Test
	public void addMenuOpensTheDialogAndItsResultStartsTheDownload() throws Exception {
		String url = serve(false) + "paper.pdf";
		start();
		showDownloads();

		Menu options = ((Toolbar) activity.findViewById(R.id.toolbar_id)).getMenu();
		// 301 is the add item of the toolbar's menu.
		activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, options.findItem(301));
		ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		// The dialog is opened for a result under request code 10004, which the activity needs in
		// order to take the answer.
		assertEquals(10004, request.requestCode);
		DownloadFileDialog dialog = Robolectric.buildActivity(DownloadFileDialog.class, request.intent).setup().get();
		((EditText) dialog.findViewById(R.id.downloadDialogRemotePathText)).setText(url);
		dialog.findViewById(R.id.downloadDialogDownloadButton).performClick();
		assertTrue(dialog.isFinishing());
		shadowOf(activity).receiveResult(request.intent, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());

		AppDriver.waitFor(() -> list().getChildCount() == 1 && label(0).startsWith("Finished"));
		assertEquals("paper.pdf", text(0, R.id.downloadNameLabel));
		assertTrue(ShadowToast.showedToast("Download started: paper.pdf"));
		assertArrayEquals(body, content("paper.pdf"));
	}
}
