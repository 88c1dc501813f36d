/*
 * Flips the stored preference that keeps the drawer's tab list expanded. It reads the current
 * value with its default and writes the negation through AD.applyPrefs. It then redraws so the
 * arrow and rows match. For example, a stored true becomes false and the rows collapse.
 */
package com.lanvilia.dmfa.navigation;

import android.view.View;

import com.lanvilia.dmfa.main.structs.AD;
import com.lanvilia.dmfa.main.structs.ADDef;

class BrowserTabsOpenerClickListener implements View.OnClickListener
{
    final NavigationDrawerFragment drawerFragment;

    BrowserTabsOpenerClickListener(NavigationDrawerFragment nav)
    {
        this.drawerFragment = nav;
    }

    @Override
    public void onClick(View view)
    {
        boolean spinnerOpened = (!drawerFragment.appData.appPrefs.getBoolean("pref_navdrawer_is_browser_tabs_spinner_opened", ADDef.DEFLT_NAVDRAWER_IS_BROWSER_TABS_SPINNER_OPENED));
        AD.applyPrefs(drawerFragment.appData.appPrefs.edit().putBoolean("pref_navdrawer_is_browser_tabs_spinner_opened", spinnerOpened));
        drawerFragment.browserSpinnerRefresh();
    }
}
