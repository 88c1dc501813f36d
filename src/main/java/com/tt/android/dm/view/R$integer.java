/*
 * Integer resource identifiers exposed as static constants, to be resolved into values through the
 * platform resource API.
 */
package com.tt.android.dm.view;

public final class R$integer {
    public static final int abc_max_action_buttons = 0x7f0c0000;
    public static final int ga_dispatchPeriod = 0x7f0c0001;
    public static final int ga_sessionTimeout = 0x7f0c0002;
    public static final int google_play_services_version = 0x7f0c0003;
}
