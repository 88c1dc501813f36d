/*
 * Runs an in-app web browser built from five fixed WebView tabs, of which one is shown at a time,
 * plus a bookmark panel, a history panel, an inline HTTP login panel and an address bar carried in
 * the action bar. visibleViewId names the current tab and drives the per-tab branches, while the
 * shared appData model holds which tabs are open, the last opened tab, each tab's favicon and
 * title, the bookmark and visit lists and the preferences. onCreateView inflates the layout and
 * calls initBrowserFragmentViews, which finds the views, loads the home page into the first tab,
 * wires every WebView through webViewInit and runs startUp last. Page events then update per-tab
 * loading flags, history and favicons and ask the activity to rebuild the options menu, whose
 * items setMenuItemList picks from the current tab's state. Links to non-text files, long-press
 * downloads and WebView download events become DownloadStartData records handed to MainActivity
 * through sendToActivity.
 */
package com.lanvilia.dmfa.browser;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.speech.RecognizerIntent;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.view.ActionMode;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.HttpAuthHandler;
import android.webkit.JavascriptInterface;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvilia.android.dm.browser.R;
import com.lanvilia.dmfa.browser.structs.BookmarkSites;
import com.lanvilia.dmfa.browser.structs.VisitedSites;
import com.lanvilia.dmfa.downloadmanager.structs.DownloadStartData;
import com.lanvilia.dmfa.downloadmanager.structs.DownloadStartDataType;
import com.lanvilia.dmfa.main.ApplicationModel;
import com.lanvilia.dmfa.main.MainActivity;
import com.lanvilia.dmfa.main.common.BitmapOperations;
import com.lanvilia.dmfa.main.common.MyFragment;
import com.lanvilia.dmfa.main.structs.AD;
import com.lanvilia.dmfa.main.structs.ADDef;
import com.lanvilia.dmfa.main.structs.ActionModTypes;
import com.lanvilia.dmfa.main.structs.LauncherModelActions;
import com.lanvilia.dmfa.main.structs.ModelStates;
import com.lanvilia.dmfa.main.structs.ObserverData;
import com.lanvilia.dmfa.main.structs.PublishingNetworks;
import com.lanvilia.dmfa.main.structs.ResultCodes;
import com.lanvilia.dmfa.main.structs.VisibleScreenTypes;
import com.lanvilia.dmfa.musicplayer.structs.PlayModeTypes;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;
import java.util.Observable;
import java.util.Random;
import java.util.regex.Pattern;

/**
 * Members used here but not declared here (appData, mActivity, myCallback, initialized,
 * getActionBar and the action mode callback) come from MyFragment; myCallback is filled from
 * getActivity() at the points that need it.
 */
public class BrowserFragment extends MyFragment {

	/**
	 * Callback for a pending page file request; onActivityResult passes it the chosen Uri, or null
	 * when the pick was cancelled or returned no data, and then clears it so one request gets one
	 * answer.
	 */
	ValueCallback mUploadMessage;
	/**
	 * Load indicator shared by all tabs: onPageStarted shows it and onPageFinished hides it,
	 * whichever tab fired.
	 */
	public View progressbar;

	View rootView;
	/**
	 * The current tab. The per-tab branches dispatch on it, and the touch listeners set it to the
	 * touched WebView, so downloads, logins and menu actions act on the tab last touched or
	 * opened.
	 */
	VisibleScreenTypes visibleViewId = VisibleScreenTypes.webView1;
	/**
	 * The five tab WebViews, all found in initBrowserFragmentViews. Each one's view tag is its
	 * VisibleScreenTypes value, which page callbacks cast back to learn which tab fired.
	 */
	MyWebView mwv1;
	MyWebView mwv2;
	MyWebView mwv3;
	MyWebView mwv4;
	MyWebView mwv5;
	/**
	 * Per-tab loading flags, raised in onPageStarted and lowered in onPageFinished;
	 * setMenuItemList offers Stop (215) while the current tab's flag is set and Reload (214)
	 * otherwise.
	 */
	boolean mwv1Loading = false;
	boolean mwv2Loading = false;
	boolean mwv3Loading = false;
	boolean mwv4Loading = false;
	boolean mwv5Loading = false;
	/**
	 * Its first child is a LinearLayout whose first row is the add-bookmark control; initBookmarks
	 * keeps that row and rebuilds every row after it.
	 */
	ScrollView bookmarkView;
	View browserHistoryView;
	/**
	 * Replaced with a fresh widget each time onCreateOptionsMenu handles id 206, so it is null
	 * until the menu is first built and stays null in single-site mode, where 206 is never listed.
	 */
	AutoCompleteTextView addressBarText;

    /**
     * Inline HTTP login panel with its OK button and two fields, shown by
     * onReceivedHttpAuthRequest and hidden on OK or Back.
     */
    View loginMenu;
    Button loginOk;
    EditText loginUsername;
    EditText loginPass;

	/**
	 * Last address each tab was sent to from this class: address bar entries, searches and
	 * intercepted links. Download requests use it as the Referer, and onCreateOptionsMenu puts it
	 * back into a rebuilt address bar.
	 */
	String mwv1UrlString = "";
	String mwv2UrlString = "";
	String mwv3UrlString = "";
	String mwv4UrlString = "";
	String mwv5UrlString = "";

    /**
     * Host and realm of the last HTTP auth challenge per tab. Download builders use the pair to
     * read the WebView's stored username and password and send them as 'user:pass', or '.' when
     * nothing is stored.
     */
    String mwv1AuthHost = "";
    String mwv1AuthRealm = "";
    String mwv2AuthHost = "";
    String mwv2AuthRealm = "";
    String mwv3AuthHost = "";
    String mwv3AuthRealm = "";
    String mwv4AuthHost = "";
    String mwv4AuthRealm = "";
    String mwv5AuthHost = "";
    String mwv5AuthRealm = "";

	/**
	 * Action mode opened by a long press; onMyFragmentActionItemClicked finishes it after any
	 * item.
	 */
	private ActionMode myActMode;
	private boolean renameDialogVisible = false;
    /**
     * While true, Back cancels loginHandler, the handler of the pending auth challenge, and hides
     * the login panel instead of navigating.
     */
    boolean loginDialogVisible = false;
    HttpAuthHandler loginHandler = null;
	/**
	 * Link or image address from the last long press; the action mode title and every browLong*
	 * action use it.
	 */
	String longClickHtrResult = "";
	/**
	 * Last http or https video source reported from page script; Back navigation and each address
	 * bar submit clear it.
	 */
	String instantVideoUrl = null;
    String iframeLoadUrl = "downloadmanagerforandroid";

	/**
	 * Ordered item ids from setMenuItemList that onCreateOptionsMenu turns into entries; 206
	 * stands for the address bar rather than a menu item.
	 */
	ArrayList menuItemList = new ArrayList();
	/**
	 * Item ids for the running action mode, replaced by startActionModeType before the mode
	 * starts.
	 */
	ArrayList actModeItemList;
	boolean onCustom = false;

	Dialog webFullScreenVideoDialog;

	private boolean dontDestroy = false;
	
	/**
	 * Routes results by request code: page file picks, speech search and the download dialog. Each
	 * branch checks its own result code and data before use, and the base class sees the result
	 * afterwards.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// A cancelled pick or missing data still answers the page with null, so its file input is
		// not left waiting; clearing the callback means a later result for it is ignored.
		if (requestCode == ResultCodes.FILECHOOSER_RESULTCODE) {
			if (null == mUploadMessage) {
				return;
			}
			Uri result = data == null || resultCode != Activity.RESULT_OK
					? null : data.getData();
			mUploadMessage.onReceiveValue(result);
			mUploadMessage = null;
		} else if (requestCode == ResultCodes.SPEECHSEARCH_RESULTCODE) {
			if (resultCode == Activity.RESULT_OK && null != data) {
				ArrayList<String> resultList = data
						.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
				addressBarText.setText(resultList.get(0));
				addressBarText.requestFocus();
			}
		} else if (requestCode == ResultCodes.DOWNLOADDIALOG_RESULTCODE) {
			if (resultCode == Activity.RESULT_OK && null != data) {
				if (data.getStringExtra("type") != null &&
						data.getStringExtra("type").equals("youtube_search")) {
				    // Video search: the site comes from
				    // 'pref_download_dialog_video_search_site_url' with a fixed fallback, and the
				    // term is the current tab's title with one fixed site word removed, or that
				    // word alone when the page has no title. The same address is loaded and shown
				    // in the address bar.
				    if(visibleViewId == VisibleScreenTypes.webView1) {
						String searchJSPage = mwv1.getTitle();
						if (searchJSPage != null) {
							searchJSPage = searchJSPage.replaceAll("YouTube", "");
						} else {
							searchJSPage = "YouTube";
						}
						mwv1.loadUrl(appData.appPrefs.getString(
								"pref_download_dialog_video_search_site_url",
								"http://www.dailymotion.com/search/")
								+ searchJSPage);
						addressBarText.setText(appData.appPrefs.getString(
								"pref_download_dialog_video_search_site_url",
								"http://www.dailymotion.com/search/")
								+ searchJSPage);
					} else if(visibleViewId == VisibleScreenTypes.webView2) {
						String searchJSPage = mwv2.getTitle();
						if (searchJSPage != null) {
							searchJSPage = searchJSPage.replaceAll("YouTube", "");
						} else {
							searchJSPage = "YouTube";
						}
						mwv2.loadUrl(appData.appPrefs.getString(
								"pref_download_dialog_video_search_site_url",
								"http://www.dailymotion.com/search/")
								+ searchJSPage);
						addressBarText.setText(appData.appPrefs.getString(
								"pref_download_dialog_video_search_site_url",
								"http://www.dailymotion.com/search/")
								+ searchJSPage);
					} else if (visibleViewId == VisibleScreenTypes.webView3) {
						String searchJSPage = mwv3.getTitle();
						if (searchJSPage != null) {
							searchJSPage = searchJSPage.replaceAll("YouTube", "");
						} else {
							searchJSPage = "YouTube";
						}
						mwv3.loadUrl(appData.appPrefs.getString(
								"pref_download_dialog_video_search_site_url",
								"http://www.dailymotion.com/search/")
								+ searchJSPage);
						addressBarText.setText(appData.appPrefs.getString(
								"pref_download_dialog_video_search_site_url",
								"http://www.dailymotion.com/search/")
								+ searchJSPage);
					} else if (visibleViewId == VisibleScreenTypes.webView4) {
						String searchJSPage = mwv4.getTitle();
						if (searchJSPage != null) {
							searchJSPage = searchJSPage.replaceAll("YouTube", "");
						} else {
							searchJSPage = "YouTube";
						}
						mwv4.loadUrl(appData.appPrefs.getString(
								"pref_download_dialog_video_search_site_url",
								"http://www.dailymotion.com/search/")
								+ searchJSPage);
						addressBarText.setText(appData.appPrefs.getString(
								"pref_download_dialog_video_search_site_url",
								"http://www.dailymotion.com/search/")
								+ searchJSPage);
					} else if (visibleViewId == VisibleScreenTypes.webView5) {
						String searchJSPage = mwv5.getTitle();
						if (searchJSPage != null) {
							searchJSPage = searchJSPage.replaceAll("YouTube", "");
						} else {
							searchJSPage = "YouTube";
						}
						mwv5.loadUrl(appData.appPrefs.getString(
								"pref_download_dialog_video_search_site_url",
								"http://www.dailymotion.com/search/")
								+ searchJSPage);
						addressBarText.setText(appData.appPrefs.getString(
								"pref_download_dialog_video_search_site_url",
								"http://www.dailymotion.com/search/")
								+ searchJSPage);
					}
				} else if (data.getStringExtra("type") != null &&
						data.getStringExtra("videoPath") != null &&
						data.getStringExtra("type").equals("watch_video")) {
					// Pauses the current tab's video first so it does not keep playing under the
					// activity's full-screen player.
					stopVideos(false);
					if (myCallback == null) {
						myCallback = (MainActivity) getActivity();
					}
					if (myCallback != null) {
						myCallback.sendToActivity(data.getStringExtra(
								"videoPath"), "startVideoAtFullscreenPlayer");
					}
				} else if (data.getStringExtra("type") != null &&
						data.getStringExtra("url") != null &&
						data.getStringExtra("type").equals("download")) {
					// Copies the dialog's extras into a new request, derives the file type from
					// the URL, and asks the activity to start the download; no request type is set
					// here, unlike the browser's own builders.
					stopVideos(false);
					DownloadStartData dsData = new DownloadStartData();
					dsData.url = data.getStringExtra("url");
					dsData.fileName = data.getStringExtra("fileName");
					dsData.fileType = MainActivity.getFileTypeFromUrl(dsData.url);
					dsData.cookie = data.getStringExtra("cookie");
					dsData.auth = data.getStringExtra("auth");
					dsData.userAgent = data.getStringExtra("userAgent");
					dsData.referer = data.getStringExtra("referer");
					if (myCallback == null) {
						myCallback = (MainActivity) getActivity();
					}
					if (myCallback != null) {
						myCallback
								.sendToActivity(dsData, "startNewDownload");
					}
				}
			}
		} else if (requestCode == ResultCodes.FILECHOOSER_RESULTCODE) {
			if (null == mUploadMessage) {
				return;
			}
			Uri result = data == null || resultCode != Activity.RESULT_OK
					? null : data.getData();
			mUploadMessage.onReceiveValue(result);
			mUploadMessage = null;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * Sends the given tab back to the home page and marks it closed, then shows the
	 * lowest-numbered tab still open; with none open, this call shows no tab. Example: closing tab
	 * 2 while tabs 1 and 3 are open shows tab 1. Nothing happens before onCreateView has set
	 * rootView.
	 */
	public void closeTab(VisibleScreenTypes gotChild) {
		if(rootView != null) {
			if(gotChild == VisibleScreenTypes.webView1) {
				mwv1.loadUrl(appData.appPrefs.getString(
						"pref_browser_home_page_web_url",
						appData.folderPathSelectedHomePage));
				appData.webview1Opened = false;
				viewClose(mwv1);
			} else if(gotChild == VisibleScreenTypes.webView2) {
				mwv2.loadUrl(appData.appPrefs.getString(
						"pref_browser_home_page_web_url",
						appData.folderPathSelectedHomePage));
				appData.webview2Opened = false;
				viewClose(mwv2);
			} else if(gotChild == VisibleScreenTypes.webView3) {
				mwv3.loadUrl(appData.appPrefs.getString(
						"pref_browser_home_page_web_url",
						appData.folderPathSelectedHomePage));
				appData.webview3Opened = false;
				viewClose(mwv3);
			} else if(gotChild == VisibleScreenTypes.webView4) {
				mwv4.loadUrl(appData.appPrefs.getString(
						"pref_browser_home_page_web_url",
						appData.folderPathSelectedHomePage));
				appData.webview4Opened = false;
				viewClose(mwv4);
			} else if(gotChild == VisibleScreenTypes.webView5) {
				mwv5.loadUrl(appData.appPrefs.getString(
						"pref_browser_home_page_web_url",
						appData.folderPathSelectedHomePage));
				appData.webview5Opened = false;
				viewClose(mwv5);
			}

			if(appData.webview1Opened == true) {
				openWebView1Drawer(false);
			} else if(appData.webview2Opened == true) {
				openWebView2Drawer(false);
			} else if(appData.webview3Opened == true) {
				openWebView3Drawer(false);
			} else if(appData.webview4Opened == true) {
				openWebView4Drawer(false);
			} else if(appData.webview5Opened == true) {
				openWebView5Drawer(false);
			}
		}
	}

	/**
	 * Inflates the browser layout and builds all browser state; the fragment is retained, so its
	 * fields survive configuration changes while the views are recreated here.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.webview_layout, container, false);
		// appData must be set before setup, as every later step reads preferences and tab flags
		// from it.
		if (appData == null) {
			appData = AD.getInstance(getActivity().getBaseContext());
		}

		// Lets the fragment contribute the options menu that onCreateOptionsMenu builds.
		setHasOptionsMenu(true);
		setRetainInstance(true);

		// Order matters: the views and listeners come first, settings need the tabs to exist, and
		// updateBookmarkSites needs bookmarkView to draw the rows.
		initBrowserFragmentViews();
		webViewSettings();
		updateBookmarkSites();
		return rootView;
	}

	/**
	 * Runs the long-press action for the chosen id (201 new tab, 202 download, 203 copy, 204
	 * bookmark, 205 share) and then finishes the mode, so the bar closes after one action.
	 */
	@Override
	public boolean onMyFragmentActionItemClicked(ActionMode mode, MenuItem item) {
	    switch(item.getItemId()) {
	    case 201:
	        browLongTabClicked();
	        break;
	    case 202:
	        browLongDownloadClicked();
	    	break;
	    case 203:
	        browLongCopyClicked();
	        break;
	    case 204:
	        browLongBookmarkClicked();
	        break;
        case 205:
	    	browLongShareClicked();
	    	break;
	    default:
	        break;
	    }

	    myActMode.finish();
	    return super.onMyFragmentActionItemClicked(mode, item);
	}

	@Override
	public boolean onMyFragmentCreateActionMode(ActionMode mode, Menu menu) {
	    // Adds the five long-press actions to group 200, each using its id as its order. Only
	    // download (202) and new tab (201) carry icons and may sit on the bar; the other three
	    // stay in the overflow.
	    MenuItemCompat.setShowAsAction(menu.add(200, 204, 204, R.string.browser_long_add_bookmark),
	            MenuItemCompat.SHOW_AS_ACTION_NEVER);
        MenuItemCompat.setShowAsAction(menu.add(200, 203, 203, R.string.browser_long_copy_link),
                MenuItemCompat.SHOW_AS_ACTION_NEVER);

	    MenuItem item = menu.add(200, 202, 202, R.string.browser_long_download_target);
	    item.setIcon(R.drawable.downloads_second);
	    MenuItemCompat.setShowAsAction(item, MenuItemCompat.SHOW_AS_ACTION_IF_ROOM | MenuItemCompat.SHOW_AS_ACTION_WITH_TEXT);

        MenuItemCompat.setShowAsAction(menu.add(200, 205, 205, R.string.file_share),
                MenuItemCompat.SHOW_AS_ACTION_NEVER);

	    MenuItem item1 = menu.add(200, 201, 201, R.string.browser_long_open_link_new_tab);
	    item1.setIcon(R.drawable.newtab_second);
	    MenuItemCompat.setShowAsAction(item1, MenuItemCompat.SHOW_AS_ACTION_ALWAYS | MenuItemCompat.SHOW_AS_ACTION_WITH_TEXT);

	    return true;
	}

