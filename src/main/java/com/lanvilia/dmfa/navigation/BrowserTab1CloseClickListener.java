/*
 * Handles a tap on the first tab's close control. It sends the close selection through the
 * fragment, then redraws the tab list while the drawer stays open.
 */
package com.lanvilia.dmfa.navigation;

import android.view.View;

import com.lanvilia.dmfa.navigation.structs.NavigationDrawerSelectionTypes;

class BrowserTab1CloseClickListener implements View.OnClickListener
{
    final NavigationDrawerFragment drawerFragment;

    BrowserTab1CloseClickListener(NavigationDrawerFragment nav)
    {
        this.drawerFragment = nav;
    }

    @Override
    public void onClick(View view)
    {
        drawerFragment.selectItem(NavigationDrawerSelectionTypes.sub_browser_tab_1_close);
        drawerFragment.browserSpinnerRefresh();
    }
}
