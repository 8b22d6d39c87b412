/*
 * Reads and writes the "country" table through the shared database from RadarDbHelper. insert
 * builds a Country from its arguments and the new row id without caching it. findByCode binds the
 * code as a parameter and bypasses the cache. listCountries reads every row and caches each by id
 * in insertion order, so repeated listings reuse the same objects. close delegates to the helper
 * passed to the constructor.
 */
package com.oblafen;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class CountryDatasource {

	// Database fields
	private SQLiteDatabase database;
	private RadarDbHelper dbHelper;
	private String[] columns = {"id", "code", "title"};

	public CountryDatasource(RadarDbHelper dbHelper) {
		this.dbHelper = dbHelper;
		initDatabase();
	}
	
	private LinkedHashMap cache = new LinkedHashMap(200);
	
	private void initDatabase() {
		database = getDatabase();
	}
	
	public SQLiteDatabase getDatabase() {
		database = RadarDbHelper.getDatabase();
		return database;		
	}

	public void close() {
		dbHelper.close();
	}


	/**
	 * If the insert fails, the returned Country carries id -1.
	 */
	public Country insert(String code, String title) {
		
		ContentValues values = new ContentValues();
		values.put("code", code);
		values.put("title", title);
		long insertId = getDatabase().insert("country", null, values);
				
		Country result = new Country();
		result.setId((int)insertId);
		result.setTitle(title);
		result.setCode(code);
		
		return result;
	}
	
	/**
	 * A null code returns null without querying. IllegalStateException is rethrown; any other
	 * exception is printed and gives null, so null means either no match or a failure.
	 */
	public Country findByCode(String code) {
		if (code == null)
			return null;
		
		Country result = null;
		try {
			String selection = "code = ?";
			Cursor cursor = getDatabase().query("country",
					columns, selection, new String[] {code}, null, null, null);
	
			cursor.moveToFirst();
			if (!cursor.isAfterLast()) {
				result = readCountry(cursor, false);
			}
	
			// Make sure to close the cursor
			cursor.close();
		}
		catch (java.lang.IllegalStateException isex) {
			throw isex;
		} catch (Exception ex) {
			ex.printStackTrace();
			result = null;
		}
		
		return result;
	}
	
	public List listCountries() {
		List result = new ArrayList();
		
		Cursor cursor = getDatabase().query("country",
				columns, null, null, null, null, null);

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			result.add(readCountry(cursor, true));
			cursor.moveToNext();
		}
		// Make sure to close the cursor
		cursor.close();
		
		return result;
	}
	
    protected void cacheCountry(Country c) {
    	cache.put(c.getId(), c);
    }
    
    protected Country getCached(int id) {
    	return (Country)cache.get(id);
    }
	
	/**
	 * Column indexes follow the columns array: 0 id, 1 code, 2 title.
	 */
	private Country readCountry(Cursor cursor, boolean caching) {
		int id = cursor.getInt(0);
		Country result = null;
		
		if (caching) {
			result = getCached(id);
			if (result != null)
				return result;
		}
		
		result = new Country();
		result.setId(cursor.getInt(0));
		result.setCode(cursor.getString(1));
		result.setTitle(cursor.getString(2));
				
		if (caching)
			cacheCountry(result);
		return result;
		
	}
}
