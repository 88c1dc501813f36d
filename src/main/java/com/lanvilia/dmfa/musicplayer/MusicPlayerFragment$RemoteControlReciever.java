package com.lanvilia.dmfa.musicplayer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import com.lanvilia.dmfa.musicplayer.structs.PlayModeTypes;

import java.util.Calendar;
import java.util.Random;

public class MusicPlayerFragment$RemoteControlReciever extends BroadcastReceiver {

    final MusicPlayerFragment fragment;

    public MusicPlayerFragment$RemoteControlReciever(MusicPlayerFragment musicplayerfragment) {
        super();
        fragment = musicplayerfragment;
    }

    public void onReceive(Context context, Intent intent) {
        if (!Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
            return;
        }
        KeyEvent keyEvent = (KeyEvent) intent
                .getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        if (keyEvent.getAction() != KeyEvent.ACTION_DOWN) {
            return; // one press sends a down and an up event
        }
        if (KeyEvent.KEYCODE_MEDIA_PLAY == keyEvent.getKeyCode() || (KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE == keyEvent.getKeyCode()
                && fragment.appData.playerMode != PlayModeTypes.player_playing)) {
            fragment.playMusic();
        }
        else if (KeyEvent.KEYCODE_MEDIA_PAUSE == keyEvent.getKeyCode() || KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE == keyEvent.getKeyCode()) {
            if(fragment.appData.playlist.size() > 0){
                if( fragment.musicPlayer != null ) fragment.musicPlayer.pause();
            }
            fragment.appData.playerMode = PlayModeTypes.player_paused;
            fragment.mActivity.supportInvalidateOptionsMenu();
        }
        else if (KeyEvent.KEYCODE_MEDIA_NEXT == keyEvent.getKeyCode()) {
            if(fragment.appData.playlist.size() > 0 && fragment.musicPlayer != null){
                if(fragment.appData.shuffleMode == PlayModeTypes.shuffle_on){
                    Random rand = new Random(Calendar.getInstance().getTimeInMillis());
                    int randint = rand.nextInt();
                    if(randint < 0) randint = randint * -1;
                    randint = randint % fragment.appData.playlist.size();
                    if(randint == fragment.appData.playListPos){
                        randint++;
                        randint = randint % fragment.appData.playlist.size();
                    }
                    fragment.appData.playListPos = randint;
                }else{
                    fragment.appData.playListPos++;
                }
                if(fragment.appData.playListPos < 0){
                    fragment.appData.playListPos =  (fragment.appData.playListPos * -1);
                }
                fragment.appData.playListPos = fragment.appData.playListPos % fragment.appData.playlist.size();
                fragment.playedCount = 0;
                fragment.initPlaylist();
                fragment.appData.playerMode = PlayModeTypes.player_playing;
            }
            fragment.mActivity.supportInvalidateOptionsMenu();
        }
        else if (KeyEvent.KEYCODE_MEDIA_PREVIOUS == keyEvent.getKeyCode()) {
            if(fragment.appData.playlist.size() > 0 && fragment.musicPlayer != null){
                if(fragment.appData.shuffleMode == PlayModeTypes.shuffle_on){
                    Random rand = new Random(Calendar.getInstance().getTimeInMillis());
                    int randint = rand.nextInt();
                    if(randint < 0) randint = randint * -1;
                    randint = randint % fragment.appData.playlist.size();
                    if(randint == fragment.appData.playListPos){
                        randint++;
                        randint = randint % fragment.appData.playlist.size();
                    }
                    fragment.appData.playListPos = randint;
                }else{
                    if(fragment.appData.playListPos == 0){
                        fragment.appData.playListPos = fragment.appData.playlist.size() - 1;
                    }else{
                        fragment.appData.playListPos--;
                    }
                }
                if(fragment.appData.playListPos < 0){
                    fragment.appData.playListPos =  (fragment.appData.playListPos * -1);
                }
                fragment.appData.playListPos = fragment.appData.playListPos % fragment.appData.playlist.size();
                fragment.playedCount = 0;
                fragment.initPlaylist();
                fragment.appData.playerMode = PlayModeTypes.player_playing;
            }
            fragment.mActivity.supportInvalidateOptionsMenu();
        }
    }
}
