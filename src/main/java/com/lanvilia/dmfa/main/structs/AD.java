/*
 * Holds the app's shared state in one lazily created object, along with the string keys it uses to
 * read and write the default SharedPreferences. The constructor stores the context, resources and
 * preferences, picks the default download folder, and then resolves the home page and thumbnail
 * folder paths. Theme getters, the user agent builder and the home page setup read settings from
 * appPrefs. The in-memory lists for downloads, playlist, bookmarks, visited sites and search sites
 * are saved only when writePrefs is called. writePrefs turns each non-null list into one string
 * under its own key.
 */
package com.lanvilia.dmfa.main.structs;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.webkit.CookieManager;
import android.webkit.WebSettings;

import com.lanvilia.dmfa.browser.structs.BookmarkSites;
import com.lanvilia.dmfa.browser.structs.SearchEngineSites;
import com.lanvilia.dmfa.browser.structs.VisitedSites;
import com.lanvilia.dmfa.downloadmanager.DownloadItem;
import com.lanvilia.dmfa.main.MainActivity;
import com.lanvilia.dmfa.main.ads.GooglePlayServicesChecker;
import com.lanvilia.dmfa.musicplayer.structs.PlayModeTypes;
import com.lanvilia.dmfa.musicplayer.structs.PlaylistItem;

import java.util.ArrayList;

public class AD
{
	/**
	 * Stays null until the first getInstance call creates the single instance; every later call
	 * returns that same object.
	 */
	private static AD singletonObject = null;
	
	/**
	 * Each constant's string value is the actual key stored in the preferences file, so changing a
	 * value orphans any setting already saved under the old string.
	 */
	public static final String PREF_APP_PUSH_SERVICE_PAGE = "pref_app_push_service_page";
	public static final String PREF_APP_REMOTE_PREF_PAGE = "pref_app_remote_pref_page";
	public static final String PREF_APP_PRIVACY_POLICY_PAGE_URL = "pref_app_privacy_policy_page_url";
	public static final String PREF_APP_RATE_US_PAGE_URL = "pref_app_rate_us_page_url";
	public static final String PREF_APP_HELP_PAGE_URL = "pref_app_help_page_url";
	public static final String PREF_APP_FEEDBACK_PAGE_URL = "pref_app_feedback_page_url";
	public static final String PREF_APP_IS_PRIVACY_POLICY_ACCEPTED = "pref_app_is_privacy_policy_accepted";
	public static final String PREF_APP_IS_RATE_US_PAGE_VISITED = "pref_app_is_rate_us_page_visited";
	public static final String PREF_APP_PUBLISHING_MIN_API_LEVEL = "pref_app_publishing_min_api_level";
	public static final String PREF_APP_PUBLISHING_ONLY_ONE_SITE = "pref_app_publishing_only_one_site";
	public static final String PREF_APP_PACKAGE = "pref_app_package";
	public static final String PREF_APP_MARKET_URL = "pref_app_market_url";
	public static final String PREF_APP_OPEN_COUNT = "pref_app_open_count";
	public static final String PREF_APP_LAST_OPEN_TIME = "pref_app_last_open_time";
	public static final String PREF_APP_SELECTED_THEME_ID = "pref_app_selected_theme_id";
	public static final String PREF_APP_SEND_DOWNLOAD_INFO_PAGE = "pref_app_send_download_info_page";
	public static final String PREF_APP_SEND_PUSH_MESSAGE_INFO_PAGE = "pref_app_send_push_message_info_page";
	public static final String PREF_APP_EXTERNAL_FILE_REQUIRED = "pref_app_external_file_required";
	public static final String PREF_APP_PUBLISHING_NETWORK = "pref_app_publishing_network";
	public static final String PREF_APP_PUBLISHING_TYPE = "pref_app_publishing_type";
	public static final String PREF_APP_PUBLISHING_NAME = "pref_app_publishing_name";
	public static final String PREF_APP_INSTALLION_UNIQUE_ID = "pref_app_installion_unique_id";

