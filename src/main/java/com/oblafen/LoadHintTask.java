/*
 * Background task that asks RadarApi for the last-modified time of the start hint URL and saves it
 * in the application settings.
 */
package com.oblafen;

import android.os.AsyncTask;

class LoadHintTask extends AsyncTask
{
    final StartHintActivity activity;

    LoadHintTask(StartHintActivity a)
    {
        this.activity = a;
    }

    @Override
    protected Object doInBackground(Object[] objects)
    {
        try
        {
            long lastModified = RadarApi.fetchLastModified(StartHintActivity.hintUrl);
            // A time of zero or less is not stored, so the previous value stays. Any exception is
            // only printed, and the task still returns null.
            if (lastModified > 0)
            {
                RadarApplication.settings.setStartHintDateModified(lastModified);
                RadarApplication.settings.save();
            }
        } catch (Exception ex)
        {
            ex.printStackTrace();
        }

        return null;
    }
}
