/*
 * Click handler that selects sub_browser_tab_3 in the navigation drawer, closes the drawer, and
 * then refreshes the browser spinner.
 */
package com.lanvilia.dmfa.navigation;

import android.view.View;

import com.lanvilia.dmfa.navigation.structs.NavigationDrawerSelectionTypes;

class BrowserTab3ClickListener implements View.OnClickListener
{
    final NavigationDrawerFragment drawerFragment;

    BrowserTab3ClickListener(NavigationDrawerFragment nav)
    {
        this.drawerFragment = nav;
    }

    @Override
    public void onClick(View view)
    {
        drawerFragment.selectItem(NavigationDrawerSelectionTypes.sub_browser_tab_3);
        drawerFragment.closeDrawer();
        drawerFragment.browserSpinnerRefresh();
    }
}