	public static final String PREF_BROWSER_USER_AGENT = "pref_browser_user_agent";
	public static final String PREF_BROWSER_USER_AGENT_ADDITION = "pref_browser_user_agent_addition";
	public static final String PREF_BROWSER_IS_JAVASCRIPT_ENABLED = "pref_browser_is_javascript_enabled";
	public static final String PREF_BROWSER_HOME_PAGE_WEB_URL = "pref_browser_home_page_web_url";
	public static final String PREF_BROWSER_IS_INCOGNITIO_MODE_ENABLED = "pref_browser_is_incognitio_mode_enabled";
	public static final String PREF_BROWSER_FIRST_URL = "pref_browser_first_url";
	public static final String PREF_BROWSER_BROWSED_PAGE_COUNT = "pref_browser_browsed_page_count";
	public static final String PREF_BROWSER_SELECTED_HOME_PAGE_PATH = "pref_browser_selected_home_page_path";
	public static final String PREF_BROWSER_VIDEO_CATCHER_JAVASCRIPT = "pref_browser_video_catcher_javascript";
	public static final String PREF_BROWSER_VIDEO_STOPPER_JAVASCRIPT = "pref_browser_video_stopper_javascript";
	public static final String PREF_BROWSER_LOCAL_HOMEPAGE_SOURCES_LIST = "pref_browser_local_homepage_sources_list";
	public static final String PREF_BROWSER_LOCAL_HOMEPAGE_SOURCES_VERSION = "pref_browser_local_homepage_sources_version";
	public static final String PREF_BROWSER_BOOKMARK_SITE_LIST = "pref_browser_bookmark_site_list";
	public static final String PREF_BROWSER_SEARCH_SITE_LIST = "pref_browser_search_site_list";
	public static final String PREF_BROWSER_SELECTED_SEARCH_SITE_INDEX = "pref_browser_selected_search_site_index";
	public static final String PREF_BROWSER_VISITED_SITE_LIST = "pref_browser_visited_site_list";
	
	public static final String PREF_DOWNLOAD_ITEM_LIST = "pref_download_item_list";
	public static final String PREF_DOWNLOAD_ROOT_DOWNLOAD_FOLDER = "pref_download_root_download_folder";
	public static final String PREF_DOWNLOAD_DOWNLOAD_BUFFER_SIZE = "pref_download_download_buffer_size";
	public static final String PREF_DOWNLOAD_PARALLEL_DOWNLOAD_PART_COUNT = "pref_download_parallel_download_part_count";
	public static final String PREF_DOWNLOAD_DIALOG_IS_SEND_BACKGROUND_ENABLED = "pref_download_dialog_is_send_background_enabled";
	public static final String PREF_DOWNLOAD_DIALOG_AUTO_OPEN = "pref_download_dialog_auto_open";
	public static final String PREF_DOWNLOAD_DIALOG_VIDEO_SEARCH_SITE_URL = "pref_download_dialog_video_search_site_url";
	public static final String PREF_DOWNLOAD_IS_MOBILE_NETWORK_ENABLED = "pref_download_is_mobile_network_enabled";
	public static final String PREF_DOWNLOAD_IS_NOTIFICATION_ENABLED = "pref_download_is_notification_enabled";
	public static final String PREF_DOWNLOAD_IS_COMPLETED_SOUND_ENABLED = "pref_download_is_completed_sound_enabled";
	public static final String PREF_DOWNLOAD_DOWNLOADED_ITEM_COUNT = "pref_download_downloaded_item_count";
	public static final String PREF_DOWNLOAD_IS_EXTERNAL_PREFS_READED = "pref_download_is_external_prefs_readed";
	
	public static final String PREF_MUSIC_PLAYLIST = "pref_music_playlist";
	public static final String PREF_MUSIC_SELECTED_PLAYLIST_ITEM_INDEX = "pref_music_selected_playlist_item_index";
	public static final String PREF_MUSIC_PLAYED_MUSIC_COUNT = "pref_music_played_music_count";

	public static final String PREF_VIDEO_PLAYED_VIDEO_COUNT = "pref_video_played_video_count";

	public static final String PREF_IAP_SELECTED_SDK = "pref_iap_selected_sdk";
	public static final String PREF_IAP_IS_REMOVE_ADS_PURCHASED = "pref_iap_is_remove_ads_purchased";
	
	public static final String PREF_ADS_BANNER_SELECTED_NETWORK = "pref_ads_banner_selected_network";
	public static final String PREF_ADS_BANNER_WEB_URL = "pref_ads_banner_web_url";
	public static final String PREF_ADS_BANNER_ADMOB_ID = "prefs_ads_banner_admob_id";
	public static final String PREF_ADS_BANNER_INMOBI_ID = "prefs_ads_banner_inmobi_id";

