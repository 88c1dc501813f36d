/*
 * Removes the tapped row's item by handing the Integer index from the view's tag to
 * removeFromPlayList.
 */
package com.lanvilia.dmfa.musicplayer;

import android.view.View;

class RefreshedPlaylistItemDeleteClickListener implements android.view.View.OnClickListener {

    final MusicPlayerFragment fragment;

    RefreshedPlaylistItemDeleteClickListener(MusicPlayerFragment fragment) {
        super();
        this.fragment = fragment;
    }

    public void onClick(View v) {
        fragment.removeFromPlayList(((Integer)v.getTag()).intValue());
    }
}
