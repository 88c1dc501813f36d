package com.lanvilia.dmfa.browser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.Toolbar;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.HttpAuthHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebSettings;
import android.webkit.WebViewClient;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.VideoView;

import com.lanvilia.android.dm.browser.R;
import com.lanvilia.dmfa.AppDriver;
import com.lanvilia.dmfa.downloadmanager.DownloadFileDialog;
import com.lanvilia.dmfa.downloadmanager.DownloadItem;
import com.lanvilia.dmfa.main.MainActivity;
import com.lanvilia.dmfa.main.structs.AD;
import com.lanvilia.dmfa.stubs.VendorServer;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** The browser's jobs, from the app's start, with the page callbacks a WebView would make. */
@RunWith(RobolectricTestRunner.class)
public class BrowserFragmentTest {
	/**
	 * tab(n) takes n from 1 and reads TABS[n - 1], and assertVisibleTab walks all five ids, so
	 * this array must list every tab id in tab order.
	 */
	private static final int[] TABS = {R.id.myWebView1, R.id.myWebView2, R.id.myWebView3, R.id.myWebView4, R.id.myWebView5};

	private HttpServer server;
	private String base;
	private ActivityController<MainActivity> controller;
	private MainActivity activity;

	@Before
	public void localServerAndReturningUser() throws Exception {
		// Each test begins from AppDriver's new process, the same step restart() takes between two
		// launches.
		AppDriver.newProcess();
		// Port 0 lets the system pick a free port, so the real one is read back into base. A
		// backlog of 0 means the system default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			byte[] body = "0123456789".getBytes();
			// Only paths ending in ".mp4" get a 200 with the 10-byte body. Every other path gets a
			// 404 whose length -1 means no body is sent.
			boolean file = exchange.getRequestURI().getPath().endsWith(".mp4");
			exchange.sendResponseHeaders(file ? 200 : 404, file ? body.length : -1);
			if (file)
				exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		// Points the remote prefs page at the local server. The two drawer flags mark the drawer
		// and the tabs spinner as already seen, as for a returning user.
		prefs().edit().putString(AD.PREF_APP_REMOTE_PREF_PAGE, base + "/prefs.php?cmd=v2")
				.putBoolean("pref_navdrawer_is_user_learned_drawer_open", true)
				.putBoolean("pref_navdrawer_is_browser_tabs_spinner_opened", true).commit();
	}

	@After
	public void stopServer() {
		// A delay of 0 stops the server without waiting for open exchanges.
		server.stop(0);
	}

