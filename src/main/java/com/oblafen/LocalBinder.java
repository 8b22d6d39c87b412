/*
 * Binder returned to clients in the same process so that getService gives them the GPSService
 * instance directly.
 */
package com.oblafen;

import android.os.Binder;

public class LocalBinder extends Binder {
	public LocalBinder(GPSService gpsservice) {
		super();
		this.service = gpsservice;
	}

	GPSService getService() {
		// Return the service so clients can call its public methods
		return service;
	}

	final GPSService service;
}