	public static final String PREF_ADS_FULLSCREEN_SELECTED_NETWORK = "pref_ads_fullscreen_selected_network";
	public static final String PREF_ADS_FULLSCREEN_WEB_URL = "pref_ads_fullscreen_web_url";
	public static final String PREF_ADS_FULLSCREEN_ADMOB_ID = "pref_ads_fullscreen_admob_id";
	public static final String PREF_ADS_FULLSCREEN_INMOBI_ID = "prefs_ads_fullscreen_inmobi_id";
	public static final String PREF_ADS_FULLSCREEN_ADCOLONY_OPTIONS = "prefs_ads_fullscreen_adcolony_options";
	public static final String PREF_ADS_FULLSCREEN_ADCOLONY_APPID = "prefs_ads_fullscreen_adcolony_appid";
	public static final String PREF_ADS_FULLSCREEN_ADCOLONY_ZONEIDS = "prefs_ads_fullscreen_adcolony_zoneids";
	public static final String PREF_ADS_FULLSCREEN_REFRESH_RATE = "pref_ads_fullscreen_refresh_rate";

	public static final String PREF_ANALYTICS_SELECTED_SDK = "pref_analytics_selected_sdk";

	public static final String PREF_NAVDRAWER_IS_USER_LEARNED_DRAWER_OPEN = "pref_navdrawer_is_user_learned_drawer_open";
	public static final String PREF_NAVDRAWER_IS_BROWSER_TABS_SPINNER_OPENED = "pref_navdrawer_is_browser_tabs_spinner_opened";

	public static final String PREF_PUSH_MESSAGE_IS_ENABLED = "pref_push_message_id_enabled";
	public static final String PREF_PUSH_MESSAGE_URL = "pref_push_message_url";
	public static final String PREF_PUSH_MESSAGE_TEXT = "pref_push_message_text";
	public static final String PREF_PUSH_MESSAGE_TYPE = "pref_push_message_type";
	public static final String PREF_PUSH_MESSAGE_ID = "pref_push_message_id";
	public static final String PREF_PUSH_MESSAGE_LAST_ID = "pref_push_message_last_id";
	public static final String PREF_PUSH_MESSAGE_DATABASE_ID = "pref_push_message_database_id";
	public static final String PREF_PUSH_MESSAGE_NOTIFICATED_DATABASE_ID = "pref_push_message_natoficated_database_id";
	public static final String PREF_PUSH_MESSAGE_REFRESH_RATE = "pref_push_message_refresh_rate";

    /**
     * Download list saved by writeDownloadsToPrefs; while it is null, nothing is written under
     * PREF_DOWNLOAD_ITEM_LIST.
     */
    public ArrayList<DownloadItem> dItems;
    /**
     * These three paths start empty and are filled by initSelectedHomePagePrefs, which the
     * constructor calls before getInstance returns.
     */
    public String folderPathHomePages = "";
	public String folderPathSelectedHomePage = "";
	public String folderPathImageThumbs = "";
	
    /**
     * Starts from the ADDef default, and the constructor replaces it with the absolute path of the
     * public Downloads directory.
     */
    public String DEFLT_DOWNLOAD_ROOT_DOWNLOAD_FOLDER_FROYO = ADDef.DEFLT_DOWNLOAD_ROOT_DOWNLOAD_FOLDER_;

    public ArrayList<PlaylistItem> playlist;
    public int playListPos;
    public boolean playerIsActive = false;
	/**
	 * Player modes start with shuffle on, repeat on and the player paused.
	 */
	public PlayModeTypes shuffleMode = PlayModeTypes.shuffle_on;
	public PlayModeTypes repeatMode = PlayModeTypes.repeat_on;
	public PlayModeTypes playerMode = PlayModeTypes.player_paused;
	
