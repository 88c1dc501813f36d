/*
 * Raw resource identifiers as static constants, one per raw file, for opening through the platform
 * resources.
 */
package com.tt.android.dm.view;

public final class R$raw {
    /**
     * The identifiers here are consecutive values.
     */
    public static final int beep = 0x7f060000;
    public static final int external_prefs = 0x7f060001;
    public static final int gtm_analytics = 0x7f060002;
    public static final int home_pages_v1_images_sprite = 0x7f060003;
    public static final int home_pages_v1_images_trans = 0x7f060004;
    public static final int home_pages_v1_index = 0x7f060005;
}
