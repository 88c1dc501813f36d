/*
 * Handles a tap on the fifth tab's close control. It sends the close selection through the
 * fragment, then redraws the tab list while the drawer stays open.
 */
package com.lanvilia.dmfa.navigation;

import android.view.View;

import com.lanvilia.dmfa.navigation.structs.NavigationDrawerSelectionTypes;

class BrowserTab5CloseClickListener implements View.OnClickListener
{
    final NavigationDrawerFragment drawerFragment;

    BrowserTab5CloseClickListener(NavigationDrawerFragment nav)
    {
        this.drawerFragment = nav;
    }

    @Override
    public void onClick(View view)
    {
        drawerFragment.selectItem(NavigationDrawerSelectionTypes.sub_browser_tab_5_close);
        drawerFragment.browserSpinnerRefresh();
    }
}
