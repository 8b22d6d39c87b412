/*
 * Drives a simulated car with AppRule.fix, given latitude, longitude, speed in km/h and bearing,
 * and checks what GPSService and MainActivity make of each fix: the looping alert sound and its
 * volume, the spoken warning, the HUD views, the map, and the rows of the track table. Preferences
 * are written and reloadSettings is called before the activity is launched. Cameras come either
 * from download, which runs the app's own download task, or from insert, which writes them
 * straight through CameraDao. speechReady has to run before the fix that should produce a warning.
 * Fixes take effect in the order given, so each assertion reads the state left by the fix just
 * before it.
 */
package com.oblafen;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.DatabaseUtils;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.speech.tts.TextToSpeech;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import com.oblafen.tasks.DownloadCamerasTask;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.util.DataSource;

import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;

/**
 * Jobs 5 and 6: GPSService turns fixes from the system's GPS provider into alerts, and MainActivity
 * shows them on the HUD. The drives pass seed camera 1001 (type S, limit 60, facing west at
 * 55.8235, 37.9601) from the west, heading east, with the default tolerance of 10 km/h.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackingTest {
    /**
     * Latitude of camera 1001, so every fix below puts the car on the camera's own parallel and
     * only the longitude changes. At this latitude 0.001 degrees of longitude are about 62 m, so
     * 37.954 lies 0.0061 degrees, about 380 m, before the camera at 37.9601.
     */
    private static final double ROAD = 55.8235;

    /**
     * JUnit builds a new test instance for each method, so every test gets a fresh AppRule with
     * its own preferences, activity and service.
     */
    @Rule
    public AppRule app = new AppRule();

    /**
     * alertSound and alertVolume are stored before launch, so the alert started later is expected
     * to use them.
     */
    @Test
    public void drivingTowardsACameraTooFastAlertsOnceAndRecordsThePass() {
        app.prefs().edit().putString("alertSound", "caralarm").putInt("alertVolume", 40).commit();
        app.reloadSettings();
        MainActivity activity = app.launch();
        download(activity);
        AppRule.fix(ROAD, 37.940, 90, 90); // 1.3 km before the camera: nothing in range yet
        // Speech is made ready only after the first fix, while no camera is in range, so the first
        // warning comes at the 380 m fix below.
        speechReady(app.service);

        AppRule.fix(ROAD, 37.954, 90, 90); // 380 m before it
        MediaPlayer player = app.service.alertPlayer;
        assertNotNull(player);
        ShadowMediaPlayer sound = shadowOf(player);
        assertEquals(ShadowMediaPlayer.State.STARTED, sound.getState());
        // The alert loops until it is stopped rather than playing once per fix.
        assertTrue(player.isLooping());
        // The stored volume 40 comes back as the player volume 0.4, the percentage divided by 100.
        assertEquals(0.4f, sound.getLeftVolume(), 0.001f);
        Context context = RuntimeEnvironment.getApplication();
        // The sound preference caralarm selects the raw resource of that name in the app package.
        assertEquals(DataSource.toDataSource(context, Uri.parse("android.resource://com.oblafen/raw/caralarm")), sound.getDataSource());
        ShadowTextToSpeech speech = shadowOf(app.service.tts);
        assertEquals("ru", speech.getCurrentLanguage().getLanguage());
        // Exactly one utterance, in Russian, naming the camera type and the limit of 60 in words;
        // it says 300 m although the car is about 380 m away.
        assertEquals(Collections.singletonList("Внимание, через 300 метров Стационарный радар, ограничение шестьдесят."),
                speech.getSpokenTextList());
        // The HUD shows the speed of the same fix, with a leading space and the unit.
        assertEquals(" 90 км/ч", ((TextView) activity.findViewById(R.id.mview_speed)).getText().toString());
        // The service runs in the foreground under notification id 777 while it tracks.
        assertEquals(777, shadowOf(app.service).getLastForegroundNotificationId());

        AppRule.fix(ROAD, 37.957, 90, 90); // 190 m before it: the same sound goes on, nothing spoken again
        // assertSame: a later fix in range keeps the existing player instead of creating a new
        // one.
        assertSame(player, app.service.alertPlayer);
        assertEquals(1, speech.getSpokenTextList().size());
        // No pass is recorded while the camera is still ahead.
        assertEquals(0, tracks());

        AppRule.fix(ROAD, 37.962, 90, 90); // passed at 90 where 60 is allowed
        // Passing the camera releases the player: the field is cleared and the shadow reaches END.
        assertNull(app.service.alertPlayer);
        assertEquals(ShadowMediaPlayer.State.END, sound.getState());
        // The track row is checked only after one more fix, 0.0039 degrees or about 240 m past the
        // camera.
        AppRule.fix(ROAD, 37.964, 90, 90);
        assertEquals(1, tracks());
        // The row names the seed camera by its id 1001.
        assertEquals(1001L, DatabaseUtils.longForQuery(RadarApplication.dataManager.getReadableDatabase(),
                "SELECT zcamera_id FROM track", null));

        AppRule.fix(ROAD, 37.954, 90, 90); // the same camera passed again within ten minutes: no second row
        AppRule.fix(ROAD, 37.962, 90, 90);
        assertEquals(1, tracks());
    }

    @Test
    public void theAlertStaysLowWhileTheWarningIsSpokenAndComesBackAfterIt() {
        app.prefs().edit().putInt("alertVolume", 40).commit();
        app.reloadSettings();
        download(app.launch());
        AppRule.fix(ROAD, 37.940, 90, 90);
        boolean[] speaking = {false}; // an engine that speaks until told that it is done
        // The service's engine is replaced after the first fix and before speechReady, so onInit
        // reaches this engine's ServiceTtsInitListener and the warning goes through the overridden
        // speak.
        app.service.tts = new TextToSpeech(app.service, new ServiceTtsInitListener(app.service)) {
            @Override
            public int speak(String text, int queueMode, HashMap<String, String> params) {
                // Marks speech as running before handing the text to the shadowed engine, which
                // records it in the spoken list.
                speaking[0] = true;
                return super.speak(text, queueMode, params);
            }

            @Override
            public boolean isSpeaking() {
                // Reports only the test's flag, so speech ends exactly when the test clears it.
                return speaking[0];
            }
        };
        speechReady(app.service);

        AppRule.fix(ROAD, 37.954, 90, 90); // the warning and the alert start on the same fix
        ShadowMediaPlayer sound = shadowOf(app.service.alertPlayer);
        assertEquals(1, shadowOf(app.service.tts).getSpokenTextList().size());
        // While the warning is being spoken the alert plays at 0.05 instead of the stored 0.4.
        assertEquals(0.05f, sound.getLeftVolume(), 0.001f);
        AppRule.fix(ROAD, 37.955, 90, 90); // still speaking on the next fix
        assertEquals(0.05f, sound.getLeftVolume(), 0.001f);

        speaking[0] = false;
        // Once speech is reported finished, the next fix brings the alert back to 0.4, the stored
        // 40 percent.
        AppRule.fix(ROAD, 37.956, 90, 90);
        assertEquals(0.4f, sound.getLeftVolume(), 0.001f);
    }

    @Test
    public void camerasBelowTheRatingBehindOffTheirPathFacingAwayOrOutOfRangeAreIgnored() {
        // The rating threshold is 5; the inserted marks are 2, 8 and 6, and only the mark 2 camera
        // is below it.
        app.prefs().edit().putInt("cameraRating", 5).commit();
        app.reloadSettings();
        // a road along 56.5 N driven east; 0.001 degrees of longitude are 61 m there
        insert("low rating", 38.4960, 2, 0, 0, null, null);
        // behind: 38.4860 is 0.0055 degrees, about 335 m, west of the fix at 38.4915, so the car
        // has already passed it.
        insert("behind", 38.4860, 8, 0, 0, null, null);
        // off its path: its path runs along 56.5050, 0.005 degrees of latitude or about 556 m
        // north of the road.
        insert("off its path", 38.4950, 8, 0, 0, "56.5050,38.4900/56.5050,38.5000", null);
        // facing away: shape 1 with heading 90, while every other camera has shape 0 and heading
        // 0.
        insert("facing away", 38.4940, 8, 1, 90, null, null);
        // out of range: 38.5030 is 0.0115 degrees, about 700 m, ahead of the fix at 38.4915, while
        // ahead at 38.4975 is only about 366 m ahead.
        insert("out of range", 38.5030, 8, 0, 0, null, null);
        // ahead: its path runs along the road itself, and its two tags add the bus lane and
        // pedestrian crossing phrases to the expected warning.
        insert("ahead", 38.4975, 6, 0, 0, "56.5000,38.4800/56.5000,38.5000", "busline,pedestrian");
        // All six cameras are in the database before launch; no download runs in this test.
        app.launch();
        AppRule.fix(56.5, 38.4900, 0, 90); // standing: nothing is looked at
        speechReady(app.service);

        // Two fixes at 90 km/h heading east, 0.001 degrees or 61 m apart.
        AppRule.fix(56.5, 38.4905, 90, 90);
        AppRule.fix(56.5, 38.4915, 90, 90);

        assertEquals(Collections.singletonList("Внимание, через 400 метров Камера наблюдения, контроль автобусной полосы, "
                + "контроль пешеходного перехода, ограничение шестьдесят."), shadowOf(app.service.tts).getSpokenTextList());
        // The active camera is ahead, even though low rating at 38.4960 lies nearer.
        assertEquals("ahead", app.service.getActiveCamera().getTitle());
        assertNotNull(app.service.alertPlayer);
    }

    @Test
    public void slowingDownStopsTheSoundAndACallMutesIt() {
        app.launch();
        download(app.main.get());
        AppRule.fix(ROAD, 37.954, 90, 90);
        // Kept so the test can check that this player is ended, not merely dropped.
        MediaPlayer first = app.service.alertPlayer;
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(first).getState());

        AppRule.fix(ROAD, 37.955, 65, 90); // over 60, but within the tolerance
        // 65 is over 60 but not over 60 + 10 = 70, so the alert stops while the camera is still
        // ahead.
        assertNull(app.service.alertPlayer);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
        // Slowing down is not a pass, so no track row is written.
        assertEquals(0, tracks());

        AppRule.fix(ROAD, 37.956, 90, 90);
        // Back at 90 a new player starts, while first stays ended.
        MediaPlayer second = app.service.alertPlayer;
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(second).getState());

        TelephonyManager telephony = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
        // The ringing state is delivered once the main looper idles, and it ends the playing
        // alert.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
        AppRule.idle();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(second).getState());
        AppRule.fix(ROAD, 37.957, 90, 90);
        // During the call a fix over the limit starts no new player.
        assertNull(app.service.alertPlayer);

        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        AppRule.idle();
        // After the call goes idle, the next fast fix starts the alert again.
        AppRule.fix(ROAD, 37.958, 90, 90);
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(app.service.alertPlayer).getState());
    }

    @Test
    public void hudShowsTheCameraAheadAndTheMapFollowsTheCar() {
        // Starting zoom 12, so the first fix raises it by one to 13.
        app.prefs().edit().putFloat("zoom", 12f).commit();
        app.reloadSettings();
        MainActivity activity = app.launch();
        download(activity);
        MapView map = activity.findViewById(R.id.map);
        TextView speed = activity.findViewById(R.id.mview_speed);
        TextView distance = activity.findViewById(R.id.mview_distance);
        View limit = activity.findViewById(R.id.mview_img_speedlimit);
        View type = activity.findViewById(R.id.mview_img_camerainfo);

        AppRule.fix(ROAD, 37.950, 50, 90); // 630 m before the camera, within the limit
        assertEquals(" 50 км/ч", speed.getText().toString());
        // The background for a speed within the limit; the same value comes back once the camera
        // is left behind.
        assertEquals(-12995254, ((ColorDrawable) speed.getBackground()).getColor());
        // 0.0101 degrees before the camera is about 631 m, and the pattern accepts anything from
        // 620 to 639 m.
        assertTrue(distance.getText().toString(), distance.getText().toString().matches(" 6[23]\\d м"));
        assertEquals(View.VISIBLE, distance.getVisibility());
        assertEquals(View.VISIBLE, limit.getVisibility());
        assertEquals(View.VISIBLE, type.getVisibility());
        // assertSame: the activity's static nearestCamera is the service's own object.
        assertSame(MainActivity.nearestCamera, app.service.getNearestCamera());
        // At 630 m and within the limit there is a nearest camera but no active one.
        assertNull(app.service.getActiveCamera());
        assertEquals(13, map.getZoomLevel()); // auto zoom: one level a fix, here towards 18 - 5 * 0.4 = 16

        AppRule.fix(ROAD, 37.952, 65, 90); // over 60, within the tolerance
        // 65 is over 60 but within 60 + 10, so the speed is shown on yellow with black text.
        assertEquals(Color.YELLOW, ((ColorDrawable) speed.getBackground()).getColor());
        assertEquals(Color.BLACK, speed.getCurrentTextColor());

        AppRule.fix(ROAD, 37.954, 90, 90);
        assertEquals(" 90 км/ч", speed.getText().toString());
        // 90 is over 70, so the speed is shown on red with white text.
        assertEquals(Color.RED, ((ColorDrawable) speed.getBackground()).getColor());
        assertEquals(Color.WHITE, speed.getCurrentTextColor());
        // 0.0061 degrees before the camera is about 381 m, hence the 370 to 389 m pattern.
        assertTrue(distance.getText().toString(), distance.getText().toString().matches(" 3[78]\\d м"));
        assertEquals(View.VISIBLE, distance.getVisibility());
        assertEquals(15, map.getZoomLevel()); // now towards 18 - 9 * 0.4 = 15
        // The orientation is 360 - 90 = 270 for a bearing of 90.
        assertEquals(270f, map.getMapOrientation(), 0.01f); // heading east: the map turns
        // The map centre and the position marker both follow the latest fix.
        assertEquals(ROAD, map.getMapCenter().getLatitude(), 1e-4);
        assertEquals(37.954, map.getMapCenter().getLongitude(), 1e-4);
        assertEquals(37.954, activity.positionMarker.getPosition().getLongitude(), 1e-4);
        assertTrue(map.getOverlays().contains(activity.positionMarker));
        // Within range and over the limit, the nearest camera also becomes the active one.
        assertSame(MainActivity.nearestCamera, app.service.getActiveCamera());

        AppRule.fix(ROAD, 37.962, 90, 90); // left behind
        // Once 37.962 is past the camera at 37.9601, the distance, the limit badge and the type
        // icon are made invisible, not gone.
        assertEquals(View.INVISIBLE, distance.getVisibility());
        assertEquals(View.INVISIBLE, limit.getVisibility());
        assertEquals(View.INVISIBLE, type.getVisibility());
        assertEquals(-12995254, ((ColorDrawable) speed.getBackground()).getColor());
        assertEquals(37.962, activity.positionMarker.getPosition().getLongitude(), 1e-4);
        assertEquals(37.962, map.getMapCenter().getLongitude(), 1e-4);
        // The zoom target for 90 is still 15, already reached on the previous fix, so the zoom
        // stays there.
        assertEquals(15, map.getZoomLevel());
    }

    /** The camera database from the server, as the download job fills it. */
    private static void download(MainActivity activity) {
        // Runs with the activity's static country and camera stores and null for its last two
        // arguments.
        new DownloadCamerasTask(activity, MainActivity.countryStore, MainActivity.cameraStore, null, null).execute();
        // idle lets the task finish and fill the database before the test goes on.
        AppRule.idle();
    }

    /** The speech engine reports itself ready, with Russian available. */
    private static void speechReady(GPSService service) {
        // Russian has to be available before onInit runs, since the spoken language is asserted as
        // ru.
        ShadowTextToSpeech.addLanguageAvailability(new Locale("ru"));
        // Robolectric's shadow engine never calls its init listener by itself, so the test calls
        // the listener the service registered and reports SUCCESS.
        shadowOf(service.tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
    }

    /**
     * Counts the rows of the track table, one for each recorded camera pass.
     */
    private static long tracks() {
        return DatabaseUtils.queryNumEntries(RadarApplication.dataManager.getReadableDatabase(), "track");
    }

    /** A type C camera on the 56.5 N road, stored as the app stores one. */
    private static void insert(String title, double lon, double mark, int shape, double heading, String path, String tags) {
        // Every inserted camera shares type C, latitude 56.5 and limit 60; title, longitude, mark,
        // shape, heading, path and tags vary, and most cameras have a null path and null tags.
        RadarCamera camera = new RadarCamera();
        camera.setTitle(title);
        camera.setType("C");
        camera.setTags(tags);
        camera.setLatitude(56.5);
        camera.setLongitude(lon);
        camera.setSpeedLimit(60);
        camera.setMark(mark);
        camera.setShape(shape);
        camera.setHeading(heading);
        camera.setPath(path);
        // Written to RadarApplication.dataManager, the same database that tracks() counts in.
        new CameraDao(RadarApplication.dataManager).insertCamera(camera);
    }
}
