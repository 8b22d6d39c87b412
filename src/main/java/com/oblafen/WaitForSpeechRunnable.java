/*
 * Waits for text-to-speech to finish, then starts audio recording.
 */
package com.oblafen;

class WaitForSpeechRunnable implements Runnable
{
    final MainActivity activity;

    WaitForSpeechRunnable( MainActivity mainActivity )
    {
        activity = mainActivity;
    }

    @Override
    public void run( )
    {
        int count = 0;
        // Polls at most 30 times at 200 ms, about 6 seconds; recording starts once speech stops,
        // once the limit is reached, or at once when there is no speech engine.
        while (count++ < 30 && activity.textToSpeech != null && activity.textToSpeech.isSpeaking( )) {

            try {
                Thread.sleep( 200 );
            } catch (InterruptedException e) {
                // An interrupt is only printed, and the loop keeps polling.
                e.printStackTrace( );
            }
        }
        activity.startAudioRecording( );
    }
}
