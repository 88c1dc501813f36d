/*
 * Values for repeat, shuffle and player state, each pair kept in its own app data field.
 */
package com.lanvilia.dmfa.musicplayer.structs;

public enum PlayModeTypes {
    repeat_on,
	repeat_off,
	shuffle_on,
	shuffle_off,
	player_playing,
	player_paused
}
