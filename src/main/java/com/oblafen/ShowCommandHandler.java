package com.oblafen;

import android.content.Context;

import com.oblafen.tasks.Callback;

class ShowCommandHandler implements Callback {
	final MainActivity activity;
	final Context context;
	
	ShowCommandHandler(MainActivity a, Context c) {
		this.activity = a;
		this.context = c;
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
