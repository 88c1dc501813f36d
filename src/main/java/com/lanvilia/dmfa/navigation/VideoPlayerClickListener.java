/*
 * Click handler that selects main_video_player (code 10) in the navigation drawer and then closes
 * the drawer.
 */
package com.lanvilia.dmfa.navigation;

import android.view.View;

import com.lanvilia.dmfa.navigation.structs.NavigationDrawerSelectionTypes;

class VideoPlayerClickListener implements View.OnClickListener
{
    final NavigationDrawerFragment drawerFragment;

    VideoPlayerClickListener(NavigationDrawerFragment nav)
    {
        this.drawerFragment = nav;
    }

    @Override
    public void onClick(View view)
    {
        drawerFragment.selectItem(NavigationDrawerSelectionTypes.main_video_player);
        drawerFragment.closeDrawer();
    }
}
