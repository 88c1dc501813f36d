/*
 * Handles a tap on the settings entry at the bottom of the drawer. It sends the options selection
 * through the fragment, then closes the drawer.
 */
package com.lanvilia.dmfa.navigation;

import android.view.View;

import com.lanvilia.dmfa.navigation.structs.NavigationDrawerSelectionTypes;

class SettingsClickListener implements View.OnClickListener
{
    final NavigationDrawerFragment drawerFragment;

    SettingsClickListener(NavigationDrawerFragment nav)
    {
        this.drawerFragment = nav;
    }

    @Override
    public void onClick(View view)
    {
        drawerFragment.selectItem(NavigationDrawerSelectionTypes.bottom_options);
        drawerFragment.closeDrawer();
    }
}
