package com.lanvilia.dmfa.main.structs;

import com.lanvilia.android.dm.browser.R;

/**
 * The values 1 to 3 are theme selectors. The resource id fields hold style resources for each
 * screen kind: normal, fullscreen, splash, dialog and preferences.
 */
public class ThemeTypes
{
    public static int dmfa_apptheme_light                   							= 1;
    public static int dmfa_apptheme_dark                       						= 2;
    public static int dmfa_apptheme_lightwithdarkactionbar   						= 3;

    /**
     * In every group below, all three selector variants resolve to the light style of that group.
     */
    public static int dmfa_apptheme_light_resource_id                      			= R.style.dmfa_apptheme_light;
    public static int dmfa_apptheme_dark_resource_id                       			= R.style.dmfa_apptheme_light;
    public static int dmfa_apptheme_lightwithdarkactionbar_resource_id     			= R.style.dmfa_apptheme_light;

    public static int dmfa_apptheme_fullscreen_light_resource_id                     = R.style.dmfa_apptheme_fullscreen_light;
    public static int dmfa_apptheme_fullscreen_dark_resource_id                      = R.style.dmfa_apptheme_fullscreen_light;
    public static int dmfa_apptheme_fullscreen_lightwithdarkactionbar_resource_id    = R.style.dmfa_apptheme_fullscreen_light;

    public static int dmfa_apptheme_splash_light_resource_id                         = R.style.dmfa_apptheme_splash_light;
    public static int dmfa_apptheme_splash_dark_resource_id                          = R.style.dmfa_apptheme_splash_light;
    public static int dmfa_apptheme_splash_lightwithdarkactionbar_resource_id        = R.style.dmfa_apptheme_splash_light;

    public static int dmfa_apptheme_dialog_light_resource_id                     	= R.style.dmfa_apptheme_dialog_light;
    public static int dmfa_apptheme_dialog_dark_resource_id                      	= R.style.dmfa_apptheme_dialog_light;
    public static int dmfa_apptheme_dialog_lightwithdarkactionbar_resource_id        = R.style.dmfa_apptheme_dialog_light;

    public static int dmfa_apptheme_preferences_light_resource_id                    = R.style.dmfa_apptheme_preferences_light;
    public static int dmfa_apptheme_preferences_dark_resource_id                     = R.style.dmfa_apptheme_preferences_light;
    public static int dmfa_apptheme_preferences_lightwithdarkactionbar_resource_id   = R.style.dmfa_apptheme_preferences_light;

}
