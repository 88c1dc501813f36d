/*
 * Handles a tap on the fourth tab's close control. It sends the close selection through the
 * fragment, then redraws the tab list while the drawer stays open.
 */
package com.lanvilia.dmfa.navigation;

import android.view.View;

import com.lanvilia.dmfa.navigation.structs.NavigationDrawerSelectionTypes;

class BrowserTab4CloseClickListener implements View.OnClickListener
{
    final NavigationDrawerFragment drawerFragment;

    BrowserTab4CloseClickListener(NavigationDrawerFragment nav)
    {
        this.drawerFragment = nav;
    }

    @Override
    public void onClick(View view)
    {
        drawerFragment.selectItem(NavigationDrawerSelectionTypes.sub_browser_tab_4_close);
        drawerFragment.browserSpinnerRefresh();
    }
}
