/*
 * Downloads the camera database in batches of 1000 on a background thread and writes it into the
 * local camera table, after first refreshing the country list and publishing local cameras.
 * doInBackground drives the flow: for a full sync it empties the table, then for each batch it
 * fetches text through downloadText, checks the version header and hands the text to
 * importDatabase. importDatabase turns lines into inserts, updates or deletes inside one
 * transaction under the shared write lock. Status messages travel from the background thread
 * through the messages queue and are shown one per publishProgress call. onPostExecute reports the
 * total, stores or clears the last sync time, and passes the count, or null on failure, to the
 * callback.
 */
package com.oblafen.tasks;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.oblafen.CameraDao;
import com.oblafen.CountryDatasource;
import com.oblafen.R;
import com.oblafen.RadarApi;
import com.oblafen.RadarApplication;
import com.oblafen.RadarCamera;

import java.util.Date;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class DownloadCamerasTask extends AsyncTask<Void, Integer, Integer> {
	
	/**
	 * Set when the task is built, so the first periodic progress toast can appear only once ten
	 * seconds have passed since construction.
	 */
	private long lastToastTime = System.currentTimeMillis();
	private Context context;
	private Callback callback;
	private CameraDao cameraStore;
	private CountryDatasource countryStore;
    /**
     * Filled on the background thread and drained on the UI thread, one message per progress
     * update; a queued message is shown in place of that update's progress text.
     */
    private final Queue<String> messages = new ConcurrentLinkedQueue<String>();
    /**
     * Must be set before execute: true keeps existing rows and sends the last sync date, false
     * empties the camera table first and forgets the last sync time if the run fails.
     */
    public boolean incremental = false;
    private Activity activity;
    
    /**
     * Counts every camera line handled across all batches, deletions included; it is both the
     * task's result and the progress value.
     */
    protected int importedCount = 0;
    protected boolean finished = false;
    
    /**
     * Upper bound on the batch offset, so there are at most 300 requests of 1000 cameras each.
     */
    static final int MAX_IMPORT_CAMERAS = 300000;
    static final int BATCH_IMPORT_CAMERAS = 1000;
    
    /**
     * Set from a ;total= line; it stays 0 until one arrives, which the batch loop reads as no
     * total known.
     */
    int totalCount = 0;
    
    ProgressDialog progressDialog;
    
	public DownloadCamerasTask(Activity activity,CountryDatasource countryStore, CameraDao store, ProgressDialog progressDialog, Callback callback) {
	   // Strings and toasts use the application context; the activity itself is kept only for
	   // publishCameras.
	   context = activity.getApplicationContext();
       this.callback = callback;
       this.cameraStore = store;
       this.countryStore = countryStore;
       this.progressDialog = progressDialog;
       this.activity = activity;
    }
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();

	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		Log.d("loadFromWeb","total:" + values[0]);
		// Each call takes at most one queued message, so a publishProgress paired with
		// messages.add shows exactly that message and skips the progress text.
		String message = messages.poll();
		if(message != null) {
			Toast.makeText(context, message, Toast.LENGTH_LONG).show();
		}
		else {
		
			String total = "0";
            // A second value is the server total; with only one value the text shows just the
            // loaded count.
            if (values.length > 1)
                total = String.valueOf(values[1]);
			String progressMessage = "0".equals(total)
                    ? String.format(context.getString(R.string.sync_progress_loaded_fact), values[0])
                    : String.format(context.getString(R.string.sync_progress_loaded), values[0], total);

			long now = System.currentTimeMillis();

            // Progress toasts are limited to one per ten seconds, while the dialog below updates
            // on every call.
            if(now - lastToastTime > 10 * 1000) {
                Toast.makeText(context, progressMessage, Toast.LENGTH_LONG).show();
                lastToastTime = now;
            }
			
			if(progressDialog != null ) {
				progressDialog.setProgress(values[0]);
				// The maximum is set once, from the first total seen while it is still 0.
				if(progressDialog.getMax() == 0 )
					progressDialog.setMax(values[1]);
			}
		}
	}
	
	@Override
	protected void onPostExecute(Integer result) {		
		try {
			if(!isCancelled()) {
				// Null means a download, version check or decode failed; any count, even 0, means
				// the batch loop ended normally.
				if(result == null) {
					// The next queued message, such as the wrong-version notice, is shown before
					// the generic failure toast.
					String message = messages.poll();
					if(message != null) {
						Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
					}
					Toast.makeText(context, R.string.synchronization_failed, Toast.LENGTH_SHORT).show();
					
					// Null can only come back after a full sync has already emptied the camera
					// table, so the stored last sync time is cleared as well.
					if(!incremental) {
						RadarApplication.settings.setLastSync(null);
						RadarApplication.settings.save();
					}
				} else {	
					String msg = String.format(context.getString(R.string.sync_total_cameras_msg), result);
					Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
					// Only a run that returns a count records a new last sync time.
					RadarApplication.settings.setLastSync(new Date(System.currentTimeMillis()));
					RadarApplication.settings.save();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// The callback runs after the toasts and settings changes, and runs even if they threw.
		if(callback != null) {
			callback.onResult(result);
		}
	}
	
	@Override
	protected Integer doInBackground(Void... params) {
	   
		// A non-null return is queued as it stands; null is replaced with the countries-updated
		// text.
		String message = RadarApi.loadCountries(context.getApplicationContext(), this.countryStore);
		if(message == null)
			message = context.getString(R.string.countries_list_updated);
		messages.add(message);
		
		// Zero progress here only triggers onProgressUpdate, so the message just queued is shown.
		this.publishProgress(0);
		
		// publishCameras runs before the table is emptied below; a positive count is queued as a
		// message.
		int published = RadarApi.publishCameras(activity, context, cameraStore);
		
		if(published > 0) {
			messages.add(String.format(context.getString(R.string.cameras_published), String.valueOf(published)));
			this.publishProgress(0);
		}
		
		messages.add(context.getString(R.string.downloading_db_oblafen_ru));
		this.publishProgress(0);
		
		importedCount = 0; 
		
		totalCount = 0;
		
		if(!incremental) {
			try {
				// The delete takes the same write lock as importDatabase, and the lock is released
				// in finally even if execSQL throws.
				RadarApplication.dataManager.getWriteLock().lock(); 
				// Rows with a null camera_id are kept through a full sync.
				cameraStore.getDatabase().execSQL("DELETE FROM camera where camera_id is not null;");
			} finally {
				RadarApplication.dataManager.getWriteLock().unlock();
			}
		}
		
        String url = "http://" + RadarApi.host + "/radar/xml?result=txt&version=4";
        String pp = "";
		// Offsets go 0, 1000, 2000 and so on; with a server total of 2500, the batches at 0, 1000
		// and 2000 are fetched and the check below stops the loop at 3000.
		for(int i = 0; i < MAX_IMPORT_CAMERAS; i += BATCH_IMPORT_CAMERAS) {
			
			long webStart = System.currentTimeMillis();
			
			// a total of 0 also stands for none sent, so a first batch that brought nothing ends the download
			if((totalCount != 0 || importedCount == 0) && i > totalCount) {
				// When no total has arrived but lines were already imported, the condition is
				// false and batches go on until a short v1 reply or the offset limit.
				break;
            }

            // Cancelling stops before the next request; rows committed by earlier batches stay.
            if(isCancelled()) {
               break;
            }
			
			pp = url + "&from=" + i + "&size=" + BATCH_IMPORT_CAMERAS;
			
			// The country list is read on every batch; if it is empty, the loop ends and the run
			// counts as a success with whatever was imported.
			String c = RadarApplication.settings.getCountries();
			
			if(c == null || c.length() <= 0) {
				break;
			}
			
			pp += "&country=" + c;
			
			String date = RadarApplication.settings.getLastSyncDisplay();
			
			// Only incremental runs that have a stored sync date add the date parameter.
			if(incremental && date != null && date.length() > 0) {
				pp += "&date=" + date;
			}

            Log.d("DownloadTXTTask", "downloading from url:[" + pp + "]");

			// Null means every attempt in downloadText failed, which fails the whole run.
			String data = downloadText(pp);

			if(data == null) {
				return null;
			}				
			
			// A v1 reply of three lines or fewer ends the loop without being imported, and the run
			// still succeeds.
			if(data.startsWith(";v1 ")) {
				int lines = RadarApi.countLines(data);
				if(lines <= 3) {
					messages.add(context.getString(R.string.less_than_3_lines_of_db_received_));
					this.publishProgress(0);
					break;
				}
			} else {
				// Any header other than v1, v2 or v4 fails the run after queueing a notice.
				if(!data.startsWith(";v1 ") && !data.startsWith(";v2 ") && !data.startsWith(";v4 ")) {
					messages.add(context.getString(R.string.version_of_database_is_wrong));
					this.publishProgress(0);
					return null;
				}
			}

			long swebend = System.currentTimeMillis() - webStart;
			long simport = System.currentTimeMillis();
			// False comes only from a failed hex or gzip decode; errors on single lines are
			// skipped inside the import instead.
			if(!importDatabase(data)) {
				return null;
			}
			long simportend = System.currentTimeMillis() - simport;
			Log.d("loadFromWeb","i="+i+". web time:"+swebend+" ms. + work:"+simportend+" ms.");
			
			// Only one value is passed, so this update shows the count without a total.
			this.publishProgress(importedCount);
		}

		Log.i("loadFromWeb","LOADED!");	
		
		return importedCount;		
		
	}
	
	/**
	 * Retries a null or throwing httpGet every five seconds; retryId runs from 0 to 8, giving nine
	 * attempts and about 45 seconds of sleep before null is returned. An interrupt during the
	 * sleep restores the interrupt flag and returns null at once.
	 */
	protected String downloadText(String url) {
		String result = null;
		
		int retryId = 0;
		
		while(true) {
			
			try {
				result = RadarApi.httpGet(url);
			} catch (Exception e) {
				result = null;
				e.printStackTrace();
			}
			
			if(result != null) {
				break;
			}
			
			try {
				Thread.sleep(5000);
			} catch (InterruptedException e1) {
				Thread.currentThread().interrupt();
				break;
			}
			
			if(retryId > 7) {
				result = null;
				break;
			}
			
			retryId++;
			
		}
		
		return result;
	}

    protected boolean importDatabase(String result) {
		/*
		Fields of a camera line, separated by '|':

		0	camera_id
		1	type
		2	name
		3	comm
		4	author
		5	lat
		6	lon
		7	spd
		8	angle
		9	mark
		10	replies
		11	angletype
		12	deleted
		13	props
		14	voice
		15	zarea
		16	zzoomlevel
		 */
    	
    	long starttm = 0;
    	long endtm = 0;
    	
    	// These timing figures are only used in the log line at the end.
    	long headguntm = 0;
    	long headhextm = 0;
    	long worktm = 0;
    	long wdbtm = 0;
    	long wtranstm = 0;
    	long startingm = 0;
    	
    	starttm = System.currentTimeMillis();
    	
        // Tells the finally block whether the write lock was taken, so a return before locking
        // never unlocks it.
        boolean sqlLocked = false;

    	SQLiteDatabase db = null;
		try {			
	        String[] data = result.split("\n");
			

			String[] dataCams = null;

            int i = 0;
			if(data[0] != null && data[0].startsWith(";v1 ")) {
				dataCams = data;
				
				// v.1: camera lines start at line 2
				i = 2;
			}
			
			if(data[0] != null && (data[0].startsWith(";v2 ") || data[0].startsWith(";v4 ")) && data.length >= 4) {
				// v.2 / v.4:
				// 2,totalCount; 
				// 3,data_gzip as hex; 
				
				String hexDecoded = "";
				
				try {
					long starthextime = System.currentTimeMillis();
					
					byte[] bb = RadarApi.fromHex(data[3]);
								
					long endhextime = System.currentTimeMillis();
					
					headhextm = endhextime - starthextime;
					
					long starthexgzip = System.currentTimeMillis();
					hexDecoded = RadarApi.gunzip(bb);
					long endgziptime = System.currentTimeMillis();
					
					headguntm = endgziptime - starthexgzip;
				} catch (Exception e) {
				    e.printStackTrace();
				    return false;
				}
				dataCams = hexDecoded.split("\n");				
				
				//data[2] - total count
				
				if(data[2] != null && data[2].startsWith(";total=")) {
					String count = data[2].substring(";total=".length());
					// A total that is not a number is ignored and the previous value stays.
					try {
						totalCount = Integer.valueOf(count);
					} catch (Exception e) {}
				}
                i = 0;
			}
			
			if(dataCams == null) {
				Log.e("loadFromTxt", "data == null");
				return true;
			}
			
			
			// The write lock and the transaction stay held for the whole batch, up to 1000 lines,
			// and are released in finally.
			RadarApplication.dataManager.getWriteLock().lock();
            sqlLocked = true;
			db = RadarApplication.dataManager.getWritableDatabase();
			db.beginTransaction();



            // One ContentValues and one argument array are reused for every line; clear() keeps
            // fields of the previous camera out of a line that omits them.
            ContentValues cv = new ContentValues();

            String[] args = new String[1];

            int totalBatch = dataCams.length;

            endtm = System.currentTimeMillis();
		    startingm = endtm - starttm;
            
            for(i = i; i < totalBatch; i++) {
            	try {

            		long startcampre = System.currentTimeMillis();
            		
                    // A cancel ends this batch early, and the finally block still commits the rows
                    // written so far.
                    if(isCancelled()) {
                       break;
                    }                    
                    
                    String line = dataCams[i];
                    
                    if(line != null) {
                    	
                    	// lines starting with ';' are headers or comments
                    	
                    	if(line.startsWith(";total=")) {
                    		// A total can also appear among the camera lines, and it overrides the
                    		// header value.
                    		String count = line.substring(";total=".length());
                    		try {
    							totalCount = Integer.valueOf(count);
    						} catch (Exception e) {}
                    	} else {
                    	
                    		// Other lines starting with ';' are skipped and not counted.
                    		if(!line.startsWith(";")) {
	                            // split drops trailing empty fields, so a line ending in empty
	                            // fields gives a shorter array; a line with fewer than twelve
	                            // fields throws below and is skipped by the catch without being
	                            // counted.
	                            String[] entr = line.split("\\|");                    		
	                    		
	                    		int camId = Integer.parseInt(entr[0]);
	                    		RadarCamera updated = null;
	                    		if(incremental) {
	                    			// Incremental runs look up an existing row by camera_id to
	                    			// choose between update and insert; a full run always inserts
	                    			// into the emptied table.
	                    			updated = cameraStore.getCameraByCameraId(camId);
	                    		}

	                            cv.clear();
	                            cv.put("camera_id", camId);
                                cv.put("type", entr[1]);
                                cv.put("name", entr[2]);
                                cv.put("comm", entr[3]);
                                cv.put("author", entr[4]);
                                // Empty numeric fields are left out instead of parsed, since
                                // parsing an empty string throws.
                                if(entr[5] != null && entr[5].length() > 0)
                                    cv.put("lat", Double.parseDouble(entr[5]));
                                if(entr[6] != null && entr[6].length() > 0)
                                    cv.put("lon", Double.parseDouble(entr[6]));
                                if(entr[7] != null && entr[7].length() > 0)
                                    cv.put("spd", Integer.parseInt(entr[7]));
                                if(entr[8] != null && entr[8].length() > 0)
                                    cv.put("angle", Double.parseDouble(entr[8]));
                                if(entr[9] != null && entr[9].length() > 0)	
                                    cv.put("mark", Double.parseDouble(entr[9]));
                                if(entr[10] != null && entr[10].length() > 0)
                                    cv.put("replies", Integer.parseInt(entr[10]));
                                if(entr[11] != null && entr[11].length() > 0)
                                    cv.put("angletype", Integer.parseInt(entr[11]));
                                
                                String deleted = "";
                                
                                if(entr.length >= 13)
                                    deleted = entr[12];
                                
                                if(entr.length >= 14 && entr[13] != null && entr[13].length() > 0)
                                    cv.put("props", entr[13]);
                                
                                if(entr.length >= 15 && entr[14] != null && entr[14].length() > 0)
                                    cv.put("voice", entr[14]);
                                
                                if(entr.length >= 16 && entr[15] != null && entr[15].length() > 0)
                                    cv.put("zarea", entr[15]);
                                
                                // Lines with fewer than 17 fields get a zoom level of 12, while a
                                // field that is present but empty leaves it unset.
                                if(entr.length >= 17) {
	                                if(entr[16] != null && entr[16].length() > 0)
	                                    cv.put("zzoomlevel", entr[16]);
                                } else {
                                	cv.put("zzoomlevel", 12);
                                }
                                
                                long endworktime = System.currentTimeMillis();
                                
                                worktm += (endworktime - startcampre);
                                

                                long startworksql = System.currentTimeMillis();

                                // A deleted flag of "1" removes the camera and its comments only
                                // in incremental mode; in a full run the line writes nothing, and
                                // both cases still count toward importedCount.
                                if("1".equals(deleted)) {
                                	if(incremental) {
	                                	int numDeleted = 0;
	                                	int deletedComments = 0;
	                                    numDeleted = db.delete("camera",
	                                			"camera_id = ?", new String[] { String.valueOf(camId) });
	                                	
	                                	deletedComments = db.delete("comm",
	                                			"camera_id = ?", new String[] { String.valueOf(camId) });
	                                	
	                                	if(numDeleted != 0 || deletedComments != 0) {
	                                		Log.d("loadFromWeb", "deleted camera_id=" + camId + ".cams:" + numDeleted + ".comms:" + deletedComments);
	                                	}
                                	}
                                }
                                else if(updated == null) {
	                                db.insert("camera", null, cv);
                                }
                                else {

		                                // Updates use the local row id of the camera found, not
		                                // camera_id.
		                                args[0] = String.valueOf(updated.getId());
		                                
		                                Log.d("loadFromWeb", "updated camera:"+camId+"(" + updated.getId() + ")");
		                                
		                                db.update("camera", cv, "id = ?", args);
                                }
                                
                                long endworksqltime = System.currentTimeMillis();
                                
                                wdbtm += (endworksqltime - startworksql);
                                importedCount++;
                
                                // Every 100th line reports progress with the total, for example
                                // 1300 of 2500.
                                if(importedCount % 100 == 0) {
                                    this.publishProgress(importedCount, totalCount);
                                }
                    		}
	                    	}
                    }
				} catch (Exception e) {
					e.printStackTrace();
				}
            }
            
		} finally {

            long starttransaction = System.currentTimeMillis();
			
			if (db != null)
				try {
					// The transaction is marked successful even after a cancel or an exception, so
					// every row written in this batch is committed.
					db.setTransactionSuccessful();
				} catch (Exception e) {
					e.printStackTrace();
				}

			if (db != null)
				try {
					db.endTransaction();
				} catch (Exception e) {
					e.printStackTrace();
				}
				
			long endtransaction = System.currentTimeMillis();
			
			wtranstm = (endtransaction - starttransaction);

            if(sqlLocked) {
                RadarApplication.dataManager.getWriteLock().unlock();
            }
		}
		
		Log.d("loadFromWeb", "total:" + importedCount + ". start=" + startingm + "ms, hex=" + headhextm + "ms," + "unzip=" + headguntm + "ms, work=" 
		+ worktm + " ms, db=" + wdbtm + " ms, transaction=" + wtranstm + " ms.");
		return true;
    }
	
}
