/*
 * Default values for the app's stored settings and counters, grouped by area: app, browser,
 * download, purchase, music, navigation drawer and push messages.
 */
package com.lanvilia.dmfa.main.structs;

public class ADDef
{
	public static final boolean DEFLT_APP_EXTERNAL_FILE_REQUIRED = false;
	public static final long DEFLT_APP_LAST_OPEN_TIME = 0L;
	public static final int DEFLT_APP_OPEN_COUNT = 0;
	public static final Integer DEFLT_APP_PUBLISHING_MIN_API_LEVEL = 10;
	public static final String DEFLT_APP_PUBLISHING_NAME = "dmfa";
	public static final String DEFLT_APP_PUBLISHING_NETWORK = "G";
	public static final boolean DEFLT_APP_PUBLISHING_ONLY_ONE_SITE = false;
	public static final String DEFLT_APP_PUBLISHING_TYPE = "12011";
	public static final int DEFLT_APP_SELECTED_THEME_ID = 3;

	public static final int DEFLT_BROWSER_BROWSED_PAGE_COUNT = 0;
	public static final boolean DEFLT_BROWSER_IS_INCOGNITIO_MODE_ENABLED = false;
	public static final boolean DEFLT_BROWSER_IS_JAVASCRIPT_ENABLED = true;
	public static final int DEFLT_BROWSER_SELECTED_SEARCH_SITE_INDEX = 1;

	public static final boolean DEFLT_DOWNLOAD_DIALOG_AUTO_OPEN = false;
	public static final boolean DEFLT_DOWNLOAD_DIALOG_IS_SEND_BACKGROUND_ENABLED = false;
	public static final int DEFLT_DOWNLOAD_DOWNLOADED_ITEM_COUNT = 0;
	public static final boolean DEFLT_DOWNLOAD_IS_COMPLETED_SOUND_ENABLED = true;
	public static final boolean DEFLT_DOWNLOAD_IS_MOBILE_NETWORK_ENABLED = true;
	/**
	 * A fixed path string, not a folder asked from the system.
	 */
	public static final String DEFLT_DOWNLOAD_ROOT_DOWNLOAD_FOLDER_ = "/sdcard/Download";

	public static final boolean DEFLT_IAP_IS_REMOVE_ADS_PURCHASED = false;

	public static final int DEFLT_MUSIC_PLAYED_MUSIC_COUNT = 0;

	public static final boolean DEFLT_NAVDRAWER_IS_BROWSER_TABS_SPINNER_OPENED = false;
	public static final boolean DEFLT_NAVDRAWER_IS_USER_LEARNED_DRAWER_OPEN = false;

	public static final int DEFLT_PUSH_MESSAGE_ID = 0;
	public static final boolean DEFLT_PUSH_MESSAGE_IS_ENABLED = true;
	public static final int DEFLT_PUSH_MESSAGE_NOTIFICATED_DATABASE_ID = 0;
	/**
	 * 3600 seconds is one hour.
	 */
	public static final long DEFLT_PUSH_MESSAGE_REFRESH_RATE = 3600L; // seconds
}
