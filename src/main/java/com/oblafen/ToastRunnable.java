/*
 * Holds an activity, a message and a duration so that a toast can be passed around as a Runnable
 * and shown whenever it is run.
 */
package com.oblafen;

import android.app.Activity;
import android.widget.Toast;

final class ToastRunnable implements Runnable {
	
	final Activity activity;
	final String message;
	final int duration;
	
	ToastRunnable (Activity activity,String message,int duration){
        this.activity = activity;
        this.message = message;
        this.duration = duration;
	}

	public void run() {
        Toast.makeText(activity, message, duration).show();
	}
}
