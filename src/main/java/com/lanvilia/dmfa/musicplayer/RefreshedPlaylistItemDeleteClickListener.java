package com.lanvilia.dmfa.musicplayer;

import android.view.View;

class RefreshedPlaylistItemDeleteClickListener implements android.view.View.OnClickListener {

    final MusicPlayerFragment fragment;

    RefreshedPlaylistItemDeleteClickListener(MusicPlayerFragment fragment) {
        super();
        this.fragment = fragment;
    }

    public void onClick(View v) {
        int pos = ((Integer)v.getTag()).intValue();
        fragment.removeFromPlayList(pos);
    }
}
