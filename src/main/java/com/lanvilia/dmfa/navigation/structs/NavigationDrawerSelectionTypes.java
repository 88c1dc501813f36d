/*
 * Integer codes for navigation drawer choices passed to selectItem: the main areas, five browser
 * tabs with a close code each, a new-tab code and two bottom entries.
 */
package com.lanvilia.dmfa.navigation.structs;

public class NavigationDrawerSelectionTypes
{
	public final static int main_browser = 0;
	public final static int sub_browser_tab_1 = 1;
	public final static int sub_browser_tab_2 = 2;
	public final static int sub_browser_tab_3 = 3;
	public final static int sub_browser_tab_4 = 4;
	public final static int sub_browser_tab_5 = 5;
	public final static int sub_browser_new_tab = 6;
	public final static int main_downloader = 7;
	public final static int main_file_manager = 8;
	public final static int main_music_player = 9;
	public final static int main_video_player = 10;
	/**
	 * Each close code is its tab's code plus 10; for example, tab 3 is 3 and its close code is 13.
	 */
	public final static int sub_browser_tab_1_close = 11;
	public final static int sub_browser_tab_2_close = 12;
	public final static int sub_browser_tab_3_close = 13;
	public final static int sub_browser_tab_4_close = 14;
	public final static int sub_browser_tab_5_close = 15;
	public final static int bottom_help = 16;
	public final static int bottom_options = 17;
}
