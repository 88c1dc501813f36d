/*
 * A drawer toggle that keeps NavigationDrawerFragment in step with the drawer. On the first open
 * it records in preferences that the user has opened the drawer; each open sets shouldGoInvisible
 * and each close clears it, and both rebuild the options menu. Slide offsets are forwarded to the
 * fragment for its animation.
 */
package com.lanvilia.dmfa.navigation;

import android.app.Activity;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.lanvilia.dmfa.main.structs.AD;

class NavigationDrawerToggle extends ActionBarDrawerToggle
{
    final NavigationDrawerFragment drawerFragment;

    NavigationDrawerToggle(NavigationDrawerFragment nav, Activity activity, DrawerLayout drawerLayout, Toolbar toolbar, int openDrawerContentDescRes, int closeDrawerContentDescRes)
    {
        super(activity, drawerLayout, toolbar, openDrawerContentDescRes, closeDrawerContentDescRes);
        this.drawerFragment = nav;
    }

    @Override
    public void onDrawerOpened(View drawerView)
    {
        super.onDrawerOpened(drawerView);
        // The preference is written only on the first open; later opens skip it because the flag
        // is already true.
        if (!drawerFragment.mUserLearnedDrawer) {
            drawerFragment.mUserLearnedDrawer = true;
            AD.applyPrefs(drawerFragment.appData.appPrefs.edit().putBoolean("pref_navdrawer_is_user_learned_drawer_open", true));
        }
        // as setUp does when it opens the drawer: hide the screen's menu items while open
        drawerFragment.shouldGoInvisible = true;
        drawerFragment.browserSpinnerRefresh();
        drawerFragment.getActivity().supportInvalidateOptionsMenu();
    }

    @Override
    public void onDrawerClosed(View drawerView)
    {
        super.onDrawerClosed(drawerView);
        drawerFragment.shouldGoInvisible = false;
        // Rebuilding the options menu after clearing the flag brings the screen's items back.
        drawerFragment.getActivity().supportInvalidateOptionsMenu();
    }

    @Override
    public void onDrawerSlide(View drawerView, float slideOffset)
    {
        super.onDrawerSlide(drawerView, slideOffset);
        // slideOffset runs from 0 when closed to 1 when fully open.
        drawerFragment.slideAnimation(slideOffset);
    }
}
