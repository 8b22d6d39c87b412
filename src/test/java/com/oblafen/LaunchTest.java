package com.oblafen;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Rule
    public AppRule app = new AppRule();

    @Test
    public void launchReadsSettingsCreatesDatabaseAndBindsService() {
        app.prefs().edit().putInt("radarDistance", 500).putInt("daynight", 2).commit();
        app.reloadSettings();

        MainActivity activity = app.launch();

        assertEquals(500, RadarApplication.settings.getRadarDistance());
        assertTrue(activity.findViewById(R.id.map) instanceof MapView);
        assertNotNull(activity.findViewById(R.id.mview_speed));
        SQLiteDatabase db = RadarApplication.dataManager.getReadableDatabase();
        assertEquals(16, db.getVersion());
        assertTrue(RuntimeEnvironment.getApplication().getDatabasePath("radar.db").exists());
        assertEquals(GPSService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());
        assertSame(app.service, activity.gpsService);
    }
}
