/*
 * Handles a tap on the new-tab row. It sends the new-tab selection through the fragment, closes
 * the drawer and then redraws the tab list of the drawer.
 */
package com.lanvilia.dmfa.navigation;

import android.view.View;

import com.lanvilia.dmfa.navigation.structs.NavigationDrawerSelectionTypes;

class NewBrowserTabClickListener implements View.OnClickListener
{
    final NavigationDrawerFragment drawerFragment;

    NewBrowserTabClickListener(NavigationDrawerFragment nav)
    {
        this.drawerFragment = nav;
    }

    @Override
    public void onClick(View view)
    {
        drawerFragment.selectItem(NavigationDrawerSelectionTypes.sub_browser_new_tab);
        drawerFragment.closeDrawer();
        drawerFragment.browserSpinnerRefresh();
    }
}
