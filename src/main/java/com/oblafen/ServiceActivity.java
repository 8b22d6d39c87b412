/*
 * Small screen that controls the camera service. A toggle reflects and changes the background-work
 * setting through ServiceSwitchListener, and buttons open the map, close the screen or stop
 * GPSService. It closes itself whenever it is paused.
 */
package com.oblafen;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ToggleButton;

import com.google.android.gms.analytics.GoogleAnalytics;

public class ServiceActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_service);

        ToggleButton toggleBackground = (ToggleButton)findViewById(R.id.switch_service_background);
        toggleBackground.setChecked(RadarApplication.settings.isWorkInBackground());
        toggleBackground.setOnCheckedChangeListener(new ServiceSwitchListener(this));
    }

    public void onBtnGoToMap(View view) {
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("key", "fromservice");
        // CLEAR_TOP reuses an existing MainActivity in the task and closes the activities above
        // it.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP );//removes opened main menu instead of loading a new one

        finish();
        startActivity(intent);

    }

    public void onBtnClosePressed(View view) {
        onBackPressed();
    }

    /**
     * Stops the service by its class, then closes this screen.
     */
    public void onBtnExitPressed(View view) {
        Intent stopIntent = new Intent(this, GPSService.class);
        stopService(stopIntent);
        finish();
    }

    @Override
    public void onBackPressed() {
        boolean launchedByNotification = getIntent().hasExtra("EXTRA_LAUNCHED_BY_NOTIFICATION");

        // When started from the notification, it finishes first; the call to super then handles
        // the usual back behavior.
        if (launchedByNotification) {
            finish();
        }
        super.onBackPressed();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Finishing on every pause means the screen never stays in the back stack once the user
        // leaves it.
        finish();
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
