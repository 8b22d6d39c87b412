/*
 * Holds one cached value together with the absolute time, in milliseconds, after which it counts
 * as expired.
 */
package com.oblafen.cache;

public class CacheEntry {

	private long expiresAt;
	private Object val;
	
	
	/**
	 * The ttl is turned into milliseconds: 60 seconds gives an expiry 60000 ms after construction.
	 */
	public CacheEntry(Object obj, long ttlSeconds){
		
		// will expire after ttl seconds
		expiresAt = System.currentTimeMillis() + 1000 * ttlSeconds;
		this.val = obj;		
	}

	public long getExpiresAt() {
		return expiresAt;
	}



	public Object getValue() {
		return val;
	}

	public void setValue(Object val) {
		this.val = val;
	}
	
	
	
}
