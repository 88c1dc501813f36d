package com.lanvilia.dmfa.main;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;

import com.android.vending.billing.InAppBilling;
import com.lanvilia.android.dm.browser.R;
import com.lanvilia.dmfa.browser.BrowserFragment;
import com.lanvilia.dmfa.downloadmanager.DownloadFileDialog;
import com.lanvilia.dmfa.downloadmanager.DownloadManagerFragment;
import com.lanvilia.dmfa.downloadmanager.structs.DownloadStartData;
import com.lanvilia.dmfa.downloadmanager.structs.DownloadStartDataType;
import com.lanvilia.dmfa.filemanager.FileManagerFragment;
import com.lanvilia.dmfa.filemanager.structs.FileTypes;
import com.lanvilia.dmfa.main.ads.BannerAdLoaderFactory;
import com.lanvilia.dmfa.main.ads.BannerEmptyAdLoader;
import com.lanvilia.dmfa.main.ads.IBannerAdLoader;
import com.lanvilia.dmfa.main.ads.IInterstatitalAdLoader;
import com.lanvilia.dmfa.main.ads.InterstatitalAdLoaderFactory;
import com.lanvilia.dmfa.main.ads.InterstatitalEmptyAdLoader;
import com.lanvilia.dmfa.main.ads.structs.AdNetworkBannerTypes;
import com.lanvilia.dmfa.main.ads.structs.AdNetworkInterstatitalTypes;
import com.lanvilia.dmfa.main.common.MyFragment;
import com.lanvilia.dmfa.main.common.UIHelpers;
import com.lanvilia.dmfa.main.options.GeneralPrefs;
import com.lanvilia.dmfa.main.options.OptionsCommander;
import com.lanvilia.dmfa.main.structs.AD;
import com.lanvilia.dmfa.main.structs.ADDef;
import com.lanvilia.dmfa.main.structs.LauncherModelActions;
import com.lanvilia.dmfa.main.structs.ModelStates;
import com.lanvilia.dmfa.main.structs.ObserverData;
import com.lanvilia.dmfa.main.structs.ResultCodes;
import com.lanvilia.dmfa.main.structs.VisibleScreenTypes;
import com.lanvilia.dmfa.musicplayer.MusicPlayerFragment;
import com.lanvilia.dmfa.navigation.NavigationDrawerFragment;
import com.lanvilia.dmfa.navigation.structs.NavigationDrawerSelectionTypes;
import com.lanvilia.dmfa.service.PushService;
import com.lanvilia.dmfa.service.structs.PushMessageTypes;
import com.lanvilia.dmfa.videoplayer.VideoPlayerFragment;

import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

/**
 * Hosts the five screen fragments and observes ApplicationModel. Model notifications are passed on
 * to each screen that has a view, and to the drawer.
 */
public class MainActivity extends ActionBarActivity implements Observer
{
	/** Fragment tags of the screens; each is added once, then shown or hidden. */
	private static final String[] SCREEN_TAGS = {"browser", "downloads", "files", "music", "video"};
	/** The "remove ads" item in the store (menu 909). */
	private static final String REMOVE_ADS_SKU = "remove_ads";

	public UIHelpers uiHelpers = new UIHelpers();

	private AD appData;
	private ApplicationModel appModel;
	private NavigationDrawerFragment drawerFragment;
	private IBannerAdLoader bannerLoader;
	private IInterstatitalAdLoader interstitialLoader;
	private Dialog privacyPolicyDialog;
	private Intent pendingIntent;

	public static String getFileNameFromUrl(String url)
	{
		// same rules as the browser's own getFileNameFromUrl(url, null, null)
		return new BrowserFragment().getFileNameFromUrl(url);
	}

