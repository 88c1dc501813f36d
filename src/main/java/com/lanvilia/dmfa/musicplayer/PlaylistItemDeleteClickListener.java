/*
 * Removes the tapped row's item by its Integer tag index, after resetting playedCount so the
 * no-repeat count starts afresh.
 */
package com.lanvilia.dmfa.musicplayer;

import android.view.View;

class PlaylistItemDeleteClickListener implements android.view.View.OnClickListener {

    final MusicPlayerFragment fragment;

    PlaylistItemDeleteClickListener(MusicPlayerFragment fragment) {
        super();
        this.fragment = fragment;
    }

    public void onClick(View v) {
        fragment.playedCount = 0;
        fragment.removeFromPlayList(((Integer)v.getTag()).intValue());
    }
}
