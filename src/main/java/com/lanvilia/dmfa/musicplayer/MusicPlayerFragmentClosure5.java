package com.lanvilia.dmfa.musicplayer;

import android.view.View;

class MusicPlayerFragmentClosure5 implements android.view.View.OnClickListener {

    final MusicPlayerFragment fragment;

    MusicPlayerFragmentClosure5(MusicPlayerFragment musicplayerfragment) {
        super();
        fragment = musicplayerfragment;
    }

    public void onClick(View v) {
        int pos = ((Integer)v.getTag()).intValue();
        fragment.removeFromPlayList(pos);
    }
}
