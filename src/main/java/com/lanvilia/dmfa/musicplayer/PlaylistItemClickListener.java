/*
 * Plays the tapped playlist row: the Integer index in the view's tag becomes the current position,
 * the fragment starts that track, the mode is set to playing and the options menu is rebuilt.
 */
package com.lanvilia.dmfa.musicplayer;

import android.view.View;

import com.lanvilia.dmfa.musicplayer.structs.PlayModeTypes;

class PlaylistItemClickListener implements android.view.View.OnClickListener {

    final MusicPlayerFragment fragment;

    PlaylistItemClickListener(MusicPlayerFragment fragment) {
        super();
        this.fragment = fragment;
    }

    public void onClick(View v) {
        // A fresh count lets the no-repeat logic play the full list from here.
        fragment.playedCount = 0;
        // Requires a non-empty playlist, because the next line divides by its size.
        fragment.appData.playListPos = ((Integer)v.getTag()).intValue();
        fragment.appData.playListPos = fragment.appData.playListPos % fragment.appData.playlist.size();  // keep position inside the playlist
        fragment.initPlaylist();
        fragment.appData.playerMode = PlayModeTypes.player_playing;
        fragment.mActivity.supportInvalidateOptionsMenu();
    }
}