	/**
	 * Browser lists saved by writePrefs; each one is written only when it is not null.
	 */
	public ArrayList<Drawable> searchEngineDrawables;
	public ArrayList<VisitedSites> visitedSites;
	public ArrayList<SearchEngineSites> searchSites;
	public ArrayList<BookmarkSites> bookmarkSites;
	public ArrayList<Drawable> bookmarkIconDrawables;
	/**
	 * The five browser tabs are tracked as parallel sets of favicon, opened flag and title fields,
	 * numbered 1 to 5.
	 */
	public Bitmap webview1Favicon;
	public Bitmap webview2Favicon;
	public Bitmap webview3Favicon;
	public Bitmap webview4Favicon;
	public Bitmap webview5Favicon;
	/**
	 * Only the first tab starts marked as opened.
	 */
	public boolean webview1Opened = true;
	public boolean webview2Opened = false;
	public boolean webview3Opened = false;
	public boolean webview4Opened = false;
	public boolean webview5Opened = false;
	public String webview1PageTitle = "";
	public String webview2PageTitle = "";
	public String webview3PageTitle = "";
	public String webview4PageTitle = "";
	public String webview5PageTitle = "";
	/**
	 * Starts at the first web view tab, matching webview1Opened being the only tab opened at
	 * start.
	 */
	public VisibleScreenTypes lastOpenedWebViewTabIndex = VisibleScreenTypes.webView1;
	
	public SharedPreferences appPrefs;
	public Context appContext;
	public Resources appRes;
    /**
     * This class never assigns it; getUserAgent checks it for null and changes its user agent
     * string when it is set.
     */
    public WebSettings webSettings;
    
	public SharedPreferences.Editor prefEditor;
	public Boolean youtubeWarning = false;

	public MainActivity mActivity;
	
    /**
     * A private Constructor prevents any other class from instantiating.
     */
    @SuppressLint("NewApi")
    private AD(Context context)
    {
    	// The context must be stored first, because the resources, the preferences and
    	// initSelectedHomePagePrefs all read appContext.
    	appContext = context;
    	appRes = appContext.getResources();
        // The default SharedPreferences of the context is the store that every PREF_ key in this
        // class is read from and written to.
        appPrefs = PreferenceManager.getDefaultSharedPreferences(appContext);

        if (Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() != null) {
            // Replaces the ADDef default with the device's public Downloads directory path.
            DEFLT_DOWNLOAD_ROOT_DOWNLOAD_FOLDER_FROYO = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
        }
        // Must run after appPrefs is assigned, since it reads and may write the home page URL
        // setting.
        initSelectedHomePagePrefs();
    }

    /**
     * Only the context passed on the first call is used; later calls ignore their argument and
     * return the existing instance.
     */
    public static AD getInstance(Context context)
    {
        if (singletonObject == null)
        {
            singletonObject = new AD(context);
        }
        return singletonObject;
    }

    @SuppressLint("NewApi")
	public static void applyPrefs(SharedPreferences.Editor prefEditor)
	{
		// On API levels below 9, commit writes to storage synchronously; from 9 on, apply writes
		// the in-memory change at once and saves to disk in the background.
		if (Build.VERSION.SDK_INT < 9)
		{
			prefEditor.commit();//Backwards compatibility
		}
		else
		{
			prefEditor.apply();
		}
	}

	//Helper Methods//
	public static boolean isGooglePlayServicesSuccess(Context context)
	{
        // Success means only an exact match with the status string "Success"; any other status
        // returns false.
        return GooglePlayServicesChecker.getGooglePlayServicesStatus(context).equals("Success");
	}

	/**
	 * Helper Methods
	 */
    public String getCookie(String siteURL)
	{
		// A single "." stands for no cookie, so callers always get a non-null string.
		String cookies = ".";
		
		// Below API 19 no cookie lookup is made and "." is returned at once.
		if (Build.VERSION.SDK_INT < 19)
		{
			return cookies;
		}
		else
		{
			CookieManager cookieManager = CookieManager.getInstance();
			
			if (cookieManager != null)
			{
				cookies = cookieManager.getCookie(siteURL);
			}
			else
			{
				cookies = ".";
			}
		}
		
		// CookieManager returns null when no cookie is stored for the URL; that case is turned
		// into the "." value.
		if (cookies == null)
		{
			cookies = ".";
		}
			
		// Any result of length 0 or 1 is also reported as "."; for example, an empty string
		// becomes ".", while "a=1" is returned unchanged.
		if (cookies.length() < 2)
		{
			cookies = ".";
		}
		
		return cookies;
	}
    
