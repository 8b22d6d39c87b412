/*
 * Covers the start-hint screen, the exit and background choices on Back, ServiceActivity,
 * HelpActivity and the feedback menu item. Robolectric runs no real screen changes. The tests
 * instead read the shadow records of started activities, stopped services and killed processes,
 * and build each new activity themselves from the recorded intent. nextStarted drains started
 * intents until it finds the wanted class, and withText searches a view tree for a label, so the
 * tests need no view ids for buttons.
 */
package com.oblafen;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Process;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.oblafen.tasks.ShowHintTask;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    @Rule
    public AppRule app = new AppRule();

    /**
     * The page modification time StartHintActivity is expected to store, compared below with what
     * it writes to prefs.
     */
    private static final long SEED_HINT_TIME = Instant.parse("2024-03-01T10:00:00Z").toEpochMilli();

    /** Job 13: after the database is loaded, a hint page newer than the last shown opens StartHintActivity; close returns to the map. */
    @Test
    public void newerHintPageOpensStartHintAndCloseReturnsToMap() {
        // A recorded last sync marks the database as loaded, so launching goes on to the hint
        // check.
        RadarSettings settings = app.reloadSettings();
        settings.setLastSync(new Date());
        settings.save();
        app.launch();

        // nextStarted skips, and so consumes, any other activity intents recorded during launch.
        Intent hint = nextStarted(StartHintActivity.class);
        assertNotNull("StartHintActivity not started", hint);
        StartHintActivity activity = Robolectric.buildActivity(StartHintActivity.class, hint).setup().get();
        assertFalse(activity.isFinishing());
        WebView page = (WebView) activity.findViewById(R.id.dialog_start_hint_web);
        assertEquals(StartHintActivity.hintUrl, shadowOf(page).getLastLoadedUrl());
        // A fresh RadarSettings shows what reached prefs: the page's modification time, and a
        // shown time later than that.
        RadarSettings stored = new RadarSettings(app.prefs());
        assertEquals(SEED_HINT_TIME, stored.getStartHintDateModified());
        assertTrue(stored.getStartHintDate() > SEED_HINT_TIME);

        // onCreate and onResume both load the database, so a second start may follow: it closes at once
        Intent again = nextStarted(StartHintActivity.class);
        // A null result means only one start was recorded, and either outcome is accepted.
        if (again != null) {
            assertTrue(Robolectric.buildActivity(StartHintActivity.class, again).setup().get().isFinishing());
        }

        withText(activity.findViewById(R.id.container), activity.getString(R.string.close)).performClick();
        assertTrue(activity.isFinishing());
        Intent map = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), map.getComponent().getClassName());
        // CLEAR_TOP together with SINGLE_TOP brings back the existing map instead of creating
        // another.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, map.getFlags()); // the open map, not a second one
    }

    /** The hint shows only a page modified after it was last shown; "close forever" also returns to the map. */
    @Test
    public void hintShowsOnlyPagesNewerThanLastShown() {
        RadarSettings settings = app.reloadSettings();
        // The hint counts as last shown 60_000 ms (one minute) ago. The page's default
        // modification time is older, so the first check returns null.
        settings.setStartHintDate(System.currentTimeMillis() - 60_000);
        settings.save();
        String[] result = new String[1];
        Application context = RuntimeEnvironment.getApplication();

        // ShowHintTask hands "show" or null to its callback. A one-element array holds the value
        // because a lambda can only capture effectively final locals.
        new ShowHintTask(context, r -> result[0] = (String) r).execute();
        AppRule.idle();
        assertNull(result[0]);
        // With no newer page, the activity's own check finishes it at once.
        StartHintActivity unchanged = Robolectric.buildActivity(StartHintActivity.class).setup().get();
        assertTrue(unchanged.isFinishing());

        // Edited 30 s ago, after the last showing 60 s ago, so the page now counts as newer.
        app.server.setHintModified(System.currentTimeMillis() - 30_000); // edited since it was last shown
        new ShowHintTask(context, r -> result[0] = (String) r).execute();
        AppRule.idle();
        assertEquals("show", result[0]);
        List<Runnable> deferred = new ArrayList<>(); // as on a phone: the activity's own task runs after onCreate
        // Collecting runnables delays the activity's own task until after onCreate, so the
        // activity stays open. Running them marks the page as shown, and the executor is then
        // restored to run inline.
        ShadowPausedAsyncTask.overrideExecutor(deferred::add);
        StartHintActivity changed = Robolectric.buildActivity(StartHintActivity.class).setup().get();
        assertFalse(changed.isFinishing());
        deferred.forEach(Runnable::run);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        new ShowHintTask(context, r -> result[0] = (String) r).execute();
        AppRule.idle();
        // The task has recorded the showing, so the same page no longer qualifies.
        assertNull(result[0]); // shown once
        withText(changed.findViewById(R.id.container), changed.getString(R.string.hint_close_forever)).performClick();
        assertTrue(changed.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(changed).getNextStartedActivity().getComponent().getClassName());
    }

    /** Job 14: Back on the map with background work on asks; "exit" stops GPSService and ends the app. */
    @Test
    public void backThenExitStopsService() {
        // Clears earlier kill records so wasKilled reflects only this test.
        ShadowProcess.clearKilledProcesses();
        MainActivity activity = app.launch();

        activity.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.exit_from_programm), shadowOf(dialog).getTitle().toString());
        // The positive button is "exit". idle() runs the work it posts before the service and
        // process are checked.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRule.idle();

        assertEquals(GPSService.class.getName(), shadowOf(activity).getNextStoppedService().getComponent().getClassName());
        assertTrue(activity.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    /** "Background" keeps GPSService running when the map goes away. */
    @Test
    public void backThenBackgroundKeepsService() {
        MainActivity activity = app.launch();

        activity.onBackPressed();
        // The negative button is "background". It keeps the activity open.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppRule.idle();
        assertFalse(activity.isFinishing());
        // app.main is the activity's controller. Stopping it shows the background toast, stops no
        // service and clears the activity's gpsService reference.
        app.main.pause().stop();

        assertEquals(activity.getString(R.string.oblafen_ru_will_work_in_background_), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStoppedService());
        assertNull(activity.gpsService);
    }

    /** With background work off, Back closes the map at once and the service stops. */
    @Test
    public void backWithoutBackgroundWorkClosesAndStopsService() {
        // The pref is written directly, and reloadSettings makes the app read it again before
        // launch.
        app.prefs().edit().putBoolean("workInBackground", false).commit();
        app.reloadSettings();
        MainActivity activity = app.launch();
        // Clears any dialog shown during launch, so the null check below only sees dialogs opened
        // by Back.
        ShadowAlertDialog.reset();

        activity.onBackPressed();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(activity.isFinishing());
        // The service is stopped during teardown, so the activity is driven through destroy before
        // the check.
        app.main.pause().stop().destroy();
        assertEquals(GPSService.class.getName(), shadowOf(activity).getNextStoppedService().getComponent().getClassName());
    }

    /** ServiceActivity: the toggle stores background work, "to map" opens the map, "exit" stops the service. */
    @Test
    public void serviceActivityTogglesGoesToMapAndStops() {
        ServiceActivity toMap = Robolectric.buildActivity(ServiceActivity.class).setup().get();
        ToggleButton toggle = (ToggleButton) toMap.findViewById(R.id.switch_service_background);
        // The toggle starts checked from the default settings, and one click stores background
        // work as off at once.
        assertTrue(toggle.isChecked());
        toggle.performClick();
        assertFalse(new RadarSettings(app.prefs()).isWorkInBackground());

        withText(toMap.getWindow().getDecorView(), toMap.getString(R.string.service_go_to_map)).performClick();
        Intent map = shadowOf(toMap).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), map.getComponent().getClassName());
        // Only the CLEAR_TOP bit is tested, so other flags may also be set.
        assertTrue((map.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(toMap.isFinishing());

        ServiceActivity exit = Robolectric.buildActivity(ServiceActivity.class).setup().get();
        withText(exit.getWindow().getDecorView(), exit.getString(R.string.service_exit)).performClick();
        assertEquals(GPSService.class.getName(), shadowOf(exit).getNextStoppedService().getComponent().getClassName());
        assertTrue(exit.isFinishing());

        ServiceActivity close = Robolectric.buildActivity(ServiceActivity.class).setup().get();
        withText(close.getWindow().getDecorView(), close.getString(R.string.close)).performClick();
        assertTrue(close.isFinishing());
        // Close finishes the screen but stops no service.
        assertNull(shadowOf(close).getNextStoppedService());
    }

    /** Job 15: HelpActivity pages through its three sections. */
    @Test
    public void helpShowsThreeSections() {
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        ViewPager pager = (ViewPager) help.findViewById(R.id.pager);
        assertEquals(3, pager.getAdapter().getCount());
        for (int i = 0; i < 3; i++) {
            pager.setCurrentItem(i);
            AppRule.idle();
            // Each page shows its own number. idle() lets the pager lay out the page that was just
            // selected.
            assertNotNull(withText(pager, String.valueOf(i + 1)));
        }
    }

    /** Job 16: the feedback menu item opens the feedback address. */
    @Test
    public void feedbackMenuOpensFeedbackAddress() {
        MainActivity activity = app.launch();
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        // Drops the intents recorded during launch, so the next started activity is the one the
        // menu item opens.
        shadowOf(activity.getApplication()).clearNextStartedActivities();

        assertTrue(activity.onOptionsItemSelected(menu.findItem(R.id.action_feedback)));

        Intent feedback = shadowOf(activity).getNextStartedActivity();
        // The item starts an ACTION_VIEW intent with the feedback address as its data, for
        // whatever app handles it.
        assertEquals(Intent.ACTION_VIEW, feedback.getAction());
        assertEquals("http://traffic-alerts.example/feedback/", feedback.getDataString());
    }

    /**
     * Takes intents off the queue until one names the given class. Intents it passes over are gone
     * for later calls, and it returns null once the queue is empty.
     */
    private static Intent nextStarted(Class<?> type) {
        Application application = RuntimeEnvironment.getApplication();
        for (Intent intent; (intent = shadowOf(application).getNextStartedActivity()) != null; ) {
            // Intents without a component are skipped because they name no class to compare.
            if (intent.getComponent() != null && type.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        return null;
    }

    /**
     * Depth-first search that returns the first view whose whole text equals text exactly, or null
     * when nothing matches.
     */
    private static View withText(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = withText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
