/*
 * Builds and drives the app's navigation drawer. onCreateView inflates the layout, caches the
 * tab-row views and attaches one click listener per row; setUp later binds the DrawerLayout and
 * toggle, reading appData and mActivity, so those must already be set. Listeners report choices
 * through selectItem, which forwards an integer code to MainActivity, and then call closeDrawer or
 * browserSpinnerRefresh. browserSpinnerRefresh rebuilds the collapsible list of up to five browser
 * tabs from appData flags, favicons and titles plus a stored expanded/collapsed preference. The
 * activity reaches the fragment through sendToFragment to refresh that list or open the drawer.
 */
package com.lanvilia.dmfa.navigation;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.lanvilia.android.dm.browser.R;
import com.lanvilia.dmfa.main.MainActivity;
import com.lanvilia.dmfa.main.common.MyFragment;
import com.lanvilia.dmfa.main.structs.AD;
import com.lanvilia.dmfa.main.structs.ADDef;

import java.util.Observable;

public class NavigationDrawerFragment extends MyFragment {
	private LinearLayout mDrawerRoot;
    private View mFragmentContainerView;
    private DrawerLayout mDrawerLayout;
    ActionBarDrawerToggle mDrawerToggle;
    /**
     * mUserLearnedDrawer mirrors a stored preference read in onCreate. shouldGoInvisible is set
     * only in setUp when that flag is false, and from then on it makes hideMenuItems hide the
     * options menu items.
     */
    boolean mUserLearnedDrawer, shouldGoInvisible;
    private ImageView browserTabsOpener;
    private ImageView tabNavigator1Icon, tabNavigator2Icon, tabNavigator3Icon, tabNavigator4Icon, tabNavigator5Icon;
    private TextView tabNavigator1Text, tabNavigator2Text, tabNavigator3Text, tabNavigator4Text, tabNavigator5Text;