	/**
	 * Handles the browser menu ids. A panel and the current tab's WebView take turns on screen, so
	 * showing a panel hides that WebView and closing it shows the WebView again; the base class
	 * sees every item afterwards.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// 207 toggles bookmarks after closing history.
		if (item.getItemId() == 207) {
			viewClose(browserHistoryView);
			if (bookmarkView.getVisibility() != View.VISIBLE) {
				bookmarkView.setVisibility(View.VISIBLE);
				if (visibleViewId == VisibleScreenTypes.webView1) {
					mwv1.setVisibility(View.GONE);
				} else if (visibleViewId == VisibleScreenTypes.webView2) {
					mwv2.setVisibility(View.GONE);
				} else if (visibleViewId == VisibleScreenTypes.webView3) {
					mwv3.setVisibility(View.GONE);
				} else if (visibleViewId == VisibleScreenTypes.webView4) {
					mwv4.setVisibility(View.GONE);
				} else if (visibleViewId == VisibleScreenTypes.webView5) {
					mwv5.setVisibility(View.GONE);
				}
			} else {
				bookmarkView.setVisibility(View.GONE);
				if (visibleViewId == VisibleScreenTypes.webView1) {
					mwv1.setVisibility(View.VISIBLE);
					mwv1.requestFocus();
				} else if (visibleViewId == VisibleScreenTypes.webView2) {
					mwv2.setVisibility(View.VISIBLE);
					mwv2.requestFocus();
				} else if (visibleViewId == VisibleScreenTypes.webView3) {
					mwv3.setVisibility(View.VISIBLE);
					mwv3.requestFocus();
				} else if (visibleViewId == VisibleScreenTypes.webView4) {
					mwv4.setVisibility(View.VISIBLE);
					mwv4.requestFocus();
				} else if (visibleViewId == VisibleScreenTypes.webView5) {
					mwv5.setVisibility(View.VISIBLE);
					mwv5.requestFocus();
				}
			}
		} else if (item.getItemId() == 220) {
			browserHistoryViewInit();
			if (browserHistoryView.getVisibility() != View.VISIBLE) {
				viewOpen(browserHistoryView);
				if (visibleViewId == VisibleScreenTypes.webView1) {
					mwv1.setVisibility(View.GONE);
				} else if (visibleViewId == VisibleScreenTypes.webView2) {
					mwv2.setVisibility(View.GONE);
				} else if (visibleViewId == VisibleScreenTypes.webView3) {
					mwv3.setVisibility(View.GONE);
				} else if (visibleViewId == VisibleScreenTypes.webView4) {
					mwv4.setVisibility(View.GONE);
				} else if (visibleViewId == VisibleScreenTypes.webView5) {
					mwv5.setVisibility(View.GONE);
				}
			} else {
				viewClose(browserHistoryView);
				if (visibleViewId == VisibleScreenTypes.webView1) {
					mwv1.setVisibility(View.VISIBLE);
					mwv1.requestFocus();
				} else if (visibleViewId == VisibleScreenTypes.webView2) {
					mwv2.setVisibility(View.VISIBLE);
					mwv2.requestFocus();
				} else if (visibleViewId == VisibleScreenTypes.webView3) {
					mwv3.setVisibility(View.VISIBLE);
					mwv3.requestFocus();
				} else if (visibleViewId == VisibleScreenTypes.webView4) {
					mwv4.setVisibility(View.VISIBLE);
					mwv4.requestFocus();
				} else if (visibleViewId == VisibleScreenTypes.webView5) {
					mwv5.setVisibility(View.VISIBLE);
					mwv5.requestFocus();
				}
			}
			viewClose(bookmarkView);
		} else if (item.getItemId() == 210) {
			viewClose(browserHistoryView);
			viewClose(bookmarkView);
			if (visibleViewId == VisibleScreenTypes.webView1) {
				mwv1.loadUrl(appData.appPrefs.getString(
						"pref_browser_home_page_web_url",
						appData.folderPathSelectedHomePage));
				mwv1.setVisibility(View.VISIBLE);
			} else if (visibleViewId == VisibleScreenTypes.webView2) {
				mwv2.loadUrl(appData.appPrefs.getString(
						"pref_browser_home_page_web_url",
						appData.folderPathSelectedHomePage));
				mwv2.setVisibility(View.VISIBLE);
			} else if (visibleViewId == VisibleScreenTypes.webView3) {
				mwv3.loadUrl(appData.appPrefs.getString(
						"pref_browser_home_page_web_url",
						appData.folderPathSelectedHomePage));
				mwv3.setVisibility(View.VISIBLE);
			} else if (visibleViewId == VisibleScreenTypes.webView4) {
				mwv4.loadUrl(appData.appPrefs.getString(
						"pref_browser_home_page_web_url",
						appData.folderPathSelectedHomePage));
				mwv4.setVisibility(View.VISIBLE);
			} else if (visibleViewId == VisibleScreenTypes.webView5) {
				mwv5.loadUrl(appData.appPrefs.getString(
						"pref_browser_home_page_web_url",
						appData.folderPathSelectedHomePage));
				mwv5.setVisibility(View.VISIBLE);
			}
		} else if (item.getItemId() == 216) {
			if (visibleViewId == VisibleScreenTypes.webView1) {
				addBookmark(mwv1.getUrl(), mwv1);
			} else if (visibleViewId == VisibleScreenTypes.webView2) {
				addBookmark(mwv2.getUrl(), mwv2);
			} else if (visibleViewId == VisibleScreenTypes.webView3) {
				addBookmark(mwv3.getUrl(), mwv3);
			} else if (visibleViewId == VisibleScreenTypes.webView4) {
				addBookmark(mwv4.getUrl(), mwv4);
			} else if (visibleViewId == VisibleScreenTypes.webView5) {
				addBookmark(mwv5.getUrl(), mwv5);
			}
		} else if (item.getItemId() == 209) {
			openNewTab();
		} else if (item.getItemId() == 214) {
			viewClose(browserHistoryView);
			viewClose(bookmarkView);
			if (visibleViewId == VisibleScreenTypes.webView1) {
				mwv1.reload();
				mwv1.setVisibility(View.VISIBLE);
			} else if (visibleViewId == VisibleScreenTypes.webView2) {
				mwv2.reload();
				mwv2.setVisibility(View.VISIBLE);
			} else if (visibleViewId == VisibleScreenTypes.webView3) {
				mwv3.reload();
				mwv3.setVisibility(View.VISIBLE);
			} else if (visibleViewId == VisibleScreenTypes.webView4) {
				mwv4.reload();
				mwv4.setVisibility(View.VISIBLE);
			} else if (visibleViewId == VisibleScreenTypes.webView5) {
				mwv5.reload();
				mwv5.setVisibility(View.VISIBLE);
			}
		} else if (item.getItemId() == 215) {
			if (visibleViewId == VisibleScreenTypes.webView1) {
				mwv1.stopLoading();
			} else if (visibleViewId == VisibleScreenTypes.webView2) {
				mwv2.stopLoading();
			} else if (visibleViewId == VisibleScreenTypes.webView3) {
				mwv3.stopLoading();
			} else if (visibleViewId == VisibleScreenTypes.webView4) {
				mwv4.stopLoading();
			} else if (visibleViewId == VisibleScreenTypes.webView5) {
				mwv5.stopLoading();
			}
		} else if (item.getItemId() == 213) {
			try {
				speechSearch();
			} catch (Exception e) {
				e.printStackTrace();
				Toast toast = Toast.makeText(appData.appContext,
						appData.appRes.getString(R.string.speech_not_supported),
						Toast.LENGTH_SHORT);
				TextView v = (TextView) toast.getView().findViewById(
						android.R.id.message);
				v.setBackgroundColor(Color.TRANSPARENT);
				toast.show();
			}
		} else if (item.getItemId() == 217) {
			viewClose(browserHistoryView);
			viewClose(bookmarkView);
			if (visibleViewId == VisibleScreenTypes.webView1
					&& mwv1.getVisibility() == View.VISIBLE) {
				if (mwv1.canGoForward()) {
					mwv1.goForward();
				}
			}
			if (visibleViewId == VisibleScreenTypes.webView2
					&& mwv2.getVisibility() == View.VISIBLE) {
				if (mwv2.canGoForward()) {
					mwv2.goForward();
				}
			}
			if (visibleViewId == VisibleScreenTypes.webView3
					&& mwv3.getVisibility() == View.VISIBLE) {
				if (mwv3.canGoForward()) {
					mwv3.goForward();
				}
			}
			if (visibleViewId == VisibleScreenTypes.webView4
					&& mwv4.getVisibility() == View.VISIBLE) {
				if (mwv4.canGoForward()) {
					mwv4.goForward();
				}
			}
			if (visibleViewId == VisibleScreenTypes.webView5
					&& mwv5.getVisibility() == View.VISIBLE) {
				if (mwv5.canGoForward()) {
					mwv5.goForward();
				}
			}
		} else if (item.getItemId() == 218) {
			viewClose(browserHistoryView);
			viewClose(bookmarkView);
			if (visibleViewId == VisibleScreenTypes.webView1
					&& mwv1.getVisibility() == View.VISIBLE) {
				if (mwv1.canGoBack()) {
					mwv1.goBack();
				}
			}
			if (visibleViewId == VisibleScreenTypes.webView2
					&& mwv2.getVisibility() == View.VISIBLE) {
				if (mwv2.canGoBack()) {
					mwv2.goBack();
				}
			}
			if (visibleViewId == VisibleScreenTypes.webView3
					&& mwv3.getVisibility() == View.VISIBLE) {
				if (mwv3.canGoBack()) {
					mwv3.goBack();
				}
			}
			if (visibleViewId == VisibleScreenTypes.webView4
					&& mwv4.getVisibility() == View.VISIBLE) {
				if (mwv4.canGoBack()) {
					mwv4.goBack();
				}
			}
			if (visibleViewId == VisibleScreenTypes.webView5
					&& mwv5.getVisibility() == View.VISIBLE) {
				if (mwv5.canGoBack()) {
					mwv5.goBack();
				}
			}
		} else if (item.getItemId() == 502) {
			viewClose(browserHistoryView);
			viewClose(bookmarkView);
			if (myCallback == null) {
				myCallback = (MainActivity) getActivity();
			}
			if (myCallback != null) {
				myCallback
				.sendToActivity(null, "musicPlayerRemoteMediaPause");
			}
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * On the first resume, before the base class's initialized flag is set, tells the activity the
	 * browser is loaded. Settings are applied on every resume so JavaScript and user agent
	 * preferences changed elsewhere take effect.
	 */
	@Override
	public void onResume() {
		if (!initialized) {
			if (myCallback == null) {
				myCallback = (MainActivity) getActivity();
			}
			if (myCallback != null) {
				myCallback.sendToActivity(null, "fragmentLoadedBrowser");
			}
		}

		webViewSettings();
		super.onResume();
	}

	/**
	 * Opens the lowest-numbered closed tab and rebuilds the menu; with all five open, only the
	 * panels close and the menu is rebuilt. openWebViewN sees the flag still false, so it marks
	 * the tab open and loads the home page. Nothing happens before rootView exists.
	 */
	public void openNewTab() {
		if (rootView != null) {
			viewClose(browserHistoryView);
			viewClose(bookmarkView);
			if (appData.webview1Opened == false) {
				openWebView1();
				appData.webview1Opened = true;
			} else if (appData.webview2Opened == false) {
				openWebView2();
				appData.webview2Opened = true;
			} else if (appData.webview3Opened == false) {
				openWebView3();
				appData.webview3Opened = true;
			} else if (appData.webview4Opened == false) {
				openWebView4();
				appData.webview4Opened = true;
			} else if (appData.webview5Opened == false) {
				openWebView5();
				appData.webview5Opened = true;
			}
			mActivity.supportInvalidateOptionsMenu();
		}
	}

	/**
	 * Shows the given tab and records it as last opened; if that tab was closed, openWebViewN
	 * marks it open and loads the home page.
	 */
	public void openTab(VisibleScreenTypes gotChild) {
		if (rootView != null) {
			if (gotChild == VisibleScreenTypes.webView1) {
				openWebView1Drawer(false);
				appData.lastOpenedWebViewTabIndex = gotChild;
			} else if (gotChild == VisibleScreenTypes.webView2) {
				openWebView2Drawer(false);
				appData.lastOpenedWebViewTabIndex = gotChild;
			} else if (gotChild == VisibleScreenTypes.webView3) {
				openWebView3Drawer(false);
				appData.lastOpenedWebViewTabIndex = gotChild;
			} else if (gotChild == VisibleScreenTypes.webView4) {
				openWebView4Drawer(false);
				appData.lastOpenedWebViewTabIndex = gotChild;
			} else if (gotChild == VisibleScreenTypes.webView5) {
				openWebView5Drawer(false);
				appData.lastOpenedWebViewTabIndex = gotChild;
			}
		}
	}

	/**
	 * Loads url in the lowest-numbered closed tab and makes it current, without loading the home
	 * page first. When tabs 1 to 4 are open the last branch uses tab 5 whether or not it is open,
	 * replacing its page.
	 */
	public void openWebPageOnAvailableTab(String url) {
		if (appData.webview1Opened == false) {
			visibleViewId = VisibleScreenTypes.webView1;
			appData.lastOpenedWebViewTabIndex = VisibleScreenTypes.webView1;
			appData.webview1Opened = true;
			// The lookup mirrors initBrowserFragmentViews and runs only while the field is still
			// null.
			if (mwv1 == null) {
				mwv1 = (MyWebView) rootView.findViewById(R.id.myWebView1);
				mwv1.setVerticalScrollBarEnabled(true);
				mwv1.setHorizontalScrollBarEnabled(true);
				mwv1.setTag(VisibleScreenTypes.webView1);
			}
			webViewSettings();
			mwv1.loadUrl(url);

			if (mwv1.getVisibility() != View.VISIBLE) {
				viewOpen(mwv1);
			}
			viewClose(mwv2);
			viewClose(mwv3);
			viewClose(mwv4);
			viewClose(mwv5);
		} else if (appData.webview2Opened == false) {
			visibleViewId = VisibleScreenTypes.webView2;
			appData.lastOpenedWebViewTabIndex = VisibleScreenTypes.webView2;
			appData.webview2Opened = true;
			if (mwv2 == null) {
				mwv2 = (MyWebView) rootView.findViewById(R.id.myWebView2);
				mwv2.setVerticalScrollBarEnabled(true);
				mwv2.setHorizontalScrollBarEnabled(true);
				mwv2.setTag(VisibleScreenTypes.webView2);
			}
			mwv2.loadUrl(url);

			if (mwv2.getVisibility() != View.VISIBLE) {
				viewOpen(mwv2);
			}
			viewClose(bookmarkView);
			viewClose(mwv1);
			viewClose(mwv3);
			viewClose(mwv4);
			viewClose(mwv5);
		} else if (appData.webview3Opened == false) {
			visibleViewId = VisibleScreenTypes.webView3;
			appData.lastOpenedWebViewTabIndex = VisibleScreenTypes.webView3;
			appData.webview3Opened = true;
			if (mwv3 == null) {
				mwv3 = (MyWebView) rootView.findViewById(R.id.myWebView3);
				mwv3.setVerticalScrollBarEnabled(true);
				mwv3.setHorizontalScrollBarEnabled(true);
				mwv3.setTag(VisibleScreenTypes.webView3);
			}
			mwv3.loadUrl(url);

			if (mwv3.getVisibility() != View.VISIBLE) {
				viewOpen(mwv3);
			}
			viewClose(mwv2);
			viewClose(bookmarkView);
			viewClose(mwv1);
			viewClose(mwv4);
			viewClose(mwv5);
		} else if (appData.webview4Opened == false) {
			visibleViewId = VisibleScreenTypes.webView4;
			appData.lastOpenedWebViewTabIndex = VisibleScreenTypes.webView4;
			appData.webview4Opened = true;
			if (mwv4 == null) {
				mwv4 = (MyWebView) rootView.findViewById(R.id.myWebView4);
				mwv4.setVerticalScrollBarEnabled(true);
				mwv4.setHorizontalScrollBarEnabled(true);
				mwv4.setTag(VisibleScreenTypes.webView4);
			}
			mwv4.loadUrl(url);

			if (mwv4.getVisibility() != View.VISIBLE) {
				viewOpen(mwv4);
			}
			viewClose(mwv2);
			viewClose(mwv3);
			viewClose(bookmarkView);
			viewClose(mwv1);
			viewClose(mwv5);
		} else {
			visibleViewId = VisibleScreenTypes.webView5;
			appData.lastOpenedWebViewTabIndex = VisibleScreenTypes.webView5;
			appData.webview5Opened = true;
			if (mwv5 == null) {
				mwv5 = (MyWebView) rootView.findViewById(R.id.myWebView5);
				mwv5.setVerticalScrollBarEnabled(true);
				mwv5.setHorizontalScrollBarEnabled(true);
				mwv5.setTag(VisibleScreenTypes.webView5);
			}
			mwv5.loadUrl(url);

			if (mwv5.getVisibility() != View.VISIBLE) {
				viewOpen(mwv5);
			}
			viewClose(mwv2);
			viewClose(mwv3);
			viewClose(mwv4);
			viewClose(bookmarkView);
			viewClose(mwv1);
		}
	}

	/**
	 * Takes no messages from the activity; every call returns null.
	 */
	@Override
	public Object sendToFragment(Object o, String tag) {
		return null;
	}

	/**
	 * Starts free-form speech recognition through the activity with a prompt; the phrase comes
	 * back in onActivityResult under SPEECHSEARCH_RESULTCODE. With no recogniser the start throws
	 * ActivityNotFoundException, which the menu handler catches.
	 */
	public void speechSearch() {
		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
				RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		intent.putExtra(RecognizerIntent.EXTRA_PROMPT,
				appData.appRes.getString(R.string.speech_recognition_text));
		mActivity.startActivityForResult(intent, ResultCodes.SPEECHSEARCH_RESULTCODE);
	}