	public int getSelectedApplicationTheme()
	{
		// The stored theme ID picks a resource ID; any ID that is not one of the three known
		// themes falls back to the light-with-dark-action-bar resource. The dialog, fullscreen,
		// preferences and splash getters below follow the same mapping, so a new theme must be
		// added to all five getters and to toggleSelectedApplicationTheme.
		int selectedAppThemeID = appPrefs.getInt(AD.PREF_APP_SELECTED_THEME_ID, ADDef.DEFLT_APP_SELECTED_THEME_ID);
		int selectedAppThemeResourceID = ThemeTypes.dmfa_apptheme_lightwithdarkactionbar_resource_id;
		
		if (selectedAppThemeID == ThemeTypes.dmfa_apptheme_light)
			selectedAppThemeResourceID = ThemeTypes.dmfa_apptheme_light_resource_id;
		else if (selectedAppThemeID == ThemeTypes.dmfa_apptheme_dark)
			selectedAppThemeResourceID = ThemeTypes.dmfa_apptheme_dark_resource_id;
		else if (selectedAppThemeID == ThemeTypes.dmfa_apptheme_lightwithdarkactionbar)
			selectedAppThemeResourceID = ThemeTypes.dmfa_apptheme_lightwithdarkactionbar_resource_id;

		return selectedAppThemeResourceID;
	}
	
	public int getSelectedApplicationTheme_Dialog()
	{
		// Same mapping as getSelectedApplicationTheme, returning the dialog theme resources.
		int selectedAppThemeID = appPrefs.getInt(AD.PREF_APP_SELECTED_THEME_ID, ADDef.DEFLT_APP_SELECTED_THEME_ID);
		int selectedAppThemeResourceID = ThemeTypes.dmfa_apptheme_dialog_lightwithdarkactionbar_resource_id;
		
		if (selectedAppThemeID == ThemeTypes.dmfa_apptheme_light)
			selectedAppThemeResourceID = ThemeTypes.dmfa_apptheme_dialog_light_resource_id;
		else if (selectedAppThemeID == ThemeTypes.dmfa_apptheme_dark)
			selectedAppThemeResourceID = ThemeTypes.dmfa_apptheme_dialog_dark_resource_id;
		else if (selectedAppThemeID == ThemeTypes.dmfa_apptheme_lightwithdarkactionbar)
			selectedAppThemeResourceID = ThemeTypes.dmfa_apptheme_dialog_lightwithdarkactionbar_resource_id;

		return selectedAppThemeResourceID;
	}
	
	public int getSelectedApplicationTheme_Fullscreen()
	{
		// Same mapping, returning the fullscreen theme resources; unknown IDs give the
		// light-with-dark-action-bar fullscreen resource.
		int selectedAppThemeID = appPrefs.getInt(AD.PREF_APP_SELECTED_THEME_ID, ADDef.DEFLT_APP_SELECTED_THEME_ID);
		int selectedAppThemeResourceID = ThemeTypes.dmfa_apptheme_fullscreen_lightwithdarkactionbar_resource_id;
		
		if (selectedAppThemeID == ThemeTypes.dmfa_apptheme_light)
			selectedAppThemeResourceID = ThemeTypes.dmfa_apptheme_fullscreen_light_resource_id;
		else if (selectedAppThemeID == ThemeTypes.dmfa_apptheme_dark)
			selectedAppThemeResourceID = ThemeTypes.dmfa_apptheme_fullscreen_dark_resource_id;
		else if (selectedAppThemeID == ThemeTypes.dmfa_apptheme_lightwithdarkactionbar)
			selectedAppThemeResourceID = ThemeTypes.dmfa_apptheme_fullscreen_lightwithdarkactionbar_resource_id;

		return selectedAppThemeResourceID;
	}

	public int getSelectedApplicationTheme_Preferences()
	{
		// Same mapping, returning the theme resources for the preferences screens.
		int selectedAppThemeID = appPrefs.getInt(AD.PREF_APP_SELECTED_THEME_ID, ADDef.DEFLT_APP_SELECTED_THEME_ID);
		int selectedAppThemeResourceID = ThemeTypes.dmfa_apptheme_preferences_lightwithdarkactionbar_resource_id;
		
		if (selectedAppThemeID == ThemeTypes.dmfa_apptheme_light)
			selectedAppThemeResourceID = ThemeTypes.dmfa_apptheme_preferences_light_resource_id;
		else if (selectedAppThemeID == ThemeTypes.dmfa_apptheme_dark)
			selectedAppThemeResourceID = ThemeTypes.dmfa_apptheme_preferences_dark_resource_id;
		else if (selectedAppThemeID == ThemeTypes.dmfa_apptheme_lightwithdarkactionbar)
			selectedAppThemeResourceID = ThemeTypes.dmfa_apptheme_preferences_lightwithdarkactionbar_resource_id;

		return selectedAppThemeResourceID;
	}
	
