/*
 * Service connection used when MainActivity binds the GPS service. On connect it takes the service
 * out of the LocalBinder and puts it in the activity's gpsService field, and on disconnect it
 * clears that field.
 */
package com.oblafen;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

/**
 * Keeps the activity's gpsService in step with the bound service: set on connect, cleared on
 * disconnect.
 */
class GpsServiceConnection implements ServiceConnection
{
    final MainActivity activity;
    GpsServiceConnection( MainActivity mainActivity )
    {
        activity = mainActivity;
    }
    
    @Override
    public void onServiceConnected( ComponentName className, IBinder service )
    {
        Log.d( "MainActivity", "onServiceConnected" );
        // The binder must be a LocalBinder, or the cast throws ClassCastException.
        LocalBinder binder = (LocalBinder) service;
        // From here on the activity calls the service directly.
        activity.gpsService = binder.getService( );
    }
    
    @Override
    public void onServiceDisconnected( ComponentName arg0 )
    {
        Log.d( "MainActivity", "onServiceDisconnected" );
        // Callers must null-check gpsService, since it is reset whenever the service goes away.
        activity.gpsService = null;
    }
}
