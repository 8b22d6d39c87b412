/*
 * Callback that receives a command string. Only "show" posts a StartHintRunnable onto
 * MainActivity's UI thread; other strings and null are ignored, and a non-String result fails the
 * cast.
 */
package com.oblafen;

import android.content.Context;

import com.oblafen.tasks.Callback;

class ShowCommandHandler implements Callback {
	final MainActivity activity;
	final Context context;
	
	ShowCommandHandler(MainActivity activity, Context context) {
		this.activity = activity;
		this.context = context;
	}

	@Override
	public void onResult(Object obj) {
		String command = (String)obj;
		handleCommand(command);
	}
	
	public void handleCommand(String command) {
		if ("show".equals(command)) {
			activity.runOnUiThread(new StartHintRunnable(this));
		}
	}
	
}
