/*
 * Handles a tap on the help entry at the bottom of the drawer. It sends the help selection through
 * the fragment, then closes the drawer.
 */
package com.lanvilia.dmfa.navigation;

import android.view.View;

import com.lanvilia.dmfa.navigation.structs.NavigationDrawerSelectionTypes;

class HelpClickListener implements View.OnClickListener
{
    final NavigationDrawerFragment drawerFragment;

    HelpClickListener(NavigationDrawerFragment nav)
    {
        this.drawerFragment = nav;
    }

    @Override
    public void onClick(View view)
    {
        drawerFragment.selectItem(NavigationDrawerSelectionTypes.bottom_help);
        drawerFragment.closeDrawer();
    }
}
