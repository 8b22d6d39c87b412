/*
 * Sends local data to the server in the background: cameras first, then comments, errors and
 * tracks, after the network check and the host name update. When offline it shows a toast saying
 * the sync will happen later and returns null; a cancel or any exception also gives null, while a
 * full run gives 1. The callback gets that result in onPostExecute.
 */
package com.oblafen.tasks;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.oblafen.CameraDao;
import com.oblafen.CommDatasource;
import com.oblafen.MainActivity;
import com.oblafen.PostErrorDao;
import com.oblafen.R;
import com.oblafen.RadarApi;
import com.oblafen.RadarCamera;
import com.oblafen.SettingsDialog;
import com.oblafen.TrackDatasource;

public class SynchronizeDataTask extends AsyncTask<Void, Integer, Integer> {
	
	private Context context;
	private Callback callback;
	private Dialog dialog = null;
	private CameraDao store;
	private CommDatasource commentStore;
	private PostErrorDao errorStore;
	private TrackDatasource trackStore;
	private RadarCamera camera = null;
	private Activity activity;
	
	public SynchronizeDataTask(Activity activity, CameraDao store, CommDatasource commentStore, PostErrorDao errorStore, TrackDatasource trackStore,
			Dialog dialog, ProgressDialog progress, Callback callback) {
       context = activity.getApplicationContext();
       this.callback = callback;
       this.store = store;
       this.commentStore = commentStore;
       this.errorStore = errorStore;
       this.trackStore = trackStore;
       this.dialog = dialog;
       this.activity = activity;
    }
	
	@Override
	protected void onPostExecute(Integer result) {
		super.onPostExecute(result);
		
		if(callback != null) {
			callback.onResult(result);
		}
	}
	
	@Override
	protected Integer doInBackground(Void... params) {
	   android.util.Log.d("SynchronizeDataTask","Start executing");
	   try {
		   String networkError = MainActivity.checkNetworkError(context);
		   
		   // No onProgressUpdate is overridden here, so these progress calls change nothing on
		   // screen.
		   this.publishProgress(1);
		   
		   if(networkError != null) {
			   String newnetworkError = String.format(context.getString(R.string.synchronize_will_do_later), networkError);
			   RadarApi.showToast(activity, newnetworkError, Toast.LENGTH_LONG);
			   
			   return null;
		   }
		   
		   if(isCancelled()) {
		      return null;
		   }
           // Runs before any publishing call in this task.
           MainActivity.updateHostname(context);
		   int published = RadarApi.publishCameras(activity, context, store);
			if(published > 0) {
				// The published count is only logged, at error level, with no toast.
				android.util.Log.e("SynchronizeDataTask",String.format(context.getString(R.string.cameras_published), String.valueOf(published)));
				this.publishProgress(0);
			}
		   

           SettingsDialog.checkVerification(context);
		   
		   RadarApi.publishComments(this.store, this.commentStore);
		   RadarApi.publishErrors(this.errorStore);
		   RadarApi.publishTracks(this.trackStore);
		   
		   return 1;		   
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
            android.util.Log.d("SynchronizeDataTask", "End executing");
        }
		return null;
	}		

}