	public static FileTypes getFileTypeFromUrl(String url)
	{
		String ext = "";
		if (url != null)
		{
			// A "?" at index 0 is not cut.
			if (url.indexOf("?") > 0)
				url = url.substring(0, url.indexOf("?"));
			if (url.lastIndexOf(".") > -1)
			{
				ext = url.substring(url.lastIndexOf(".") + 1);
				// e.g. "mp4%20x" becomes "mp4".
				if (ext.indexOf("%") > -1)
					ext = ext.substring(0, ext.indexOf("%"));
				if (ext.indexOf("/") > -1)
					ext = ext.substring(0, ext.indexOf("/"));
				ext = ext.toLowerCase(Locale.ENGLISH);
			}
		}
		String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
		// An unknown extension has no MIME type and falls through to the extension checks below.
		String mimeCategory = (mimeType != null) ? mimeType.substring(0, mimeType.indexOf("/")) : "none";

		// The category checks come first. ts is video whatever MimeTypeMap says; apk and zip go by
		// extension alone.
		if (mimeCategory.equals("audio"))
			return FileTypes.music;
		else if (mimeCategory.equals("video") || ext.equals("ts"))
			return FileTypes.video;
		else if (mimeCategory.equals("image"))
			return FileTypes.image;
		else if (ext.equals("apk"))
			return FileTypes.apk;
		else if (ext.equals("zip"))
			return FileTypes.zip;
		else
			return FileTypes.other;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		appData = AD.getInstance(getApplicationContext());
		// setTheme must come before super.onCreate to apply to this window.
		setTheme(appData.getSelectedApplicationTheme());

		super.onCreate(savedInstanceState);
		appData.mActivity = this;
		appModel = ApplicationModel.getInstance(getApplicationContext());
		// Observes before initializeModelAsync below, so mainActivityDatasLoaded cannot be missed.
		appModel.addObserver(this);
		// Counted on every onCreate, including recreation after a configuration change.
		AD.applyPrefs(appData.appPrefs.edit()
				.putInt(AD.PREF_APP_OPEN_COUNT, appData.appPrefs.getInt(AD.PREF_APP_OPEN_COUNT, ADDef.DEFLT_APP_OPEN_COUNT) + 1)
				.putLong(AD.PREF_APP_LAST_OPEN_TIME, System.currentTimeMillis()));

		setContentView(R.layout.activity_browser);
		setSupportActionBar((Toolbar) findViewById(R.id.toolbar_id));
		drawerFragment = (NavigationDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
		drawerFragment.setUp(R.id.navigation_drawer, (DrawerLayout) findViewById(R.id.drawer_layout));

		// On recreation the fragment manager restores the screens, so neither the launch intent
		// nor showScreen is repeated.
		if (savedInstanceState == null)
		{
			String type = getIntent().getStringExtra("type");
			if (type == null || type.equals("browse"))
			{
				// BrowserFragment.startUp() opens this URL when its views are built
				if (getIntent().getData() != null)
					AD.applyPrefs(appData.appPrefs.edit().putString(AD.PREF_BROWSER_FIRST_URL, getIntent().getDataString()));
			}
			else
			{
				pendingIntent = getIntent(); // handled on "fragmentLoadedBrowser"
			}
			showScreen("browser");
		}

		appModel.initializeModelAsync();

		if (!appData.isMyServiceRunning(PushService.class))
			startService(new Intent(this, PushService.class));
		// Runs on every create and every new intent; handlePushMessage itself acts once per
		// message id.
		handlePushMessage();

		if (!appData.appPrefs.getBoolean(AD.PREF_APP_IS_PRIVACY_POLICY_ACCEPTED, false))
			showPrivacyPolicy();
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		// Later getIntent() calls see this intent.
		setIntent(intent);
		handleIntent(intent);
		handlePushMessage();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Both loaders are set together (in loadAds and after a purchase), so one null check
		// covers both.
		if (bannerLoader != null)
		{
			bannerLoader.onResume();
			interstitialLoader.onResume();
		}
	}

	@Override
	protected void onPause()
	{
		if (bannerLoader != null)
		{
			bannerLoader.onPause();
			interstitialLoader.onPause();
		}
		appData.writePrefs();
		super.onPause();
	}

	@Override
	protected void onDestroy()
	{
		// Stops further notifications before the model is torn down.
		appModel.deleteObserver(this);
		appModel.onDestroy();
		if (bannerLoader != null)
		{
			bannerLoader.onDestroy();
			interstitialLoader.onDestroy();
		}
		// Dismissed here so its window is not leaked with the activity.
		if (privacyPolicyDialog != null)
			privacyPolicyDialog.dismiss();
		super.onDestroy();
	}

	@Override
	public void onBackPressed()
	{
		// An open drawer takes the back press first.
		if (drawerFragment.onBackPressed())
			return;

		MyFragment visible = visibleScreen();
		// True means the screen used the press. The browser goes through backPress, the other
		// screens through onBackPressed.
		if (visible instanceof BrowserFragment ? ((BrowserFragment) visible).backPress() : visible.onBackPressed())
			return;

		super.onBackPressed();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == 901)
		{
			openSettings();
			return true;
		}
		else if (item.getItemId() == 902)
		{
			// Marked visited before the attempt, even when no app can open the URL.
			AD.applyPrefs(appData.appPrefs.edit().putBoolean(AD.PREF_APP_IS_RATE_US_PAGE_VISITED, true));
			// Fallback order: the rate page pref, then the market URL pref, then the store page of
			// this package.
			String rateUrl = appData.appPrefs.getString(AD.PREF_APP_RATE_US_PAGE_URL,
					appData.appPrefs.getString(AD.PREF_APP_MARKET_URL, "market://details?id=" + getPackageName()));
			try
			{
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(rateUrl)));
			}
			catch (ActivityNotFoundException e)
			{
				e.printStackTrace();
			}
			return true;
		}
		else if (item.getItemId() == 909)
		{
			InAppBilling.launchPurchaseFlow(this, REMOVE_ADS_SKU, ResultCodes.GOOGLEPLAY_RESULTCODE);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// results of requests started by a fragment itself are delivered by the support library here
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode)
		{
			case ResultCodes.FILECHOOSER_RESULTCODE:
			case ResultCodes.SPEECHSEARCH_RESULTCODE:
				browser().onActivityResult(requestCode, resultCode, data);
				break;
			case ResultCodes.DOWNLOADDIALOG_RESULTCODE:
				browser().onActivityResult(requestCode, resultCode, data);
				// A "browse" answer also opens its url in a tab.
				if (resultCode == RESULT_OK && data != null && "browse".equals(data.getStringExtra("type")))
					openUrl(data.getStringExtra("url"));
				break;
			case ResultCodes.VIDEOPLAYBACK_RESULTCODE:
				// Shown first, so the video screen exists and is visible when the result reaches
				// it.
				showScreen("video");
				screen("video").onActivityResult(requestCode, resultCode, data);
				break;
			case ResultCodes.OPTIONS_RESULTCODE:
				// Without commands, the options are still applied.
				String[] commands = (data != null) ? data.getStringArrayExtra("commands") : null;
				if (commands != null)
				{
					OptionsCommander commander = new OptionsCommander();
					for (String command : commands)
						commander.addVerfiedCommand(command);
					appModel.optionsCommanderRequest(commander);
				}
				appModel.applyOptions();
				break;
			case ResultCodes.GOOGLEPLAY_RESULTCODE:
				if (InAppBilling.isPurchased(REMOVE_ADS_SKU))
				{
					AD.applyPrefs(appData.appPrefs.edit().putBoolean(AD.PREF_IAP_IS_REMOVE_ADS_PURCHASED, true));
					if (bannerLoader != null)
					{
						bannerLoader.onDestroy();
						interstitialLoader.onDestroy();
					}
					((ViewGroup) findViewById(R.id.adFrame)).removeAllViews();
					// Empty loaders keep the lifecycle calls on non-null objects. loadAds adds
					// nothing once the purchase pref is true.
					bannerLoader = new BannerEmptyAdLoader();
					interstitialLoader = new InterstatitalEmptyAdLoader();
					supportInvalidateOptionsMenu(); // the fragments leave out menu 909 now
				}
				break;
			default:
				break;
		}
	}

	/** Fragment to activity channel (MyFragment.myCallback). */
	public Object sendToActivity(Object data, String method)
	{
		// An unknown method does nothing, and every method returns null.
		if (method.equals("onNavigationDrawerItemSelected"))
		{
			onNavigationDrawerItemSelected((Integer) data);
		}
		else if (method.equals("fragmentLoadedBrowser"))
		{
			// the browser's views exist now
			if (pendingIntent != null)
			{
				Intent intent = pendingIntent;
				// Cleared before handling, so the intent runs only once even if the browser
				// reports loading again.
				pendingIntent = null;
				handleIntent(intent);
			}
		}
		else if (method.equals("showDownloadDialog"))
		{
			DownloadStartData dsData = (DownloadStartData) data;
			Intent intent = new Intent(this, DownloadFileDialog.class);
			intent.setData(Uri.parse(dsData.url));
			intent.putExtra("fromApp", "true");
			intent.putExtra("fileName", dsData.fileName);
			intent.putExtra("referrer", dsData.referer);
			intent.putExtra("auth", dsData.auth);
			intent.putExtra("cookie", dsData.cookie);
			intent.putExtra("userAgent", dsData.userAgent);
			startActivityForResult(intent, ResultCodes.DOWNLOADDIALOG_RESULTCODE);
		}
		else if (method.equals("startNewDownload"))
		{
			screen("downloads"); // hidden: it takes the download's progress and its finish
			appModel.startNewDownload((DownloadStartData) data);
		}
		else if (method.equals("startFileThumbCreation"))
		{
			appModel.fileThumbsCreation((String) data);
		}
		else if (method.equals("addFilesToPlaylist"))
		{
			// Shown first, so the music screen exists when the request arrives.
			showScreen("music");
			screen("music").sendToFragment(null, "addFilesToPlaylist");
		}
		else if (method.equals("startVideoAtFullscreenPlayer"))
		{
			// The video screen is created hidden if missing; this does not switch screens.
			screen("video").sendToFragment(data, "startVideoAtFullscreenPlayer");
		}
		else if (method.equals("musicPlayerRemoteMediaPause"))
		{
			screen("music").sendToFragment(null, "musicPlayerRemoteMediaPause");
		}
		else if (method.equals("startPlayerProgressBarUpdater"))
		{
			appModel.startPlayerProgress();
		}
		else if (method.equals("navigationFaviconAndTitleUpdate"))
		{
			drawerFragment.sendToFragment(null, "navigationFaviconAndTitleUpdate");
		}
		else if (method.equals("showFullscreenAd"))
		{
			// Before loadAds runs, nothing happens.
			if (interstitialLoader != null)
				interstitialLoader.getInterstatialView();
		}
		// fragmentLoadedDownloads/Files/Music/Video: nothing waits for them (MyFragment.onResume sets initialized)
		return null;
	}

	@Override
	public void update(final Observable observable, final Object data)
	{
		// the model may notify from a worker thread
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// data must be an ObserverData, or this runnable throws ClassCastException.
				ObserverData observerData = (ObserverData) data;
				if (observerData.mState == ModelStates.mainActivity)
				{
					if (observerData.mAction == LauncherModelActions.mainActivityDatasLoaded)
					{
						loadAds();
						if (privacyPolicyDialog != null && privacyPolicyDialog.isShowing())
							loadPrivacyPolicy();
						supportInvalidateOptionsMenu();
					}
					else if (observerData.mAction == LauncherModelActions.startNewDownloadWithFileNameReader)
					{
						DownloadStartData dsData = new DownloadStartData();
						dsData.url = observerData.mString;
						// Default headers are the app's cookie and user agent, no credentials
						// ("."), and the URL as its own referrer.
						dsData.fileName = getFileNameFromUrl(dsData.url);
						dsData.fileType = getFileTypeFromUrl(dsData.url);
						dsData.cookie = appData.getCookie(dsData.url);
						dsData.auth = ".";
						dsData.userAgent = appData.getUserAgent();
						dsData.referer = dsData.url;
						sendToActivity(dsData, "showDownloadDialog");
					}
				}

				// Screens whose view is not created yet are skipped, not queued.
				for (String tag : SCREEN_TAGS)
				{
					Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);
					if (fragment != null && fragment.getView() != null)
						((MyFragment) fragment).update(observable, data);
				}
				drawerFragment.update(observable, data);
			}
		});
	}

	private void onNavigationDrawerItemSelected(int item)
	{
		// The first switch maps tab and close items to a tab; the second switch acts on the item.
		VisibleScreenTypes tab = null;
		switch (item)
		{
			case NavigationDrawerSelectionTypes.sub_browser_tab_1:
			case NavigationDrawerSelectionTypes.sub_browser_tab_1_close:
				tab = VisibleScreenTypes.webView1;
				break;
			case NavigationDrawerSelectionTypes.sub_browser_tab_2:
			case NavigationDrawerSelectionTypes.sub_browser_tab_2_close:
				tab = VisibleScreenTypes.webView2;
				break;
			case NavigationDrawerSelectionTypes.sub_browser_tab_3:
			case NavigationDrawerSelectionTypes.sub_browser_tab_3_close:
				tab = VisibleScreenTypes.webView3;
				break;
			case NavigationDrawerSelectionTypes.sub_browser_tab_4:
			case NavigationDrawerSelectionTypes.sub_browser_tab_4_close:
				tab = VisibleScreenTypes.webView4;
				break;
			case NavigationDrawerSelectionTypes.sub_browser_tab_5:
			case NavigationDrawerSelectionTypes.sub_browser_tab_5_close:
				tab = VisibleScreenTypes.webView5;
				break;
			default:
				break;
		}

		switch (item)
		{
			case NavigationDrawerSelectionTypes.main_browser:
				showScreen("browser");
				browser().openTab(appData.lastOpenedWebViewTabIndex);
				break;
			case NavigationDrawerSelectionTypes.sub_browser_tab_1:
			case NavigationDrawerSelectionTypes.sub_browser_tab_2:
			case NavigationDrawerSelectionTypes.sub_browser_tab_3:
			case NavigationDrawerSelectionTypes.sub_browser_tab_4:
			case NavigationDrawerSelectionTypes.sub_browser_tab_5:
				showScreen("browser");
				browser().openTab(tab);
				break;
			case NavigationDrawerSelectionTypes.sub_browser_tab_1_close:
			case NavigationDrawerSelectionTypes.sub_browser_tab_2_close:
			case NavigationDrawerSelectionTypes.sub_browser_tab_3_close:
			case NavigationDrawerSelectionTypes.sub_browser_tab_4_close:
			case NavigationDrawerSelectionTypes.sub_browser_tab_5_close:
				// Closing a tab does not change the screen. Closing the last open tab opens a new
				// one, so the browser is never left without one.
				browser().closeTab(tab);
				if (!appData.webview1Opened && !appData.webview2Opened && !appData.webview3Opened
						&& !appData.webview4Opened && !appData.webview5Opened)
					browser().openNewTab();
				break;
			case NavigationDrawerSelectionTypes.sub_browser_new_tab:
				showScreen("browser");
				browser().openNewTab();
				break;
			case NavigationDrawerSelectionTypes.main_downloader:
				showScreen("downloads");
				break;
			case NavigationDrawerSelectionTypes.main_file_manager:
				showScreen("files");
				break;
			case NavigationDrawerSelectionTypes.main_music_player:
				showScreen("music");
				break;
			case NavigationDrawerSelectionTypes.main_video_player:
				showScreen("video");
				break;
			case NavigationDrawerSelectionTypes.bottom_options:
				openSettings();
				break;
			case NavigationDrawerSelectionTypes.bottom_help:
				// Without a help URL in the prefs, the item does nothing.
				String helpUrl = appData.appPrefs.getString(AD.PREF_APP_HELP_PAGE_URL, null);
				if (helpUrl != null)
					openUrl(helpUrl);
				break;
			default:
				break;
		}
	}

	/** Intents from DownloadFileDialog (type browse/download/youtube_search/watch_video) or a plain VIEW. */
	private void handleIntent(Intent intent)
	{
		// null or "browse" opens the data URL; unknown types do nothing.
		String type = intent.getStringExtra("type");
		if (type == null || type.equals("browse"))
		{
			if (intent.getData() != null)
				openUrl(intent.getDataString());
		}
		else if (type.equals("download"))
		{
			DownloadStartData dsData = new DownloadStartData();
			dsData.url = intent.getStringExtra("url");
			dsData.fileName = intent.getStringExtra("fileName");
			dsData.fileType = getFileTypeFromUrl(dsData.url);
			// the link's own headers, as another app handed them to the dialog
			dsData.cookie = intent.getStringExtra("cookie") != null ? intent.getStringExtra("cookie") : appData.getCookie(dsData.url);
			// Each missing extra falls back: cookie and user agent to the app's own, auth to ".",
			// referer to the URL.
			dsData.auth = intent.getStringExtra("auth") != null ? intent.getStringExtra("auth") : ".";
			dsData.userAgent = intent.getStringExtra("userAgent") != null ? intent.getStringExtra("userAgent") : appData.getUserAgent();
			dsData.referer = intent.getStringExtra("referer") != null ? intent.getStringExtra("referer") : dsData.url;
			dsData.type = DownloadStartDataType.externalFromApp;
			appModel.startNewDownload(dsData);
			showScreen("downloads");
		}
		else if (type.equals("youtube_search"))
		{
			showScreen("browser");
			// The intent is replayed to the browser as a download dialog result.
			browser().onActivityResult(ResultCodes.DOWNLOADDIALOG_RESULTCODE, RESULT_OK, intent);
		}
		else if (type.equals("watch_video"))
		{
			// This does not show the video screen.
			screen("video").sendToFragment(intent.getStringExtra("videoPath"), "startVideoAtFullscreenPlayer");
		}
	}

	/** A push notification opens this activity without extras: the message is the one PushService stored, acted on once. */
	private void handlePushMessage()
	{
		int messageId = appData.appPrefs.getInt(AD.PREF_PUSH_MESSAGE_ID, ADDef.DEFLT_PUSH_MESSAGE_ID);
		// e.g. a stored id 7 with last id 6 acts once. The last id becomes 7, and later calls
		// return here.
		if (messageId == appData.appPrefs.getInt(AD.PREF_PUSH_MESSAGE_LAST_ID, ADDef.DEFLT_PUSH_MESSAGE_ID))
			return;
		// Recorded before acting, so a failed store launch still counts as handled.
		AD.applyPrefs(appData.appPrefs.edit().putInt(AD.PREF_PUSH_MESSAGE_LAST_ID, messageId));
		if (PushMessageTypes.installNewApp.equals(appData.appPrefs.getString(AD.PREF_PUSH_MESSAGE_TYPE, PushMessageTypes.none)))
		{
			// url is "<package>#pdvs#<app name>"
			String appPackageName = appData.appPrefs.getString(AD.PREF_PUSH_MESSAGE_URL, "").split("#pdvs#")[0];
			try
			{
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
			}
			catch (ActivityNotFoundException e)
			{
				e.printStackTrace();
			}
		}
	}

	private void openUrl(String url)
	{
		showScreen("browser");
		browser().openWebPageOnAvailableTab(url);
	}

	private void openSettings()
	{
		startActivityForResult(new Intent(this, GeneralPrefs.class), ResultCodes.OPTIONS_RESULTCODE);
	}

	private BrowserFragment browser()
	{
		return (BrowserFragment) screen("browser");
	}

	/** The screen fragment of this tag, added (hidden) on first use. */
	private MyFragment screen(String tag)
	{
		MyFragment fragment = (MyFragment) getSupportFragmentManager().findFragmentByTag(tag);
		if (fragment == null)
		{
			// Any tag not listed gets a BrowserFragment.
			if (tag.equals("downloads"))
				fragment = new DownloadManagerFragment();
			else if (tag.equals("files"))
				fragment = new FileManagerFragment();
			else if (tag.equals("music"))
				fragment = new MusicPlayerFragment();
			else if (tag.equals("video"))
				fragment = new VideoPlayerFragment();
			else
				fragment = new BrowserFragment();
			// Added hidden. commitAllowingStateLoss does not throw after state is saved, and
			// executePendingTransactions attaches the fragment before it is returned.
			getSupportFragmentManager().beginTransaction().add(R.id.fragmentContainer, fragment, tag).hide(fragment).commitAllowingStateLoss();
			getSupportFragmentManager().executePendingTransactions();
		}
		return fragment;
	}

	private MyFragment visibleScreen()
	{
		// The first non-hidden screen in SCREEN_TAGS order wins; the result is null when none is
		// shown.
		for (String tag : SCREEN_TAGS)
		{
			Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);
			if (fragment != null && !fragment.isHidden())
				return (MyFragment) fragment;
		}
		return null;
	}

	private void showScreen(String tag)
	{
		MyFragment fragment = screen(tag);
		MyFragment visible = visibleScreen();
		if (fragment != visible)
		{
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			if (visible != null)
				transaction.hide(visible);
			transaction.show(fragment).commitAllowingStateLoss();
			getSupportFragmentManager().executePendingTransactions();
			// hideCalled runs only after the transaction has executed.
			if (visible != null)
				visible.hideCalled();
			// The options menu is rebuilt for the new screen.
			supportInvalidateOptionsMenu();
		}
	}

	private void loadAds()
	{
		if (!appData.appPrefs.getBoolean(AD.PREF_IAP_IS_REMOVE_ADS_PURCHASED, ADDef.DEFLT_IAP_IS_REMOVE_ADS_PURCHASED))
		{
			bannerLoader = BannerAdLoaderFactory.getBannerAdLoader(
					appData.appPrefs.getString(AD.PREF_ADS_BANNER_SELECTED_NETWORK, AdNetworkBannerTypes.bannerEmpty), appData);
			View bannerView = bannerLoader.getBannerAdview();
			// A null banner view adds nothing to adFrame.
			if (bannerView != null)
				((ViewGroup) findViewById(R.id.adFrame)).addView(bannerView);
			interstitialLoader = InterstatitalAdLoaderFactory.getInterstatitalAdLoader(
					appData.appPrefs.getString(AD.PREF_ADS_FULLSCREEN_SELECTED_NETWORK, AdNetworkInterstatitalTypes.interstatitalEmpty), appData);
		}
	}

	private void showPrivacyPolicy()
	{
		privacyPolicyDialog = new Dialog(this);
		privacyPolicyDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		privacyPolicyDialog.setContentView(R.layout.privacy_policy_layout);
		// Back cannot dismiss it; only the two buttons do.
		privacyPolicyDialog.setCancelable(false);
		privacyPolicyDialog.findViewById(R.id.privayPolicyOKButton).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				AD.applyPrefs(appData.appPrefs.edit().putBoolean(AD.PREF_APP_IS_PRIVACY_POLICY_ACCEPTED, true));
				privacyPolicyDialog.dismiss();
			}
		});
		privacyPolicyDialog.findViewById(R.id.privacyPolicyCancelButton).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				privacyPolicyDialog.dismiss();
				// Refusing closes the app. The accepted flag stays false, so the policy shows
				// again on the next onCreate.
				finish();
			}
		});
		// update() reloads the page if the policy URL arrives while the dialog is open.
		loadPrivacyPolicy();
		privacyPolicyDialog.show();
	}

	/** The policy URL comes with the remote prefs; until then the page stays empty. */
	private void loadPrivacyPolicy()
	{
		String policyUrl = appData.appPrefs.getString(AD.PREF_APP_PRIVACY_POLICY_PAGE_URL, null);
		if (policyUrl != null)
			((WebView) privacyPolicyDialog.findViewById(R.id.privacyPolicyWebView)).loadUrl(policyUrl);
	}
}