	public int getSelectedApplicationTheme_Splash()
	{
		// Same mapping, returning the splash theme resources.
		int selectedAppThemeID = appPrefs.getInt(AD.PREF_APP_SELECTED_THEME_ID, ADDef.DEFLT_APP_SELECTED_THEME_ID);
		int selectedAppThemeResourceID = ThemeTypes.dmfa_apptheme_splash_lightwithdarkactionbar_resource_id;
		
		if (selectedAppThemeID == ThemeTypes.dmfa_apptheme_light)
			selectedAppThemeResourceID = ThemeTypes.dmfa_apptheme_splash_light_resource_id;
		else if (selectedAppThemeID == ThemeTypes.dmfa_apptheme_dark)
			selectedAppThemeResourceID = ThemeTypes.dmfa_apptheme_splash_dark_resource_id;
		else if (selectedAppThemeID == ThemeTypes.dmfa_apptheme_lightwithdarkactionbar)
			selectedAppThemeResourceID = ThemeTypes.dmfa_apptheme_splash_lightwithdarkactionbar_resource_id;

		return selectedAppThemeResourceID;
	}

	public String getUserAgent()
	{
		// Stays empty when there is no web view settings object and the user chose the default
		// agent, so callers then get "".
		String putUserAgent = "";
		
		if (this.webSettings != null)
		{
			//If user preferred a special user agent
			if (!appPrefs.getString(AD.PREF_BROWSER_USER_AGENT, "Default").equals("Default"))
			{
				// A custom agent is the chosen string with the addition appended, using the
				// built-in addition when none is stored; the result also replaces the web view's
				// agent.
				putUserAgent = appPrefs.getString(AD.PREF_BROWSER_USER_AGENT, "Default") + appPrefs.getString(AD.PREF_BROWSER_USER_AGENT_ADDITION, "/4.05d.1002.m7");
				this.webSettings.setUserAgentString(putUserAgent);
			}
			//If user preferred the default user agent + our additions
			else
			{
				// Passing null resets the web view to its built-in default agent, so the next line
				// reads the plain default and does not append the addition a second time on
				// repeated calls.
				this.webSettings.setUserAgentString(null);
				putUserAgent = (this.webSettings.getUserAgentString() + appPrefs.getString(AD.PREF_BROWSER_USER_AGENT_ADDITION, "/4.05d.1002.m7"));
				this.webSettings.setUserAgentString(putUserAgent);
			}
		}
		else
		{
			// Without a settings object, only a custom agent is built; the default-agent case
			// returns "".
			if (!appPrefs.getString(AD.PREF_BROWSER_USER_AGENT, "Default").equals("Default"))
			{
				putUserAgent = appPrefs.getString(AD.PREF_BROWSER_USER_AGENT, "Default") + appPrefs.getString(AD.PREF_BROWSER_USER_AGENT_ADDITION, "/4.05d.1002.m7");
			}
		}
		
		return putUserAgent;
	}
	
	public void initSelectedHomePagePrefs()
    {
		// Home page files live under the app's private files directory, in a home_pages subfolder
		// ending with a slash so a relative path can be appended directly.
		folderPathHomePages = this.appContext.getFilesDir().getAbsolutePath() + "/home_pages/";
		
		if (appPrefs.getString(AD.PREF_BROWSER_HOME_PAGE_WEB_URL, "Default").equals("Default"))
		{
			folderPathSelectedHomePage = "file://" + folderPathHomePages + appPrefs.getString(AD.PREF_BROWSER_SELECTED_HOME_PAGE_PATH, "v1/index.html");
			AD.applyPrefs(appPrefs.edit().putString(AD.PREF_BROWSER_HOME_PAGE_WEB_URL, folderPathSelectedHomePage));
		}
		else
		{
			// A stored value is used as-is, whether it is a web URL or a file URL saved by the
			// branch above.
			folderPathSelectedHomePage = appPrefs.getString(AD.PREF_BROWSER_HOME_PAGE_WEB_URL, "Default");
		}
		
		// The thumbnail cache folder is also under the private files directory and ends with a
		// slash.
		folderPathImageThumbs = this.appContext.getFilesDir().getAbsolutePath() + "/cache/image_thumbs/";
    }

