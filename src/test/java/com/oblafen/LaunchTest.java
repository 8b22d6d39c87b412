/*
 * Checks what starting MainActivity sets up. That covers settings read from preferences, the
 * radar.db database at schema version 16, the started and bound GPSService, the theme, the UI
 * mode, and the sensor listener's lifetime. Each test writes preferences or a database file before
 * app.launch(), because the activity reads them while it starts. It then inspects the activity,
 * RadarApplication.dataManager and Robolectric's shadows.
 */
package com.oblafen;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Rule
    public AppRule app = new AppRule();

    @Test
    public void launchReadsSettingsCreatesDatabaseAndBindsService() {
        // reloadSettings follows the commit, so RadarApplication.settings holds the new values
        // before the launch reads them.
        app.prefs().edit().putInt("radarDistance", 500).putInt("daynight", 2).commit();
        app.reloadSettings();

        MainActivity activity = app.launch();

        assertEquals(500, RadarApplication.settings.getRadarDistance());
        assertTrue(activity.findViewById(R.id.map) instanceof MapView);
        assertNotNull(activity.findViewById(R.id.mview_speed));
        SQLiteDatabase db = RadarApplication.dataManager.getReadableDatabase();
        // A newly created database must already carry the current schema version, 16.
        assertEquals(16, db.getVersion());
        assertTrue(RuntimeEnvironment.getApplication().getDatabasePath("radar.db").exists());
        // The service must be both started, as the next started service intent shows, and bound:
        // activity.gpsService is the rule's own service instance.
        assertEquals(GPSService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());
        assertSame(app.service, activity.gpsService);
        // daynight 2 selects the dark theme, night mode on and car mode together.
        assertEquals(R.style.AppTheme_Dark, activity.getThemeResId()); // day/night setting 2: night
        UiModeManager uiMode = (UiModeManager) activity.getSystemService(Context.UI_MODE_SERVICE);
        assertEquals(UiModeManager.MODE_NIGHT_YES, uiMode.getNightMode());
        assertEquals(Configuration.UI_MODE_TYPE_CAR, uiMode.getCurrentModeType());
    }

    @Test
    public void aDatabaseOfSchema11IsUpgradedAndTheDayThemeIsUsed() {
        // A schema-11 database is written by hand at the app's own database path before launch, so
        // the helper must upgrade it rather than create it.
        File file = RuntimeEnvironment.getApplication().getDatabasePath("radar.db");
        file.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        old.execSQL("CREATE TABLE camera (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, type VARCHAR, name VARCHAR, comm VARCHAR, "
                + "author VARCHAR, authoremail VARCHAR, lat REAL, lon REAL, spd INTEGER, angle REAL, angletype INTEGER, "
                + "mark NUMERIC, replies INTEGER, camera_id INTEGER, localdate DATETIME, publishdate DATETIME, props VARCHAR, voice VARCHAR)");
        old.execSQL("CREATE TABLE comm (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, msg_id INTEGER, author VARCHAR, authoremail VARCHAR, "
                + "date DATETIME DEFAULT CURRENT_TIMESTAMP, modified DATETIME DEFAULT CURRENT_TIMESTAMP, subject VARCHAR, "
                + "msg VARCHAR, mark REAL, localdate DATETIME, publishdate DATETIME, camera_id INTEGER)");
        old.execSQL("CREATE TABLE country (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, code VARCHAR, title VARCHAR)");
        old.execSQL("CREATE TABLE post_error (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, type VARCHAR, value VARCHAR, "
                + "msg VARCHAR, user VARCHAR, lat REAL, lon REAL, publishdate DATETIME)");
        old.execSQL("CREATE TABLE track (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, lat REAL, lon REAL, zdate DATETIME, "
                + "zspeed INTEGER, zalert INTEGER, zangle INTEGER, zaltitude REAL, zalertspd INTEGER, zcamera_id INTEGER)");
        // Four cameras of types G and S with marks 9, 7, 3 and 3 at row ids 1 to 4. After the
        // upgrade their zzoomlevel must read 1,11,12,12 in id order.
        old.execSQL("INSERT INTO camera (id, type, name, lat, lon, spd, mark, camera_id) VALUES "
                + "(1, 'G', 'post', 55.8, 37.9, 60, 9, 501), (2, 'S', 'radar', 55.8, 37.9, 60, 7, 502), "
                + "(3, 'S', 'weak radar', 55.8, 37.9, 60, 3, 503), (4, 'G', 'weak post', 55.8, 37.9, 60, 3, 504)");
        // Version 11 makes the helper treat the file as old when it opens and run its upgrade up
        // to 16.
        old.setVersion(11);
        old.close();

        MainActivity activity = app.launch();

        SQLiteDatabase db = RadarApplication.dataManager.getReadableDatabase();
        assertEquals(16, db.getVersion());
        assertEquals("1,11,12,12", DatabaseUtils.stringForQuery(db, "SELECT group_concat(zzoomlevel) FROM (SELECT zzoomlevel FROM camera ORDER BY id)", null));
        // The upgrade must also create a schema object named camera_zoomlvl.
        assertEquals(1, DatabaseUtils.longForQuery(db, "SELECT count(*) FROM sqlite_master WHERE name = 'camera_zoomlvl'", null));
        // A full read and updateCamera round trip fails unless every current column exists. The
        // audiofile check shows the note reached the upgraded table.
        RadarCamera post = MainActivity.cameraStore.getCameraByCameraId(501); // reads every column of today's schema
        post.setNote("voices/a.mp4");
        post.setPath("55.8,37.9/55.81,37.91");
        MainActivity.cameraStore.updateCamera(post);
        assertEquals("voices/a.mp4", DatabaseUtils.stringForQuery(db, "SELECT audiofile FROM camera WHERE id = 1", null));
        // No daynight preference is written in this test, so the day theme and night mode off are
        // expected.
        assertEquals(R.style.AppTheme, activity.getThemeResId()); // day/night setting 0: day
        UiModeManager uiMode = (UiModeManager) activity.getSystemService(Context.UI_MODE_SERVICE);
        assertEquals(UiModeManager.MODE_NIGHT_NO, uiMode.getNightMode());
    }

    @Test
    public void theOrientationListenerStopsWhenTheScreenIsDestroyed() {
        // An accelerometer is added to the shadow sensor manager first, so the activity has a
        // sensor to register its listener on.
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));

        app.launch();
        assertEquals(1, shadowOf(sensors).getListeners().size());
        // Tearing the activity down must unregister the listener, leaving none.
        app.main.pause().stop().destroy(); // as before a rotation creates the screen anew
        assertEquals(0, shadowOf(sensors).getListeners().size());
    }
}
