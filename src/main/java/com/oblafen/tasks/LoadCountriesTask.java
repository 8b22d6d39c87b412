/*
 * Runs RadarApi.loadCountries off the main thread to fill the given CountryDatasource. A status
 * string then goes to the callback on the main thread: the API's own result, or the exception's
 * text if loading threw.
 */
package com.oblafen.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.oblafen.CountryDatasource;
import com.oblafen.RadarApi;

public class LoadCountriesTask extends AsyncTask<Void, Void, String> {
	
	private Context context;
	private Callback callback;
	private CountryDatasource store;
	
	public LoadCountriesTask(Context context, Callback callback, CountryDatasource store) {
		this.context = context;
		this.callback = callback;
		this.store = store;
	}
		
	@Override
	protected void onPreExecute() {
		super.onPreExecute();

	}	

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		
		// With no callback, the countries are still loaded but nothing is reported.
		if(callback != null) {
			// A null result is reported as "ok"; an empty string or any other text is passed on
			// unchanged.
			callback.onResult(result == null ? "ok" : result);
		}
	}
	
	@Override
	protected String doInBackground(Void... params) {
		String result = "";
		try {	
			result = RadarApi.loadCountries(context, this.store);
			
		} catch (Exception e) {
			e.printStackTrace();
			// Failures reach the callback as ordinary strings (exception class and message), not
			// as a separate error path.
			result = e.toString();
		}	
		return result;
	}
	
}
