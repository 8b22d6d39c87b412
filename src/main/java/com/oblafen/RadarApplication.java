/*
 * Application class that holds the settings and the database helper in static fields, so that
 * activities and the service can read them without a context. It also creates the analytics
 * tracker lazily, at most once.
 */
package com.oblafen;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

public class RadarApplication extends Application {
    public static int launchCount = 0;
    private Tracker tracker;
    /**
     * Synchronized, so concurrent first calls cannot build two trackers.
     */
    public synchronized Tracker getTracker() {
        if (tracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            tracker = analytics.newTracker(R.xml.global_tracker);
            tracker.enableExceptionReporting(true);
            tracker.enableAutoActivityTracking(true);
        }
        return tracker;
    }

    public static RadarDbHelper dataManager = null;
    public static RadarSettings settings = null;


    @Override
    public void onCreate() {
        super.onCreate();
        // Called at startup so that settings and dataManager are set before any activity or the
        // service reads them.
        getSettings();

    }
    
    public synchronized RadarSettings getSettings() {
        if(settings == null) {
            SharedPreferences mPrefs = getSharedPreferences("oblafenPrefs", Context.MODE_PRIVATE);
            settings = new RadarSettings(mPrefs);
            
        }
        // Runs on every call, not only the first, so dataManager is set again each time
        // getSettings is used.
        dataManager = RadarDbHelper.getInstance(getApplicationContext());
         return settings;
    }


}
