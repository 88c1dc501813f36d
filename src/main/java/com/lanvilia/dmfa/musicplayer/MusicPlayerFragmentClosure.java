package com.lanvilia.dmfa.musicplayer;

import android.widget.SeekBar;

class MusicPlayerFragmentClosure implements android.widget.SeekBar.OnSeekBarChangeListener {

    final MusicPlayerFragment fragment;

    MusicPlayerFragmentClosure(MusicPlayerFragment musicplayerfragment) {
        super();
        fragment = musicplayerfragment;
    }

    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromuser) {
    }

    public void onStartTrackingTouch(SeekBar seekbar) {
    }

    public void onStopTrackingTouch(SeekBar seekBar) {
        if(fragment.musicPlayer != null)
        {
            fragment.musicPlayer.seekTo(seekBar.getProgress() * 1000);
        }
    }
}
