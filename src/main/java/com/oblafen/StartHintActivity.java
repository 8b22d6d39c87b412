/*
 * First-run hint screen. It starts LoadHintTask, then compares the hint's modified time with the
 * time it was last shown. It closes when the hint is unchanged, or stamps the current time and
 * shows the hint fragment. Each way of closing it reopens MainActivity.
 */
package com.oblafen;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.google.android.gms.analytics.GoogleAnalytics;

public class StartHintActivity extends android.support.v4.app.FragmentActivity {

	public static String hintUrl = "http://www.speedcam.example/mobile_hint.html";

	long hintModifiedTime = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The task runs before the check below, so it starts even when the activity is about to
		// close.
		LoadHintTask hintTask = new LoadHintTask(this);
		hintTask.execute();
		
		hintModifiedTime = RadarApplication.settings.getStartHintDateModified();

		// For example, a hint modified at 1000 and last shown at 1500 is skipped. A modified time
		// of 0 always shows the hint and stamps the show time.
		if (hintModifiedTime > 0 && (hintModifiedTime  <=  RadarApplication.settings.getStartHintDate()) ) {
			// hint not modified since it was last shown = no need to show it
			finish();
		} else {
			RadarApplication.settings.setStartHintDate(System.currentTimeMillis());
			RadarApplication.settings.save();
		}
		// finish does not return, so the layout and fragment are still set up on the closing path.
		setContentView(R.layout.activity_first_help);

		// The fragment is added only on a fresh start; after recreation the fragment manager
		// restores it.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction().add(R.id.container, new StartHintFragment()).commit();

		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.first_help, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	public void onStartHintClose(View view) {
		finish();
		openMainActivity();
	}

	/**
	 * CLEAR_TOP with SINGLE_TOP brings an existing MainActivity forward instead of stacking a new
	 * one. The extra marks the launch as coming from the notification.
	 */
	public void openMainActivity() {
		Intent intent = new Intent(this, MainActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP); // back to the open map
		intent.putExtra("EXTRA_LAUNCHED_BY_NOTIFICATION", "1");
		startActivity(intent);
	}

	/**
	 * Does the same as onStartHintClose; the shown time was already saved in onCreate.
	 */
	public void onStartHintCloseForever(View view) {
		finish();
		openMainActivity();
	}

	@Override
	public void onBackPressed() {
		// The default handling already finishes the activity; MainActivity is then opened as it is
		// from the close buttons.
		super.onBackPressed();
		finish();
		openMainActivity();
	}

	@Override
	public void onStart() {
		super.onStart();
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
	}
}
