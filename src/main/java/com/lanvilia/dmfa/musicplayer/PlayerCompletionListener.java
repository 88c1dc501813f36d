/*
 * Chooses and starts the next track when the media player finishes one, but only while the
 * fragment is active, in playing mode and holding a non-empty playlist. With repeat off it either
 * steps to the next index or jumps to a random different one, counts each track in playedCount,
 * and stops calling initPlaylist once that count reaches the playlist size. With repeat on it
 * moves the same way without counting and always starts the next track. A repeat mode that is
 * neither on nor off leaves playback stopped.
 */
package com.lanvilia.dmfa.musicplayer;

import android.media.MediaPlayer;

import com.lanvilia.dmfa.musicplayer.structs.PlayModeTypes;

import java.util.Calendar;
import java.util.Random;

class PlayerCompletionListener implements android.media.MediaPlayer.OnCompletionListener {

    final MusicPlayerFragment fragment;

    PlayerCompletionListener(MusicPlayerFragment fragment) {
        super();
        this.fragment = fragment;
    }

    public void onCompletion(MediaPlayer p) {
        // The size check also keeps every modulo below from dividing by zero.
        if((fragment.appData.playerMode == PlayModeTypes.player_playing) && fragment.isMusicPlayerActive && (fragment.appData.playlist.size() > 0)){
            if(fragment.appData.repeatMode == PlayModeTypes.repeat_off){
                if(fragment.appData.shuffleMode == PlayModeTypes.shuffle_on){
                    // The generator is seeded from the current time on each call; a negative value
                    // is flipped and then reduced into the index range.
                    int randint = new Random(Calendar.getInstance().getTimeInMillis()).nextInt();
                    if(randint < 0) randint = randint * -1;
                    randint = randint % fragment.appData.playlist.size();
                    // A pick equal to the current track is moved one step forward with
                    // wrap-around, e.g. size 3, at position 2, pick 2 becomes 0; with one item it
                    // stays 0.
                    if(randint == fragment.appData.playListPos){
                        randint++;
                        randint = randint % fragment.appData.playlist.size();
                    }
                    fragment.appData.playListPos = randint;
                    fragment.playedCount++;
                }else{
                    // Stepping past the last item is wrapped by the modulo below, e.g. size 4,
                    // position 3 becomes 4 and then 0.
                    fragment.appData.playListPos++;
                    fragment.playedCount++;
                }
                // Java's % keeps the dividend's sign, so the position is made non-negative first.
                if(fragment.appData.playListPos < 0){
                    fragment.appData.playListPos =  (fragment.appData.playListPos * -1);
                }
                fragment.appData.playListPos = fragment.appData.playListPos % fragment.appData.playlist.size();

                // without repeat, stop once every item has been played
                if(fragment.playedCount < fragment.appData.playlist.size()){
                    fragment.initPlaylist();
                }
            }else if(fragment.appData.repeatMode == PlayModeTypes.repeat_on){
                if(fragment.appData.shuffleMode == PlayModeTypes.shuffle_on){
                    int randint = new Random(Calendar.getInstance().getTimeInMillis()).nextInt();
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

                // On this path playedCount is not touched, so playback continues after every
                // track.
                fragment.initPlaylist();
            }
        }
    }
}
