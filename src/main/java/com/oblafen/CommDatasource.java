/*
 * Stores Comment objects in the "comm" table of the shared SQLite database from RadarDbHelper. It
 * also keeps an in-memory map from local id to Comment, so repeated reads through readMessage
 * return the same object. save chooses between insert and update: it looks for an existing row
 * first by local id, then by msg_id, and skips the write when both modified timestamps match. The
 * listing methods split rows by whether msg_id is null, and buildHtmlBody renders those lists as
 * HTML paragraphs. Every query fetches the database again through getDatabase.
 */
package com.oblafen;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class CommDatasource {

	// Database fields
	private SQLiteDatabase database;
	private RadarDbHelper dbHelper;
	/**
	 * readMessageCached reads these by position 0 to 11, so this order must match the index order
	 * used there.
	 */
	private String[] columns = {"id", "msg_id", "author", "date", "modified", "subject", "msg", "mark", "localdate", "publishdate", "camera_id", "authoremail"};

	public CommDatasource(RadarDbHelper dbHelper) {
		this.dbHelper = dbHelper;
		initDatabase();
	}
	
	/**
	 * Keyed by the Integer local id; insert, update and the cachable read path put entries here,
	 * and nothing in this class removes them.
	 */
	private HashMap cache = new HashMap(1000);
	
	private void initDatabase() {
		database = getDatabase();
	}
	
	/**
	 * Reassigns the field on every call, so each operation uses whatever RadarDbHelper returns at
	 * that moment; the lock is this datasource instance.
	 */
	public synchronized SQLiteDatabase getDatabase() {
		database = RadarDbHelper.getDatabase();
		Log.e("CommDatasource","Requesting db from dbhelper.");
		return database;		
	}

	/**
	 * Writes every column, formatting dates through RadarApi.formatDateTime; the id is included
	 * only when nonzero, otherwise SQLite assigns one.
	 */
	public Comment insert(Comment mm) {
		
		ContentValues values = new ContentValues();
		values.put("author", mm.getAuthor());
		values.put("authoremail", mm.getAuthorEmail());
		values.put("msg", mm.getText());
		values.put("msg_id", mm.getMsgId());
		values.put("subject", mm.getSubject());
		if (mm.getId() != 0)
			values.put("id", mm.getId());
				
		values.put("mark", mm.getMark());
		values.put("date", RadarApi.formatDateTime(mm.getDate()));
		values.put("localdate", RadarApi.formatDateTime(mm.getLocalDate()));
		values.put("modified", RadarApi.formatDateTime(mm.getModified()));
		values.put("publishdate", RadarApi.formatDateTime(mm.getPublishDate()));
		values.put("camera_id", mm.getCameraId());
		long insertId = getDatabase().insert("comm", null, values);
		
		// The row id is stored even when the insert fails, so a failed comment ends up with id -1
		// and is not cached.
		mm.setId((int)insertId);
		
		if (insertId != -1) {
			cacheMessage(mm);	
		}				
		return mm;
	}
	
	/**
	 * Example: a comment with id 0 and msgId 42 is looked up by msg_id 42; if that row exists with
	 * a different modified time, its local id is copied in and update runs; if it does not exist,
	 * insert runs.
	 */
	public Comment save(Comment mm) {
		if (mm.getId() == 0 && mm.getMsgId() == null) { // new item
			
			return insert(mm);
		}
		
		Comment existingMsg = null;
		
		if (mm.getId() > 0) // existing local report (with real local id)
			existingMsg = findById(mm.getId());
		
		if (existingMsg == null && mm.getMsgId() != null) // existing global report?
			existingMsg = findByMsgId(mm.getMsgId());
		
		// Equal modified timestamps count as unchanged; the stored copy is returned rather than
		// the argument, and nothing is written.
		if (existingMsg != null && existingMsg.getModified() != null && mm.getModified() != null && existingMsg.getModified().equals(mm.getModified())) {
			return existingMsg;
		}
					
		if (existingMsg == null) {
			return insert(mm);
		} else {
			// update matches rows on "id", so a comment found only by msg_id must take over the
			// stored local id first.
			if (existingMsg.getId() != 0 && mm.getId() == 0)
				mm.setId(existingMsg.getId());

			return update(mm);			
		}

		
	}
	
	/**
	 * Unlike insert, a null author email, mark, local date, modified or publish date is left out,
	 * so the stored column keeps its value; author, text, msg_id, subject, date and camera_id are
	 * always written.
	 */
	public Comment update(Comment mm) {
					
		ContentValues values = new ContentValues();
		values.put("author", mm.getAuthor());
		if (mm.getAuthorEmail() != null)
			values.put("authoremail", mm.getAuthorEmail());
		
		values.put("msg", mm.getText());
		values.put("msg_id", mm.getMsgId());
		values.put("subject", mm.getSubject());
		if (mm.getId() != 0)
			values.put("id", mm.getId());
		if (mm.getMark() != null)	
			values.put("mark", mm.getMark());
		values.put("date", RadarApi.formatDateTime(mm.getDate()));
		if (mm.getLocalDate() != null)	
			values.put("localdate", RadarApi.formatDateTime(mm.getLocalDate()));
		if (mm.getModified() != null)	
			values.put("modified", RadarApi.formatDateTime(mm.getModified()));
		if (mm.getPublishDate() != null)	
			values.put("publishdate", RadarApi.formatDateTime(mm.getPublishDate()));
		values.put("camera_id", mm.getCameraId());
		int affectedRows = getDatabase().update("comm", values, "id=" + mm.getId(), null);
		
		// Only caches when the WHERE on id matched a row; with id 0 nothing matches and the cache
		// is left alone.
		if (affectedRows > 0) {
			cacheMessage(mm);			
		}
		return mm;	
		
	}


	/**
	 * Checks the cache first; on a miss, readMessage builds the Comment and caches it. Returns
	 * null when no row has that id.
	 */
	public Comment findById(int id) {
		Comment result = getCached(id);
		if (result == null) {
			String selection = "id = " + id;
			Cursor cursor = getDatabase().query("comm",
					columns, selection, null, null, null, null);
	
			cursor.moveToFirst();
			if (!cursor.isAfterLast()) {
				result = readMessage(cursor);
			}
	
			// Make sure to close the cursor
			cursor.close();
		}
		return result;
	}
	
	public Comment findByMsgId(Integer msgId) {
		Comment result = null;
		if (msgId != null) {
			String selection = "msg_id = " + msgId;
			Cursor cursor = getDatabase().query("comm",
					columns, selection, null, null, null, null);
	
			cursor.moveToFirst();
			if (!cursor.isAfterLast()) {
				// Always builds a fresh Comment from the row and leaves the cache untouched, so
				// save compares against the stored values.
				result = readMessageCached(cursor, false);
			}
	
			// Make sure to close the cursor
			cursor.close();
		}
		return result;
	}
	
	/**
	 * Returns the latest modified time among this camera's comments that have a msg_id; cameraId 0
	 * returns null without querying.
	 */
	public Date getLastModified(int cameraId) {
		Date result = null;
		if (cameraId != 0) {
			String selection = "camera_id = " + cameraId + " and msg_id is not null";
			Cursor cursor = getDatabase().rawQuery("select max(modified) from comm where " + selection, null);
 	
			// An aggregate query always yields one row, and that row holds NULL when nothing
			// matches, so the result then depends on how RadarApi.parseDateTime treats null.
			cursor.moveToFirst();
			if (!cursor.isAfterLast()) {
				result = RadarApi.parseDateTime(cursor.getString(0));
			}
	
			cursor.close();			
		}
		return result;
	}
	
	/**
	 * online true selects rows that have a msg_id and false selects rows without one; either way
	 * the rows come newest date first.
	 */
	public List listByCamera(int cameraId, boolean online) {
		List result = new ArrayList(10);
		String selection = "camera_id = " + cameraId;
		if (online)
			selection +=" and msg_id is not null";
		else
			selection +=" and msg_id is null";
		
		Cursor cursor = getDatabase().query("comm",
				columns, selection, null, null, null, "date desc", null);

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			result.add(readMessage(cursor));
			cursor.moveToNext();
		}
		// Make sure to close the cursor
		cursor.close();
		
		return result;
	}
	
	/**
	 * Local-only comments across all cameras, newest first, served through the cache like
	 * listByCamera.
	 */
	public List listUnmatched() {
		List result = new ArrayList(10);
		String selection = "msg_id is null";
		
		Cursor cursor = getDatabase().query("comm",
				columns, selection, null, null, null, "date desc", null);

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			result.add(readMessage(cursor));
			cursor.moveToNext();
		}
		// Make sure to close the cursor
		cursor.close();
		
		return result;
	}
	
	public String buildHtml(int cameraId) {
		return buildHtmlBody(cameraId, false);	
	}
	
	/**
	 * When onlyPublished is false, the unpublished comments come first and the published ones are
	 * appended after them, each group newest first. When it is true, only the published ones
	 * appear. Returns null rather than an empty string when there are no comments.
	 */
	public String buildHtmlBody(int cameraId, boolean onlyPublished) {
		String result = null;
		List list = null;

		list = listByCamera(cameraId, onlyPublished);
		if (!onlyPublished)
			list.addAll(listByCamera(cameraId, true));
		
		if (list != null && list.size() > 0) {
			StringBuilder sb = new StringBuilder(100);
			
			Iterator it = list.iterator();
			while (it.hasNext()) {
				
				Comment m = (Comment)it.next();
				sb.append("<p><b>");
				// Author and text are HTML-encoded before appending; the date text is appended as
				// returned by getDateText.
				sb.append(htmlText(m.getAuthor()));
				sb.append("</b>(");
				sb.append(m.getDateText());
				sb.append(") <b>");
				sb.append("</b>: \r\n");
				// A msg_id of null or 0 both count as not yet on the site, so the notice line is
				// added before the text.
				if (m.getMsgId() == null || m.getMsgId() == 0)
					sb.append("(ЕЩЁ НЕ ОПУБЛИКОВАН НА САЙТЕ)<br/>");
				sb.append("<i>");	
				sb.append(htmlText(m.getText()));
				sb.append("</i></p>\r\n");
				
			}	
			result = sb.toString();
		}			
		return result;
	}
	
	private static String htmlText(String s) {
		return s == null ? null : TextUtils.htmlEncode(s);
	}
	
    protected void cacheMessage(Comment m) {
    	cache.put(m.getId(), m);
    }
    
    protected Comment getCached(int id) {
    	return (Comment)cache.get(id);
    }
	
	private Comment readMessage(Cursor cursor) {
		return readMessageCached(cursor, true);
	}

	/**
	 * With cachable true, an already cached instance is returned as is, without reading the
	 * remaining columns.
	 */
	private Comment readMessageCached(Cursor cursor, boolean cachable) {
		int id = cursor.getInt(0);
		Comment result = null;
		if (cachable) {
			result = getCached(id);
			if (result != null)
				return result;
		}
		
		result = new Comment();
		result.setId(cursor.getInt(0));
		// isNull is checked because getInt would turn a NULL msg_id into 0.
		result.setMsgId(cursor.isNull(1) ? null : cursor.getInt(1));
		result.setAuthor(cursor.getString(2));
		result.setDate(RadarApi.parseDateTime(cursor.getString(3)));
		result.setModified(RadarApi.parseDateTime(cursor.getString(4)));
		result.setSubject(cursor.getString(5));
		result.setText(cursor.getString(6));
		result.setMark(cursor.getFloat(7));
		result.setLocalDate(RadarApi.parseDateTime(cursor.getString(8)));
		result.setPublishDate(RadarApi.parseDateTime(cursor.getString(9)));
		result.setCameraId(cursor.getInt(10));		
		result.setAuthorEmail(cursor.getString(11));
		
		if (cachable) {
			cacheMessage(result);
		}
		return result;
		
	}


}
