/*
 * Click handler that selects main_downloader (code 7) in the navigation drawer and then closes the
 * drawer.
 */
package com.lanvilia.dmfa.navigation;

import android.view.View;

import com.lanvilia.dmfa.navigation.structs.NavigationDrawerSelectionTypes;

class DownloaderClickListener implements View.OnClickListener
{
    final NavigationDrawerFragment drawerFragment;

    DownloaderClickListener(NavigationDrawerFragment nav)
    {
        this.drawerFragment = nav;
    }

    @Override
    public void onClick(View view)
    {
        drawerFragment.selectItem(NavigationDrawerSelectionTypes.main_downloader);
        drawerFragment.closeDrawer();
    }
}
