package com.lanvilia.dmfa.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.lanvilia.android.dm.browser.R;
import com.lanvilia.dmfa.AppDriver;
import com.lanvilia.dmfa.downloadmanager.DownloadFileDialog;
import com.lanvilia.dmfa.main.structs.AD;
import com.lanvilia.dmfa.service.PushService;
import com.lanvilia.dmfa.stubs.VendorServer;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The app's exchanges with the vendor's server, against its stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ServerExchangesTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private File site;
	private VendorServer server;
	private Intent pushService;

	@Before
	public void setUp() throws Exception {
		AppDriver.newProcess();
		site = tmp.newFolder("site");
		server = AppDriver.vendorServer(site);
	}

	@After
	public void tearDown() {
		// Runs after every test, including failed ones, so the server never outlives its test.
		server.stop();
	}

	private static NotificationManager notifications() {
		return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	private static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/**
	 * Writes the content under the served folder at the given relative path, creating parent
	 * folders as needed.
	 */
	private File put(String path, byte[] content) throws Exception {
		File file = new File(site, path);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), content);
		return file;
	}

	@Test
	public void remoteSettingsAreStoredWithIconsAndHomePageAndReachTheScreens() throws Exception {
		// Any real PNG will do for the icon. Its stored thumbnail is checked by domain hash
		// further down.
		put("php/img/search_google.png", Files.readAllBytes(Paths.get("src/main/res/drawable/ic_launcher.png")));
		put("php/home_pages/v1/index.html", "<html>new home</html>".getBytes("UTF-8"));
		// Home-page entries are joined by "#hivs#": file name, address and folder. This one lands
		// at home_pages/v1/index.html under the files dir.
		server.setPrefs(new JSONObject()
				.put("pref_app_help_page_url", server.url("/help.html"))
				.put("pref_browser_home_page_web_url", server.url("/home.html"))
				.put("pref_browser_local_homepage_sources_version", "1001")
				.put("pref_browser_local_homepage_sources_list",
						"index.html#hivs#" + server.url("/php/home_pages/v1/index.html") + "#hivs#v1/")
				.put("pref_ads_banner_selected_network", "bannerWeb")
				.put("pref_ads_banner_web_url", server.url("/banner.html"))
				.put("pref_ads_fullscreen_refresh_rate", "30").toString());

		// a slow network: the settings arrive once the app is up
		final CountDownLatch network = new CountDownLatch(1);
		// Port 0 lets the system pick a free port. Every request waits on the latch, then goes to
		// the server unchanged.
		HttpServer slow = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		slow.createContext("/", exchange -> {
			try {
				network.await();
			} catch (InterruptedException e) {
				// The handler may only throw IOException, so the interruption is wrapped.
				throw new IOException(e);
			}
			server.handle(exchange);
		});
		slow.start();
		// Points the app's settings request at the delayed server.
		prefs().edit().putString(AD.PREF_APP_REMOTE_PREF_PAGE,
				"http://127.0.0.1:" + slow.getAddress().getPort() + "/php/prefs.php?cmd=v2").commit();

		try {
			MainActivity activity = AppDriver.start();
			final File homeFile = new File(activity.getFilesDir(), "home_pages/v1/index.html");
			final ViewGroup adFrame = (ViewGroup) activity.findViewById(R.id.adFrame);
			final WebView tab = (WebView) activity.findViewById(R.id.myWebView1);
			// While the settings are held back, the tab shows the stored local home page and no
			// banner is shown.
			assertEquals("file://" + homeFile.getPath(), shadowOf(tab).getLastLoadedUrl());
			assertEquals(0, adFrame.getChildCount());
			// Lets the held requests through. The app is already up by now.
			network.countDown();
			// homePageUpdated reaches the browser, mainActivityDatasLoaded the activity (its banner)
			AppDriver.waitFor(() -> adFrame.getChildCount() > 0 && server.url("/home.html").equals(shadowOf(tab).getLastLoadedUrl()));

			AD appData = AD.getInstance(activity);
			String[] request = server.received("v2").get(0);
			// request[5] differs per run, so it is taken from the request itself. The last field
			// must equal the stored install id.
			assertEquals("[461, 12011, 0, 0, 0, " + request[5] + ", unregistered, "
					+ appData.appPrefs.getString(AD.PREF_APP_INSTALLION_UNIQUE_ID, null) + "]", Arrays.toString(request));
			assertEquals(server.url("/help.html"), appData.appPrefs.getString(AD.PREF_APP_HELP_PAGE_URL, null));
			assertEquals(30, appData.appPrefs.getInt(AD.PREF_ADS_FULLSCREEN_REFRESH_RATE, 0));
			assertEquals("<html>new home</html>", new String(Files.readAllBytes(homeFile.toPath()), "UTF-8"));
			assertTrue(new File(appData.folderPathImageThumbs, ApplicationModel.getDomainHash("https://www.google.com/search?q=", "search") + ".png").exists());
			assertEquals(server.url("/banner.html"), shadowOf((WebView) adFrame.getChildAt(0)).getLastLoadedUrl());
		} finally {
			network.countDown();
			slow.stop(0);
		}
	}

	@Test
	public void aFailedIconDownloadStillUpdatesTheHomePage() throws Exception {
		put("php/home_pages/v1/index.html", "<html>new home</html>".getBytes("UTF-8"));
		server.setPrefs(new JSONObject()
				.put("pref_browser_local_homepage_sources_version", "1001")
				.put("pref_browser_local_homepage_sources_list",
						"index.html#hivs#" + server.url("/php/home_pages/v1/index.html") + "#hivs#v1/").toString());

		MainActivity activity = AppDriver.start();
		final File homeFile = new File(activity.getFilesDir(), "home_pages/v1/index.html");
		AppDriver.waitFor(() -> homeFile.exists() && homeFile.length() > 0);
		assertEquals("1001", AD.getInstance(activity).appPrefs.getString(AD.PREF_BROWSER_LOCAL_HOMEPAGE_SOURCES_VERSION, null));
	}

	@Test
	public void offlineTheAppStartsOnItsStoredSettings() throws Exception {
		server.setPrefs(new JSONObject().put("pref_ads_banner_web_url", server.url("/new.html")).toString());
		prefs().edit()
				.putString(AD.PREF_ADS_BANNER_SELECTED_NETWORK, "bannerWeb")
				.putString(AD.PREF_ADS_BANNER_WEB_URL, server.url("/stored.html")).commit();
		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Both network types report disconnected. The app must start on its stored banner and send
		// no "v2" request.
		for (int type : new int[] {ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE})
			shadowOf(connectivity).setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, NetworkInfo.State.DISCONNECTED));

		MainActivity activity = AppDriver.start();
		final ViewGroup adFrame = (ViewGroup) activity.findViewById(R.id.adFrame);
		AppDriver.waitFor(() -> adFrame.getChildCount() > 0);
		assertEquals(server.url("/stored.html"), shadowOf((WebView) adFrame.getChildAt(0)).getLastLoadedUrl());
		assertTrue(server.received("v2").isEmpty());
	}

	@Test
	public void anExternalFileNameOpensTheDownloadDialogForItsUrl() throws Exception {
		prefs().edit().putBoolean(AD.PREF_APP_EXTERNAL_FILE_REQUIRED, true).commit();
		File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		downloads.mkdirs();
		// The file's name carries the address the download dialog must open. The flag set above is
		// cleared once the name has been read.
		new File(downloads, "dmfa_2130706433-files-video-mp4_.apk").createNewFile();

		final MainActivity activity = AppDriver.start();
		AppDriver.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		Intent dialog = shadowOf(activity).getNextStartedActivity();
		assertEquals(DownloadFileDialog.class.getName(), dialog.getComponent().getClassName());
		assertEquals("http://127.0.0.1/files/video.mp4", dialog.getDataString());
		assertFalse(AD.getInstance(activity).appPrefs.getBoolean(AD.PREF_APP_EXTERNAL_FILE_REQUIRED, true));
	}

	@Test
	public void anExternalFileNameWithoutAnAddressOpensNothing() throws Exception {
		prefs().edit().putBoolean(AD.PREF_APP_EXTERNAL_FILE_REQUIRED, true).commit();
		File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		downloads.mkdirs();
		// Without the address part no activity starts. The flag is still cleared, so waiting on it
		// shows the check has run.
		new File(downloads, "dmfa_files-video-mp4_.apk").createNewFile();

		MainActivity activity = AppDriver.start();
		AppDriver.waitFor(() -> !prefs().getBoolean(AD.PREF_APP_EXTERNAL_FILE_REQUIRED, true));
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void aFinishedDownloadOver500KBIsReported() throws Exception {
		// 600000 zero bytes, which is above 500 KB.
		put("files/big.zip", new byte[600000]);
		prefs().edit().putString(AD.PREF_DOWNLOAD_ROOT_DOWNLOAD_FOLDER, tmp.newFolder("downloads").getPath()).commit();

		AppDriver.launch(new Intent(Intent.ACTION_VIEW).putExtra("type", "download")
				.putExtra("url", server.url("/files/big.zip")).putExtra("fileName", "big.zip"));
		AppDriver.waitFor(() -> !server.received("di").isEmpty());
		// The report lists file name, address, extension and size in bytes (600000).
		assertEquals("[12011, big.zip, " + server.url("/files/big.zip") + ", zip, 600000]", Arrays.toString(server.received("di").get(0)));
	}

	/**
	 * The database id is ten times the message id, e.g. 7 gives 70. That is the first field the
	 * tests expect in "pmi" reports.
	 */
	private static String pushMessage(int id, String type, String url) throws Exception {
		return new JSONObject().put("pref_push_message_id", "" + id).put("pref_push_message_database_id", "" + (id * 10))
				.put("pref_push_message_type", type).put("pref_push_message_text", "Message " + id)
				.put("pref_push_message_url", url).put("pref_push_message_refresh_rate", "3600").toString();
	}

	/** Starts the app with the stand-in holding a push message and keeps the push service the app starts. */
	private ActivityController<MainActivity> startWithPushMessage(String message) throws Exception {
		server.setPushMessage(message);
		ActivityController<MainActivity> app = AppDriver.launch(new Intent(Intent.ACTION_MAIN));
		// The app starts the push service itself. Its intent is kept so poll can start the service
		// again.
		pushService = shadowOf(app.get()).getNextStartedService();
		assertEquals(PushService.class.getName(), pushService.getComponent().getClassName());
		return app;
	}

	/** Runs the push service until the message's status went back and its id was stored. */
	private String[] poll(int id) throws Exception {
		// The reports already received are counted, so only the one this poll adds is returned.
		final int infoCount = server.received("pmi").size();
		// A new service instance runs each poll and is destroyed even when the wait fails.
		ServiceController<PushService> service = Robolectric.buildService(PushService.class, pushService).create().startCommand(0, 1);
		try {
			// Done only when a new report has arrived and the stored message id equals the polled
			// one.
			AppDriver.waitFor(() -> server.received("pmi").size() > infoCount && prefs().getInt(AD.PREF_PUSH_MESSAGE_ID, 0) == id);
		} finally {
			service.destroy();
		}
		return server.received("pmi").get(infoCount);
	}

	@Test
	public void aPushMessageBecomesANotificationThatOpensTheApp() throws Exception {
		MainActivity activity = startWithPushMessage(pushMessage(7, "installNewApp", "com.example.other#pdvs#Other")).get();
		String installId = AD.getInstance(activity).appPrefs.getString(AD.PREF_APP_INSTALLION_UNIQUE_ID, null);
		assertEquals("[70, " + installId + ", notificationCreated]", Arrays.toString(poll(7)));
		String[] request = server.received("ps").get(0);
		// Only the first five fields are compared.
		assertEquals("461 dmfa 12011 0 " + installId, String.join(" ", Arrays.copyOfRange(request, 0, 5)));
		Notification notification = shadowOf(notifications()).getAllNotifications().get(0);
		assertEquals("Message 7", shadowOf(notification).getContentText());

		notification.contentIntent.send();
		assertEquals(MainActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
		// Dismissing the notification sends a second report, "notificationDeleted".
		notification.deleteIntent.send();
		AppDriver.waitFor(() -> server.received("pmi").size() == 2);
		assertEquals("[70, " + installId + ", notificationDeleted]", Arrays.toString(server.received("pmi").get(1)));
	}

	@Test
	public void tappingAnInstallNewAppNotificationOpensTheStorePageOnce() throws Exception {
		ActivityController<MainActivity> app = startWithPushMessage(pushMessage(7, "installNewApp", "com.example.other#pdvs#Other"));
		poll(7);
		shadowOf(notifications()).getAllNotifications().get(0).contentIntent.send();
		Intent tap = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// The tap reaches the running activity as a new intent.
		app.newIntent(tap);
		Intent store = shadowOf(app.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		// The package opened in the store is the part of the message URL before "#pdvs#".
		assertEquals("market://details?id=com.example.other", store.getDataString());
		// The same tap delivered again must open nothing more.
		app.newIntent(tap);
		assertNull(shadowOf(app.get()).getNextStartedActivity());
	}

	@Test
	public void aPushMessageIsShownOnceAndOnlyWhenItAsksAndPushIsOn() throws Exception {
		startWithPushMessage(pushMessage(7, "installNewApp", "com.example.other#pdvs#Other"));
		assertEquals("notificationCreated", poll(7)[2]);
		// Clears the first notification, so the count at the end sees only notifications shown
		// after it.
		notifications().cancelAll();

		// The same id a second time is reported back but not shown.
		assertEquals("dublicatedMessageID", poll(7)[2]);
		server.setPushMessage(pushMessage(8, "none", "-"));
		assertEquals("noActionRequired", poll(8)[2]);
		// A message asking to install this app itself is not shown.
		server.setPushMessage(pushMessage(9, "installNewApp", RuntimeEnvironment.getApplication().getPackageName() + "#pdvs#DM Browser"));
		assertEquals("applicationAlreadyInstalled", poll(9)[2]);
		// With push turned off, the message is still reported but never shown.
		prefs().edit().putBoolean(AD.PREF_PUSH_MESSAGE_IS_ENABLED, false).commit();
		server.setPushMessage(pushMessage(10, "installNewApp", "com.example.other#pdvs#Other"));
		assertEquals("clientDisabledNotifications", poll(10)[2]);
		assertEquals(0, shadowOf(notifications()).size());
	}
}
