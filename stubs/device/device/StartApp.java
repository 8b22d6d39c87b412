// Device stand-in for the start command (README): Robolectric is the app's host, and this plays the
// phone around it. It starts the radar server stand-in, grants the permissions, launches the
// launcher activity, answers the first-run screens as a user who takes the defaults, gives the
// location fixes to the system's GPS provider, and prints what the main screen shows.
package device;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import com.oblafen.GPSService;
import com.oblafen.MainActivity;
import com.oblafen.R;
import com.oblafen.RadarApi;
import com.oblafen.RadarApplication;
import com.oblafen.StartHintActivity;
import com.oblafen.slider.ScreenSlideActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.fakes.RoboMenuItem;

import java.nio.file.Paths;
import java.time.Duration;

import radarserver.RadarServer;

@RunWith(RobolectricTestRunner.class)
public class StartApp {
    static final String ROUTE = "55.8236,37.9480,78;55.8236,37.9500,80;55.8236,37.9520,82;55.8236,37.9540,82;"
            + "55.8236,37.9560,80;55.8236,37.9580,78;55.8236,37.9600,75;55.8236,37.9620,72;55.8236,37.9640,70";

    @Test
    public void run() throws Exception {
        RadarServer server = new RadarServer(0, Paths.get("stubs/server/seed"));
        server.start();
        RadarApi.host = "127.0.0.1:" + server.getPort();
        StartHintActivity.hintUrl = "http://127.0.0.1:" + server.getPort() + "/mobile_hint.html";
        System.out.println("radar server stand-in on " + RadarApi.host);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0)); // sounds last 0.3 s

        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS);
        ServiceController<GPSService> service = Robolectric.buildService(GPSService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, GPSService.class), service.get().onBind(null));

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent started = shadowOf(app).peekNextStartedService();
        if (started != null) {
            service.withIntent(started).startCommand(0, 1);
        }
        idle(0);

        Intent wizard = shadowOf(main).peekNextStartedActivityForResult() == null ? null
                : shadowOf(main).getNextStartedActivityForResult().intent;
        if (wizard != null && wizard.getComponent().getClassName().equals(ScreenSlideActivity.class.getName())) {
            System.out.println("first run: the wizard, finished with its defaults");
            ScreenSlideActivity slider = Robolectric.buildActivity(ScreenSlideActivity.class, wizard).setup().get();
            while (!slider.isFinishing()) {
                slider.onOptionsItemSelected(new RoboMenuItem(R.id.action_next));
                idle(0);
            }
            shadowOf(main).receiveResult(wizard, shadowOf(slider).getResultCode(), shadowOf(slider).getResultIntent());
            main.onResume();
            idle(0);
        }
        AlertDialog prompt = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        if (prompt != null && prompt.isShowing()) {
            System.out.println("prompt: " + shadowOf(prompt).getTitle() + " -> " + prompt.getButton(DialogInterface.BUTTON_POSITIVE).getText());
            prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle(0);
        }

        String fixes = System.getProperty("fixes", "");
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Location previous = null;
        for (String fix : (fixes.isEmpty() ? ROUTE : fixes).split(";")) {
            String[] parts = fix.trim().split(",");
            Location location = new Location(LocationManager.GPS_PROVIDER);
            location.setLatitude(Double.parseDouble(parts[0]));
            location.setLongitude(Double.parseDouble(parts[1]));
            location.setSpeed(parts.length > 2 ? Float.parseFloat(parts[2]) / 3.6f : 0f);
            if (previous != null) {
                location.setBearing(previous.bearingTo(location));
            }
            location.setAccuracy(5f);
            location.setTime(SystemClock.currentGnssTimeClock().millis());
            location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf(locationManager).simulateLocation(location);
            Thread.sleep(1000); // the app times fixes by the wall clock: one a second, as a phone gives them
            idle(1000);
            previous = location;
            System.out.println("fix " + fix.trim() + " -> speed \"" + text(main, R.id.mview_speed) + "\", nearest camera "
                    + (main.findViewById(R.id.mview_distance).getVisibility() == View.VISIBLE
                    ? "\"" + text(main, R.id.mview_distance) + "\", limit badge " + MainActivity.nearestCamera.getSpeedLimit()
                    + ", " + MainActivity.nearestCamera.getTitle() : "none"));
        }

        MapView map = main.findViewById(R.id.map);
        int markers = 0;
        for (Overlay overlay : map.getOverlays()) {
            if (overlay instanceof Marker) {
                markers++;
            }
        }
        System.out.println("markers on the map: " + markers + " (zoom " + map.getZoomLevelDouble() + ")");
        System.out.println("cameras in the database: "
                + DatabaseUtils.queryNumEntries(RadarApplication.dataManager.getReadableDatabase(), "camera"));
        server.stop();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString().trim();
    }

    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
