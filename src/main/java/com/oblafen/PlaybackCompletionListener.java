/*
 * Clears the activity's media player reference when playback finishes on the player this listener
 * was made for.
 */
package com.oblafen;

import android.media.MediaPlayer;
import android.util.Log;

class PlaybackCompletionListener implements MediaPlayer.OnCompletionListener
{
    final MediaPlayer player;
    final MainActivity activity;

    PlaybackCompletionListener( MainActivity mainActivity, MediaPlayer mediaPlayer )
    {
        activity = mainActivity;
        player = mediaPlayer;
    }

    @Override
    public void onCompletion( MediaPlayer mp )
    {
        activity.playerLock.lock( );
        // Compared under playerLock, so a player started since then and now stored in mediaPlayer
        // is not dropped by an older player's completion.
        if (player == activity.mediaPlayer) {
            Log.d( "playLastStoredAudio", "resetting link to mediaplayer!" );
            activity.mediaPlayer = null;
        }
        activity.playerLock.unlock( );
    }
}
