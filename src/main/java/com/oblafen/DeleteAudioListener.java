/*
 * Re-record button: deletes the current recording file when there is one, then starts a new
 * recording.
 */
package com.oblafen;

import android.content.DialogInterface;
import android.util.Log;

import java.io.File;

class DeleteAudioListener implements DialogInterface.OnClickListener
{
    final MainActivity activity;

    DeleteAudioListener( MainActivity mainActivity )
    {
        activity = mainActivity;
    }

    @Override
    public void onClick( DialogInterface dialog, int which )
    {
        dialog.dismiss( );
        if (activity.audioPath != null) {
            File file = new File( activity.audioPath );
            if (file.exists( )) {
                file.delete( );
                Log.d( "onClickStopAudio", "re_record_audio: file removed: " + file.getAbsolutePath( ) );
            }
        }
        // Recording starts after the delete, so the old file is gone before a new one is written,
        // even if the path is the same.
        activity.startAudioRecording( );
    }
}
