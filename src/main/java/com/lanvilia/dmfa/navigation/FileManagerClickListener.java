/*
 * Click handler that selects main_file_manager (code 8) in the navigation drawer and then closes
 * the drawer.
 */
package com.lanvilia.dmfa.navigation;

import android.view.View;

import com.lanvilia.dmfa.navigation.structs.NavigationDrawerSelectionTypes;

class FileManagerClickListener implements View.OnClickListener
{
    final NavigationDrawerFragment drawerFragment;

    FileManagerClickListener(NavigationDrawerFragment nav)
    {
        this.drawerFragment = nav;
    }

    @Override
    public void onClick(View view)
    {
        drawerFragment.selectItem(NavigationDrawerSelectionTypes.main_file_manager);
        drawerFragment.closeDrawer();
    }
}