    /**
     * Shows or hides the five tab rows and the new-tab row. When the stored spinner preference is
     * true, each row is visible only if its appData webviewNOpened flag is set, and the new-tab
     * row appears while fewer than five are open. For example, tabs 1, 2 and 4 open gives a count
     * of 3, so that row shows. When the preference is false, the arrow points down and every row
     * is hidden. Needs onCreateView to have cached the views first.
     */
    final void browserSpinnerRefresh() {
        int openedBrowserTabsCount = 0;

        if (appData.appPrefs.getBoolean("pref_navdrawer_is_browser_tabs_spinner_opened", ADDef.DEFLT_NAVDRAWER_IS_BROWSER_TABS_SPINNER_OPENED)) {
            browserTabsOpener.setImageResource(R.drawable.up_arrow_prime);

            if (appData.webview1Opened) {
                mDrawerRoot.findViewById(R.id.tabNavigator1).setVisibility(View.VISIBLE);
                // For tab 1 only, a null favicon or an empty title leaves the icon or text from
                // the previous refresh in place.
                if (appData.webview1Favicon != null)
                    tabNavigator1Icon.setImageBitmap(appData.webview1Favicon);
                if (!"".equals(appData.webview1PageTitle))
                    tabNavigator1Text.setText(appData.webview1PageTitle);
                ++openedBrowserTabsCount;
            } else {
                mDrawerRoot.findViewById(R.id.tabNavigator1).setVisibility(View.GONE);
            }

            if (appData.webview2Opened) {
                mDrawerRoot.findViewById(R.id.tabNavigator2).setVisibility(View.VISIBLE);
                // Tabs 2 to 5 assign the favicon and title as they are, without the checks used
                // for tab 1.
                tabNavigator2Icon.setImageBitmap(appData.webview2Favicon);
                tabNavigator2Text.setText(appData.webview2PageTitle);
                ++openedBrowserTabsCount;
            } else {
                mDrawerRoot.findViewById(R.id.tabNavigator2).setVisibility(View.GONE);
            }

            if (appData.webview3Opened) {
                mDrawerRoot.findViewById(R.id.tabNavigator3).setVisibility(View.VISIBLE);
                tabNavigator3Icon.setImageBitmap(appData.webview3Favicon);
                tabNavigator3Text.setText(appData.webview3PageTitle);
                ++openedBrowserTabsCount;
            } else {
                mDrawerRoot.findViewById(R.id.tabNavigator3).setVisibility(View.GONE);
            }

            if (appData.webview4Opened) {
                mDrawerRoot.findViewById(R.id.tabNavigator4).setVisibility(View.VISIBLE);
                tabNavigator4Icon.setImageBitmap(appData.webview4Favicon);
                tabNavigator4Text.setText(appData.webview4PageTitle);
                ++openedBrowserTabsCount;
            } else {
                mDrawerRoot.findViewById(R.id.tabNavigator4).setVisibility(View.GONE);
            }

            if (appData.webview5Opened) {
                mDrawerRoot.findViewById(R.id.tabNavigator5).setVisibility(View.VISIBLE);
                tabNavigator5Icon.setImageBitmap(appData.webview5Favicon);
                tabNavigator5Text.setText(appData.webview5PageTitle);
                ++openedBrowserTabsCount;
            } else {
                mDrawerRoot.findViewById(R.id.tabNavigator5).setVisibility(View.GONE);
            }

            // Five is the number of tab rows, so a full set hides the new-tab row.
            if (openedBrowserTabsCount < 5) {
                mDrawerRoot.findViewById(R.id.newTabNavigator).setVisibility(View.VISIBLE);
            } else {
                mDrawerRoot.findViewById(R.id.newTabNavigator).setVisibility(View.GONE);
            }
        } else {
            browserTabsOpener.setImageResource(R.drawable.down_arrow_prime);
            mDrawerRoot.findViewById(R.id.tabNavigator1).setVisibility(View.GONE);
            mDrawerRoot.findViewById(R.id.tabNavigator2).setVisibility(View.GONE);
            mDrawerRoot.findViewById(R.id.tabNavigator3).setVisibility(View.GONE);
            mDrawerRoot.findViewById(R.id.tabNavigator4).setVisibility(View.GONE);
            mDrawerRoot.findViewById(R.id.tabNavigator5).setVisibility(View.GONE);
            mDrawerRoot.findViewById(R.id.newTabNavigator).setVisibility(View.GONE);
        }

        // Redraws the arrow after its image resource changes.
        browserTabsOpener.invalidate();
    }

    /**
     * Closes only when setUp has bound the layout. The list is refreshed either way, so callers
     * that reach here also get an updated tab list.
     */
    final void closeDrawer() {
        if (null != this.mDrawerLayout)
            this.mDrawerLayout.closeDrawer(this.mFragmentContainerView);

        browserSpinnerRefresh();
    }

