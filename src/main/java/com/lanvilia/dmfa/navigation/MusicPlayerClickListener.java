/*
 * Click handler that selects main_music_player (code 9) in the navigation drawer and then closes
 * the drawer.
 */
package com.lanvilia.dmfa.navigation;

import android.view.View;

import com.lanvilia.dmfa.navigation.structs.NavigationDrawerSelectionTypes;

class MusicPlayerClickListener implements View.OnClickListener
{
    final NavigationDrawerFragment drawerFragment;

    MusicPlayerClickListener(NavigationDrawerFragment nav)
    {
        this.drawerFragment = nav;
    }

    @Override
    public void onClick(View view)
    {
        drawerFragment.selectItem(NavigationDrawerSelectionTypes.main_music_player);
        drawerFragment.closeDrawer();
    }
}