	//Service Control Methods//
	public boolean isMyServiceRunning(Class<?> serviceClass)
	{
	    // Scans every running service the system reports, with Integer.MAX_VALUE as the limit, and
	    // returns true on the first match.
	    ActivityManager manager = (ActivityManager) appContext.getSystemService(Context.ACTIVITY_SERVICE);
	    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE))
	    {
	        if (serviceClass.getName().equals(service.service.getClassName()))
	        {
	        	// Also requires this app's package name, so a service from another app with the
	        	// same class name does not count.
	        	if (service.service.getPackageName().equals(appContext.getPackageName()))
				{
					return true;
				}
	        }
	    }
	    return false;
	}

	public void toggleSelectedApplicationTheme()
	{
		// Cycles light to dark, dark to light-with-dark-action-bar, and light-with-dark-action-bar
		// to light; an unknown ID becomes light-with-dark-action-bar.
		int selectedAppThemeID = appPrefs.getInt(AD.PREF_APP_SELECTED_THEME_ID, ADDef.DEFLT_APP_SELECTED_THEME_ID);
		int newSelectedAppThemeID = ThemeTypes.dmfa_apptheme_lightwithdarkactionbar;

		if (selectedAppThemeID == ThemeTypes.dmfa_apptheme_light)
			newSelectedAppThemeID = ThemeTypes.dmfa_apptheme_dark;
		else if (selectedAppThemeID == ThemeTypes.dmfa_apptheme_dark)
			newSelectedAppThemeID = ThemeTypes.dmfa_apptheme_lightwithdarkactionbar;
		else if (selectedAppThemeID == ThemeTypes.dmfa_apptheme_lightwithdarkactionbar)
			newSelectedAppThemeID = ThemeTypes.dmfa_apptheme_light;

		// Only the stored ID changes; the theme getters return the new resource the next time they
		// are called.
		applyPrefs(appPrefs.edit().putInt(AD.PREF_APP_SELECTED_THEME_ID, newSelectedAppThemeID));
	}

	/**
	 * Write Methods
	 */
    public void writePrefs()
	{
		// Each writer skips its list when it is null and applies its own edit; the writers use
		// different keys, so their order does not affect the stored result.
		writeDownloadsToPrefs();
		writePlaylistToPrefs();
		writeBookmarsToPrefs();
		writeVisitedSitesToPrefs();
		writeSearchSitesToPrefs();
	}
	
	private void writeBookmarsToPrefs()
	{
		// Bookmarks are stored as one string built by BookmarkSites.MassSerialize.
		if (bookmarkSites != null)
			applyPrefs(appPrefs.edit().putString(AD.PREF_BROWSER_BOOKMARK_SITE_LIST, BookmarkSites.MassSerialize(bookmarkSites)));
	}

	private void writeDownloadsToPrefs()
	{
		// The download list is stored as one string built by DownloadItem.MassSerialize.
		if (dItems != null)
			applyPrefs(appPrefs.edit().putString(AD.PREF_DOWNLOAD_ITEM_LIST, DownloadItem.MassSerialize(dItems)));
	}
	
	private void writePlaylistToPrefs()
	{
		// The playlist is stored as one string built by PlaylistItem.MassSerialize.
		if (playlist != null)
			applyPrefs(appPrefs.edit().putString(AD.PREF_MUSIC_PLAYLIST, PlaylistItem.MassSerialize(playlist)));
	}
	
	private void writeSearchSitesToPrefs()
	{
		// Search sites are stored as one string built by SearchEngineSites.MassSerialize.
		if (searchSites != null)
			applyPrefs(appPrefs.edit().putString(AD.PREF_BROWSER_SEARCH_SITE_LIST, SearchEngineSites.MassSerialize(searchSites)));
	}
	
	private void writeVisitedSitesToPrefs()
	{
		// Visited sites are stored as one string built by VisitedSites.MassSerialize.
		if (visitedSites != null)
			applyPrefs(appPrefs.edit().putString(AD.PREF_BROWSER_VISITED_SITE_LIST, VisitedSites.MassSerialize(visitedSites)));
	}
}
