/*
 * Seeks the fragment's media player only when the user lets go of the seek bar, so a drag causes
 * one jump rather than one per progress change.
 */
package com.lanvilia.dmfa.musicplayer;

import android.widget.SeekBar;

class PlayerSeekBarChangeListener implements android.widget.SeekBar.OnSeekBarChangeListener {

    final MusicPlayerFragment fragment;

    PlayerSeekBarChangeListener(MusicPlayerFragment fragment) {
        super();
        this.fragment = fragment;
    }

    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromuser) {
    }

    public void onStartTrackingTouch(SeekBar seekbar) {
    }

    public void onStopTrackingTouch(SeekBar seekBar) {
        if(fragment.musicPlayer != null)
        {
            // seekTo takes milliseconds, so progress counts seconds, e.g. progress 90 seeks to
            // 90000.
            fragment.musicPlayer.seekTo(seekBar.getProgress() * 1000);
        }
    }
}
