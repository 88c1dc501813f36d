/*
 * A Runnable that, when run, syncs the drawer toggle's indicator with the drawer's current open or
 * closed state.
 */
package com.lanvilia.dmfa.navigation;

class DrawerPostTask implements Runnable
{
    final NavigationDrawerFragment drawerFragment;

    DrawerPostTask(NavigationDrawerFragment nav)
    {
        this.drawerFragment = nav;
    }

    @Override
    public void run()
    {
        drawerFragment.mDrawerToggle.syncState();
    }
}
