/*
 * Stores and lists location error reports in the post_error table through the shared connection
 * from RadarDbHelper. Inserts leave publishdate unset, getUnpublishedErrors returns rows whose
 * publishdate is null, and markPublished stamps the current time so a row drops out of that list.
 * RadarDbHelper.getInstance must have run first, since until then the static getDatabase returns
 * null.
 */
package com.oblafen;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.osmdroid.util.GeoPoint;

public class PostErrorDao {

	private RadarDbHelper helper;
	private SQLiteDatabase db;
	
	public PostErrorDao(RadarDbHelper helper) 
	{
		this.helper = helper;
		refreshDatabase();
	}

	private void refreshDatabase() {
		this.db = getDatabase();
	}

	/**
	 * Fetches the connection afresh on every call and caches it in db.
	 */
	public synchronized SQLiteDatabase getDatabase() {		
		db = RadarDbHelper.getDatabase();
        return db;
	}

	/**
	 * Order must match the positional reads in fromCursor.
	 */
	private String[] columns = new String[]{"id", "lat", "lon", "type", 
					"value", "msg", "user", "publishdate"
					};
	
	public long insertNoGaiError(GeoPoint point, String user) {
		return insertPostError(point.getLatitude(), point.getLongitude(), "NOGAI", "", "", user);
	}

	public long insertManyCameras(GeoPoint point, String user) {
		return insertPostError(point.getLatitude(), point.getLongitude(), "MANYCAMERAS", "", "", user);
	}
	
	public long insertNoSpeedControl(GeoPoint point, String value, String user) {
		return insertPostError(point.getLatitude(), point.getLongitude(), "NOSPEEDCONTROL", value, "", user);
	}
	
	/**
	 * Returns the new row id, or -1 when SQLiteDatabase.insert fails.
	 */
	public long insertPostError(double lat, double lon, 
		String type, String val, String msg, String user)
	{
		ContentValues cv = new ContentValues();

		cv.put("lat", lat);
		cv.put("lon", lon);
		cv.put("type", type);
		cv.put("value", val);
		cv.put("msg", msg);
		cv.put("user", user);

		return getDatabase().insert("post_error", null, cv);
	}
	
	/**
	 * True only when a row with this id existed and was updated.
	 */
	public boolean markPublished(long id) {
		ContentValues cv = new ContentValues();

		cv.put("id", id);
		cv.put("publishdate", RadarApi.formatDateTime(new Date(System
				.currentTimeMillis())));
		
		return 0 < getDatabase().update("post_error", cv, "id=" + id, null);
	}
	
	/**
	 * Returns an empty list when nothing is pending, and null when any exception is thrown.
	 */
	public List<PostError> getUnpublishedErrors()
	{
	try {
		List<PostError> list = new ArrayList<PostError>(10);
		Cursor cur = getDatabase().query(
				"post_error", // The table to query
				columns, 
				"publishdate is null", 			// The columns for the where
												// clause
				null, 							// The values for the where
												// clause
				null, // don't group the rows
				null, // don't filter by row groups
				null, // The sort order
				null);

		cur.moveToFirst();

		while (!cur.isAfterLast()) {
			PostError error = fromCursor(cur);						
			list.add(error);
			cur.moveToNext();
		}

		cur.close();

		return list;
		} catch (Exception e) {		
			e.printStackTrace();
		}
	return null;
	
	}
	
	/**
	 * Reads columns by index, so it depends on the query using the columns array order.
	 */
	private PostError fromCursor(Cursor cur) {
		PostError error = new PostError();
		int i=0;
		error.setId(cur.getInt(i++));
		error.setLat(cur.getDouble(i++));
		error.setLon(cur.getDouble(i++));
		error.setType(cur.getString(i++));
		error.setValue(cur.getString(i++));
		error.setMsg(cur.getString(i++));
		error.setUser(cur.getString(i++));
		error.setPublishDate(RadarApi.parseDateTime((cur.getString(i++))));
		return error;
	}
}
