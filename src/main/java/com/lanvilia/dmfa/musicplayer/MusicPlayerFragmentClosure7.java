package com.lanvilia.dmfa.musicplayer;

import android.view.View;

class MusicPlayerFragmentClosure7 implements android.view.View.OnClickListener {

    final MusicPlayerFragment fragment;

    MusicPlayerFragmentClosure7(MusicPlayerFragment musicplayerfragment) {
        super();
        fragment = musicplayerfragment;
    }

    public void onClick(View v) {
        fragment.playedCount = 0;
        int pos = ((Integer)v.getTag()).intValue();
        fragment.removeFromPlayList(pos);
    }
}
