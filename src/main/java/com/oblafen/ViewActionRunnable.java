/*
 * Starts the main page's tracking: connects the activity's Google API client, reports the activity
 * start to Google Analytics, then starts an App Indexing view action on the client.
 */
package com.oblafen;

import android.net.Uri;

import com.google.android.gms.appindexing.Action;

class ViewActionRunnable implements Runnable
{
    final MainActivity context;
    final MainActivity activity;
    
    ViewActionRunnable( MainActivity mainActivity, MainActivity main )
    {
        activity = mainActivity;
        context = main;
    }

    @Override
    public void run( )
    {
        // The client calls are skipped when there is no client.
        if (activity.googleClient != null) {
            activity.googleClient.connect( );
        }
        // Analytics reporting runs even when there is no client; it uses the second constructor
        // argument as its context, while the client comes from the first.
        com.google.android.gms.analytics.GoogleAnalytics.getInstance( context )
            .reportActivityStart( context );

        Action viewAction =
            Action.newAction( "http://schema.org/ViewAction",
                "Main Page",
                Uri.parse( "http://host/path" ), Uri.parse( "android-app://com.oblafen/http/host/path" ) );
        // The action is started only on a client that connect was called on just above.
        if (activity.googleClient != null) {
            com.google.android.gms.appindexing.AppIndex.AppIndexApi.start( activity.googleClient, viewAction );
        }
    }
}
