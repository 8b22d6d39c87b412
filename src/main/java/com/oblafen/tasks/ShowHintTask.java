/*
 * Checks in the background whether the start hint has changed and passes "show" or null to the
 * callback. When offline it makes no request; when the last-modified time fetched for the hint URL
 * is later than the stored start hint date, that time is saved before "show" is returned.
 */
package com.oblafen.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.oblafen.MainActivity;
import com.oblafen.RadarApi;
import com.oblafen.RadarApplication;
import com.oblafen.StartHintActivity;

public class ShowHintTask extends AsyncTask<Void, Void, String> {
	
	private Context context;
	private Callback callback;
	
	public ShowHintTask(Context context, Callback callback) {
		this.context = context;
		this.callback = callback;
	}
		
	@Override
	protected void onPreExecute() {
		super.onPreExecute();

	}	

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		
		if(callback != null) {
			callback.onResult(result);
		}
	}
	
	@Override
	protected String doInBackground(Void... params) {
		String networkError = MainActivity.checkNetworkError(context.getApplicationContext());
		
		if(networkError != null) {
			return null;
		}
		
		// The fetched time is compared as a number, so any value greater than the stored date
		// counts as new.
		long newDatetime = RadarApi.fetchLastModified(StartHintActivity.hintUrl);
		
		if(newDatetime > RadarApplication.settings.getStartHintDate() ) {
			// stored before StartHintActivity reads it, whether or not its own LoadHintTask has run
			RadarApplication.settings.setStartHintDateModified(newDatetime);
			RadarApplication.settings.save();
			return "show";
		}
		
		return null;		
	}
	
}
