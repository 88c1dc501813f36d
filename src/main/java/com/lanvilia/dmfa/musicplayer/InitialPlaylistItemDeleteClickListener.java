/*
 * Handles a tap on a row's delete control by passing the Integer index in the view's tag to
 * removeFromPlayList.
 */
package com.lanvilia.dmfa.musicplayer;

import android.view.View;

class InitialPlaylistItemDeleteClickListener implements android.view.View.OnClickListener {

    final MusicPlayerFragment fragment;

    InitialPlaylistItemDeleteClickListener(MusicPlayerFragment fragment) {
        super();
        this.fragment = fragment;
    }

    public void onClick(View v) {
        fragment.removeFromPlayList(((Integer)v.getTag()).intValue());
    }
}
