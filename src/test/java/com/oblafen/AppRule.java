/*
 * JUnit rule around each Robolectric test. before() resets the app and starts a RadarServer, and
 * after() stops them. In between, tests call launch() to bring up GPSService and MainActivity,
 * idle() to drain the main looper, fix() to feed GPS positions, and prefs() or reloadSettings() to
 * read and reload the stored settings. The static snapshot is taken once per JVM, on the first
 * before(), and every later test restores from it. launch() and fix() assume before() has already
 * run.
 */
package com.oblafen;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import radarserver.RadarServer;

/**
 * Runs each test against a fresh radar server stand-in and a fresh app: the app's static state is
 * put back as it was when its classes were loaded, RadarApi.host and StartHintActivity.hintUrl
 * point at the server, the permissions are granted, and AsyncTasks run on the calling thread.
 */
public class AppRule extends ExternalResource {
    /**
     * Maps each static field to the value captured on the first call. It is static so one capture
     * serves all later test instances.
     */
    private static Map<Field, Object> initialStatics;

    /**
     * Public so that tests can read and change server state such as accounts and comments.
     */
    public RadarServer server;
    /**
     * Set by launch(); both this and main are null until it is called.
     */
    public GPSService service;
    public ActivityController<MainActivity> main;

    @Override
    protected void before() throws Throwable {
        // Statics are restored first so the host and hint URL assigned below are not overwritten
        // by the restore.
        restoreStatics();
        // With port 0 the real port is read back through getPort below. The seed path is relative
        // to the working directory.
        server = new RadarServer(0, Paths.get("stubs/server/seed"));
        server.start();
        RadarApi.host = "127.0.0.1:" + server.getPort();
        StartHintActivity.hintUrl = "http://127.0.0.1:" + server.getPort() + "/mobile_hint.html";
        // Only the executor is replaced; anything a task posts to the main looper still waits for
        // idle().
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0)); // sounds last 0.3 s
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.POST_NOTIFICATIONS);
        // Turns off the first screen and is committed before reloadSettings, so the reloaded
        // settings already see it.
        prefs().edit().putBoolean("showFirstScreen", false).commit();
        // Replaces any settings object left over from the previous test.
        reloadSettings();
    }

    @Override
    protected void after() {
        server.stop();
        // Undoes the executor override so the next test starts from Robolectric's defaults.
        ShadowPausedAsyncTask.reset();
    }

    /**
     * Launches MainActivity as the launcher does. Android creates GPSService when the activity
     * starts and binds it; here the service is created first so that its binder can be handed over.
     */
    public MainActivity launch() {
        Application application = RuntimeEnvironment.getApplication();
        // Only created here; a start command is delivered below only if the activity actually
        // started the service.
        ServiceController<GPSService> serviceController = Robolectric.buildService(GPSService.class).create();
        service = serviceController.get();
        // Any bind to GPSService from the app receives this instance's binder, so the activity and
        // the test share one service object.
        shadowOf(application).setComponentNameAndServiceForBindService(
                new ComponentName(application, GPSService.class), service.onBind(null));
        // setup() drives the activity through create, start, resume and becoming visible.
        main = Robolectric.buildActivity(MainActivity.class).setup();
        // If the activity called startService, that intent is replayed on the built service with
        // start id 1.
        Intent started = shadowOf(application).peekNextStartedService();
        if (started != null) {
            serviceController.withIntent(started).startCommand(0, 1);
        }
        // Drains the work startup posted to the main looper before the activity is returned.
        idle();
        return main.get();
    }

    public SharedPreferences prefs() {
        // Reading the preference file directly shows what was committed, independent of the
        // in-memory settings.
        return RuntimeEnvironment.getApplication().getSharedPreferences("oblafenPrefs", Context.MODE_PRIVATE);
    }

    /** Reads the settings anew from the preferences, as a new start of the app does. */
    public RadarSettings reloadSettings() {
        // Clearing the static makes getSettings build the settings again from the preferences.
        RadarApplication.settings = null;
        return ((RadarApplication) RuntimeEnvironment.getApplication()).getSettings();
    }

    public static void idle() {
        // Runs every task due now on the paused main looper; later-delayed tasks stay queued.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A fix from the GPS provider. The service and the activity drop fixes closer than 500 ms
     * apart by the wall clock, so each fix waits that long first.
     */
    public static void fix(double lat, double lon, float kmh, float bearing) {
        try {
            // A real sleep, because the 500 ms gap is measured by wall clock; 550 leaves a 50 ms
            // margin.
            Thread.sleep(550);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        // Moves looper time ahead one second so timers due in that span fire before the fix
        // arrives.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        // Location speed is in metres per second: 36 km/h becomes 10 m/s.
        location.setSpeed(kmh / 3.6f);
        location.setBearing(bearing);
        location.setAccuracy(5);
        // Wall time and elapsed realtime are both current, so an age check on either clock sees a
        // fresh fix.
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // Hands the fix to listeners registered with the shadow LocationManager; idle then runs
        // what they posted.
        shadowOf(manager).simulateLocation(location);
        AppRule.idle();
    }

    private static void restoreStatics() throws Exception {
        // First call only: scans the compiled classes next to RadarApplication.class, which works
        // only when they are loose files in a directory.
        if (initialStatics == null) {
            initialStatics = new HashMap<>();
            File dir = new File(ClassLoader.getSystemResource("com/oblafen/RadarApplication.class").toURI()).getParentFile();
            snapshot(dir, "com.oblafen");
        }
        // Later calls write every captured value back, nulls included; the target is null because
        // the fields are static.
        for (Map.Entry<Field, Object> entry : initialStatics.entrySet()) {
            entry.getKey().set(null, entry.getValue());
        }
        // the application of this test has opened these already: a new database for each test
        for (String name : new String[]{"instance", "database"}) {
            // These fields are looked up by name, so renaming either one makes every test fail
            // with NoSuchFieldException.
            Field field = RadarDbHelper.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    private static void snapshot(File dir, String pkg) throws Exception {
        // listFiles returns null for an unreadable directory, and the loop would then throw.
        for (File file : dir.listFiles()) {
            String name = file.getName();
            if (file.isDirectory()) {
                // Subdirectories extend the package name, so a tasks folder maps to
                // com.oblafen.tasks.
                snapshot(file, pkg + "." + name);
            } else if (name.endsWith(".class") && !name.equals("R.class") && !name.startsWith("R$")) {
                // Strips the six-character ".class" suffix. Nested classes keep their "$" names,
                // which Class.forName accepts, and loading initialises the class.
                Class<?> type = Class.forName(pkg + "." + name.substring(0, name.length() - 6));
                for (Field field : type.getDeclaredFields()) {
                    int mod = field.getModifiers();
                    // Only mutable static fields are captured: final fields cannot be written
                    // back, and synthetic ones are left out.
                    if (Modifier.isStatic(mod) && !Modifier.isFinal(mod) && !field.isSynthetic()) {
                        field.setAccessible(true);
                        // The reference is stored, not a copy, so a static collection changed in
                        // place later is not put back to its captured content.
                        initialStatics.put(field, field.get(null));
                    }
                }
            }
        }
    }
}
