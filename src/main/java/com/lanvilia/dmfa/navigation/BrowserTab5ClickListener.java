/*
 * Handles a tap on the fifth tab row. It sends that tab's selection through the fragment, closes
 * the drawer and then redraws the tab list of the drawer.
 */
package com.lanvilia.dmfa.navigation;

import android.view.View;

import com.lanvilia.dmfa.navigation.structs.NavigationDrawerSelectionTypes;

class BrowserTab5ClickListener implements View.OnClickListener
{
    final NavigationDrawerFragment drawerFragment;

    BrowserTab5ClickListener(NavigationDrawerFragment nav)
    {
        this.drawerFragment = nav;
    }

    @Override
    public void onClick(View view)
    {
        drawerFragment.selectItem(NavigationDrawerSelectionTypes.sub_browser_tab_5);
        drawerFragment.closeDrawer();
        drawerFragment.browserSpinnerRefresh();
    }
}
