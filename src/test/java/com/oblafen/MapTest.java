package com.oblafen;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.oblafen.tasks.DownloadCamerasTask;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MapTest {
    @Rule
    public AppRule app = new AppRule();

    @Test
    public void explore() {
        app.prefs().edit().putString("lat", "55.822").putString("lon", "37.963").putFloat("zoom", 15f).commit();
        app.reloadSettings();
        CameraDao dao = new CameraDao(RadarApplication.dataManager);
        RadarCamera c = new RadarCamera(); c.setType("S"); c.setTitle("x"); c.setLatitude(55.8225); c.setLongitude(37.9635); c.setSpeedLimit(60); c.setDirection(8); c.setVersion(11); c.setShape(1); c.setHeading(90);
        dao.insertCamera(c);
        MainActivity activity = app.launch();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        MapView map = activity.findViewById(R.id.map);
        System.out.println("J8 size=" + map.getWidth() + "x" + map.getHeight() + " zoom=" + map.getZoomLevelDouble() + " c=" + map.getMapCenter() + " markers=" + MainActivity.mapFragment.cameraMarkers.size());
        new DownloadCamerasTask(activity, MainActivity.cacheStore, MainActivity.databaseHelper, null, null).execute();
        AppRule.idle();
        MainActivity.mapFragment.refreshMarkers();
        System.out.println("J8 after download markers=" + MainActivity.mapFragment.cameraMarkers.size() + " overlays=" + map.getOverlays().size());
        map.getController().setCenter(new org.osmdroid.util.GeoPoint(55.823, 37.964));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        System.out.println("J8 after move markers=" + MainActivity.mapFragment.cameraMarkers.size() + " overlays=" + map.getOverlays().size() + " c=" + map.getMapCenter());
        map.getController().setZoom(7);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        System.out.println("J8 after zoom7 markers=" + MainActivity.mapFragment.cameraMarkers.keySet() + " overlays=" + map.getOverlays().size() + " c=" + map.getMapCenter());
    }
}
