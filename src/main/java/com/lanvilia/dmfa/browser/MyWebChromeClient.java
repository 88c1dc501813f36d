/*
 * Extends WebChromeClient and implements seven MediaPlayer listener interfaces, with every
 * callback body left empty. Its only effects come from the values returned by onError and onInfo,
 * and from never showing custom views.
 */
package com.lanvilia.dmfa.browser;

import android.media.MediaPlayer;
import android.view.View;
import android.webkit.WebChromeClient;

public class MyWebChromeClient extends WebChromeClient implements android.media.MediaPlayer.OnBufferingUpdateListener, android.media.MediaPlayer.OnCompletionListener, android.media.MediaPlayer.OnErrorListener, android.media.MediaPlayer.OnInfoListener, android.media.MediaPlayer.OnPreparedListener, android.media.MediaPlayer.OnSeekCompleteListener, android.media.MediaPlayer.OnVideoSizeChangedListener {

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {

    }

    @Override
    public void onCompletion(MediaPlayer mp) {

    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning true tells MediaPlayer the error has been handled, so it does not go on to
        // call the completion listener.
        return true;
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        // Returning false reports the info event as not handled.
        return false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {

    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {

    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {

    }

    /**
     * The view is never attached and the callback is never called, so a request for a custom view,
     * such as full-screen video, shows nothing.
     */
    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {

    }

    @Override
    public void onHideCustomView() {

    }

}
