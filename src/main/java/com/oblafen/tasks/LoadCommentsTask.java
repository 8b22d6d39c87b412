/*
 * Shows a camera's comments in its dialog: first those stored locally, then, after pending local
 * data is sent, the ones the server returns for that camera. doInBackground fills the comments
 * HTML and the error text, which onProgressUpdate and onPostExecute read on the UI thread to fill
 * the dialog's comment view. It shows the stored comments at once through publishProgress, then
 * publishes local comments, errors and tracks, requests the camera's comments, saves each one and
 * rebuilds the HTML. The result is the number of comments saved, or null on early exits; only a
 * set error makes onPostExecute show the load button again.
 */
package com.oblafen.tasks;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.oblafen.CommDatasource;
import com.oblafen.MainActivity;
import com.oblafen.Comment;
import com.oblafen.PostErrorDao;
import com.oblafen.R;
import com.oblafen.RadarApi;
import com.oblafen.RadarCamera;
import com.oblafen.CameraDao;
import com.oblafen.TrackDatasource;

import java.net.URLEncoder;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoadCommentsTask extends AsyncTask<Void, Integer, Integer> {
	
	private Context context;
	private Callback callback;
	private Dialog dialog = null;
	private CameraDao store;
	private CommDatasource commentStore;
	private PostErrorDao errorStore;
	private TrackDatasource trackStore;
    private RadarCamera camera = null;
    
    /**
     * A non-null error makes onPostExecute show it as a toast and leave the load-comments button
     * visible for another try.
     */
    String error = null;
    /**
     * HTML built from the local comment store; doInBackground turns a null from buildHtml into an
     * empty string.
     */
    String comments = "";
    
	
	public LoadCommentsTask(Context ctx, RadarCamera camera, CameraDao store, CommDatasource commentStore, PostErrorDao errorStore, TrackDatasource trackStore,
			Dialog dialog, Callback callback) {
       this.context = ctx;
       this.callback = callback;
       this.store = store;
       this.commentStore = commentStore;
       this.errorStore = errorStore;
       this.trackStore = trackStore;
       this.dialog = dialog;
       this.camera = camera;
}
	
	
	@Override
	protected void onPostExecute(Integer result) {
		
		try {
			if(dialog != null) {
				// The web-loading area is hidden whatever the outcome.
				LinearLayout layWeb = (LinearLayout)dialog.findViewById(R.id.w_camera_lay_web);
				if(layWeb != null) {
					layWeb.setVisibility(View.GONE);
				}
				
				
				if(error != null) {
					TextView tvComm =(TextView) dialog.findViewById(R.id.w_camera_all_comments);
					if(tvComm != null) {
						tvComm.setText(Html.fromHtml(comments == null ? "" : comments));
					}				

					Toast.makeText(context, error, Toast.LENGTH_SHORT).show();
					
					Button btnLoadComments = (Button)dialog.findViewById(R.id.w_camera_btn_loadcomments);
					if(btnLoadComments != null) {
						btnLoadComments.setVisibility(View.VISIBLE);
					}
				}
				else {
					TextView tvComm =(TextView) dialog.findViewById(R.id.w_camera_all_comments);
					if(tvComm != null) {
						tvComm.setText(Html.fromHtml(comments));
					}				
					
					// Without an error the button is hidden, even for a null result such as an
					// empty server list.
					Button btnLoadComments = (Button)dialog.findViewById(R.id.w_camera_btn_loadcomments);
					if(btnLoadComments != null) {
						btnLoadComments.setVisibility(View.GONE);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		if(callback != null) {
			callback.onResult(result);
		}
	}
	
	@Override
	protected void onProgressUpdate(Integer... values) {
		
		try {
			if(comments != null && dialog != null) {
				TextView tvComm =(TextView) dialog.findViewById(R.id.w_camera_all_comments);
				if(tvComm != null) {
					tvComm.setText(Html.fromHtml(comments == null ? "" : comments));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected Integer doInBackground(Void... params) {
	   int imported = 0;
	   try {
		   // The network state is read before the local comments are shown but acted on only after
		   // them, so stored comments appear even when offline.
		   String networkError = MainActivity.checkNetworkError(context);
		   
		   // A missing store returns null with no error, so the dialog shows this text and hides
		   // the button.
		   if(commentStore == null) {
			   comments = "No access to comment database.";
			   return null;
		   }
		   
		   comments = commentStore.buildHtml(camera.getCameraId());
		   if(comments == null) {
			   comments = "";
		   }
		   
		   // Shows the locally stored comments before any network work.
		   this.publishProgress(1);
		   
		   if(networkError != null) {
			   error = networkError;
			   return null;
		   }
		   
		   if(isCancelled()) {
		      return null;
		   }
		   
		   // Pending local data goes out first, and the HTML is then rebuilt from the store.
		   RadarApi.publishComments(this.store, this.commentStore);
		   
		   RadarApi.publishErrors(this.errorStore);
		   
		   RadarApi.publishTracks(this.trackStore);

		   comments = commentStore.buildHtml(camera.getCameraId());
		   if(comments == null) {
			   comments = "";
		   }
		   
		   String url = "http://" + RadarApi.host + "/radar/json?m=SHOWCOMMENTS";
			
		   url += "&camid=" + camera.getCameraId(); 
		 	
		 	// A stored last-modified date is formatted to minutes, URL-encoded and sent as date;
		 	// without one the parameter is left out.
		 	Date lastModifiedTime = commentStore.getLastModified(camera.getCameraId());
			if(lastModifiedTime != null) {
				url += "&date=" + URLEncoder.encode(RadarApi.formatDateMinutes(lastModifiedTime));
			}		   
		   		   
		   String ss = RadarApi.httpGet(url);
		   
		   if(ss == null) {
			   error = context.getString(R.string.no_connection_to_site);
			   return null;
		   }
		   
		   JSONObject jObj;
		 	try {
		 		jObj = new JSONObject(ss);
		 		String errorMessage = null;
		 		// A non-empty error field ends the task with that text as the error.
		 		if(jObj.has("error")) {
		 			errorMessage = jObj.getString("error");
		 		}
		 		
		 		if(errorMessage != null && errorMessage.length() > 0) {
		 			error = errorMessage;
		 			return null;
		 		}
		 		
		 		if(jObj.has("comments")) {
		 			JSONArray jsonArray = jObj.getJSONArray("comments");
		 			// An empty list keeps the local HTML, or puts the no-comments text in place of
		 			// an empty one, and returns null without an error.
		 			if(jsonArray == null || jsonArray.length() == 0) {
		 				if(comments == null || comments.length() == 0) {
		 					comments += context.getString(R.string.no_comments_for_this_object_yet);			
		 				}
		 				return null;
		 			}
		 		
		 			for (int i = 0; i < jsonArray.length(); i++) {
		 				try {
		 					if(isCancelled()) {
		 				      return null;
		 				   }

		 					// A comment that fails to parse is logged and skipped, so imported
		 					// counts only saved comments.
		 					JSONObject jObjComm = jsonArray.getJSONObject(i);
		 					Comment c = new Comment(camera, jObjComm);
		 					
		 					commentStore.save(c);
		 					imported++;
						} catch (JSONException e) {
							e.printStackTrace();
						}
		 		   }
		 			
		 			comments = commentStore.buildHtml(camera.getCameraId());
		 		} else {

		 			if(comments == null || comments.length() == 0) {
	 					comments += context.getString(R.string.no_comments_for_this_object_yet);			 				
	 				}
		 			return null;
		 		}
			} catch (JSONException e) {
				e.printStackTrace();
				error = e.toString();
			}
		} catch (Exception e) {
			e.printStackTrace();
			error = e.toString();
		}
		return imported;
	}

}