	/**
	 * Despite the name, visible=true shows items and false hides them. Items whose group id is 100
	 * are left as they are. When hiding, the action bar also drops its custom view and subtitle
	 * and shows the app name.
	 */
	private void hideMenuItems(Menu menu, boolean visible) {
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getGroupId() != 100) {
				menu.getItem(i).setVisible(visible);
			}
		}

		if (! visible) {
			this.getActionBar().setDisplayShowCustomEnabled(false);
			this.getActionBar().setSubtitle(null);
			this.getActionBar().setTitle(R.string.app_name);
		}
	}

    /**
     * Each link in the chain is checked for null, since the activity may have no focused view or
     * window token; in that case nothing happens.
     */
    private void hideSoftKeyboard() {
        if (null != this.appData &&
            null != this.appData.appContext &&
            null != this.mActivity &&
            null != this.mActivity.getCurrentFocus() &&
            null != this.mActivity.getCurrentFocus().getWindowToken()) {

            ((InputMethodManager) this.appData.appContext.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(this.getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

	/**
	 * Looks up the callback lazily on first use, and the cast needs the host activity to be a
	 * MainActivity. If there is no activity yet, the callback stays null and the selection is
	 * dropped without notice.
	 */
	final void selectItem(Integer position)
	{
        if (null == this.myCallback) {
            this.myCallback = (MainActivity) this.getActivity();
        }

        if (null != this.myCallback) {
		    this.myCallback.sendToActivity(position, "onNavigationDrawerItemSelected");
        }
	}

	/**
	 * Resets the action bar to the plain app-name title while the drawer is open.
	 */
	private void showGlobalContextActionBar() {
        ActionBar actionBar = this.getActionBar();

		actionBar.setDisplayShowCustomEnabled(false);
		actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		actionBar.setTitle(R.string.app_name);
		actionBar.setSubtitle(null);
	}

    /**
     * Slides each visible table row in from the right as the drawer opens. A row's offset is width
     * × n × (1 − slideOffset), with n starting at 2 and counting visible rows only. For width 300
     * and slideOffset 0.5, the first visible row sits at 300 and the second at 450; all reach 0
     * when the drawer is fully open. Hidden rows do not advance n. setTranslationX exists only
     * from API 11, so older devices get no motion.
     */
    final void slideAnimation(float slideOffset) {
        TableLayout tableLayout = (TableLayout) mDrawerRoot.findViewById(R.id.navigationElementsTable);
        TableRow tableRow = null;
        int tableRowId = 2;

        for(int i=0; i<tableLayout.getChildCount(); i++) {
            tableRow = (TableRow) tableLayout.getChildAt(i);

            if (tableRow.getVisibility()==View.VISIBLE) {
                if (Build.VERSION.SDK_INT >= 11) {
                    tableRow.setTranslationX((tableLayout.getMeasuredWidth() * tableRowId) - (tableLayout.getMeasuredWidth() * tableRowId * slideOffset));
                }
                tableRowId++;
            }
        }
    }

	/**
	 * Returns 0 until the root view has been laid out.
	 */
	public int getListWidth() {
		return this.mDrawerRoot.getWidth();
	}
	
	/**
	 * Reports false until setUp has supplied the DrawerLayout.
	 */
	public boolean isDrawerOpen() {
		return ((null != this.mDrawerLayout)?this.mDrawerLayout.isDrawerOpen(this.mFragmentContainerView):false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) { 
		super.onActivityCreated(savedInstanceState);

		// Lets this fragment take part in the options menu, which is what triggers
		// onCreateOptionsMenu and onPrepareOptionsMenu here.
		this.setHasOptionsMenu(true);
	}

	@Override
	public boolean onBackPressed() {
		boolean returns = true;

		// Needs setUp to have run. An open drawer consumes the back press and is closed; otherwise
		// the base fragment decides.
		if (this.mDrawerLayout.isDrawerOpen(Gravity.START)) {
			this.closeDrawer();
		} else {
			returns = super.onBackPressed();
		}

		return returns;
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		// Keeps the toggle's indicator in step with rotation and other configuration changes.
		this.mDrawerToggle.onConfigurationChanged(newConfig);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		 
		// appData may already have been set by MyFragment; otherwise it is fetched from the base
		// context.
		if (null == this.appData)
			this.appData = AD.getInstance(this.getActivity().getBaseContext());

		// Read here so that setUp can decide whether to open the drawer on first start.
		this.mUserLearnedDrawer = appData.appPrefs.getBoolean("pref_navdrawer_is_user_learned_drawer_open", ADDef.DEFLT_NAVDRAWER_IS_USER_LEARNED_DRAWER_OPEN);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// The menu is emptied first, so here hideMenuItems acts only through its action-bar reset
		// when items are to be hidden.
		menu.clear();
		if (null != this.mDrawerLayout && this.isDrawerOpen()) {
			this.showGlobalContextActionBar();
		}
        hideMenuItems(menu, (!this.shouldGoInvisible));
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mDrawerRoot = (LinearLayout) inflater.inflate(R.layout.fragment_navigation_drawer, container, false);

        browserTabsOpener = (ImageView) mDrawerRoot.findViewById(R.id.browserTabsOpener);
        browserTabsOpener.setOnClickListener(new BrowserTabsOpenerClickListener(this));

        tabNavigator1Icon = (ImageView) mDrawerRoot.findViewById(R.id.tabNavigator1Icon);
        tabNavigator2Icon = (ImageView) mDrawerRoot.findViewById(R.id.tabNavigator2Icon);
        tabNavigator3Icon = (ImageView) mDrawerRoot.findViewById(R.id.tabNavigator3Icon);
        tabNavigator4Icon = (ImageView) mDrawerRoot.findViewById(R.id.tabNavigator4Icon);
        tabNavigator5Icon = (ImageView) mDrawerRoot.findViewById(R.id.tabNavigator5Icon);

        tabNavigator1Text = (TextView) mDrawerRoot.findViewById(R.id.tabNavigator1Text);
        tabNavigator2Text = (TextView) mDrawerRoot.findViewById(R.id.tabNavigator2Text);
        tabNavigator3Text = (TextView) mDrawerRoot.findViewById(R.id.tabNavigator3Text);
        tabNavigator4Text = (TextView) mDrawerRoot.findViewById(R.id.tabNavigator4Text);
        tabNavigator5Text = (TextView) mDrawerRoot.findViewById(R.id.tabNavigator5Text);

        // Must come after the lookups above, since the refresh writes to the cached icon, text and
        // arrow views.
        browserSpinnerRefresh();

        // Each row gets its own listener holding this fragment, which it calls back through
        // selectItem, closeDrawer and browserSpinnerRefresh.
        mDrawerRoot.findViewById(R.id.browserNavigator).setOnClickListener(new MainBrowserClickListener(this));
        mDrawerRoot.findViewById(R.id.downloaderNavigator).setOnClickListener(new DownloaderClickListener(this));
        mDrawerRoot.findViewById(R.id.fileManagerNavigator).setOnClickListener(new FileManagerClickListener(this));
        mDrawerRoot.findViewById(R.id.musicPlayerNavigator).setOnClickListener(new MusicPlayerClickListener(this));
        mDrawerRoot.findViewById(R.id.videoPlayerNavigator).setOnClickListener(new VideoPlayerClickListener(this));
        mDrawerRoot.findViewById(R.id.tabNavigator1).setOnClickListener(new BrowserTab1ClickListener(this));
        mDrawerRoot.findViewById(R.id.tabNavigator2).setOnClickListener(new BrowserTab2ClickListener(this));
        mDrawerRoot.findViewById(R.id.tabNavigator3).setOnClickListener(new BrowserTab3ClickListener(this));
        mDrawerRoot.findViewById(R.id.tabNavigator4).setOnClickListener(new BrowserTab4ClickListener(this));
        mDrawerRoot.findViewById(R.id.tabNavigator5).setOnClickListener(new BrowserTab5ClickListener(this));
        mDrawerRoot.findViewById(R.id.tabNavigator1Close).setOnClickListener(new BrowserTab1CloseClickListener(this));
        mDrawerRoot.findViewById(R.id.tabNavigator2Close).setOnClickListener(new BrowserTab2CloseClickListener(this));
        mDrawerRoot.findViewById(R.id.tabNavigator3Close).setOnClickListener(new BrowserTab3CloseClickListener(this));
        mDrawerRoot.findViewById(R.id.tabNavigator4Close).setOnClickListener(new BrowserTab4CloseClickListener(this));
        mDrawerRoot.findViewById(R.id.tabNavigator5Close).setOnClickListener(new BrowserTab5CloseClickListener(this));
        mDrawerRoot.findViewById(R.id.newTabNavigator).setOnClickListener(new NewBrowserTabClickListener(this));
        ((LinearLayout) mDrawerRoot.findViewById(R.id.bottom_menu_settings)).setOnClickListener(new SettingsClickListener(this));
        ((LinearLayout) mDrawerRoot.findViewById(R.id.bottom_menu_help)).setOnClickListener(new HelpClickListener(this));

		return this.mDrawerRoot;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        boolean returns = false;

		// The toggle handles the drawer icon first; any other item falls through to the base
		// class.
		if (this.mDrawerToggle.onOptionsItemSelected(item))
        {
            returns = true;
        }
        else
        {
            returns = super.onOptionsItemSelected(item);
        }

		return returns;
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
        // Runs on each menu preparation, so the hide rule and keyboard dismissal are reapplied
        // every time the menu is prepared.
        hideMenuItems(menu, (!this.shouldGoInvisible));
        this.hideSoftKeyboard();
		super.onPrepareOptionsMenu(menu);
	}

    @Override
    public void onResume() {
        // Only while the base class reports the fragment as not yet initialized does it send the
        // activity the "fragmentLoadedVideo" message with a null payload.
        if (! this.initialized)
        {
            if (null == this.myCallback)
                this.myCallback = (MainActivity) this.getActivity();

            if (null != this.myCallback) this.myCallback.sendToActivity(null, "fragmentLoadedVideo");
        }

        super.onResume();
    }

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Adds no state of its own to the saved bundle.
		super.onSaveInstanceState(outState);
	}

	/**
	 * Dispatches by method-name string. An unknown or null name does nothing, and the result is
	 * always null. "openNavigationDrawer" needs setUp to have bound the layout.
	 */
	@Override
	public Object sendToFragment(Object data, String methodName) {
		
		if (null != methodName) {
			if (methodName.equals("navigationFaviconAndTitleUpdate")) {
				this.browserSpinnerRefresh();
            }

			if (methodName.equals("openNavigationDrawer")) {
				this.mDrawerLayout.openDrawer(this.mFragmentContainerView);
            }
		}
		
		return null;
	}
	
	/**
	 * Binds the drawer to the activity. fragmentId locates the drawer's container, which
	 * closeDrawer, isDrawerOpen and the open calls all target. Needs mActivity and appData already
	 * set.
	 */
	public void setUp(int fragmentId, DrawerLayout drawerLayout) {
        this.mFragmentContainerView = this.mActivity.findViewById(fragmentId);
        this.mDrawerLayout = drawerLayout;
        
        this.mDrawerLayout.setScrimColor(this.appData.appRes.getColor(R.color.c_ld_navigation_shadow_color));

        Toolbar toolbar = (Toolbar) mActivity.findViewById(R.id.toolbar_id);

        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setTitle(R.string.app_name);
        actionBar.setSubtitle(null);
        
        this.mDrawerToggle = new NavigationDrawerToggle(this, this.mActivity, this.mDrawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close);
        
        // On first start, as recorded by the preference, the drawer opens at once, and
        // shouldGoInvisible makes later menu passes hide the options items.
        if (!this.mUserLearnedDrawer) {
        	this.mDrawerLayout.openDrawer(this.mFragmentContainerView);
        	this.shouldGoInvisible = true;
        }

        // Queues the task on the layout's message queue, so it runs after the current work rather
        // than inside setUp. setDrawerListener then routes slide and open/close events to the
        // toggle.
        this.mDrawerLayout.post(new DrawerPostTask(this));
        this.mDrawerLayout.setDrawerListener(this.mDrawerToggle);
        this.mDrawerToggle.setDrawerIndicatorEnabled(true);
        // syncState aligns the indicator with whether the drawer is currently open, which matters
        // when it was just opened above.
        this.mDrawerToggle.syncState();
    }

	/**
	 * Ignores every observable notification.
	 */
	@Override
	public void update(Observable observable, Object data) {		
	}
	
}