	/**
	 * Prepares the item ids for an action mode of the given type and starts it titled with the
	 * long-pressed address. browLongPressMenu lists 204, 203, 202, 205, 201; any other type gets
	 * an empty list.
	 */
	public void startActionModeType(ActionModTypes type) {
		dontDestroy = true;

		ArrayList tmpActModeList = new ArrayList();

		switch (type) {
		case browLongPressMenu:
			tmpActModeList.add(204);
            tmpActModeList.add(203);
			tmpActModeList.add(202);
            tmpActModeList.add(205);
			tmpActModeList.add(201);
			break;
		default:
			break;
		}

		actModeItemList = tmpActModeList;

		myActMode = mActivity.startSupportActionMode(myFragmentActionModeCallback);
		myActMode.setTitle(longClickHtrResult);

		dontDestroy = false;
	}

	/**
	 * Observer hook for the shared model: a browser home-page change is applied on the UI thread,
	 * since WebView calls need that thread and the notifying thread is not fixed here. An arg that
	 * is not ObserverData throws at the cast.
	 */
	@Override
	public void update(Observable o, Object arg) {
		ObserverData observerData = (ObserverData) arg;
		if (observerData.mState == ModelStates.browser
				&& observerData.mAction == LauncherModelActions.homePageUpdated) {
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					homePageUpdate();
				}
			});
		}
	}

	/**
	 * Rebinds address bar suggestions after the visit list changes, except in single-site mode,
	 * where no address bar exists.
	 */
	public void updateVisitedSites() {
		if(appData.appPrefs.getBoolean(
				"pref_app_publishing_only_one_site",
				ADDef.DEFLT_APP_PUBLISHING_ONLY_ONE_SITE) !=
				true) {
			addressBarSuggestInit();
		}
	}

	/**
	 * Hides with GONE, so the view also gives up its layout space; an already hidden view is left
	 * alone.
	 */
	public void viewClose(View view) {
		if (view.getVisibility() == View.VISIBLE) {
			view.setVisibility(View.GONE);
		}
	}

	/**
	 * Shows the view only if it is not visible already.
	 */
	public void viewOpen(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			view.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Takes tab 1's WebSettings as the shared appData.webSettings on first use, then applies the
	 * JavaScript and user agent preferences to every tab that exists. Exceptions are only logged,
	 * so the caller's setup keeps going even if a step fails.
	 */
	public void webViewSettings() {
		try {
			if (appData.webSettings == null && mwv1 != null) {
				appData.webSettings = mwv1.getSettings();
			}

			applyOptions();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Adds siteUrl as a bookmark unless it is null, contains the local home page folder path, or
	 * is already listed; the whole list is scanned, so a duplicate anywhere stops the add. The
	 * WebView's current favicon, when it has one, is cached as a PNG, an existing file being kept,
	 * and then the icons and rows are rebuilt and preferences saved.
	 */
	final void addBookmark(final String siteUrl, MyWebView tmpVisible) {
		if (siteUrl != null
            && siteUrl.contains(appData.folderPathHomePages) == false
		) {
			boolean isBookmarkExist = false;
			for (int i = 0; i < appData.bookmarkSites.size(); i++) {
				if (appData.bookmarkSites.get(i).url.equals(siteUrl)) {
					isBookmarkExist = true;
				}
			}

			if (isBookmarkExist == false) {
				BookmarkSites tmpBookmarkSite = new BookmarkSites();
				tmpBookmarkSite.url = siteUrl;
				appData.bookmarkSites.add(tmpBookmarkSite);

				// The favicon belongs to the WebView's current page, which for a long-pressed link
				// is not the link's own site.
				Bitmap bmPage = tmpVisible.getFavicon();
				if (bmPage != null) {
					try {
						// Same file name scheme that setFaviconAndTitle and updateBookmarkSites
						// read back.
						File testFile = new File(appData.folderPathImageThumbs,
								ApplicationModel.getDomainHash(siteUrl, "favicon") + ".png");
						if (testFile.exists() == false) {
							// try-with-resources closes the stream even if compress throws; the
							// quality of 100 is ignored for PNG, which is lossless.
							try (FileOutputStream out = new FileOutputStream(testFile)) {
								bmPage.compress(Bitmap.CompressFormat.PNG, 100, out);
							}
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				updateBookmarkSites();
				appData.writePrefs();
			}
		}
	}

	/**
	 * Builds a download request for a caught URL with appData's cookie and user agent, type
	 * browserUrlCatch and a file size of 0, and asks the activity to show the download dialog. A
	 * null URL does nothing, and myCallback is fetched from the activity if not yet set.
	 */
	final void addDownloadStartDataTolist(String webUrl, String fileName, String tmpReferer, String auth) {
		if (webUrl != null) {
			DownloadStartData dsData = new DownloadStartData();
			dsData.url = webUrl;
			dsData.fileName = fileName;
			dsData.fileType = MainActivity.getFileTypeFromUrl(dsData.url);
			dsData.cookie = appData.getCookie(dsData.url);
			dsData.auth = auth;
			dsData.userAgent = appData.getUserAgent();
			dsData.referer = tmpReferer;
			dsData.type = DownloadStartDataType.browserUrlCatch;
			dsData.fileSize = 0;

			if (myCallback == null) {
				myCallback = (MainActivity) getActivity();
			}
			if (myCallback != null) {
				myCallback.sendToActivity(dsData, "showDownloadDialog");
			}
		}
	}

	/**
	 * Records a finished page in history unless incognito mode is on. A known URL gets its count
	 * raised, its time refreshed and moves to the front; a new URL enters at the front with count
	 * 1. Example: revisiting an entry with count 3 leaves it at index 0 with count 4.
	 */
	final void addVisitedSiteToHistory(String url, String title) {
		try {
			if (appData.appPrefs.getBoolean(
					"pref_browser_is_incognitio_mode_enabled",
					ADDef.DEFLT_BROWSER_IS_INCOGNITIO_MODE_ENABLED) == false) {
				boolean isVisitExist = false;
				for (int i = 0; i < appData.visitedSites.size(); i++) {
					if (appData.visitedSites.get(i).url.equals(url)) {
						appData.visitedSites.get(i).visitCount++;
						VisitedSites tmpVisit = appData.visitedSites.get(i);
						tmpVisit.lastVisitTime = Calendar.getInstance().getTimeInMillis();
						appData.visitedSites.remove(i);
						appData.visitedSites.add(0, tmpVisit);
						isVisitExist = true;
					}
				}

				if (isVisitExist == false) {
					VisitedSites tmpVisit = new VisitedSites();
					tmpVisit.url = url;
					tmpVisit.setDomain();
					tmpVisit.title = title;
					tmpVisit.visitCount = 1;
					tmpVisit.lastVisitTime = Calendar.getInstance().getTimeInMillis();
					// history keeps at most 100 entries, the oldest is dropped
					if (appData.visitedSites.size() < 100) {
						appData.visitedSites.add(0, tmpVisit);
					} else {
						// the list is sorted by visit count for the suggestions: find the oldest by time
						VisitedSites oldestVisit = appData.visitedSites.get(0);
						for (VisitedSites visit : appData.visitedSites) {
							if (visit.lastVisitTime < oldestVisit.lastVisitTime) {
								oldestVisit = visit;
							}
						}
						appData.visitedSites.remove(oldestVisit);
						appData.visitedSites.add(0, tmpVisit);
					}
					// Only a new entry re-sorts the suggestions and saves preferences; a repeat
					// visit changes the list in memory only until the next save.
					updateVisitedSites();
					appData.writePrefs();
				}
			}
		} catch (Exception e) {
			// Any failure is logged and the page is simply not recorded.
			e.printStackTrace();
		}
	}

	/**
	 * Sorts visits by visit count, highest first, and binds them to the address bar as
	 * suggestions. Collections.sort is stable, so equal counts keep their order: counts [2, 5, 5,
	 * 1] become [5, 5, 2, 1]. A list of one entry or none is not sorted.
	 */
	private void addressBarSuggestInit() {
		if (appData != null && appData.visitedSites != null
				&& appData.visitedSites.size() > 1) {
			Collections.sort(appData.visitedSites,
					new Comparator<VisitedSites>() {
						@Override
						public int compare(VisitedSites o1, VisitedSites o2) {
							if (o1.visitCount > o2.visitCount) {
								return -1;
							} else if (o1.visitCount < o2.visitCount) {
								return 1;
							} else {
								return 0;
							}
						}
					});
		}

		if (addressBarText != null && appData != null
				&& appData.visitedSites != null) {
			SuggestArrAdapter adapter = new SuggestArrAdapter(
					appData.appContext, R.layout.suggestions_list,
					appData.visitedSites);
			// The widget raises a threshold of 0 to 1, so one typed character starts filtering.
			addressBarText.setThreshold(0);
			addressBarText.setAdapter(adapter);
			addressBarText
					.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent,
								View view, int position, long id) {
							// A picked suggestion is loaded at once in the current tab;
							// browserGoClick reads the text the widget has just filled in.
							MyWebView tmpVisible = mwv1;
							if (visibleViewId == VisibleScreenTypes.webView2) {
								tmpVisible = mwv2;
							} else if (visibleViewId == VisibleScreenTypes.webView3) {
								tmpVisible = mwv3;
							} else if (visibleViewId == VisibleScreenTypes.webView4) {
								tmpVisible = mwv4;
							} else if (visibleViewId == VisibleScreenTypes.webView5) {
								tmpVisible = mwv5;
							}
							browserGoClick(addressBarText, tmpVisible);
						}
					});
			// Saves the visit list in its new sorted order.
			appData.writePrefs();
		}
	}

	/**
	 * JavaScript first: setJavascriptOptions can set appData.webSettings from tab 1, which
	 * userAgentChanged would otherwise need to fetch itself.
	 */
	private void applyOptions() {
		setJavascriptOptions();
		userAgentChanged();
	}

	/**
	 * Rebinds the history list to a fresh adapter over the visit list. A child click loads its URL
	 * in the current tab, hides history and shows the tab; returning false leaves the list's own
	 * click handling in place.
	 */
	private void browserHistoryViewInit() {
		ExpandableListView tmpExpandableListView = (ExpandableListView) rootView
				.findViewById(R.id.browserHistoryExpandableListView);

		final BrowserHistoryExpandableListAdapter tmpAdapter = new BrowserHistoryExpandableListAdapter(
				appData.appContext, appData.visitedSites);
		tmpExpandableListView.setAdapter(tmpAdapter);
		tmpExpandableListView
				.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
					public boolean onChildClick(ExpandableListView parent,
							View v, int groupPosition, int childPosition, long id) {

						String tmpSelVisit = ((VisitedSites) tmpAdapter
								.getChild(groupPosition, childPosition)).url;
						if (visibleViewId == VisibleScreenTypes.webView1) {
							mwv1.loadUrl(tmpSelVisit);
							viewClose(browserHistoryView);
							mwv1.setVisibility(View.VISIBLE);
							mwv1.requestFocus();
						} else if (visibleViewId == VisibleScreenTypes.webView2) {
							mwv2.loadUrl(tmpSelVisit);
							viewClose(browserHistoryView);
							mwv2.setVisibility(View.VISIBLE);
							mwv2.requestFocus();
						} else if (visibleViewId == VisibleScreenTypes.webView3) {
							mwv3.loadUrl(tmpSelVisit);
							viewClose(browserHistoryView);
							mwv3.setVisibility(View.VISIBLE);
							mwv3.requestFocus();
						} else if (visibleViewId == VisibleScreenTypes.webView4) {
							mwv4.loadUrl(tmpSelVisit);
							viewClose(browserHistoryView);
							mwv4.setVisibility(View.VISIBLE);
							mwv4.requestFocus();
						} else if (visibleViewId == VisibleScreenTypes.webView5) {
							mwv5.loadUrl(tmpSelVisit);
							viewClose(browserHistoryView);
							mwv5.setVisibility(View.VISIBLE);
							mwv5.requestFocus();
						}

						return false;
					}
				});
	}

	final String fileExt(String filePath) {
		String fileExt = "none";
		if (filePath != null) {
			// The query is cut only when '?' comes after the first character.
			if (filePath.indexOf("?") > 0) {
				filePath = filePath.substring(0, filePath.indexOf("?"));
			}
			// only the path names a file: the host's ".com" is no extension
			if (filePath.indexOf("://") > -1) {
				int pathStart = filePath.indexOf("/", filePath.indexOf("://") + 3);
				filePath = (pathStart > -1) ? filePath.substring(pathStart) : "";
			}

			if(filePath.lastIndexOf(".") == -1) {
				fileExt = "none";
			} else if (filePath.lastIndexOf(".") != -1) {
				fileExt = filePath.substring(filePath.lastIndexOf("."));
				// Drops an encoded tail, so 'clip.mp4%20x' gives '.mp4'.
				if (fileExt.indexOf("%") > -1) {
					fileExt = fileExt.substring(0, fileExt.indexOf("%"));
				}
				if (fileExt.indexOf("/") > -1) {
					fileExt = fileExt.substring(0, fileExt.indexOf("/"));
				}
				fileExt = fileExt.toLowerCase(Locale.getDefault());
			}
		}
		return fileExt;
	}

	private static char getRandomChar(Random random) {
		return "abcdefghijklmnopqrstuvwxyz".charAt(
				random.nextInt("abcdefghijklmnopqrstuvwxyz".length()));
	}

	/**
	 * Decides whether address bar text is an address. The whole text must match: an optional
	 * scheme, one or more labels each ending in a dot, a last label of two or more word or hyphen
	 * characters, and an optional path of word characters and - # . / ? % & =. Example:
	 * 'example.org/a?b=1' matches and 'hello world' does not.
	 */
	private boolean isUrlMatch(String url) {
		boolean isValid = false;
		try {
			Pattern pattern = Pattern.compile(
					"((([\\w]*://)([\\w-]+\\.))|([\\w-]+\\.))+(([\\w-]){2,4})+"
							+ "(/[\\w\\-#./?%&=]*)?$");
			isValid = pattern.matcher(url).matches();
		} catch (RuntimeException mue) {
			isValid = false;
		}

		// Fallback: any text longer than 20 characters without a space also counts as an address,
		// so a long single-word query is loaded rather than searched.
		if (isValid == false && url.length() > 20 && url.contains(" ") == false) {
			isValid = true;
		}

		return isValid;
	}

	private void openBrowser() {
		if (appData.lastOpenedWebViewTabIndex == VisibleScreenTypes.webView1) {
			openWebView1();
			if (mwv1.getTitle() != null) {
				getActionBar().setSubtitle(mwv1.getTitle());
			}
		}
		if (appData.lastOpenedWebViewTabIndex == VisibleScreenTypes.webView2) {
			openWebView2();
			if (mwv2.getTitle() != null) {
				getActionBar().setSubtitle(mwv2.getTitle());
			}
		}
		if (appData.lastOpenedWebViewTabIndex == VisibleScreenTypes.webView3) {
			openWebView3();
			if (mwv3.getTitle() != null) {
				getActionBar().setSubtitle(mwv3.getTitle());
			}
		}
		if (appData.lastOpenedWebViewTabIndex == VisibleScreenTypes.webView4) {
			openWebView4();
			if (mwv4.getTitle() != null) {
				getActionBar().setSubtitle(mwv4.getTitle());
			}
		}
		if (appData.lastOpenedWebViewTabIndex == VisibleScreenTypes.webView5) {
			openWebView5();
			if (mwv5.getTitle() != null) {
				getActionBar().setSubtitle(mwv5.getTitle());
			}
		}

		mActivity.supportInvalidateOptionsMenu();
		getActionBar().setTitle(R.string.browser);
	}

	/**
	 * Opens a local file in an outside app picked by the MIME type of its extension with the dot
	 * removed, under OPENWITH_RESULTCODE; with no app for it a short toast is shown.
	 */
	final void openFileIntent(String videoPath) {
		File file = new File(videoPath);
		if (file != null) {
			try {
				Intent i = new Intent(Intent.ACTION_VIEW);
				MimeTypeMap mime = MimeTypeMap.getSingleton();
				String ext = fileExt(file.getAbsolutePath())
						.substring(1);
				String type = mime.getMimeTypeFromExtension(ext);
				i.setDataAndType(Uri.fromFile(file), type);
				mActivity
						.startActivityForResult(i, ResultCodes.OPENWITH_RESULTCODE);
			} catch (ActivityNotFoundException e) {
				e.printStackTrace();
				Toast.makeText(appData.appContext,
						appData.appRes.getString(R.string.toast_not_supported),
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Makes tab 1 current and last opened. The first time it opens, it is marked open, settings
	 * are applied and the home page loads. It is then shown with the bookmark panel and other tabs
	 * hidden, the address bar is set to its URL outside single-site mode, and its favicon and
	 * title are refreshed.
	 */
	private void openWebView1() {
		visibleViewId = VisibleScreenTypes.webView1;
		appData.lastOpenedWebViewTabIndex = VisibleScreenTypes.webView1;
		if (appData.webview1Opened == false) {
			appData.webview1Opened = true;
			webViewSettings();
			mwv1.loadUrl(appData.appPrefs.getString(
					"pref_browser_home_page_web_url",
					appData.folderPathSelectedHomePage));
		}
		if (mwv1.getVisibility() != View.VISIBLE) {
			viewOpen(mwv1);
		}
		viewClose(bookmarkView);
		viewClose(mwv2);
		viewClose(mwv3);
		viewClose(mwv4);
		viewClose(mwv5);

		mwv1.requestFocus();
		if(appData.appPrefs.getBoolean(
				"pref_app_publishing_only_one_site",
				ADDef.DEFLT_APP_PUBLISHING_ONLY_ONE_SITE) !=
				true) {
			if (mwv1 != null && addressBarText != null) {
				// A null URL, before any page has loaded, leaves the bar empty.
				addressBarText.setText(mwv1.getUrl());
			} else if (addressBarText != null) {
				addressBarText.setText("");
			}
		}

		setFaviconAndTitle(VisibleScreenTypes.webView1, mwv1.getUrl(), mwv1.getTitle(), mwv1);
	}

	/**
	 * Shows tab 1 and rebuilds the menu so Reload or Stop, Back and Forward match it.
	 */
	private void openWebView1Drawer(boolean fromLongTabPress) {
		openWebView1();
		mActivity.supportInvalidateOptionsMenu();
	}

	/**
	 * Tab 2 counterpart of openWebView1; the five versions have to be changed together.
	 */
	private void openWebView2() {
		visibleViewId = VisibleScreenTypes.webView2;
		appData.lastOpenedWebViewTabIndex = VisibleScreenTypes.webView2;
		if (appData.webview2Opened == false) {
			appData.webview2Opened = true;
			webViewSettings();
			mwv2.loadUrl(appData.appPrefs.getString(
					"pref_browser_home_page_web_url",
					appData.folderPathSelectedHomePage));
		}
		if (mwv2.getVisibility() != View.VISIBLE) {
			viewOpen(mwv2);
		}
		viewClose(bookmarkView);
		viewClose(mwv1);
		viewClose(mwv3);
		viewClose(mwv4);
		viewClose(mwv5);

		mwv2.requestFocus();
		if(appData.appPrefs.getBoolean(
				"pref_app_publishing_only_one_site",
				ADDef.DEFLT_APP_PUBLISHING_ONLY_ONE_SITE) !=
				true) {
			if (mwv2 != null && addressBarText != null) {
				addressBarText.setText(mwv2.getUrl());
			} else if (addressBarText != null) {
				addressBarText.setText("");
			}
		}

		setFaviconAndTitle(VisibleScreenTypes.webView2, mwv2.getUrl(), mwv2.getTitle(), mwv2);
	}

	private void openWebView2Drawer(boolean fromLongTabPress) {
		openWebView2();
		mActivity.supportInvalidateOptionsMenu();
	}

	/**
	 * Tab 3 counterpart of openWebView1.
	 */
	private void openWebView3() {
		visibleViewId = VisibleScreenTypes.webView3;
		appData.lastOpenedWebViewTabIndex = VisibleScreenTypes.webView3;
		if (appData.webview3Opened == false) {
			appData.webview3Opened = true;
			webViewSettings();
			mwv3.loadUrl(appData.appPrefs.getString(
					"pref_browser_home_page_web_url",
					appData.folderPathSelectedHomePage));
		}
		if (mwv3.getVisibility() != View.VISIBLE) {
			viewOpen(mwv3);
		}
		viewClose(bookmarkView);
		viewClose(mwv1);
		viewClose(mwv2);
		viewClose(mwv4);
		viewClose(mwv5);

		mwv3.requestFocus();
		if(appData.appPrefs.getBoolean(
				"pref_app_publishing_only_one_site",
				ADDef.DEFLT_APP_PUBLISHING_ONLY_ONE_SITE) !=
				true) {
			if (mwv3 != null && addressBarText != null) {
				addressBarText.setText(mwv3.getUrl());
			} else if (addressBarText != null) {
				addressBarText.setText("");
			}
		}

		setFaviconAndTitle(VisibleScreenTypes.webView3, mwv3.getUrl(), mwv3.getTitle(), mwv3);
	}

	private void openWebView3Drawer(boolean fromLongTabPress) {
		openWebView3();
		mActivity.supportInvalidateOptionsMenu();
	}

	/**
	 * Tab 4 counterpart of openWebView1.
	 */
	private void openWebView4() {
		visibleViewId = VisibleScreenTypes.webView4;
		appData.lastOpenedWebViewTabIndex = VisibleScreenTypes.webView4;
		if (appData.webview4Opened == false) {
			appData.webview4Opened = true;
			webViewSettings();
			mwv4.loadUrl(appData.appPrefs.getString(
					"pref_browser_home_page_web_url",
					appData.folderPathSelectedHomePage));
		}
		if (mwv4.getVisibility() != View.VISIBLE) {
			viewOpen(mwv4);
		}
		viewClose(bookmarkView);
		viewClose(mwv1);
		viewClose(mwv2);
		viewClose(mwv3);
		viewClose(mwv5);

		mwv4.requestFocus();
		if(appData.appPrefs.getBoolean(
				"pref_app_publishing_only_one_site",
				ADDef.DEFLT_APP_PUBLISHING_ONLY_ONE_SITE) !=
				true) {
			if (mwv4 != null && addressBarText != null) {
				addressBarText.setText(mwv4.getUrl());
			} else if (addressBarText != null) {
				addressBarText.setText("");
			}
		}

		setFaviconAndTitle(VisibleScreenTypes.webView4, mwv4.getUrl(), mwv4.getTitle(), mwv4);
	}

	private void openWebView4Drawer(boolean fromLongTabPress) {
		openWebView4();
		mActivity.supportInvalidateOptionsMenu();
	}

	/**
	 * Tab 5 counterpart of openWebView1.
	 */
	private void openWebView5() {
		visibleViewId = VisibleScreenTypes.webView5;
		appData.lastOpenedWebViewTabIndex = VisibleScreenTypes.webView5;
		if (appData.webview5Opened == false) {
			appData.webview5Opened = true;
			webViewSettings();
			mwv5.loadUrl(appData.appPrefs.getString(
					"pref_browser_home_page_web_url",
					appData.folderPathSelectedHomePage));
		}
		if (mwv5.getVisibility() != View.VISIBLE) {
			viewOpen(mwv5);
		}
		viewClose(bookmarkView);
		viewClose(mwv1);
		viewClose(mwv2);
		viewClose(mwv3);
		viewClose(mwv4);

		mwv5.requestFocus();
		if(appData.appPrefs.getBoolean(
				"pref_app_publishing_only_one_site",
				ADDef.DEFLT_APP_PUBLISHING_ONLY_ONE_SITE) !=
				true) {
			if (mwv5 != null && addressBarText != null) {
				addressBarText.setText(mwv5.getUrl());
			} else if (addressBarText != null) {
				addressBarText.setText("");
			}
		}

		setFaviconAndTitle(VisibleScreenTypes.webView5, mwv5.getUrl(), mwv5.getTitle(), mwv5);
	}

	private void openWebView5Drawer(boolean fromLongTabPress) {
		openWebView5();
		mActivity.supportInvalidateOptionsMenu();
	}

	/**
	 * Removes the bookmark with this URL and rebuilds the icons and rows, which also saves
	 * preferences. The cached favicon file stays on disk.
	 */
	final void removeBookmark(String siteUrl) {
		for (int i = 0; i < appData.bookmarkSites.size(); i++) {
			if (appData.bookmarkSites.get(i).url.equals(siteUrl)) {
				appData.bookmarkSites.remove(i);
			}
		}

		updateBookmarkSites();
	}

	/**
	 * Works out a tab's icon and title, stores them in appData's per-tab fields, and asks the
	 * activity to redraw. Home pages and untitled pages are titled with the app name.
	 */
	final void setFaviconAndTitle(VisibleScreenTypes sType, String url, String title, WebView tmpVisible) {
		if (appData != null) {
			Bitmap bmPage = null;
			try {
				if((url != null &&
					 url.contains(appData.folderPathSelectedHomePage)) ||
					 title == null) {
					title = appData.appRes.getString(
							R.string.app_name);
				}
				// The cache file name comes from getDomainHash of the URL, the same scheme
				// addBookmark and updateBookmarkSites use.
				File testFile = new File(appData.folderPathImageThumbs,
						ApplicationModel.getDomainHash(url, "favicon") + ".png");
				// Without a cached file: a home page uses the launcher icon; another page uses the
				// WebView's favicon and writes it to the cache; with no favicon yet the generic
				// tab icon is used.
				if (testFile.exists() == false) {
					if (url != null &&
							url.contains(appData.folderPathSelectedHomePage)) {
						bmPage = ((BitmapDrawable)appData.appRes.getDrawable(
								R.drawable.ic_launcher)).getBitmap();
					} else {
						bmPage = tmpVisible.getFavicon();
						if (bmPage != null) {
							try (FileOutputStream out = new FileOutputStream(testFile)) {
								bmPage.compress(Bitmap.CompressFormat.PNG, 100, out);
							}
						} else if(appData != null &&
								appData.appPrefs.getString(
										"pref_browser_home_page_web_url",
										appData.folderPathSelectedHomePage) != null) {
							if (url != null &&
									url.contains(appData.folderPathSelectedHomePage)) {
								bmPage = ((BitmapDrawable)appData.appRes.getDrawable(
										R.drawable.ic_launcher)).getBitmap();
							} else {
								bmPage = ((BitmapDrawable)appData.appRes.getDrawable(
										R.drawable.tabs_prime)).getBitmap();
							}
						} else {
							bmPage = ((BitmapDrawable)appData.appRes.getDrawable(
									R.drawable.tabs_prime)).getBitmap();
						}
					}
				} else {
					// A cached file is decoded instead, so a later favicon for the same name does
					// not replace it.
					bmPage = BitmapOperations.decodeBitmapThumb(testFile.getAbsolutePath());
				}
			} catch (Exception e) {
				e.printStackTrace();
				bmPage = ((BitmapDrawable)appData.appRes.getDrawable(
						R.drawable.tabs_prime)).getBitmap();
			}
			// The result is stored only while url is still the WebView's current address; for a
			// stale call the tab shows the URL as its title with the generic icon. A null url
			// stores nothing, but the activity is still told to redraw.
			if (url != null) {
				if (url.equals(tmpVisible.getUrl())) {
					if (sType == VisibleScreenTypes.webView1) {
						appData.webview1Favicon = bmPage;
						appData.webview1PageTitle = title;
					} else if (sType == VisibleScreenTypes.webView2) {
						appData.webview2Favicon = bmPage;
						appData.webview2PageTitle = title;
					} else if (sType == VisibleScreenTypes.webView3) {
						appData.webview3Favicon = bmPage;
						appData.webview3PageTitle = title;
					} else if (sType == VisibleScreenTypes.webView4) {
						appData.webview4Favicon = bmPage;
						appData.webview4PageTitle = title;
					} else if (sType == VisibleScreenTypes.webView5) {
						appData.webview5Favicon = bmPage;
						appData.webview5PageTitle = title;
					}
				} else {
					if (sType == VisibleScreenTypes.webView1) {
						appData.webview1Favicon = ((BitmapDrawable)appData.appRes.getDrawable(
								R.drawable.tabs_prime)).getBitmap();
						appData.webview1PageTitle = url;
					} else if (sType == VisibleScreenTypes.webView2) {
						appData.webview2Favicon = ((BitmapDrawable)appData.appRes.getDrawable(
								R.drawable.tabs_prime)).getBitmap();
						appData.webview2PageTitle = url;
					} else if (sType == VisibleScreenTypes.webView3) {
						appData.webview3Favicon = ((BitmapDrawable)appData.appRes.getDrawable(
								R.drawable.tabs_prime)).getBitmap();
						appData.webview3PageTitle = url;
					} else if (sType == VisibleScreenTypes.webView4) {
						appData.webview4Favicon = ((BitmapDrawable)appData.appRes.getDrawable(
								R.drawable.tabs_prime)).getBitmap();
						appData.webview4PageTitle = url;
					} else if (sType == VisibleScreenTypes.webView5) {
						appData.webview5Favicon = ((BitmapDrawable)appData.appRes.getDrawable(
								R.drawable.tabs_prime)).getBitmap();
						appData.webview5PageTitle = url;
					}
				}
			}

			if (myCallback == null) {
				myCallback = (MainActivity) getActivity();
			}
			if (myCallback != null) {
				myCallback.sendToActivity(null,
						"navigationFaviconAndTitleUpdate");
			}
		}
	}

	/**
	 * Picks the WebView for a tab tag, tab 1 for any other value, and gives setFaviconAndTitle its
	 * title: the app name on a home page, else the page title, else the URL.
	 */
	final void setFaviconAndTitleFromWebView(final VisibleScreenTypes viewType) {
		MyWebView currentPage = mwv1;
		if (viewType == VisibleScreenTypes.webView1) {
			currentPage = mwv1;
		} else if (viewType == VisibleScreenTypes.webView2) {
			currentPage = mwv2;
		} else if (viewType == VisibleScreenTypes.webView3) {
			currentPage = mwv3;
		} else if (viewType == VisibleScreenTypes.webView4) {
			currentPage = mwv4;
		} else if (viewType == VisibleScreenTypes.webView5) {
			currentPage = mwv5;
		}
		String fileName = currentPage.getTitle();
		if((currentPage.getUrl() != null &&
				currentPage.getUrl().contains(
						appData.folderPathSelectedHomePage)) == true) {
			fileName = appData.appRes.getString(
					R.string.app_name);
		} else if(fileName == null) {
		    fileName = currentPage.getUrl();
        }
		setFaviconAndTitle(viewType, currentPage.getUrl(), fileName, currentPage);
	}

	/**
	 * Applies the JavaScript preference to the shared settings and to each tab that exists; null
	 * tabs are skipped, so it can run while setup is still creating them.
	 */
	private void setJavascriptOptions() {
		if(appData != null && appData.webSettings == null && mwv1 != null) {
			appData.webSettings = mwv1.getSettings();
		}

		if(appData != null) {
			appData.webSettings.setJavaScriptEnabled(
					appData.appPrefs.getBoolean(
							"pref_browser_is_javascript_enabled",
							ADDef.DEFLT_BROWSER_IS_JAVASCRIPT_ENABLED));

			if(mwv1 != null) {
				mwv1.getSettings().setJavaScriptEnabled(
						appData.appPrefs.getBoolean(
							"pref_browser_is_javascript_enabled",
							ADDef.DEFLT_BROWSER_IS_JAVASCRIPT_ENABLED));
			}
			if(mwv2 != null) {
				mwv2.getSettings().setJavaScriptEnabled(
						appData.appPrefs.getBoolean(
								"pref_browser_is_javascript_enabled",
								ADDef.DEFLT_BROWSER_IS_JAVASCRIPT_ENABLED));
			}
			if(mwv3 != null) {
				mwv3.getSettings().setJavaScriptEnabled(
						appData.appPrefs.getBoolean(
								"pref_browser_is_javascript_enabled",
								ADDef.DEFLT_BROWSER_IS_JAVASCRIPT_ENABLED));
			}
			if(mwv4 != null) {
				mwv4.getSettings().setJavaScriptEnabled(
						appData.appPrefs.getBoolean(
								"pref_browser_is_javascript_enabled",
								ADDef.DEFLT_BROWSER_IS_JAVASCRIPT_ENABLED));
			}
			if(mwv5 != null) {
				mwv5.getSettings().setJavaScriptEnabled(
						appData.appPrefs.getBoolean(
								"pref_browser_is_javascript_enabled",
								ADDef.DEFLT_BROWSER_IS_JAVASCRIPT_ENABLED));
			}
		}
	}

	/**
	 * Asks for the soft keyboard on v after a 50 ms delay, posted to a Handler on the calling
	 * thread's looper; SHOW_FORCED keeps it up until it is hidden explicitly.
	 */
	public static void setKeyboardFocus(final EditText v) {
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				InputMethodManager imm = (InputMethodManager) v.getContext()
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(v,
						InputMethodManager.SHOW_FORCED);
			}
		}, 50);
	}

	/**
	 * Rebuilds the item ids for onCreateOptionsMenu and resets the action bar to the app name with
	 * no subtitle and its custom view on. The order is address bar (206, not in single-site mode),
	 * new tab, bookmarks, add bookmark, home, history, then Stop or Reload by the loading flag,
	 * then Back and Forward when the tab can move. Example: tab 2 idle with pages behind it gives
	 * 206, 209, 207, 216, 210, 220, 214, 218.
	 */
	private void setMenuItemList() {
		menuItemList.clear();
		ActionBar operativeBar = getActionBar();

		operativeBar.setDisplayShowCustomEnabled(true);
		operativeBar.setSubtitle(null);
		operativeBar.setTitle(R.string.app_name);

		if(appData.appPrefs.getBoolean(
				"pref_app_publishing_only_one_site",
				ADDef.DEFLT_APP_PUBLISHING_ONLY_ONE_SITE) !=
				true) {
		    menuItemList.add(206);
        }
		menuItemList.add(209);
		menuItemList.add(207);
		menuItemList.add(216);
		menuItemList.add(210);
		menuItemList.add(220);
		if (visibleViewId == VisibleScreenTypes.webView1) {
			if (mwv1Loading) {
				menuItemList.add(215);
			} else {
				menuItemList.add(214);
			}
			if (mwv1 != null && mwv1.canGoBack()) {
				menuItemList.add(218);
			}
			if (mwv1 != null && mwv1.canGoForward()) {
				menuItemList.add(217);
			}
		} else if (visibleViewId == VisibleScreenTypes.webView2) {
			if (mwv2Loading) {
				menuItemList.add(215);
			} else {
				menuItemList.add(214);
			}
			if (mwv2 != null && mwv2.canGoBack()) {
				menuItemList.add(218);
			}
			if (mwv2 != null && mwv2.canGoForward()) {
				menuItemList.add(217);
			}
		} else if (visibleViewId == VisibleScreenTypes.webView3) {
			if (mwv3Loading) {
				menuItemList.add(215);
			} else {
				menuItemList.add(214);
			}
			if (mwv3 != null && mwv3.canGoBack()) {
				menuItemList.add(218);
			}
			if (mwv3 != null && mwv3.canGoForward()) {
				menuItemList.add(217);
			}
		} else if (visibleViewId == VisibleScreenTypes.webView4) {
			if (mwv4Loading) {
				menuItemList.add(215);
			} else {
				menuItemList.add(214);
			}
			if (mwv4 != null && mwv4.canGoBack()) {
				menuItemList.add(218);
			}
			if (mwv4 != null && mwv4.canGoForward()) {
				menuItemList.add(217);
			}
		} else if (visibleViewId == VisibleScreenTypes.webView5) {
			if (mwv5Loading) {
				menuItemList.add(215);
			} else {
				menuItemList.add(214);
			}
			if (mwv5 != null && mwv5.canGoBack()) {
				menuItemList.add(218);
			}
			if (mwv5 != null && mwv5.canGoForward()) {
				menuItemList.add(217);
			}
		}
	}

	/**
	 * Same request as addDownloadStartDataTolist, but it calls myCallback directly, so myCallback
	 * must already be set.
	 */
	final void showDownloadDialogWithParameters(String webUrl, String fileName, String tmpReferer, String auth) {
		if (webUrl != null) {
			DownloadStartData dsData = new DownloadStartData();
			dsData.url = webUrl;
			dsData.fileName = fileName;
			dsData.fileType = MainActivity.getFileTypeFromUrl(dsData.url);
			dsData.cookie = appData.getCookie(dsData.url);
			dsData.auth = auth;
			dsData.userAgent = appData.getUserAgent();
			dsData.referer = tmpReferer;
			dsData.type = DownloadStartDataType.browserUrlCatch;
			dsData.fileSize = 0;

			myCallback.sendToActivity(dsData, "showDownloadDialog");
		}
	}

	/**
	 * Acts on a start address stored in 'pref_browser_first_url' when it is not 'Default'.
	 * Page-like addresses load in tab 1; any other file type opens the download dialog with the
	 * current tab's stored login and referer, and tab 1 loads the home page. Either way the
	 * preference is then set to the selected home page path.
	 */
	private void startUp() {
		if (!appData.appPrefs.getString("pref_browser_first_url", "Default")
				.equals("Default")) {
			MimeTypeMap mime = MimeTypeMap.getSingleton();

			String ext = fileExt(appData.appPrefs.getString(
					"pref_browser_first_url", "Default"));

			String type = null;
			if (ext != null) {
				// substring(1) drops the dot, so '.pdf' looks up 'pdf'.
				type = mime.getMimeTypeFromExtension(ext.substring(1));
			}

			String mimeTypeMain = "none";
			if (type != null) {
				// The part before '/', such as 'video' for 'video/mp4'.
				mimeTypeMain = type.substring(0, type.indexOf("/"));
			}

			// Page-like means no type, a text type, or an XML or XHTML type. With no type,
			// hasMimeType is false and the type.equals tests are never reached.
			if (ext == null
					|| mime.hasMimeType(type) == false
					|| mimeTypeMain.equalsIgnoreCase("text") == true
					|| type.equals("application/xhtml+xml") == true
					|| type.equals("application/xml") == true
					|| type.equals("application/xhtml") == true) {
				mwv1.loadUrl(appData.appPrefs.getString(
						"pref_browser_first_url", "Default"));
			} else {
				if (myCallback == null) {
					myCallback = (MainActivity) getActivity();
				}
				if (myCallback != null) {
					String tmpWebUrl = appData.appPrefs.getString(
							"pref_browser_first_url", "Default");
					String fileName = MainActivity.getFileNameFromUrl(tmpWebUrl);

					// '.' stands for no stored login; the referer starts as the URL itself and is
					// replaced by the current tab's last address.
					String auth = ".";
					String tmpReferer = tmpWebUrl;

                    if (visibleViewId == VisibleScreenTypes.webView1) {
                        // Creates the cookie sync singleton if needed before cookies are read for
                        // the request.
                        CookieSyncManager.createInstance(mwv1.getContext());
                        String[] userNamePass = mwv1.getHttpAuthUsernamePassword(
                                mwv1AuthHost, mwv1AuthRealm);
                        if (userNamePass != null && userNamePass.length >= 2) {
                            auth = userNamePass[0] + ":" + userNamePass[1];
                        }
                        tmpReferer = mwv1UrlString;
                    } else if (visibleViewId == VisibleScreenTypes.webView2) {
                        CookieSyncManager.createInstance(mwv2.getContext());
                        String[] userNamePass = mwv2.getHttpAuthUsernamePassword(
                                mwv2AuthHost, mwv2AuthRealm);
                        if (userNamePass != null && userNamePass.length >= 2) {
                            auth = userNamePass[0] + ":" + userNamePass[1];
                        }
                        tmpReferer = mwv2UrlString;
                    } else if (visibleViewId == VisibleScreenTypes.webView3) {
                        CookieSyncManager.createInstance(mwv3.getContext());
                        String[] userNamePass = mwv3.getHttpAuthUsernamePassword(
                                mwv3AuthHost, mwv3AuthRealm);
                        if (userNamePass != null && userNamePass.length >= 2) {
                            auth = userNamePass[0] + ":" + userNamePass[1];
                        }
                        tmpReferer = mwv3UrlString;
                    } else if (visibleViewId == VisibleScreenTypes.webView4) {
                        CookieSyncManager.createInstance(mwv4.getContext());
                        String[] userNamePass = mwv4.getHttpAuthUsernamePassword(
                                mwv4AuthHost, mwv4AuthRealm);
                        if (userNamePass != null && userNamePass.length >= 2) {
                            auth = userNamePass[0] + ":" + userNamePass[1];
                        }
                        tmpReferer = mwv4UrlString;
                    } else if (visibleViewId == VisibleScreenTypes.webView5) {
                        CookieSyncManager.createInstance(mwv5.getContext());
                        String[] userNamePass = mwv5.getHttpAuthUsernamePassword(
                                mwv5AuthHost, mwv5AuthRealm);
                        if (userNamePass != null && userNamePass.length >= 2) {
                            auth = userNamePass[0] + ":" + userNamePass[1];
                        }
                        tmpReferer = mwv5UrlString;
                    }

					DownloadStartData dsData = new DownloadStartData();
					dsData.url = tmpWebUrl;
					dsData.fileName = fileName;
					dsData.fileType = MainActivity.getFileTypeFromUrl(dsData.url);
					dsData.cookie = appData.getCookie(dsData.url);
					dsData.auth = auth;
					dsData.userAgent = appData.getUserAgent();
					dsData.referer = tmpReferer;

					myCallback.sendToActivity(dsData, "showDownloadDialog");
				}
				appData.writePrefs();

				mwv1.loadUrl(appData.appPrefs.getString(
						"pref_browser_home_page_web_url",
						appData.folderPathSelectedHomePage));

				if(appData.appPrefs.getBoolean(
						"pref_app_publishing_only_one_site",
						ADDef.DEFLT_APP_PUBLISHING_ONLY_ONE_SITE) !=
						true) {
					// A local home page path is not left showing in the address bar.
					if (addressBarText != null
							&& addressBarText.getText() != null
							&& addressBarText.getText().toString() != null
							&& addressBarText
							.getText()
							.toString()
							.contains(
									appData.folderPathHomePages)) {
						addressBarText.setText("");
					}
				}

				// Refreshes tab 1's icon and title for the page now loading.
				setFaviconAndTitle(VisibleScreenTypes.webView1,
						mwv1.getUrl(), mwv1.getTitle(), mwv1);
				if (appData.appPrefs.getBoolean(
						"pref_download_dialog_is_send_background_enabled",
						ADDef.DEFLT_DOWNLOAD_DIALOG_IS_SEND_BACKGROUND_ENABLED) == true) {
				}
			}

			// The stored start address is overwritten with the selected home page path.
			SharedPreferences.Editor prefEditor = appData.appPrefs.edit();
			prefEditor.putString("pref_browser_first_url",
					appData.folderPathSelectedHomePage);
			AD.applyPrefs(prefEditor);
		}
	}

	public String getDomain(String url) {
	    String returnVal = "none";
	    try {
            if (url != null) {
                int startIndex = url.indexOf('/');
                int endIndex = url.indexOf('/', startIndex + 2);
                if (endIndex > 0) {
                    if (url.substring(startIndex + 2, endIndex) != null) {
                        returnVal = url.substring(startIndex + 2, endIndex);
                    }
                } else {
                    if (url.substring(startIndex + 2) != null) {
                        returnVal = url.substring(startIndex + 2);
                    }
                }
            }
        } catch (Exception e) {
	        returnVal = "none";
            e.printStackTrace();
        }
	    return returnVal;
    }

	/**
	 * Name guess from the URL alone, with no header or MIME type.
	 */
	public String getFileNameFromUrl(String url) {
        return getFileNameFromUrl(url, null, null);
    }

	/**
	 * Guesses a name with URLUtil from the lower-cased URL, the Content-Disposition header and the
	 * MIME type, keeps only ASCII letters, digits and dots, turns '.bin' into '.mp4', and prefixes
	 * 'file' to names under four characters. Example: 'my-clip.bin' becomes 'myclip.mp4' and 'a.b'
	 * becomes 'filea.b'. A null URL throws inside the try and the default 'downloadfile.mp4' is
	 * returned.
	 */
	public String getFileNameFromUrl(String url, String contentDisposition, String mimeType) {
        String fileName = "downloadfile.mp4";
        try {
            fileName = URLUtil.guessFileName(url.toLowerCase(Locale.ENGLISH), contentDisposition, mimeType);
            if (fileName != null) {
                fileName = fileName.trim();
                fileName = fileName.replaceAll("[^A-Za-z0-9.]+", "");
                fileName = fileName.replace(".bin", ".mp4");
                if (fileName.length() < 4) {
                    fileName = "file" + fileName;
                }
            } else {
                fileName = "downloadfile.mp4";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return fileName;
    }

	/**
	 * Rebuilds appData.bookmarkIconDrawables in step with bookmarkSites, one drawable per index:
	 * the cached favicon PNG when present, else the default bookmark icon. initBookmarks then
	 * redraws the rows and preferences are saved.
	 */
	private void updateBookmarkSites() {
		appData.bookmarkIconDrawables = new ArrayList();
		for (int i = 0; i < appData.bookmarkSites.size(); i++) {
			File testFile2 = new File(appData.folderPathImageThumbs,
					ApplicationModel.getDomainHash(appData.bookmarkSites.get(i).url, "favicon") + ".png");
			if (testFile2.exists() == true) {
				Bitmap favicon = BitmapOperations.decodeBitmapThumb(testFile2.getAbsolutePath());
				appData.bookmarkIconDrawables.add(new BitmapDrawable(appData.appRes, favicon));
				if (favicon != null && favicon.isRecycled() == false) {
				}
			} else {
				appData.bookmarkIconDrawables
						.add(appData.appRes
								.getDrawable(R.drawable.bookmark_active_prime));
			}
		}

		initBookmarks();
		appData.writePrefs();
	}

	/**
	 * Sets appData's user agent on every tab that exists.
	 */
	private void userAgentChanged() {
		if(appData != null && appData.webSettings == null) {
			appData.webSettings = mwv1.getSettings();
		}

		String userAgent = appData.getUserAgent();
		if (mwv1 != null) {
			mwv1.getSettings().setUserAgentString(userAgent);
		}
		if (mwv2 != null) {
			mwv2.getSettings().setUserAgentString(userAgent);
		}
		if (mwv3 != null) {
			mwv3.getSettings().setUserAgentString(userAgent);
		}
		if (mwv4 != null) {
			mwv4.getSettings().setUserAgentString(userAgent);
		}
		if (mwv5 != null) {
			mwv5.getSettings().setUserAgentString(userAgent);
		}
	}

	/**
	 * Wires all five tabs: one shared WebViewClient and one TabWebChromeClient, multiple-window
	 * support, mixed content compatibility from Lollipop, touch, long-press and download
	 * listeners, cleared caches and, from API 17, the 'Android' script bridge. Every tab field
	 * must already be set, so it runs from initBrowserFragmentViews after the lookups.
	 */
	@SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
	private void webViewInit() {
		// bridge called from the page script that collects video sources
		final class MyVideoCatcherJavascript {
			@JavascriptInterface
			public void getVideoData(String videoPath) {
				if (videoPath != null
						&& (videoPath.startsWith("http://") || videoPath.startsWith("https://"))) {
					instantVideoUrl = videoPath;
				}
			}
		}

		// Turns a WebView download event into a download dialog request. The tab is taken from
		// visibleViewId, not from the WebView that fired; its stored login and last address become
		// auth and referer, and appData's user agent is sent rather than the one passed in.
		final class MyDownloadListener implements DownloadListener {
			@Override
			public void onDownloadStart(String url, String userAgent,
					String contentDisposition, String mimetype, long contentLength) {
				if (url != null) {
					String fileName = getFileNameFromUrl(url, contentDisposition, mimetype);
					String auth = ".";
					String tmpReferer = "";

					if (visibleViewId == VisibleScreenTypes.webView1) {
						CookieSyncManager.createInstance(mwv1.getContext());
						String[] userNamePass = mwv1.getHttpAuthUsernamePassword(
								mwv1AuthHost, mwv1AuthRealm);
						if (userNamePass != null && userNamePass.length >= 2) {
							auth = userNamePass[0] + ":" + userNamePass[1];
						}
						tmpReferer = mwv1UrlString;
					} else if (visibleViewId == VisibleScreenTypes.webView2) {
						CookieSyncManager.createInstance(mwv2.getContext());
						String[] userNamePass = mwv2.getHttpAuthUsernamePassword(
								mwv2AuthHost, mwv2AuthRealm);
						if (userNamePass != null && userNamePass.length >= 2) {
							auth = userNamePass[0] + ":" + userNamePass[1];
						}
						tmpReferer = mwv2UrlString;
					} else if (visibleViewId == VisibleScreenTypes.webView3) {
						CookieSyncManager.createInstance(mwv3.getContext());
						String[] userNamePass = mwv3.getHttpAuthUsernamePassword(
								mwv3AuthHost, mwv3AuthRealm);
						if (userNamePass != null && userNamePass.length >= 2) {
							auth = userNamePass[0] + ":" + userNamePass[1];
						}
						tmpReferer = mwv3UrlString;
					} else if (visibleViewId == VisibleScreenTypes.webView4) {
						CookieSyncManager.createInstance(mwv4.getContext());
						String[] userNamePass = mwv4.getHttpAuthUsernamePassword(
								mwv4AuthHost, mwv4AuthRealm);
						if (userNamePass != null && userNamePass.length >= 2) {
							auth = userNamePass[0] + ":" + userNamePass[1];
						}
						tmpReferer = mwv4UrlString;
					} else if (visibleViewId == VisibleScreenTypes.webView5) {
						CookieSyncManager.createInstance(mwv5.getContext());
						String[] userNamePass = mwv5.getHttpAuthUsernamePassword(
								mwv5AuthHost, mwv5AuthRealm);
						if (userNamePass != null && userNamePass.length >= 2) {
							auth = userNamePass[0] + ":" + userNamePass[1];
						}
						tmpReferer = mwv5UrlString;
					}

					addDownloadStartDataTolist(url, fileName, tmpReferer, auth);
				}
			}
		}

		// Cookies are accepted for every WebView; CookieManager is one process-wide instance, so
		// the setting covers all five tabs.
		CookieSyncManager cookieSyncManager = CookieSyncManager.createInstance(appData.appContext);
		CookieManager cookieManager = CookieManager.getInstance();
		cookieSyncManager.sync();
		cookieManager.setAcceptCookie(true);

		// One client shared by all tabs; each callback finds its tab by comparing the view with
		// the fields or by reading its tag.
		WebViewClient wvc = new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);

				// Marks the tab loading, shows the progress bar and rebuilds the menu so Stop
				// replaces Reload.
				if (view == mwv1) {
					mwv1Loading = true;
				} else if (view == mwv2) {
					mwv2Loading = true;
				} else if (view == mwv3) {
					mwv3Loading = true;
				} else if (view == mwv4) {
					mwv4Loading = true;
				} else if (view == mwv5) {
					mwv5Loading = true;
				}
				viewOpen(progressbar);
				mActivity.supportInvalidateOptionsMenu();
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);

				if (view == mwv1) {
					mwv1Loading = false;
				} else if (view == mwv2) {
					mwv2Loading = false;
				} else if (view == mwv3) {
					mwv3Loading = false;
				} else if (view == mwv4) {
					mwv4Loading = false;
				} else if (view == mwv5) {
					mwv5Loading = false;
				}

				viewClose(progressbar);
				mActivity.supportInvalidateOptionsMenu();

				// Local home pages are kept out of history; the tab's title and icon are then
				// refreshed by its tag.
				if (url != null && !url.contains(appData.folderPathHomePages)) {
					addVisitedSiteToHistory(url, view.getTitle());
				}
				setFaviconAndTitleFromWebView((VisibleScreenTypes) view.getTag());
			}

			// Every path returns true, so the WebView never loads a link by itself. http and https
			// links whose extension maps to a non-text, non-XML MIME type open the download
			// dialog; links without http, https or file go to an outside app; the rest are loaded
			// here with view.loadUrl and recorded.
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				String auth = ".";
				String tmpReferer = "";

				if (visibleViewId == VisibleScreenTypes.webView1) {
					String[] userNamePass = mwv1.getHttpAuthUsernamePassword(
							mwv1AuthHost, mwv1AuthRealm);
					if (userNamePass != null && userNamePass.length >= 2) {
						auth = userNamePass[0] + ":" + userNamePass[1];
					}
					tmpReferer = mwv1UrlString;
				} else if (visibleViewId == VisibleScreenTypes.webView2) {
					String[] userNamePass = mwv2.getHttpAuthUsernamePassword(
							mwv2AuthHost, mwv2AuthRealm);
					if (userNamePass != null && userNamePass.length >= 2) {
						auth = userNamePass[0] + ":" + userNamePass[1];
					}
					tmpReferer = mwv2UrlString;
				} else if (visibleViewId == VisibleScreenTypes.webView3) {
					String[] userNamePass = mwv3.getHttpAuthUsernamePassword(
							mwv3AuthHost, mwv3AuthRealm);
					if (userNamePass != null && userNamePass.length >= 2) {
						auth = userNamePass[0] + ":" + userNamePass[1];
					}
					tmpReferer = mwv3UrlString;
				} else if (visibleViewId == VisibleScreenTypes.webView4) {
					String[] userNamePass = mwv4.getHttpAuthUsernamePassword(
							mwv4AuthHost, mwv4AuthRealm);
					if (userNamePass != null && userNamePass.length >= 2) {
						auth = userNamePass[0] + ":" + userNamePass[1];
					}
					tmpReferer = mwv4UrlString;
				} else if (visibleViewId == VisibleScreenTypes.webView5) {
					String[] userNamePass = mwv5.getHttpAuthUsernamePassword(
							mwv5AuthHost, mwv5AuthRealm);
					if (userNamePass != null && userNamePass.length >= 2) {
						auth = userNamePass[0] + ":" + userNamePass[1];
					}
					tmpReferer = mwv5UrlString;
				}

				String ext = fileExt(url);
				String type = null;
				// 'none' or a lone '.' gives no type, so the link loads as a page.
				if (!ext.equals("none") && ext.length() > 1) {
					type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.substring(1));
				}

				if ((url.startsWith("http://") || url.startsWith("https://"))
						&& type != null
						&& !type.startsWith("text")
						&& !type.contains("xml")) {
					showDownloadDialogWithParameters(url, getFileNameFromUrl(url),
							tmpReferer, auth);
					return true;
				}

				// Schemes such as mailto: or tel: go to whichever app handles them; with none a
				// toast shows and nothing loads.
				if (!url.startsWith("http://") && !url.startsWith("https://")
						&& !url.startsWith("file://")) {
					try {
						mActivity.startActivityForResult(
								new Intent(Intent.ACTION_VIEW, Uri.parse(url)), ResultCodes.OPENWITH_RESULTCODE);
					} catch (ActivityNotFoundException e) {
						e.printStackTrace();
						Toast.makeText(appData.appContext,
								appData.appRes.getString(R.string.toast_not_supported),
								Toast.LENGTH_SHORT).show();
					}
					return true;
				}

				view.loadUrl(url);

				// Recorded under the current tab as the Referer for its later downloads.
				if (visibleViewId == VisibleScreenTypes.webView1) {
					mwv1UrlString = url;
				} else if (visibleViewId == VisibleScreenTypes.webView2) {
					mwv2UrlString = url;
				} else if (visibleViewId == VisibleScreenTypes.webView3) {
					mwv3UrlString = url;
				} else if (visibleViewId == VisibleScreenTypes.webView4) {
					mwv4UrlString = url;
				} else if (visibleViewId == VisibleScreenTypes.webView5) {
					mwv5UrlString = url;
				}

				return true;
			}

			// Saves the challenge's host and realm for the current tab, clears and shows the login
			// panel, and keeps the handler so Back can cancel it.
			@Override
			public void onReceivedHttpAuthRequest(final WebView view,
					final HttpAuthHandler handler, final String host, final String realm) {
				if (visibleViewId == VisibleScreenTypes.webView1) {
					mwv1AuthHost = host;
					mwv1AuthRealm = realm;
				} else if (visibleViewId == VisibleScreenTypes.webView2) {
					mwv2AuthHost = host;
					mwv2AuthRealm = realm;
				} else if (visibleViewId == VisibleScreenTypes.webView3) {
					mwv3AuthHost = host;
					mwv3AuthRealm = realm;
				} else if (visibleViewId == VisibleScreenTypes.webView4) {
					mwv4AuthHost = host;
					mwv4AuthRealm = realm;
				} else if (visibleViewId == VisibleScreenTypes.webView5) {
					mwv5AuthHost = host;
					mwv5AuthRealm = realm;
				}

				loginUsername.setText("");
				loginPass.setText("");
				loginDialogVisible = true;
				loginHandler = handler;
				viewOpen(loginMenu);
				setKeyboardFocus(loginUsername);

				// The listener is replaced on each challenge, so OK answers the latest one. It
				// stores the login in the WebView, where download requests read it back by host
				// and realm, and lets the request proceed.
				loginOk.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String username = loginUsername.getText().toString();
						String password = loginPass.getText().toString();
						view.setHttpAuthUsernamePassword(host, realm, username, password);
						handler.proceed(username, password);
						loginDialogVisible = false;
						viewClose(loginMenu);
					}
				});
			}
		};

		WebChromeClient wvc2 = new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int progress) {
				super.onProgressChanged(view, progress);

				if (progress < 100) {
					viewOpen(progressbar);
				} else {
					viewClose(progressbar);
					// let the page report its video sources to the Android bridge
					if (view.getUrl() != null
							&& !view.getUrl().contains(appData.folderPathHomePages)) {
						view.loadUrl("javascript:(function() {"
								+ "var videos = document.getElementsByTagName('video');"
								+ "for (var i = 0; i < videos.length; i++) {"
								+ "window.Android.getVideoData(videos[i].src);"
								+ "}"
								+ "})();");
					}
				}
			}

			@Override
			public void onReceivedIcon(WebView view, Bitmap icon) {
				super.onReceivedIcon(view, icon);
				setFaviconAndTitleFromWebView((VisibleScreenTypes) view.getTag());
			}

			@Override
			public void onReceivedTitle(WebView view, String title) {
				super.onReceivedTitle(view, title);
				if (view.getTag() == visibleViewId && getActionBar() != null) {
					getActionBar().setSubtitle(title);
				}
				setFaviconAndTitleFromWebView((VisibleScreenTypes) view.getTag());
			}

			@Override
			public boolean onCreateWindow(WebView view, boolean dialog,
					boolean userGesture, Message resultMsg) {
				WebView newWebView = null;
				if (visibleViewId == VisibleScreenTypes.webView1 && !appData.webview2Opened) {
					visibleViewId = VisibleScreenTypes.webView2;
					appData.webview2Opened = true;
					viewClose(mwv1);
					viewOpen(mwv2);
					newWebView = mwv2;
				} else if (visibleViewId == VisibleScreenTypes.webView2 && !appData.webview3Opened) {
					visibleViewId = VisibleScreenTypes.webView3;
					appData.webview3Opened = true;
					viewClose(mwv2);
					viewOpen(mwv3);
					newWebView = mwv3;
				} else if (visibleViewId == VisibleScreenTypes.webView3 && !appData.webview4Opened) {
					visibleViewId = VisibleScreenTypes.webView4;
					appData.webview4Opened = true;
					viewClose(mwv3);
					viewOpen(mwv4);
					newWebView = mwv4;
				} else if (visibleViewId == VisibleScreenTypes.webView4 && !appData.webview5Opened) {
					visibleViewId = VisibleScreenTypes.webView5;
					appData.webview5Opened = true;
					viewClose(mwv4);
					viewOpen(mwv5);
					newWebView = mwv5;
				}

				if (newWebView == null) {
					return false;
				}

				appData.lastOpenedWebViewTabIndex = visibleViewId;
				webViewSettings();
				WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
				transport.setWebView(newWebView);
				resultMsg.sendToTarget();
				mActivity.supportInvalidateOptionsMenu();
				return true;
			}

			@Override
			public void onShowCustomView(View view, final CustomViewCallback callback) {
				onCustom = true;
				FrameLayout wideScreenLayout = new FrameLayout(getActivity());
				view.setKeepScreenOn(true);
				view.setBackgroundColor(Color.BLACK);
				wideScreenLayout.addView(view, new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.MATCH_PARENT,
						FrameLayout.LayoutParams.MATCH_PARENT,
						Gravity.CENTER));

				webFullScreenVideoDialog = new Dialog(getActivity(),
						android.R.style.Theme_Black_NoTitleBar_Fullscreen);
				webFullScreenVideoDialog.setContentView(wideScreenLayout);
				webFullScreenVideoDialog.setOnDismissListener(
						new DialogInterface.OnDismissListener() {
							@Override
							public void onDismiss(DialogInterface dialog) {
								callback.onCustomViewHidden();
							}
						});
				webFullScreenVideoDialog.show();
			}

			@Override
			public void onHideCustomView() {
				onCustom = false;
				if (webFullScreenVideoDialog != null && webFullScreenVideoDialog.isShowing()) {
					webFullScreenVideoDialog.dismiss();
				}
			}

			public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
				mUploadMessage = uploadMsg;
				Intent i = new Intent(Intent.ACTION_GET_CONTENT);
				i.addCategory(Intent.CATEGORY_OPENABLE);
				i.setType("*/*");
				BrowserFragment.this.startActivityForResult(i, ResultCodes.FILECHOOSER_RESULTCODE);
			}

			public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
				openFileChooser(uploadMsg, acceptType, null);
			}

			public void openFileChooser(ValueCallback<Uri> uploadMsg) {
				openFileChooser(uploadMsg, null, null);
			}
		};

		// Every tab gets the shared client and the same TabWebChromeClient built with this
		// fragment.
		TabWebChromeClient chromeClient = new TabWebChromeClient(this);
		mwv1.setWebViewClient(wvc);
		mwv1.setWebChromeClient(chromeClient);
		mwv2.setWebViewClient(wvc);
		mwv2.setWebChromeClient(chromeClient);
		mwv3.setWebViewClient(wvc);
		mwv3.setWebChromeClient(chromeClient);
		mwv4.setWebViewClient(wvc);
		mwv4.setWebChromeClient(chromeClient);
		mwv5.setWebViewClient(wvc);
		mwv5.setWebChromeClient(chromeClient);
		
		// With multiple windows on, window.open and target=_blank requests go to the chrome
		// client's onCreateWindow instead of loading in place.
		mwv1.getSettings().setSupportMultipleWindows(true);
		mwv2.getSettings().setSupportMultipleWindows(true);
		mwv3.getSettings().setSupportMultipleWindows(true);
		mwv4.getSettings().setSupportMultipleWindows(true);
		mwv5.getSettings().setSupportMultipleWindows(true);

		// Compatibility mode lets HTTPS pages load some HTTP subresources, such as images and
		// media, and blocks the rest.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
			mwv1.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			mwv2.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			mwv3.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			mwv4.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			mwv5.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
		}

		// Each touch first makes the touched WebView the current tab, so later per-tab branches
		// act on it, then defers to that tab's video catcher, whose return decides whether the
		// touch is consumed.
		final Mwv1VideoCatcherTouchListener videoCatcher1 = new Mwv1VideoCatcherTouchListener(this);
		mwv1.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				visibleViewId = VisibleScreenTypes.webView1;

				return videoCatcher1.onTouch(v, event);
			}
		});
		final Mwv2VideoCatcherTouchListener videoCatcher2 = new Mwv2VideoCatcherTouchListener(this);
		mwv2.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				visibleViewId = VisibleScreenTypes.webView2;

				return videoCatcher2.onTouch(v, event);
			}
		});
		final Mwv3VideoCatcherTouchListener videoCatcher3 = new Mwv3VideoCatcherTouchListener(this);
		mwv3.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				visibleViewId = VisibleScreenTypes.webView3;

				return videoCatcher3.onTouch(v, event);
			}
		});
		final Mwv4VideoCatcherTouchListener videoCatcher4 = new Mwv4VideoCatcherTouchListener(this);
		mwv4.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				visibleViewId = VisibleScreenTypes.webView4;

				return videoCatcher4.onTouch(v, event);
			}
		});
		final Mwv5VideoCatcherTouchListener videoCatcher5 = new Mwv5VideoCatcherTouchListener(this);
		mwv5.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				visibleViewId = VisibleScreenTypes.webView5;

				return videoCatcher5.onTouch(v, event);
			}
		});

		View.OnLongClickListener inlineLongClick1 = new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				MyWebView.HitTestResult htr = mwv1.getHitTestResult();
				if (htr.getType() == MyWebView.HitTestResult.IMAGE_TYPE
						|| htr.getType() == MyWebView.HitTestResult.IMAGE_ANCHOR_TYPE
						|| htr.getType() == MyWebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE
						|| htr.getType() == MyWebView.HitTestResult.SRC_ANCHOR_TYPE) {
					longClickHtrResult = htr.getExtra();
					if (longClickHtrResult != null) {
						startActionModeType(ActionModTypes.browLongPressMenu);
					}
				}

				return false;
			}
		};
		// Tabs 1 and 2 take their long-press handling from separate listener classes built with
		// this fragment.
		mwv1.setOnLongClickListener(new Mwv1LongClickListener(this));
		View.OnLongClickListener inlineLongClick2 = new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				MyWebView.HitTestResult htr = mwv2.getHitTestResult();
				if (htr.getType() == MyWebView.HitTestResult.IMAGE_TYPE
						|| htr.getType() == MyWebView.HitTestResult.IMAGE_ANCHOR_TYPE
						|| htr.getType() == MyWebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE
						|| htr.getType() == MyWebView.HitTestResult.SRC_ANCHOR_TYPE) {
					longClickHtrResult = htr.getExtra();
					if (longClickHtrResult != null) {
						startActionModeType(ActionModTypes.browLongPressMenu);
					}
				}

				return false;
			}
		};
		mwv2.setOnLongClickListener(new Mwv2LongClickListener(this));
		// A long press on an image or link stores its address and, when one is found, starts the
		// long-press action mode; returning false lets the WebView handle the press as well.
		mwv3.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				MyWebView.HitTestResult htr = mwv3.getHitTestResult();
				if (htr.getType() == MyWebView.HitTestResult.IMAGE_TYPE
						|| htr.getType() == MyWebView.HitTestResult.IMAGE_ANCHOR_TYPE
						|| htr.getType() == MyWebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE
						|| htr.getType() == MyWebView.HitTestResult.SRC_ANCHOR_TYPE) {
					longClickHtrResult = htr.getExtra();
					if (longClickHtrResult != null) {
						startActionModeType(ActionModTypes.browLongPressMenu);
					}
				}
				return false;
			}
		});
		mwv4.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				MyWebView.HitTestResult htr = mwv4.getHitTestResult();
				if (htr.getType() == MyWebView.HitTestResult.IMAGE_TYPE
						|| htr.getType() == MyWebView.HitTestResult.IMAGE_ANCHOR_TYPE
						|| htr.getType() == MyWebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE
						|| htr.getType() == MyWebView.HitTestResult.SRC_ANCHOR_TYPE) {
					longClickHtrResult = htr.getExtra();
					if (longClickHtrResult != null) {
						startActionModeType(ActionModTypes.browLongPressMenu);
					}
				}
				return false;
			}
		});
		mwv5.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				MyWebView.HitTestResult htr = mwv5.getHitTestResult();
				if (htr.getType() == MyWebView.HitTestResult.IMAGE_TYPE
						|| htr.getType() == MyWebView.HitTestResult.IMAGE_ANCHOR_TYPE
						|| htr.getType() == MyWebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE
						|| htr.getType() == MyWebView.HitTestResult.SRC_ANCHOR_TYPE) {
					longClickHtrResult = htr.getExtra();
					if (longClickHtrResult != null) {
						startActionModeType(ActionModTypes.browLongPressMenu);
					}
				}
				return false;
			}
		});

		webViewSettings();

		// clearCache(true) also removes disk files, and the WebView cache is shared by the whole
		// app, so the first call already clears it for every tab.
		mwv1.clearCache(true);
		mwv2.clearCache(true);
		mwv3.clearCache(true);
		mwv4.clearCache(true);
		mwv5.clearCache(true);

		// below API 17 a page's script reaches any Java class through the object's getClass()
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
			// Each tab gets its own bridge object under 'Android', which page script reaches as
			// window.Android.
			mwv1.addJavascriptInterface(new com.lanvilia.dmfa.browser.MyVideoCatcherJavascript(this), "Android");
			mwv2.addJavascriptInterface(new com.lanvilia.dmfa.browser.MyVideoCatcherJavascript(this), "Android");
			mwv3.addJavascriptInterface(new com.lanvilia.dmfa.browser.MyVideoCatcherJavascript(this), "Android");
			mwv4.addJavascriptInterface(new com.lanvilia.dmfa.browser.MyVideoCatcherJavascript(this), "Android");
			mwv5.addJavascriptInterface(new com.lanvilia.dmfa.browser.MyVideoCatcherJavascript(this), "Android");
		}

		// One download listener per tab; each resolves the tab through visibleViewId.
		mwv1.setDownloadListener(new MyDownloadListener());
		mwv2.setDownloadListener(new MyDownloadListener());
		mwv3.setDownloadListener(new MyDownloadListener());
		mwv4.setDownloadListener(new MyDownloadListener());
		mwv5.setDownloadListener(new MyDownloadListener());
	}

	/**
	 * Back closes the bookmark panel, else history, else the login panel with its auth request
	 * cancelled, else steps the current tab back. Returns false only when that tab has no history,
	 * so the caller can do its own Back.
	 */
	public boolean backPress() {
		boolean handled = true;

		if (bookmarkView.getVisibility() == View.VISIBLE) {
			bookmarkView.setVisibility(View.GONE);
			if (visibleViewId == VisibleScreenTypes.webView1) {
				mwv1.setVisibility(View.VISIBLE);
				mwv1.requestFocus();
			} else if (visibleViewId == VisibleScreenTypes.webView2) {
				mwv2.setVisibility(View.VISIBLE);
				mwv2.requestFocus();
			} else if (visibleViewId == VisibleScreenTypes.webView3) {
				mwv3.setVisibility(View.VISIBLE);
				mwv3.requestFocus();
			} else if (visibleViewId == VisibleScreenTypes.webView4) {
				mwv4.setVisibility(View.VISIBLE);
				mwv4.requestFocus();
			} else if (visibleViewId == VisibleScreenTypes.webView5) {
				mwv5.setVisibility(View.VISIBLE);
				mwv5.requestFocus();
			}
		} else if (browserHistoryView.getVisibility() == View.VISIBLE) {
			browserHistoryView.setVisibility(View.GONE);
			if (visibleViewId == VisibleScreenTypes.webView1) {
				mwv1.setVisibility(View.VISIBLE);
				mwv1.requestFocus();
			} else if (visibleViewId == VisibleScreenTypes.webView2) {
				mwv2.setVisibility(View.VISIBLE);
				mwv2.requestFocus();
			} else if (visibleViewId == VisibleScreenTypes.webView3) {
				mwv3.setVisibility(View.VISIBLE);
				mwv3.requestFocus();
			} else if (visibleViewId == VisibleScreenTypes.webView4) {
				mwv4.setVisibility(View.VISIBLE);
				mwv4.requestFocus();
			} else if (visibleViewId == VisibleScreenTypes.webView5) {
				mwv5.setVisibility(View.VISIBLE);
				mwv5.requestFocus();
			}
		} else if(loginDialogVisible == true) {
            loginDialogVisible = false;
            loginHandler.cancel();
            viewClose(loginMenu);
        } else if (visibleViewId == VisibleScreenTypes.webView1) {
			if (mwv1.canGoBack()) {
				mwv1.goBack();
				// A video caught on the page being left no longer applies.
				if(instantVideoUrl != null) {
					instantVideoUrl = null;
				}
			} else {
				handled = false;
			}
		} else if (visibleViewId == VisibleScreenTypes.webView2) {
			if (mwv2.canGoBack()) {
				mwv2.goBack();
				if(instantVideoUrl != null) {
					instantVideoUrl = null;
				}
			} else {
				handled = false;
			}
		} else if (visibleViewId == VisibleScreenTypes.webView3) {
			if (mwv3.canGoBack()) {
				mwv3.goBack();
				if(instantVideoUrl != null) {
					instantVideoUrl = null;
				}
			} else {
				handled = false;
			}
		} else if (visibleViewId == VisibleScreenTypes.webView4) {
			if (mwv4.canGoBack()) {
				mwv4.goBack();
				if(instantVideoUrl != null) {
					instantVideoUrl = null;
				}
			} else {
				handled = false;
			}
		} else if (visibleViewId == VisibleScreenTypes.webView5) {
			if (mwv5.canGoBack()) {
				mwv5.goBack();
				if(instantVideoUrl != null) {
					instantVideoUrl = null;
				}
			} else {
				handled = false;
			}
		}

		return handled;
	}

	/**
	 * Bookmarks the long-pressed address; the favicon cached with it is that of the current tab's
	 * page.
	 */
	public void browLongBookmarkClicked() {
		if (visibleViewId == VisibleScreenTypes.webView1) {
			addBookmark(longClickHtrResult, mwv1);
		} else if (visibleViewId == VisibleScreenTypes.webView2) {
			addBookmark(longClickHtrResult, mwv2);
		} else if (visibleViewId == VisibleScreenTypes.webView3) {
			addBookmark(longClickHtrResult, mwv3);
		} else if (visibleViewId == VisibleScreenTypes.webView4) {
			addBookmark(longClickHtrResult, mwv4);
		} else if (visibleViewId == VisibleScreenTypes.webView5) {
			addBookmark(longClickHtrResult, mwv5);
		}
	}

    /**
     * Copies the long-pressed address as plain text with the older android.text clipboard class.
     */
    public void browLongCopyClicked() {
        android.text.ClipboardManager clipboard =
                (android.text.ClipboardManager) appData.appContext.getSystemService(
                        Context.CLIPBOARD_SERVICE);
        clipboard.setText(longClickHtrResult);
    }

	/**
	 * Download request for the long-pressed address; the referer starts as that address and is
	 * replaced by the current tab's last address, and '.' stands for no stored login.
	 */
	public void browLongDownloadClicked() {
		String auth = ".";
		String tmpReferer = longClickHtrResult;

		if (visibleViewId == VisibleScreenTypes.webView1) {
			CookieSyncManager.createInstance(mwv1.getContext());
			String[] userNamePass = mwv1.getHttpAuthUsernamePassword(
					mwv1AuthHost, mwv1AuthRealm);
            if (userNamePass != null && userNamePass.length >= 2) {
                auth = userNamePass[0] + ":" + userNamePass[1];
            }
            tmpReferer = mwv1UrlString;
		} else if (visibleViewId == VisibleScreenTypes.webView2) {
			CookieSyncManager.createInstance(mwv2.getContext());
			String[] userNamePass = mwv2.getHttpAuthUsernamePassword(
                    mwv2AuthHost, mwv2AuthRealm);
            if (userNamePass != null && userNamePass.length >= 2) {
                auth = userNamePass[0] + ":" + userNamePass[1];
            }
            tmpReferer = mwv2UrlString;
		} else if (visibleViewId == VisibleScreenTypes.webView3) {
			CookieSyncManager.createInstance(mwv3.getContext());
			String[] userNamePass = mwv3.getHttpAuthUsernamePassword(
                    mwv3AuthHost, mwv3AuthRealm);
            if (userNamePass != null && userNamePass.length >= 2) {
                auth = userNamePass[0] + ":" + userNamePass[1];
            }
            tmpReferer = mwv3UrlString;
		} else if (visibleViewId == VisibleScreenTypes.webView4) {
			CookieSyncManager.createInstance(mwv4.getContext());
			String[] userNamePass = mwv4.getHttpAuthUsernamePassword(
                    mwv4AuthHost, mwv4AuthRealm);
            if (userNamePass != null && userNamePass.length >= 2) {
                auth = userNamePass[0] + ":" + userNamePass[1];
            }
            tmpReferer = mwv4UrlString;
		} else if (visibleViewId == VisibleScreenTypes.webView5) {
			CookieSyncManager.createInstance(mwv5.getContext());
			String[] userNamePass = mwv5.getHttpAuthUsernamePassword(
                    mwv5AuthHost, mwv5AuthRealm);
            if (userNamePass != null && userNamePass.length >= 2) {
                auth = userNamePass[0] + ":" + userNamePass[1];
            }
            tmpReferer = mwv5UrlString;
		}

		DownloadStartData dsData = new DownloadStartData();
		dsData.url = longClickHtrResult;

		// File name and type both come from the URL through MainActivity helpers.
		dsData.fileName = MainActivity.getFileNameFromUrl(dsData.url);
		dsData.cookie = appData.getCookie(dsData.url);
		dsData.auth = auth;
		dsData.userAgent = appData.getUserAgent();
		dsData.referer = tmpReferer;
        dsData.fileType = MainActivity.getFileTypeFromUrl(dsData.url);

		if (myCallback == null) {
			myCallback = (MainActivity) getActivity();
		}
		if (myCallback != null) {
			myCallback.sendToActivity(dsData,
					"showDownloadDialog");
		}
	}

    public void browLongShareClicked() {
        // common text share
        Intent sharingIntent = new Intent();
        sharingIntent.setAction(Intent.ACTION_SEND);
        // The link is the text and the app name the subject, so any target that takes plain text
        // can receive it.
        sharingIntent.putExtra(Intent.EXTRA_TEXT, longClickHtrResult);
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, appData.appRes.getString(R.string.app_name));
        sharingIntent.setType("text/plain");
        mActivity.startActivityForResult(sharingIntent, ResultCodes.LINKSHARE_RESULTCODE);
    }

	/**
	 * Opens the long-pressed address in the lowest-numbered closed tab and shows it; with all five
	 * open nothing happens. The menu is not rebuilt here.
	 */
	public void browLongTabClicked() {
		if (appData.webview1Opened == false) {
			visibleViewId = VisibleScreenTypes.webView1;
			appData.lastOpenedWebViewTabIndex = VisibleScreenTypes.webView1;
			appData.webview1Opened = true;
			if (mwv1 == null) {
				mwv1 = (MyWebView) rootView.findViewById(R.id.myWebView1);
				mwv1.setVerticalScrollBarEnabled(true);
				mwv1.setHorizontalScrollBarEnabled(true);
				mwv1.setTag(VisibleScreenTypes.webView1);
			}
			webViewSettings();
			mwv1.loadUrl(longClickHtrResult);

			viewOpen(mwv1);
			viewClose(mwv2);
			viewClose(mwv3);
			viewClose(mwv4);
			viewClose(mwv5);
			viewClose(bookmarkView);
		} else if (appData.webview2Opened == false) {
			visibleViewId = VisibleScreenTypes.webView2;
			appData.lastOpenedWebViewTabIndex = VisibleScreenTypes.webView2;
			appData.webview2Opened = true;
			if (mwv2 == null) {
				mwv2 = (MyWebView) rootView.findViewById(R.id.myWebView2);
				mwv2.setVerticalScrollBarEnabled(true);
				mwv2.setHorizontalScrollBarEnabled(true);
				mwv2.setTag(VisibleScreenTypes.webView2);
			}
			webViewSettings();
			mwv2.loadUrl(longClickHtrResult);

			viewOpen(mwv2);
			viewClose(mwv1);
			viewClose(mwv3);
			viewClose(mwv4);
			viewClose(mwv5);
			viewClose(bookmarkView);
		} else if (appData.webview3Opened == false) {
			visibleViewId = VisibleScreenTypes.webView3;
			appData.lastOpenedWebViewTabIndex = VisibleScreenTypes.webView3;
			appData.webview3Opened = true;
			if (mwv3 == null) {
				mwv3 = (MyWebView) rootView.findViewById(R.id.myWebView3);
				mwv3.setVerticalScrollBarEnabled(true);
				mwv3.setHorizontalScrollBarEnabled(true);
				mwv3.setTag(VisibleScreenTypes.webView3);
			}
			webViewSettings();
			mwv3.loadUrl(longClickHtrResult);

			viewOpen(mwv3);
			viewClose(mwv2);
			viewClose(bookmarkView);
			viewClose(mwv1);
			viewClose(mwv4);
			viewClose(mwv5);
		} else if (appData.webview4Opened == false) {
			visibleViewId = VisibleScreenTypes.webView4;
			appData.lastOpenedWebViewTabIndex = VisibleScreenTypes.webView4;
			appData.webview4Opened = true;
			if (mwv4 == null) {
				mwv4 = (MyWebView) rootView.findViewById(R.id.myWebView4);
				mwv4.setVerticalScrollBarEnabled(true);
				mwv4.setHorizontalScrollBarEnabled(true);
				mwv4.setTag(VisibleScreenTypes.webView4);
			}
			webViewSettings();
			mwv4.loadUrl(longClickHtrResult);

			viewOpen(mwv4);
			viewClose(mwv2);
			viewClose(mwv3);
			viewClose(bookmarkView);
			viewClose(mwv1);
			viewClose(mwv5);
		} else if (appData.webview5Opened == false) {
			visibleViewId = VisibleScreenTypes.webView5;
			appData.lastOpenedWebViewTabIndex = VisibleScreenTypes.webView5;
			appData.webview5Opened = true;
			if (mwv5 == null) {
				mwv5 = (MyWebView) rootView.findViewById(R.id.myWebView5);
				mwv5.setVerticalScrollBarEnabled(true);
				mwv5.setHorizontalScrollBarEnabled(true);
				mwv5.setTag(VisibleScreenTypes.webView5);
			}
			webViewSettings();
			mwv5.loadUrl(longClickHtrResult);

			viewOpen(mwv5);
			viewClose(mwv2);
			viewClose(mwv3);
			viewClose(mwv4);
			viewClose(bookmarkView);
			viewClose(mwv1);
		}
	}

    /**
     * Submits address bar text. Text that isUrlMatch rejects becomes a search on the chosen site
     * in the current tab; other text is completed to an address and loaded in tmpVisible, or
     * handed to an outside app for other schemes. The last address is recorded and the keyboard
     * hidden.
     */
    public void browserGoClick(AutoCompleteTextView addressBarText, MyWebView tmpVisible) {
        if(instantVideoUrl != null) {
            instantVideoUrl = null;
        }

        String addressBarTextString = addressBarText
                .getText().toString();

        // text that is not an address is sent to the selected search site
        if (!isUrlMatch(addressBarTextString)) {
            // A search-site preference of 0 or 1 both pick entry 0, and any n above 0 picks entry
            // n - 1. Example: 3 picks entry 2.
            String searchPrefix = appData.searchSites.get(0).url;
            if (appData.appPrefs.getInt(
                    "pref_browser_selected_search_site_index",
                    ADDef.DEFLT_BROWSER_SELECTED_SEARCH_SITE_INDEX) > 0) {
                searchPrefix = appData.searchSites.get(
                        appData.appPrefs.getInt(
                    "pref_browser_selected_search_site_index",
                        ADDef.DEFLT_BROWSER_SELECTED_SEARCH_SITE_INDEX) - 1).url;
            }
            try {
                // Encoded as UTF-8 form data, so 'cats and dogs' becomes 'cats+and+dogs'.
                addressBarTextString = URLEncoder.encode(addressBarTextString, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            if (visibleViewId == VisibleScreenTypes.webView1) {
                mwv1.loadUrl(searchPrefix + addressBarTextString);
                mwv1UrlString = searchPrefix + addressBarTextString;
            } else if (visibleViewId == VisibleScreenTypes.webView2) {
                mwv2.loadUrl(searchPrefix + addressBarTextString);
                mwv2UrlString = searchPrefix + addressBarTextString;
            } else if (visibleViewId == VisibleScreenTypes.webView3) {
                mwv3.loadUrl(searchPrefix + addressBarTextString);
                mwv3UrlString = searchPrefix + addressBarTextString;
            } else if (visibleViewId == VisibleScreenTypes.webView4) {
                mwv4.loadUrl(searchPrefix + addressBarTextString);
                mwv4UrlString = searchPrefix + addressBarTextString;
            } else if (visibleViewId == VisibleScreenTypes.webView5) {
                mwv5.loadUrl(searchPrefix + addressBarTextString);
                mwv5UrlString = searchPrefix + addressBarTextString;
            }
        } else {
            // Submitting the placeholder text unchanged goes to the home page.
            if (addressBarTextString.equals(appData.appRes
                    .getString(R.string.address_bar_enterurl))) {
                addressBarTextString = appData.folderPathSelectedHomePage;
            } else if (!addressBarTextString.startsWith("http://")
                    && !addressBarTextString.startsWith("https://")
                    && !addressBarTextString.startsWith("ftp://")
                    && !addressBarTextString.startsWith("file://")) {
                if (addressBarTextString.contains("://") == false) {
                    addressBarTextString = "http://" + addressBarTextString;
                } else {
                    Intent intent = null;
                    try {
                        intent = new Intent(Intent.ACTION_VIEW, Uri
                                .parse(addressBarTextString));
                        mActivity.startActivityForResult(intent,
                                ResultCodes.OPENWITH_RESULTCODE);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(
                                appData.appContext,
                                appData.appRes
                                        .getString(R.string.toast_not_supported),
                                Toast.LENGTH_SHORT).show();
                    }
                    return;
                }
            }

            if (tmpVisible != null) {
                tmpVisible.getTitle();
            }
            tmpVisible.loadUrl(addressBarTextString);

            if (visibleViewId == VisibleScreenTypes.webView1) {
                mwv1UrlString = addressBarTextString;
            } else if (visibleViewId == VisibleScreenTypes.webView2) {
                mwv2UrlString = addressBarTextString;
            } else if (visibleViewId == VisibleScreenTypes.webView3) {
                mwv3UrlString = addressBarTextString;
            } else if (visibleViewId == VisibleScreenTypes.webView4) {
                mwv4UrlString = addressBarTextString;
            } else if (visibleViewId == VisibleScreenTypes.webView5) {
                mwv5UrlString = addressBarTextString;
            }
        }
        hideSoftKeyboard();
    }

	/**
	 * Hides the keyboard for the focused view's window; it relies on some view having focus, since
	 * getCurrentFocus returns null otherwise.
	 */
	final void hideSoftKeyboard() {
		InputMethodManager keyboard = (InputMethodManager) appData.appContext
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		keyboard.hideSoftInputFromWindow(getActivity().getCurrentFocus()
				.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}

	/**
	 * Reloads every tab now showing a local home page with the home page preference and, outside
	 * single-site mode, empties the address bar if it shows a local home path, so a changed home
	 * page appears at once.
	 */
	final void homePageUpdate() {
		if (mwv1 != null) {
			if (mwv1.getUrl() != null &&
					mwv1.getUrl().contains(appData.folderPathHomePages) == true) {
				mwv1.loadUrl(appData.appPrefs.getString(
						"pref_browser_home_page_web_url",
						appData.folderPathSelectedHomePage));
			}
		}

		if (mwv2 != null) {
			if (mwv2.getUrl() != null &&
					mwv2.getUrl().contains(appData.folderPathHomePages) == true) {
				mwv2.loadUrl(appData.appPrefs.getString(
						"pref_browser_home_page_web_url",
						appData.folderPathSelectedHomePage));
			}
		}

		if (mwv3 != null) {
			if (mwv3.getUrl() != null &&
					mwv3.getUrl().contains(appData.folderPathHomePages) == true) {
				mwv3.loadUrl(appData.appPrefs.getString(
						"pref_browser_home_page_web_url",
						appData.folderPathSelectedHomePage));
			}
		}

		if (mwv4 != null) {
			if (mwv4.getUrl() != null &&
					mwv4.getUrl().contains(appData.folderPathHomePages) == true) {
				mwv4.loadUrl(appData.appPrefs.getString(
						"pref_browser_home_page_web_url",
						appData.folderPathSelectedHomePage));
			}
		}

		if (mwv5 != null) {
			if (mwv5.getUrl() != null &&
					mwv5.getUrl().contains(appData.folderPathHomePages) == true) {
				mwv5.loadUrl(appData.appPrefs.getString(
						"pref_browser_home_page_web_url",
						appData.folderPathSelectedHomePage));
			}
		}

		if(appData.appPrefs.getBoolean(
				"pref_app_publishing_only_one_site",
				ADDef.DEFLT_APP_PUBLISHING_ONLY_ONE_SITE) !=
				true) {
			if (addressBarText != null
					&& addressBarText
					.getText()
					.toString()
					.contains(
							appData.folderPathHomePages)) {
				addressBarText.setText("");
			}
		}
	}

	/**
	 * Rebuilds the bookmark rows: every child after the first, the add-bookmark row, is removed,
	 * then one bookmark_item_layout is inflated per bookmark. findViewById returns the first
	 * match, so each new row's views are re-identified as R.id.unique_id right after lookup, which
	 * makes the next lookup find the next freshly inflated row.
	 */
	private void initBookmarks() {
		((LinearLayout) bookmarkView.getChildAt(0)).removeViews(1,
				((LinearLayout) bookmarkView.getChildAt(0)).getChildCount()
						- 1);
		((LinearLayout) bookmarkView.getChildAt(0)).getChildAt(0)
				.setOnClickListener(new View.OnClickListener() {
					// The kept first row bookmarks the current tab's page.
					@Override
					public void onClick(View v) {
						MyWebView tmpVisible = mwv1;
						if (visibleViewId == VisibleScreenTypes.webView2) {
							tmpVisible = mwv2;
						} else if (visibleViewId == VisibleScreenTypes.webView3) {
							tmpVisible = mwv3;
						} else if (visibleViewId == VisibleScreenTypes.webView4) {
							tmpVisible = mwv4;
						} else if (visibleViewId == VisibleScreenTypes.webView5) {
							tmpVisible = mwv5;
						}
						addBookmark(tmpVisible.getUrl(), tmpVisible);
					}
				});

		for (int i = 0; i < appData.bookmarkSites.size(); i++) {
			LinearLayout.inflate(appData.appContext,
					R.layout.bookmark_item_layout,
					((LinearLayout) bookmarkView.getChildAt(0)));
			ImageView bookmarkItemIcon = (ImageView) ((LinearLayout) bookmarkView
					.getChildAt(0)).findViewById(R.id.bookmarkItemIconImageView);
			bookmarkItemIcon.setId(R.id.unique_id);
			// Icons are matched by index; a missing one leaves the layout's default image.
			if (appData.bookmarkIconDrawables.size() > i) {
				bookmarkItemIcon
						.setImageDrawable(appData.bookmarkIconDrawables.get(i));
			}
			// The tag carries the address for the click handler, which loads it in the current tab
			// and hides the panel.
			bookmarkItemIcon.setTag(appData.bookmarkSites.get(i).url);
			bookmarkItemIcon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (visibleViewId == VisibleScreenTypes.webView1) {
						mwv1.loadUrl((String) v.getTag());
						bookmarkView.setVisibility(View.GONE);
						mwv1.setVisibility(View.VISIBLE);
						mwv1.requestFocus();
					} else if (visibleViewId == VisibleScreenTypes.webView2) {
						mwv2.loadUrl((String) v.getTag());
						bookmarkView.setVisibility(View.GONE);
						mwv2.setVisibility(View.VISIBLE);
						mwv2.requestFocus();
					} else if (visibleViewId == VisibleScreenTypes.webView3) {
						mwv3.loadUrl((String) v.getTag());
						bookmarkView.setVisibility(View.GONE);
						mwv3.setVisibility(View.VISIBLE);
						mwv3.requestFocus();
					} else if (visibleViewId == VisibleScreenTypes.webView4) {
						mwv4.loadUrl((String) v.getTag());
						bookmarkView.setVisibility(View.GONE);
						mwv4.setVisibility(View.VISIBLE);
						mwv4.requestFocus();
					} else if (visibleViewId == VisibleScreenTypes.webView5) {
						mwv5.loadUrl((String) v.getTag());
						bookmarkView.setVisibility(View.GONE);
						mwv5.setVisibility(View.VISIBLE);
						mwv5.requestFocus();
					}
				}
			});
			TextView bookmarkItemText = (TextView) ((LinearLayout) bookmarkView
					.getChildAt(0)).findViewById(R.id.bookmarkItemTextView);
			bookmarkItemText.setId(R.id.unique_id);
			bookmarkItemText.setText(appData.bookmarkSites.get(i).url);
			bookmarkItemText.setTag(appData.bookmarkSites.get(i).url);
			bookmarkItemText.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (visibleViewId == VisibleScreenTypes.webView1) {
						mwv1.loadUrl((String) v.getTag());
						bookmarkView.setVisibility(View.GONE);
						mwv1.setVisibility(View.VISIBLE);
						mwv1.requestFocus();
					} else if (visibleViewId == VisibleScreenTypes.webView2) {
						mwv2.loadUrl((String) v.getTag());
						bookmarkView.setVisibility(View.GONE);
						mwv2.setVisibility(View.VISIBLE);
						mwv2.requestFocus();
					} else if (visibleViewId == VisibleScreenTypes.webView3) {
						mwv3.loadUrl((String) v.getTag());
						bookmarkView.setVisibility(View.GONE);
						mwv3.setVisibility(View.VISIBLE);
						mwv3.requestFocus();
					} else if (visibleViewId == VisibleScreenTypes.webView4) {
						mwv4.loadUrl((String) v.getTag());
						bookmarkView.setVisibility(View.GONE);
						mwv4.setVisibility(View.VISIBLE);
						mwv4.requestFocus();
					} else if (visibleViewId == VisibleScreenTypes.webView5) {
						mwv5.loadUrl((String) v.getTag());
						bookmarkView.setVisibility(View.GONE);
						mwv5.setVisibility(View.VISIBLE);
						mwv5.requestFocus();
					}
				}
			});
			ImageButton bookmarkItemDeleteBtn = (ImageButton) ((LinearLayout) bookmarkView
					.getChildAt(0)).findViewById(R.id.bookmarkItemDeleteBtn);
			bookmarkItemDeleteBtn.setId(R.id.unique_id);
			bookmarkItemDeleteBtn.setTag(appData.bookmarkSites.get(i).url);
			bookmarkItemDeleteBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Deleting rebuilds every row through removeBookmark.
					removeBookmark((String) v.getTag());
				}
			});
		}
	}

	/**
	 * Sets up views in a fixed order: tab 1 first so webViewSettings can take its settings as the
	 * shared object, then the panels, tabs 2 to 5, listeners through webViewInit, suggestions, and
	 * startUp last since it may load into tab 1 or open the download dialog.
	 */
	private void initBrowserFragmentViews() {
		progressbar = rootView.findViewById(R.id.webview_progressbar);

		mwv1 = (MyWebView) rootView.findViewById(R.id.myWebView1);
		mwv1.setVerticalScrollBarEnabled(true);
		mwv1.setHorizontalScrollBarEnabled(true);
		mwv1.setTag(VisibleScreenTypes.webView1);

		// Settings are applied before the home page loads so its JavaScript preference is in
		// force.
		webViewSettings();
		mwv1.loadUrl(appData.appPrefs.getString(
				"pref_browser_home_page_web_url",
				appData.folderPathSelectedHomePage));
		mwv1.requestFocus();
		visibleViewId = VisibleScreenTypes.webView1;
		appData.lastOpenedWebViewTabIndex = VisibleScreenTypes.webView1;
		// Only tab 1 counts as open after setup, whatever flags the shared model held before.
		appData.webview1Opened = true;
		appData.webview2Opened = false;
		appData.webview3Opened = false;
		appData.webview4Opened = false;
		appData.webview5Opened = false;

		bookmarkView = (ScrollView) rootView.findViewById(R.id.bookmarksLyt1);
		browserHistoryView = rootView.findViewById(R.id.browserHistoryLyt);
        loginMenu = rootView.findViewById(R.id.loginMenuLyt);
        loginOk = (Button) loginMenu.findViewById(R.id.loginYesBtn);
        loginUsername = (EditText) loginMenu.findViewById(R.id.loginUsernameText);
        loginPass = (EditText) loginMenu.findViewById(R.id.loginPasswordText);

		mwv2 = (MyWebView) rootView.findViewById(R.id.myWebView2);
		mwv2.setVerticalScrollBarEnabled(true);
		mwv2.setHorizontalScrollBarEnabled(true);
		mwv2.setTag(VisibleScreenTypes.webView2);
		mwv3 = (MyWebView) rootView.findViewById(R.id.myWebView3);
		mwv3.setVerticalScrollBarEnabled(true);
		mwv3.setHorizontalScrollBarEnabled(true);
		mwv3.setTag(VisibleScreenTypes.webView3);
		mwv4 = (MyWebView) rootView.findViewById(R.id.myWebView4);
		mwv4.setVerticalScrollBarEnabled(true);
		mwv4.setHorizontalScrollBarEnabled(true);
		mwv4.setTag(VisibleScreenTypes.webView4);
		mwv5 = (MyWebView) rootView.findViewById(R.id.myWebView5);
		mwv5.setVerticalScrollBarEnabled(true);
		mwv5.setHorizontalScrollBarEnabled(true);
		mwv5.setTag(VisibleScreenTypes.webView5);

        // The scrollbars overlay the content at the view's edge, so they take no width from the
        // page.
        mwv1.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        mwv2.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        mwv3.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        mwv4.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        mwv5.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);

		// Applied again now that all five tabs exist, so tabs 2 to 5 get the same JavaScript and
		// user agent.
		webViewSettings();
		viewOpen(mwv1);
		viewClose(mwv2);
		viewClose(mwv3);
		viewClose(mwv4);
		viewClose(mwv5);
		viewClose(browserHistoryView);
		webViewInit();

		if(appData.appPrefs.getBoolean(
				"pref_app_publishing_only_one_site",
				ADDef.DEFLT_APP_PUBLISHING_ONLY_ONE_SITE) !=
				true) {
			addressBarSuggestInit();
		}
		startUp();
	}

    /**
     * Rebuilds the menu from menuItemList each time the activity invalidates it. Id 206 adds no
     * item: it makes a new address bar, filled with the tab's last address, and sets it as the
     * action bar's custom view. Music pause appears only while playing, settings every time, and
     * rate and remove-ads only under the publishing preferences.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        setMenuItemList();
        menu.clear();
        MenuItem menuItem;
        ActionBar.LayoutParams operativeBarLayoutParams;
        String addressBarStr;
        for (int i = 0; i < menuItemList.size(); i++) {
            switch ((Integer) menuItemList.get(i)) {
                case 206:
                    addressBarStr = "";
                    if (visibleViewId == VisibleScreenTypes.webView1) {
                        addressBarStr = mwv1UrlString;
                    } else if (visibleViewId == VisibleScreenTypes.webView2) {
                        addressBarStr = mwv2UrlString;
                    } else if (visibleViewId == VisibleScreenTypes.webView3) {
                        addressBarStr = mwv3UrlString;
                    } else if (visibleViewId == VisibleScreenTypes.webView4) {
                        addressBarStr = mwv4UrlString;
                    } else if (visibleViewId == VisibleScreenTypes.webView5) {
                        addressBarStr = mwv5UrlString;
                    }
                    // Local home page paths are shown as an empty bar.
                    if(appData != null &&
            				    addressBarStr != null &&
            				    addressBarStr != "" && 
            				    appData.folderPathHomePages != null &&
            				    addressBarStr.contains(
            						appData.folderPathHomePages)) {
                    	addressBarStr = "";
                    }
                    operativeBarLayoutParams = new ActionBar.LayoutParams(
                            ViewGroup.LayoutParams.FILL_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    // Inflated with no parent, so the ActionBar layout params are passed when it
                    // is set as the custom view.
                    addressBarText = (AutoCompleteTextView) ((LayoutInflater) appData.appContext
                            .getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                            .inflate(R.layout.address_bar_layout, null);
                    addressBarText.setImeOptions(EditorInfo.IME_ACTION_GO);
                    addressBarText.setInputType(EditorInfo.TYPE_CLASS_TEXT
                            | EditorInfo.TYPE_TEXT_VARIATION_URI);
                    // Selecting all on focus lets a new address replace the old one in one go.
                    addressBarText.setSelectAllOnFocus(true);
                    addressBarText.setText(addressBarStr);
                    addressBarText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                        @Override
                        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                            boolean handled = false;
                            // Go, Search, Done, Next, or any key-down event such as Enter from a
                            // hardware keyboard submits to the current tab.
                            if (actionId == EditorInfo.IME_ACTION_GO
                                    || actionId == EditorInfo.IME_ACTION_SEARCH
                                    || actionId == EditorInfo.IME_ACTION_DONE
                                    || actionId == EditorInfo.IME_ACTION_NEXT
                                    || (event != null && event.getAction() == KeyEvent.ACTION_DOWN)) {
                                MyWebView tmpVisible = mwv1;
                                if (visibleViewId == VisibleScreenTypes.webView2) {
                                    tmpVisible = mwv2;
                                } else if (visibleViewId == VisibleScreenTypes.webView3) {
                                    tmpVisible = mwv3;
                                } else if (visibleViewId == VisibleScreenTypes.webView4) {
                                    tmpVisible = mwv4;
                                } else if (visibleViewId == VisibleScreenTypes.webView5) {
                                    tmpVisible = mwv5;
                                }
                                browserGoClick(addressBarText, tmpVisible);
                                handled = true;
                            }
                            return handled;
                        }
                    });
                    getActionBar().setCustomView(addressBarText,
                            operativeBarLayoutParams);
                    // Suggestions are bound to the new widget, since the previous one is dropped.
                    addressBarSuggestInit();
                    break;
                case 209:
                    menuItem = menu.add(200, 209, 209,
                            R.string.tab_blank_page);
                    MenuItemCompat.setShowAsAction(menuItem,
                            MenuItemCompat.SHOW_AS_ACTION_NEVER);
                    break;
                case 207:
                    menuItem = menu.add(200, 207, 207,
                            R.string.bookmark);
                    MenuItemCompat.setShowAsAction(menuItem,
                            MenuItemCompat.SHOW_AS_ACTION_NEVER);
                    break;
                case 208:
                    menuItem = menu.add(200, 208, 208,
                            R.string.web_page_tabs_button);
                    MenuItemCompat.setShowAsAction(menuItem,
                            MenuItemCompat.SHOW_AS_ACTION_NEVER);
                    break;
                case 216:
                    menuItem = menu.add(200, 216, 216,
                            R.string.add_bookmark);
                    MenuItemCompat.setShowAsAction(menuItem,
                            MenuItemCompat.SHOW_AS_ACTION_NEVER);
                    break;
                case 210:
                    menuItem = menu.add(200, 210, 210,
                            R.string.homepage);
                    MenuItemCompat.setShowAsAction(menuItem,
                            MenuItemCompat.SHOW_AS_ACTION_NEVER);
                    break;
                case 220:
                    menuItem = menu.add(200, 220, 220,
                            R.string.browser_history);
                    MenuItemCompat.setShowAsAction(menuItem,
                            MenuItemCompat.SHOW_AS_ACTION_NEVER);
                    break;
                case 214:
                    menuItem = menu.add(200, 214, 214,
                            R.string.refreshpage);
                    menuItem.setIcon(R.drawable.reload_second);
                    MenuItemCompat.setShowAsAction(menuItem,
                            MenuItemCompat.SHOW_AS_ACTION_IF_ROOM | MenuItemCompat.SHOW_AS_ACTION_WITH_TEXT);
                    break;
                case 215:
                    menuItem = menu.add(200, 215, 215,
                            R.string.dialog_cancel);
                    menuItem.setIcon(R.drawable.cancel_second);
                    MenuItemCompat.setShowAsAction(menuItem,
                            MenuItemCompat.SHOW_AS_ACTION_ALWAYS | MenuItemCompat.SHOW_AS_ACTION_WITH_TEXT);
                    break;
                case 218:
                    menuItem = menu.add(200, 218, 218,
                            R.string.web_page_prev_button);
                    MenuItemCompat.setShowAsAction(menuItem,
                            MenuItemCompat.SHOW_AS_ACTION_NEVER);
                    break;
                case 217:
                    menuItem = menu.add(200, 217, 217,
                            R.string.web_page_next_button);
                    MenuItemCompat.setShowAsAction(menuItem,
                            MenuItemCompat.SHOW_AS_ACTION_NEVER);
                    break;
                default:
                    break;
            }
        }

        if (appData.playerMode == PlayModeTypes.player_playing) {
            menuItem = menu.add(500, 502, 502, "Pause");
            menuItem.setIcon(R.drawable.pause_music_second);
            MenuItemCompat.setShowAsAction(menuItem,
                    MenuItemCompat.SHOW_AS_ACTION_IF_ROOM | MenuItemCompat.SHOW_AS_ACTION_WITH_TEXT);
        }

        // Group 100 items (901, 902, 909) follow the browser items.
        MenuItemCompat.setShowAsAction(menu.add(100, 901, 901,
                R.string.menu_settings), MenuItemCompat.SHOW_AS_ACTION_NEVER);
        if(appData != null && appData.appPrefs.getString(
                "pref_app_publishing_network",
                ADDef.DEFLT_APP_PUBLISHING_NETWORK).equals(
                PublishingNetworks.google)) {
            MenuItemCompat.setShowAsAction(menu.add(100, 902, 902,
                    R.string.menu_rate_app), MenuItemCompat.SHOW_AS_ACTION_NEVER);
        }
        // Remove-ads needs that same publishing network, a minimum API level preference other than
        // 7, and no remove-ads purchase yet.
        if(appData != null &&
                appData.appPrefs.getString(
                        "pref_app_publishing_network",
                        ADDef.DEFLT_APP_PUBLISHING_NETWORK).equals(
                        PublishingNetworks.google) &&
                appData.appPrefs.getInt(
                        "pref_app_publishing_min_api_level",
                        ADDef.DEFLT_APP_PUBLISHING_MIN_API_LEVEL) != 7 &&
                appData.appPrefs.getBoolean(
                        "pref_iap_is_remove_ads_purchased",
                        ADDef.DEFLT_IAP_IS_REMOVE_ADS_PURCHASED) != true) {
            MenuItemCompat.setShowAsAction(menu.add(100, 909, 909,
                    R.string.menu_remove_ads), MenuItemCompat.SHOW_AS_ACTION_NEVER);
        }

        super.onCreateOptionsMenu(menu, menuInflater);
    }

	/**
	 * Pauses video in the current tab, or in all five when allTabs is true, by loading a script
	 * address from 'pref_browser_video_stopper_javascript'. The default pauses the page's first
	 * video element; on a page without one the script fails inside the page and nothing changes.
	 */
	public void stopVideos(boolean allTabs) {
		if (allTabs || visibleViewId == VisibleScreenTypes.webView1) {
			mwv1.loadUrl(appData.appPrefs.getString(
					"pref_browser_video_stopper_javascript",
					"javascript:document.getElementsByTagName('video')[0].pause();"));
		}
		if (allTabs || visibleViewId == VisibleScreenTypes.webView2) {
			mwv2.loadUrl(appData.appPrefs.getString(
					"pref_browser_video_stopper_javascript",
					"javascript:document.getElementsByTagName('video')[0].pause();"));
		}
		if (allTabs || visibleViewId == VisibleScreenTypes.webView3) {
			mwv3.loadUrl(appData.appPrefs.getString(
					"pref_browser_video_stopper_javascript",
					"javascript:document.getElementsByTagName('video')[0].pause();"));
		}
		if (allTabs || visibleViewId == VisibleScreenTypes.webView4) {
			mwv4.loadUrl(appData.appPrefs.getString(
					"pref_browser_video_stopper_javascript",
					"javascript:document.getElementsByTagName('video')[0].pause();"));
		}
		if (allTabs || visibleViewId == VisibleScreenTypes.webView5) {
			mwv5.loadUrl(appData.appPrefs.getString(
					"pref_browser_video_stopper_javascript",
					"javascript:document.getElementsByTagName('video')[0].pause();"));
		}
	}
}