	@Test
	public void homePageIsTheShippedCopyAndBackForwardReloadStopHomeWork() throws Exception {
		// A sprite already in place stands for one the updater fetched. The launch must restore
		// the shipped index.html and trans.png but leave this file as it is.
		File home = new File(RuntimeEnvironment.getApplication().getFilesDir(), "home_pages/v1");
		File sprite = new File(home, "images/sprite.png");
		sprite.getParentFile().mkdirs();
		Files.write(sprite.toPath(), "updated".getBytes()); // fetched by the home-page updater: kept
		start();
		WebView tab = tab(1);
		String homeUrl = "file://" + new File(home, "index.html").getAbsolutePath();
		assertEquals(homeUrl, shadowOf(tab).getLastLoadedUrl());
		assertArrayEquals(raw(R.raw.home_pages_v1_index), Files.readAllBytes(new File(home, "index.html").toPath()));
		assertArrayEquals(raw(R.raw.home_pages_v1_images_trans), Files.readAllBytes(new File(home, "images/trans.png").toPath()));
		assertEquals("updated", new String(Files.readAllBytes(sprite.toPath())));

		// Progress shows the bar only between onPageStarted and onPageFinished, so these calls
		// must stay in this order.
		client(tab).onPageStarted(tab, base + "/1.html", null);
		shadowOf(tab).getWebChromeClient().onProgressChanged(tab, 50);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.webview_progressbar).getVisibility());
		menu(215);
		client(tab).onPageFinished(tab, base + "/1.html");
		assertEquals(View.GONE, activity.findViewById(R.id.webview_progressbar).getVisibility());
		menu(214);
		assertEquals(1, shadowOf(tab).getReloadInvocations());

		// Two history entries give the shadow a page to go back to and forward from.
		shadowOf(tab).pushEntryToHistory(base + "/1.html");
		shadowOf(tab).pushEntryToHistory(base + "/2.html");
		menu(218);
		assertEquals(1, shadowOf(tab).getGoBackInvocations());
		menu(217);
		assertEquals(1, shadowOf(tab).getGoForwardInvocations());

		// Leaves the home page, so the next menu tap has to load it again.
		tab.loadUrl(base + "/2.html");
		menu(210);
		assertEquals(homeUrl, shadowOf(tab).getLastLoadedUrl());
	}

	@Test
	public void aHomePageFileCutShortIsNotKept() throws Exception {
		// A length of 0 makes the response chunked. Throwing after the flush ends the stream with
		// no final chunk, so the client gets 10 bytes of a download that never completes.
		server.createContext("/cut.png", exchange -> {
			exchange.sendResponseHeaders(200, 0);
			exchange.getResponseBody().write("0123456789".getBytes());
			exchange.getResponseBody().flush();
			throw new IOException("the network drops");
		});
		VendorServer vendor = AppDriver.vendorServer(Files.createTempDirectory("site").toFile());
		// The source list splits its fields on "#hivs#": the file name, its URL, and its folder
		// under home_pages.
		vendor.setPrefs(new JSONObject().put("pref_browser_local_homepage_sources_version", "1001")
				.put("pref_browser_local_homepage_sources_list", "sprite.png#hivs#" + base + "/cut.png#hivs#v1/images/").toString());
		try {
			start();
			File sprite = new File(activity.getFilesDir(), "home_pages/v1/images/sprite.png");
			// The cut-short file must be removed rather than kept. The restart then puts the
			// shipped sprite back.
			AppDriver.waitFor(() -> !sprite.exists());
			restart();
			assertArrayEquals(raw(R.raw.home_pages_v1_images_sprite), Files.readAllBytes(sprite.toPath()));
		} finally {
			// In a finally block so a failed assertion still frees the vendor server.
			vendor.stop();
		}
	}

	@Test
	public void addressBarLoadsUrlsSearchesWordsAndSuggestsVisitedSites() throws Exception {
		start();
		WebView tab = tab(1);
		go("127.0.0.1:8080/a.html");
		assertEquals("http://127.0.0.1:8080/a.html", shadowOf(tab).getLastLoadedUrl());
		// Words become a search with the query URL-encoded: "+" gives %2B, "&" gives %26 and a
		// space gives "+".
		go("c++ & tips");
		assertEquals("https://www.google.com/search?q=c%2B%2B+%26+tips", shadowOf(tab).getLastLoadedUrl());
		// A market: link starts another app, and the tab keeps the search it last loaded.
		go("market://details?id=x");
		assertEquals("market://details?id=x", shadowOf(activity).getNextStartedActivity().getDataString());
		assertEquals("https://www.google.com/search?q=c%2B%2B+%26+tips", shadowOf(tab).getLastLoadedUrl());

		// A finished page is recorded as a visit. Row 1 is used because row 0 is the "Search: ..."
		// row.
		client(tab).onPageFinished(tab, base + "/visited.html");
		pickSuggestion("visited", 1);
		assertEquals(base + "/visited.html", shadowOf(tab).getLastLoadedUrl());
		pickSuggestion("10:30 news", 0); // the "Search: ..." row
		assertEquals("https://www.google.com/search?q=10%3A30+news", shadowOf(tab).getLastLoadedUrl());
	}

	@Test
	public void suggestionsShowTitlesAsTextAndMarkTheMatchInAnyCase() throws Exception {
		// The fields of a visit are split on "#vsvs#", and the domain is the text "null". The
		// title holds markup and capitals so both rules below can be checked.
		prefs().edit().putString(AD.PREF_BROWSER_VISITED_SITE_LIST,
				base + "/Deals.html#vsvs#null#vsvs#<b>Deals</b> & more#vsvs#1#vsvs#0#vsvs#1").commit();
		start();
		AutoCompleteTextView bar = typeInBar("DEAL");
		View row = bar.getAdapter().getView(1, null, (ViewGroup) bar.getParent());
		// The title is shown lowercased as plain text: its tags show up as characters and are not
		// rendered.
		assertEquals("<b>deals</b> & more", ((TextView) row.findViewById(R.id.suggestSubTextView)).getText().toString());
		Spanned url = (Spanned) ((TextView) row.findViewById(R.id.suggestMainTextView)).getText();
		ForegroundColorSpan[] found = url.getSpans(0, url.length(), ForegroundColorSpan.class);
		assertEquals(1, found.length);
		// "DEAL" matches without regard to case, and exactly one span marks the URL's own "Deal".
		assertEquals("Deal", url.subSequence(url.getSpanStart(found[0]), url.getSpanEnd(found[0])).toString());
	}

	@Test
	public void secureTabsTakeNoPlainHttpScripts() {
		start();
		for (int i = 1; i <= TABS.length; i++)
			assertEquals(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE, tab(i).getSettings().getMixedContentMode());
	}

	@Test
	public void choosingASearchEngineChangesWhereASearchGoes() throws Exception {
		// Engines are split on "#ssls#" and their fields on "#ssvs#": a name, a query prefix and
		// an icon URL. The icons point at the local server.
		prefs().edit().putString(AD.PREF_BROWSER_SEARCH_SITE_LIST, "Google#ssvs#https://www.google.com/search?q=#ssvs#"
				+ base + "/g.png#ssls#Bing#ssvs#https://www.bing.com/search?q=#ssvs#" + base + "/b.png").commit();
		start();
		AutoCompleteTextView bar = typeInBar("cats");
		View searchRow = bar.getAdapter().getView(0, null, (ViewGroup) bar.getParent());
		// The right-hand image on the search row switches the engine. The toast and the next
		// search both have to show Bing.
		searchRow.findViewById(R.id.suggestRightImageView).performClick();
		assertTrue(ShadowToast.getTextOfLatestToast().contains("Bing"));
		go("cats");
		assertEquals("https://www.bing.com/search?q=cats", shadowOf(tab(1)).getLastLoadedUrl());
	}

	@Test
	public void tabsOpenSwitchCloseShowInTheDrawerAndTakePopups() throws Exception {
		start();
		menu(209);
		assertVisibleTab(2);
		String home = shadowOf(tab(1)).getLastLoadedUrl();
		assertEquals(home, shadowOf(tab(2)).getLastLoadedUrl());
		Bitmap icon = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
		// The favicon and the finished page must both reach the drawer's row for tab 2.
		shadowOf(tab(2)).setFavicon(icon);
		tab(2).loadUrl(base + "/two.html");
		client(tab(2)).onPageFinished(tab(2), base + "/two.html");
		assertEquals(base + "/two.html", ((TextView) activity.findViewById(R.id.tabNavigator2Text)).getText().toString());
		assertTrue(((BitmapDrawable) ((ImageView) activity.findViewById(R.id.tabNavigator2Icon)).getDrawable()).getBitmap().sameAs(icon));

		activity.findViewById(R.id.tabNavigator1).performClick();
		AppDriver.idle();
		assertVisibleTab(1);
		// Four more tabs fill all five slots.
		for (int i = 0; i < 4; i++)
			menu(209);
		assertVisibleTab(5);
		// Closing tab 3 hides its drawer row and brings back tab 1.
		activity.findViewById(R.id.tabNavigator3Close).performClick();
		AppDriver.idle();
		assertEquals(View.GONE, activity.findViewById(R.id.tabNavigator3).getVisibility());
		assertVisibleTab(1);

		// a link with a target on tab 1: the popup's page opens in the free tab 3
		WebView.WebViewTransport transport = tab(1).new WebViewTransport();
		// The chrome client puts the new WebView into the transport. The Message needs a
		// main-looper target so that sending it can be delivered.
		Message popup = Message.obtain(new Handler(Looper.getMainLooper()), 0, transport);
		assertTrue(shadowOf(tab(1)).getWebChromeClient().onCreateWindow(tab(1), false, true, popup));
		WebView window = transport.getWebView();
		// The popup's first load is taken over and opened in the first free tab instead.
		assertTrue(shadowOf(window).getWebViewClient().shouldOverrideUrlLoading(window, base + "/popup.html"));
		assertVisibleTab(3);
		assertEquals(base + "/popup.html", shadowOf(tab(3)).getLastLoadedUrl());
	}

	@Test
	public void bookmarksAddTheVisiblePageOpenDeleteAndSurviveARestart() throws Exception {
		start();
		menu(209);
		// The page is opened in tab 2, so adding a bookmark has to take the visible tab, not tab
		// 1.
		go(base + "/mark.html");
		menu(207);
		// Child 0 of the list is the add row. In each bookmark row, child 1 opens the page and
		// child 2 deletes it.
		LinearLayout list = (LinearLayout) ((ScrollView) activity.findViewById(R.id.bookmarksLyt1)).getChildAt(0);
		list.getChildAt(0).performClick();
		assertNotNull(bookmarkRow(list, base + "/mark.html"));

		restart();
		menu(207);
		list = (LinearLayout) ((ScrollView) activity.findViewById(R.id.bookmarksLyt1)).getChildAt(0);
		ViewGroup row = bookmarkRow(list, base + "/mark.html");
		row.getChildAt(1).performClick();
		assertEquals(base + "/mark.html", shadowOf(tab(1)).getLastLoadedUrl());
		assertEquals(View.GONE, activity.findViewById(R.id.bookmarksLyt1).getVisibility());
		row.getChildAt(2).performClick();
		assertNull(bookmarkRow(list, base + "/mark.html"));

		restart();
		assertFalse(prefs().getString(AD.PREF_BROWSER_BOOKMARK_SITE_LIST, "").contains("/mark.html"));
	}

	@Test
	public void historyKeepsAHundredVisitsDroppingTheOldest() throws Exception {
		// One entry plus 99 makes exactly a hundred, so the new visit must push one out. The first
		// entry has the smallest last field (1, against 2001 to 2099) even though its count is the
		// highest.
		StringBuilder full = new StringBuilder(base + "/oldest.html#vsvs#null#vsvs#old#vsvs#9#vsvs#0#vsvs#1");
		for (int i = 1; i < 100; i++)
			full.append("#vsls#" + base + "/seen" + i + ".html#vsvs#null#vsvs#seen#vsvs#1#vsvs#0#vsvs#" + (2000 + i));
		prefs().edit().putString(AD.PREF_BROWSER_VISITED_SITE_LIST, full.toString()).commit();
		start();
		WebView tab = tab(1);
		client(tab).onPageFinished(tab, base + "/new.html"); // a hundred kept: the oldest visit goes
		String kept = prefs().getString(AD.PREF_BROWSER_VISITED_SITE_LIST, "");
		assertFalse(kept.contains("/oldest.html"));
		assertTrue(kept.contains("/seen1.html") && kept.contains("/new.html"));
	}

	@Test
	public void historyRecordsVisitsNotIncognitoGroupsOpensDeletesAndSurvivesARestart() throws Exception {
		start();
		WebView tab = tab(1);
		client(tab).onPageFinished(tab, base + "/h1.html");
		client(tab).onPageFinished(tab, base + "/h2.html");
		// Incognito is read when each page finishes, so only the page loaded while it is on goes
		// unrecorded.
		prefs().edit().putBoolean("pref_browser_is_incognitio_mode_enabled", true).commit();
		client(tab).onPageFinished(tab, base + "/private.html");
		prefs().edit().putBoolean("pref_browser_is_incognitio_mode_enabled", false).commit();

		restart();
		menu(220);
		ExpandableListView list = (ExpandableListView) activity.findViewById(R.id.browserHistoryExpandableListView);
		BrowserHistoryExpandableListAdapter groups = (BrowserHistoryExpandableListAdapter) list.getExpandableListAdapter();
		assertEquals(1, groups.getGroupCount());
		// Every visit happened today, so they share one group.
		assertTrue(groups.getGroup(0).toString().endsWith(activity.getString(R.string.browser_history_today)));
		assertEquals(2, groups.getChildrenCount(0));
		// The newest visit comes first.
		assertEquals(base + "/h2.html", groups.getChild(0, 0).url);

		groups.getChildView(0, 0, true, null, list).findViewById(R.id.historyDialogDeleteImg).performClick();
		assertEquals(1, groups.getChildrenCount(0));
		list.expandGroup(0);
		// Position 0 is the group header. After h2 is deleted, position 1 is h1.
		list.performItemClick(null, 1, 0);
		assertEquals(base + "/h1.html", shadowOf(tab(1)).getLastLoadedUrl());
		assertEquals(View.GONE, activity.findViewById(R.id.browserHistoryLyt).getVisibility());

		restart();
		String kept = prefs().getString(AD.PREF_BROWSER_VISITED_SITE_LIST, "");
		assertTrue(kept.contains("/h1.html"));
		assertFalse(kept.contains("/h2.html"));
		assertFalse(kept.contains("/private.html"));
	}

	@Test
	public void longPressOnALinkOrImageOffersEachAction() throws Exception {
		start();
		String link = base + "/link.html";
		ActionMode mode = longPress(WebView.HitTestResult.SRC_ANCHOR_TYPE, link);
		assertEquals(link, mode.getTitle());
		assertTrue(shadowOf(tab(1)).getLastLoadedUrl().contains("Android.interceptPlay")); // the catcher runs too
		mode.getMenu().performIdentifierAction(204, 0);
		assertTrue(prefs().getString(AD.PREF_BROWSER_BOOKMARK_SITE_LIST, "").contains(link));

		longPress(WebView.HitTestResult.SRC_ANCHOR_TYPE, link).getMenu().performIdentifierAction(203, 0);
		assertEquals(link, ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());

		longPress(WebView.HitTestResult.SRC_ANCHOR_TYPE, link).getMenu().performIdentifierAction(205, 0);
		Intent share = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals(link, share.getStringExtra(Intent.EXTRA_TEXT));

		String image = base + "/photo.png";
		mode = longPress(WebView.HitTestResult.IMAGE_TYPE, image);
		assertEquals(image, mode.getTitle());
		mode.getMenu().performIdentifierAction(202, 0);
		assertEquals(image, downloadDialog().getDataString());

		longPress(WebView.HitTestResult.SRC_ANCHOR_TYPE, link).getMenu().performIdentifierAction(201, 0);
		assertVisibleTab(2);
		assertEquals(link, shadowOf(tab(2)).getLastLoadedUrl());
	}

	@Test
	public void fileLinksAndDownloadsOpenTheDownloadDialogWhoseResultsDownloadOrBrowse() throws Exception {
		start();
		WebView tab = tab(1);
		// A plain page link is loaded by the app itself in the same tab, and true is returned.
		assertTrue(client(tab).shouldOverrideUrlLoading(tab, "https://www.example.com/search?q=x"));
		assertEquals("https://www.example.com/search?q=x", shadowOf(tab).getLastLoadedUrl());
		// This page becomes the referrer that the later download dialogs carry.
		client(tab).shouldOverrideUrlLoading(tab, base + "/page.html");
		assertNull(shadowOf(activity).getNextStartedActivity());

		client(tab).shouldOverrideUrlLoading(tab, base + "/movie.mp4");
		Intent dialog = downloadDialog();
		assertEquals(base + "/movie.mp4", dialog.getDataString());
		assertEquals("movie.mp4", dialog.getStringExtra("fileName"));
		assertEquals(base + "/page.html", dialog.getStringExtra("referrer"));
		assertEquals(tab.getSettings().getUserAgentString(), dialog.getStringExtra("userAgent"));

		// The cookie is set for base so the dialog picks it up for this host.
		android.webkit.CookieManager.getInstance().setCookie(base, "session=1");
		// The file name comes from the Content-Disposition header, not from the URL.
		shadowOf(tab).getDownloadListener().onDownloadStart(base + "/get?id=7", "UA",
				"attachment; filename=\"Clip.mp4\"", "video/mp4", 10);
		dialog = downloadDialog();
		assertEquals(base + "/get?id=7", dialog.getDataString());
		assertEquals("Clip.mp4", dialog.getStringExtra("fileName"));
		assertEquals("session=1", dialog.getStringExtra("cookie"));
		assertEquals(base + "/page.html", dialog.getStringExtra("referrer"));
		// A null Content-Disposition must still open the dialog, which then falls back to the URL.
		new MyDownloadListener((BrowserFragment) AppDriver.screen(activity, "browser"))
				.onDownloadStart(base + "/clip.mp4", "UA", null, "video/mp4", 10); // no Content-Disposition
		assertEquals(base + "/clip.mp4", downloadDialog().getDataString());

		// The result key is spelled "referer" here, while the dialog's extra is "referrer".
		shadowOf(activity).receiveResult(dialog, Activity.RESULT_OK, new Intent().putExtra("type", "download")
				.putExtra("url", base + "/movie.mp4").putExtra("fileName", "movie.mp4").putExtra("cookie", ".")
				.putExtra("auth", ".").putExtra("userAgent", "UA").putExtra("referer", base + "/page.html"));
		final DownloadItem item = (DownloadItem) AD.getInstance(activity).dItems.get(0);
		assertEquals(base + "/movie.mp4", item.url);
		assertEquals(base + "/page.html", item.referer);
		AppDriver.waitFor(() -> ShadowToast.getLatestToast() != null && ShadowToast.getLatestToast().getView()
				.findViewById(R.id.toast_download_finished_text) != null); // the finished toast, with the downloads screen unseen
		// The server's body "0123456789" is 10 bytes.
		assertEquals(10, new File(item.sdCardPath).length());

		// A "browse" result opens the URL in a new tab, which becomes tab 2.
		shadowOf(activity).receiveResult(dialog, Activity.RESULT_OK,
				new Intent().putExtra("type", "browse").putExtra("url", base + "/watch.html"));
		AppDriver.idle();
		assertVisibleTab(2);
		assertEquals(base + "/watch.html", shadowOf(tab(2)).getLastLoadedUrl());
	}

	@Test
	public void touchingATabRunsTheVideoCatcherWhoseCallsOfferTheVideoOrOpenTheEmbed() throws Exception {
		start();
		WebView tab = tab(1);
		// Sets the page that the catcher then hands on as the referrer.
		client(tab).shouldOverrideUrlLoading(tab, base + "/video.html");
		// A touch-down injects the catcher script into the page.
		tab.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		assertTrue(shadowOf(tab).getLastLoadedUrl().contains("Android.interceptPlay"));

		MyVideoCatcherJavascript page = (MyVideoCatcherJavascript) shadowOf(tab).getJavascriptInterface("Android");
		page.interceptPlay(base + "/clip.mp4");
		Intent dialog = downloadDialog();
		assertEquals(base + "/clip.mp4", dialog.getDataString());
		assertEquals(base + "/video.html", dialog.getStringExtra("referrer"));
		// Once the touch is up, a second report from the same gesture must not open a second
		// dialog.
		tab.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
		page.interceptPlay(base + "/clip.mp4"); // the same gesture's second run
		assertNull(shadowOf(activity).getNextStartedActivity());

		// An embed address is loaded in the same tab rather than offered as a download.
		page.interceptBrowse(base + "/embed/video/x1");
		assertEquals(base + "/embed/video/x1", shadowOf(tab).getLastLoadedUrl());
	}

	@Test
	public void fullScreenVideoShowsAndReturnsOnBackOrWhenThePageLeavesIt() throws Exception {
		start();
		WebChromeClient chrome = shadowOf(tab(1)).getWebChromeClient();
		final int[] hidden = {0};
		FrameLayout video = new FrameLayout(activity);
		// The counter records each callback call, so every way of leaving full screen must fire it
		// exactly once.
		chrome.onShowCustomView(video, () -> hidden[0]++);
		AppDriver.idle();
		Dialog fullScreen = ShadowDialog.getLatestDialog();
		assertTrue(fullScreen.isShowing());
		assertTrue(video.isAttachedToWindow());
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
		fullScreen.onBackPressed();
		AppDriver.idle();
		assertFalse(fullScreen.isShowing());
		assertEquals(1, hidden[0]);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());

		// This time the page leaves full screen itself, without Back.
		chrome.onShowCustomView(new FrameLayout(activity), () -> hidden[0]++);
		chrome.onHideCustomView();
		AppDriver.idle();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(2, hidden[0]);

		FrameLayout inline = new FrameLayout(activity);
		VideoView player = new VideoView(activity); // a player whose address can't be read
		inline.addView(player);
		player.requestFocus();
		chrome.onShowCustomView(inline, () -> hidden[0]++);
		// The callback fires straight away, so no full-screen dialog is left open.
		assertEquals(3, hidden[0]);
	}

	@Test
	public void httpAuthRequestShowsTheLoginMenuAndProceedsWithTheCredentials() throws Exception {
		start();
		WebView tab = tab(1);
		final String[] login = new String[2];
		// Each handler overrides only the one call this step expects.
		client(tab).onReceivedHttpAuthRequest(tab, new HttpAuthHandler() {
			@Override
			public void proceed(String username, String password) {
				login[0] = username;
				login[1] = password;
			}
		}, "127.0.0.1", "files");
		assertEquals(View.VISIBLE, activity.findViewById(R.id.loginMenuLyt).getVisibility());
		((EditText) activity.findViewById(R.id.loginUsernameText)).setText("ann");
		((EditText) activity.findViewById(R.id.loginPasswordText)).setText("secret");
		activity.findViewById(R.id.loginYesBtn).performClick();
		assertArrayEquals(new String[] {"ann", "secret"}, login);
		assertEquals(View.GONE, activity.findViewById(R.id.loginMenuLyt).getVisibility());

		client(tab).onReceivedHttpAuthRequest(tab, new HttpAuthHandler() {
			@Override
			public void cancel() {
				login[0] = "cancelled";
			}
		}, "127.0.0.1", "files");
		// Back while the login menu is shown cancels the request and hides the menu.
		activity.onBackPressed();
		assertEquals("cancelled", login[0]);
		assertEquals(View.GONE, activity.findViewById(R.id.loginMenuLyt).getVisibility());
	}

	private void start() {
		controller = AppDriver.launch(new Intent(Intent.ACTION_MAIN));
		activity = controller.get();
	}

	private void restart() {
		// Runs the full lifecycle before the new process, so anything saved while pausing or
		// stopping is there for the next launch.
		controller.pause().stop().destroy();
		try {
			AppDriver.newProcess();
		} catch (Exception e) {
			// Wraps the checked exception so callers don't have to declare it.
			throw new AssertionError(e);
		}
		start();
	}

	private static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	private WebView tab(int n) {
		return (WebView) activity.findViewById(TABS[n - 1]);
	}

	private static WebViewClient client(WebView tab) {
		return shadowOf(tab).getWebViewClient();
	}

	private void assertVisibleTab(int n) {
		for (int i = 1; i <= TABS.length; i++)
			assertEquals("tab " + i, i == n, tab(i).getVisibility() == View.VISIBLE);
	}

	/** Taps a menu item of the toolbar, which must be offered. */
	private void menu(int id) {
		// Rebuilds the menu and lets the looper run, so the item check sees the current state. It
		// fails with the id when the item isn't offered.
		activity.supportInvalidateOptionsMenu();
		AppDriver.idle();
		Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar_id)).getMenu();
		assertNotNull("menu item " + id, menu.findItem(id));
		menu.performIdentifierAction(id, 0);
		AppDriver.idle();
	}

	private AutoCompleteTextView typeInBar(String text) throws Exception {
		final AutoCompleteTextView bar = (AutoCompleteTextView) activity.getSupportActionBar().getCustomView();
		bar.setText(text);
		// The suggestions fill in asynchronously, so the test waits for at least one row.
		AppDriver.waitFor(() -> bar.getAdapter() != null && bar.getAdapter().getCount() > 0);
		return bar;
	}

	private void pickSuggestion(String text, int row) throws Exception {
		typeInBar(text).showDropDown();
		assertTrue(ShadowListPopupWindow.getLatestListPopupWindow().performItemClick(row));
		AppDriver.idle();
	}

	private void go(String text) {
		AutoCompleteTextView bar = (AutoCompleteTextView) activity.getSupportActionBar().getCustomView();
		bar.setText(text);
		shadowOf(activity).setCurrentFocus(bar); // the user typed in it
		// Sends GO as the keyboard would.
		bar.onEditorAction(EditorInfo.IME_ACTION_GO);
		AppDriver.idle();
	}

	private ActionMode longPress(int type, String extra) throws Exception {
		shadowOf(tab(1)).setHitTestResult(ShadowWebView.createHitTestResult(type, extra));
		shadowOf(tab(1)).getOnLongClickListener().onLongClick(tab(1));
		AppDriver.idle();
		// The action mode sits in a private field, so renaming myActMode breaks this lookup.
		Field mode = BrowserFragment.class.getDeclaredField("myActMode");
		mode.setAccessible(true);
		return (ActionMode) mode.get(AppDriver.screen(activity, "browser"));
	}

	private Intent downloadDialog() {
		// getNextStartedActivity takes the start off the queue, so each call checks a new one.
		Intent dialog = shadowOf(activity).getNextStartedActivity();
		assertEquals(DownloadFileDialog.class.getName(), dialog.getComponent().getClassName());
		return dialog;
	}

	private static ViewGroup bookmarkRow(LinearLayout list, String url) {
		// Starts at 1 to skip the add row, and matches the URL in child 1.
		for (int i = 1; i < list.getChildCount(); i++)
			if (((TextView) ((ViewGroup) list.getChildAt(i)).getChildAt(1)).getText().toString().equals(url))
				return (ViewGroup) list.getChildAt(i);
		return null;
	}

	private byte[] raw(int id) throws Exception {
		try (InputStream in = activity.getResources().openRawResource(id)) {
			return in.readAllBytes();
		}
	}
}
