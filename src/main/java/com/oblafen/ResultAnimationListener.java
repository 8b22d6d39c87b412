/*
 * Ends a result animation by switching view visibility: one view is hidden, one is shown, and one
 * is shown only when speech is enabled in the settings. Any of the three may be null and is then
 * skipped. If a new radar marker is still pending, audio recording is stopped through the
 * activity.
 */
package com.oblafen;

import android.util.Log;
import android.view.View;
import android.view.animation.Animation;

class ResultAnimationListener implements Animation.AnimationListener
{
    final View shownView;
    final View hiddenView;
    final View toggledView;
    final MainActivity activity;
    
    ResultAnimationListener( MainActivity mainActivity, View hiddenView, View toggledView, View shownView )
    {
        activity = mainActivity;
        this.hiddenView = hiddenView;
        this.toggledView = toggledView;
        this.shownView = shownView;
    }
    
    @Override
    public void onAnimationStart( Animation animation )
    {
    }
    
    @Override
    public void onAnimationRepeat( Animation animation )
    {
    }
    
    @Override
    public void onAnimationEnd( Animation animation )
    {
        Log.d( "onClickNewRadarOk", "ANIMATION END!" );
        
        if (hiddenView != null) {
            hiddenView.setVisibility( View.GONE );
        }
        
        if (toggledView != null) {
            if (RadarApplication.settings.isUseSpeech( )) {
                toggledView.setVisibility( View.VISIBLE );
            } else {
                toggledView.setVisibility( View.GONE );
            }
        }
        
        if (shownView != null) {
            shownView.setVisibility( View.VISIBLE );
        }
        
        if (MainActivity.newRadarMarker != null) {
            // null is passed as the view, so onClickStopAudio has to work without a clicked view.
            activity.onClickStopAudio( null );
        }
    }
}
