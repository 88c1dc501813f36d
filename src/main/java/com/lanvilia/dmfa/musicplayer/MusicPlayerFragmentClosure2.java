package com.lanvilia.dmfa.musicplayer;

import android.media.MediaPlayer;

class MusicPlayerFragmentClosure2 implements android.media.MediaPlayer.OnPreparedListener {

    final MusicPlayerFragment fragment;

    MusicPlayerFragmentClosure2(MusicPlayerFragment musicplayerfragment) {
        super();
        fragment = musicplayerfragment;
    }

    public void onPrepared(MediaPlayer mediaplayer) {
        mediaplayer.start();
    }
}
