/*
 * Stores values under upper-cased string keys in a Hashtable, each wrapped in a CacheEntry with
 * its own expiry time. Every put first calls clearExpiredIfNeeded, which sweeps expired entries
 * only once oldestExpiry has passed. get returns null for missing or expired keys and drops an
 * expired entry when it finds one. The sweep collects expired keys in one pass and then removes
 * them under a lock on the entries table.
 */
package com.oblafen.cache;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

public class ObjectCache {
	private  boolean debug = false;


	private Hashtable entries;
	private long defaultTtl;
	
	/**
	 * Starts at construction time, so the first put made after that instant runs a full sweep;
	 * clearExpired moves it forward later.
	 */
	private long oldestExpiry = System.currentTimeMillis();
	
	public static String DATE_PATTERN = "dd.MM.yyyy HH:mm";
	// date timer to print out on methods
	static DateFormat dateFormat = new SimpleDateFormat(DATE_PATTERN);

	

	public ObjectCache(){
		entries = new Hashtable();
		defaultTtl = 60;  // default 60 seconds		 
	}
	public ObjectCache(long ttl){
		entries = new Hashtable();
		defaultTtl = ttl;
	}

	
	/**
	 * Add object to cache
	 * @param key
	 * @param obj
	 */
	public void put(String key, Object obj){
		
		put(key, obj, defaultTtl);
	}
	
	
	/**
	 * put Object to cache
	 * 
	 * !!!! all keys are capitalized !!!
	 * 
	 * @param key
	 * @param obj
	 * @param ttlSeconds	time to live in cache in seconds. Auto set to 60 seconds, to minute
	 */
	public void put(String key, Object obj, long ttlSeconds){
		
		clearExpiredIfNeeded();
		if (key != null){
			
			// Keys are case-insensitive because get upper-cases too: "abc" and "ABC" reach the
			// same entry.
			key = key.toUpperCase();
			
			// A null value does not remove the key: any existing entry's value is cleared, then a
			// new entry holding null replaces it, so get returns null as it does on a miss.
			if (obj == null){
				 synchronized(entries) {
					 CacheEntry ce = (CacheEntry)entries.get(key);
					 if (ce != null)
						 ce.setValue(null);
				 }
			}
			CacheEntry ce = new CacheEntry(obj, ttlSeconds);
			entries.put(key, ce);
		}
		
		
		return;
	}

	public Object get(String key){
		
		if (debug)
			System.out.println("Cacher: getObject ["+key+"].");
		
		if (key == null)
			return null;
		
		// capitalize
		key = key.toUpperCase();
	
		CacheEntry ce = (CacheEntry)entries.get(key);
		
		if (ce == null){
			if (debug)
				System.err.println("Cacher: cache object doesn't exist name = [" + key +"].");
			return null;			
		}
		// check if object expired
		if (ce.getExpiresAt() > System.currentTimeMillis()){
			Object o =  ce.getValue();
			if (debug)
				System.err.println("Cacher: cache object hit! name["+key+"] value=["+ce.getValue()+"].");
			return o;
		}
		else{
			 // An entry whose expiry equals the current millisecond counts as expired here, while
			 // clearExpired keeps it until a later sweep; the entry is fetched again under the
			 // lock before its value is cleared and the key removed.
			 synchronized(entries) {
				 ce = (CacheEntry)entries.get(key);
				 if (ce != null)
					 ce.setValue(null);
				entries.remove(key);
			 }
			return null;
		}
	}
	
	
	/**
	 * 
	 * return true if its time to clear
	 * 
	 * @return
	 */
	public synchronized boolean mustClearCache(){
		
		if (debug)
			System.out.println("DEBUG:mustClearCache():oldest="+oldestExpiry);
		
		// Strictly less than: with oldestExpiry at 10000 and the clock at 10000, no sweep runs
		// yet.
		return (oldestExpiry < System.currentTimeMillis());
		
		
	}

	
	public void clearExpiredIfNeeded(){
		
		if (mustClearCache()){
			
			clearExpired();
			
		}
		
	}

    @Override
    protected void finalize() throws Throwable {

        super.finalize();
    }

    public void clearExpired(){

		if (debug)
			System.err.println("clearExpired(): called");
		
		if (entries == null || entries.size() == 0)
			return;
	
		Collection keys = entries.keySet();
		
		if (keys == null || keys.size() == 0)
			return;
		
		Vector deleteKeys = new Vector(keys.size());
		
		for(Iterator it= keys.iterator(); it.hasNext(); ){				
			String key = (String)it.next();
			// now get entry from keys
			long exp = ((CacheEntry)entries.get(key)).getExpiresAt();
			// oldestExpiry becomes the expiry of the last unexpired entry the iterator visits, in
			// Hashtable order; when every entry has expired it keeps its old value, so the next
			// put sweeps again.
			if (exp < System.currentTimeMillis()){
				deleteKeys.add(key);				
			}
			else{
				//if it hasnt expired - move time to next clear
				oldestExpiry = exp;
			}
			
		}
		
		// Returning here skips the locked removal pass when nothing has expired, though
		// oldestExpiry was already updated above.
		if (deleteKeys == null || deleteKeys.size() == 0)
			return;
		
		synchronized(entries){

			// delete expired keys
			int deletedCount = 0;
			for(Iterator it = deleteKeys.iterator(); it.hasNext(); ){
				String key = (String)it.next();
				CacheEntry ce = (CacheEntry)entries.get(key);
				if (ce != null)
					ce.setValue(null);
				entries.remove(key);
				deletedCount++;
			}
			if (debug)
				System.err.println("clearExpired(): Removed "+deletedCount + " items." +
						"Cache size=" + size()
					);
		}
		
		
	}

	
	public int size(){
		return entries.size();
	}
	
	
	 public String toString()
	   {
	       StringBuffer sb = new StringBuffer(100);

	       if (entries != null)
	       {
	    	  sb.append("keys=");
	    	  sb.append(entries.keySet().size());
	    	  sb.append("\n");
	          for (Iterator it = entries.keySet().iterator(); it.hasNext(); )
	          {
	              Object key = it.next();
	              sb.append("key=[");
	              sb.append(key);
	              sb.append("]");
	              
	              sb.append("expires after=[");
	              CacheEntry ce = (CacheEntry)entries.get(key);
	              if (ce != null){
	            	  sb.append(formatTime(ce.getExpiresAt()));
	              }
	              sb.append("]");
	            
	              sb.append("\n");
	          }
	       }

	       return sb.toString();
	   }	
	 
	 
		public static final String formatTime(long time)
		{
			return formatDate(new Date(time));
		}
		public static final String formatDate(Date date)
		{
			// A null date gives an empty string rather than an exception.
			if (date != null)
				return dateFormat.format(date);
			else
				return "";
		}	 
}
