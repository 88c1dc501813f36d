/*
 * Starts playback as soon as the media player reports that its source is prepared, so a track
 * begins without a separate start call.
 */
package com.lanvilia.dmfa.musicplayer;

import android.media.MediaPlayer;

class PlayerPreparedListener implements android.media.MediaPlayer.OnPreparedListener {

    final MusicPlayerFragment fragment;

    PlayerPreparedListener(MusicPlayerFragment fragment) {
        super();
        this.fragment = fragment;
    }

    public void onPrepared(MediaPlayer mediaplayer) {
        mediaplayer.start();
    }
}
