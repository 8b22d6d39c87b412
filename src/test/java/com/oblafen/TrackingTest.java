package com.oblafen;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.oblafen.tasks.DownloadCamerasTask;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class TrackingTest {
    @Rule
    public AppRule app = new AppRule();

    @Test
    public void explore() {
        MainActivity activity = app.launch();
        System.out.println("J8 t0=" + System.currentTimeMillis() + " clock=" + SystemClock.uptimeMillis());
        new DownloadCamerasTask(activity, MainActivity.cacheStore, MainActivity.databaseHelper, null, null).execute();
        AppRule.idle();
        System.out.println("J8 count=" + MainActivity.databaseHelper.getCamerasNear(55.8235, 37.96, 0.05).size());
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        System.out.println("J8 gps=" + lm.isProviderEnabled("gps") + " listeners=" + shadowOf(lm).getLocationUpdateListeners());
        for (double lon = 37.952; lon < 37.963; lon += 0.002) {
            fix(lon, 90);
            System.out.println("J8 lon=" + lon + " t=" + System.currentTimeMillis() + " active=" + app.service.getActiveCamera() + " speed=" + app.service.getSpeedKmh()
                + " player=" + app.service.alertPlayer + " tts=" + app.service.tts
                + " text=" + ((android.widget.TextView) activity.findViewById(R.id.mview_speed)).getText());
        }
    }

    private static void fix(double lon, float kmh) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(55.8235);
        l.setLongitude(lon);
        l.setSpeed(kmh / 3.6f);
        l.setBearing(90);
        l.setAccuracy(5);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).simulateLocation(l);
        AppRule.idle();
    }
}
