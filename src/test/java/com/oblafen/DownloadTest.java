/*
 * Drives the camera database download through the app's dialogs on a Robolectric main activity,
 * then checks the local SQLite tables against the test server's data. Each test starts the app
 * through AppRule and presses dialog buttons with click, which also runs queued work. It then
 * reads the country and camera tables back with countryCodes and cameraRows. cameraRows and
 * serverRows build the same pipe-joined row text keyed by camera id, so a whole table is compared
 * with one assertEquals. The stored lastSync preference decides which prompt a resume shows, so
 * tests rewrite it between pause and resume to stand for elapsed time.
 */
package com.oblafen;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.widget.Button;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import com.oblafen.slider.ScreenSlideActivity;

import com.sun.net.httpserver.HttpServer;

import org.osmdroid.util.GeoPoint;

import radarserver.RadarServer;

/** Job 3: the camera database download (and job 2's country list from the server). */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    /**
     * The rule supplies everything the tests use: the activity controller app.main, the test
     * server app.server, the preferences, and the launch, reloadSettings and idle helpers.
     */
    @Rule
    public AppRule app = new AppRule();

    @Test
    public void emptyDatabasePromptDownloadsCountriesAndCamerasOfChosenCountries() {
        // With no camera rows stored, the launch is expected to leave
        // MainActivity.emptyDatabaseDialog showing. Because click idles, pressing its positive
        // button runs the whole download before the asserts.
        app.launch();
        AlertDialog prompt = MainActivity.emptyDatabaseDialog;
        assertTrue(prompt.isShowing());

        click(prompt, DialogInterface.BUTTON_POSITIVE);

        // Codes are read in id order, so this also checks the order in which the countries were
        // stored.
        assertEquals(Arrays.asList("RS", "BY", "KZ"), countryCodes());
        Map<Integer, String> rows = cameraRows();
        // serverRows keeps only the server's undeleted cameras of one country. Equality therefore
        // shows that the download chose cameras by country and left out deleted ones.
        assertEquals(serverRows("RS"), rows);
        // The fixed count guards the equality above, which would also pass if both maps were
        // empty.
        assertEquals(25, rows.size());
        assertFalse(rows.containsKey(1025)); // deleted on the server
        assertFalse(rows.containsKey(1026)); // another country
        // Shows the row format: empty props gives an empty field between two bars, and angle and
        // mark come back through getDouble, so 135 prints as 135.0.
        assertEquals("S|Радар на спуске|70|135.0|1|7.0||55.80650,38.00150/55.80720,38.00310/55.80790,38.00470|11",
                rows.get(1014));
        // lastSync is stored as text that RadarApi.parseDate reads back. The sync time must lie
        // within 120000 ms, two minutes, of now.
        Date synced = RadarApi.parseDate(app.prefs().getString("lastSync", null));
        assertTrue(System.currentTimeMillis() - synced.getTime() < 120000);
        assertFalse(prompt.isShowing());

        // After a successful download, pausing and resuming must not prompt again. The static
        // dialog field is cleared, and the latest dialog stays the very same object, so none was
        // created.
        Dialog last = ShadowDialog.getLatestDialog();
        app.main.pause().resume();
        AppRule.idle();
        assertNull(MainActivity.emptyDatabaseDialog);
        assertSame(last, ShadowDialog.getLatestDialog());
        assertFalse(last.isShowing());
    }

    /**
     * Stores a full download first, then makes server-side changes and expects the daily sync to
     * apply only those. Camera objects already held must be updated in place.
     */
    @Test
    public void dailyPromptLoadsOnlyChangedCamerasAndRemovesDeletedOnes() {
        app.launch();
        click(MainActivity.emptyDatabaseDialog, DialogInterface.BUTTON_POSITIVE);
        // Camera 1001 is not changed on the server, so this local edit must survive the sync. That
        // shows unchanged rows are not rewritten.
        RadarDbHelper.getDatabase().execSQL("UPDATE camera SET name = 'edited here' WHERE camera_id = 1001");
        // References taken before the sync; the assertSame checks below require the sync to update
        // these same objects rather than replace them.
        RadarCamera held = GPSService.cameraDatabase.getCameraByCameraId(1003); // as the service holds it
        RadarCamera zone = GPSService.cameraDatabase.getCameraByCameraId(1012);
        zone.getPolylines(); // its path parsed, as the service's zone check does
        // Edits are made while holding app.server's monitor. Each edit sets modified to now, so
        // the camera is newer than the last sync.
        synchronized (app.server) {
            RadarServer.Camera moved = app.server.getCamera(1003);
            moved.name = "Засада перед мостом";
            moved.speed = 40;
            moved.modified = System.currentTimeMillis();
            RadarServer.Camera rezoned = app.server.getCamera(1012);
            rezoned.zarea = "55.82400,37.96900/55.82500,37.96950";
            rezoned.modified = System.currentTimeMillis();
        }
        app.server.deleteCamera(1002);

        // two days later
        app.main.pause();
        // While paused, lastSync is set two days back (2 × 86400000 ms), so the resume sees a
        // stale sync and shows the daily prompt checked below.
        app.prefs().edit().putString("lastSync", RadarApi.formatDateMinutes(new Date(System.currentTimeMillis() - 2 * 86400000L))).commit();
        app.main.resume();
        AppRule.idle();
        AlertDialog daily = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(string(R.string.dialog_need_sync_server), shadowOf(daily).getTitle().toString());
        click(daily, DialogInterface.BUTTON_POSITIVE);

        Map<Integer, String> rows = cameraRows();
        // The 25 cameras of the first download, minus 1002 deleted on the server, leave 24.
        assertEquals(24, rows.size());
        assertFalse(rows.containsKey(1002));
        assertTrue(rows.get(1001).startsWith("S|edited here|"));
        // The name and the speed 40 come from the server's edited camera 1003.
        assertTrue(rows.get(1003).startsWith("Z|Засада перед мостом|40|"));
        assertSame(held, GPSService.cameraDatabase.getCameraByCameraId(1003));
        assertEquals("Засада перед мостом", held.getTitle());
        assertEquals(40, held.getSpeedLimit());
        assertSame(zone, GPSService.cameraDatabase.getCameraByCameraId(1012));
        // The first point of 1012's first polyline must now be the new zarea's first point,
        // 55.824. So the path parsed above was replaced, not kept.
        assertEquals(55.824, ((GeoPoint) ((List) zone.getPolylines().get(0)).get(0)).getLatitude(), 1e-9);
        // Both sides pass through formatDate, so only the part of the sync time that formatDate
        // keeps must match now.
        assertEquals(RadarApi.formatDate(new Date()), RadarApi.formatDate(RadarApi.parseDate(app.prefs().getString("lastSync", null))));
    }

    @Test
    public void dailyPromptWithNothingChangedAsksTheServerOnce() {
        app.launch();
        click(MainActivity.emptyDatabaseDialog, DialogInterface.BUTTON_POSITIVE);
        app.main.pause();
        app.prefs().edit().putString("lastSync", RadarApi.formatDateMinutes(new Date(System.currentTimeMillis() - 2 * 86400000L))).commit();
        app.main.resume();
        AppRule.idle();
        // The log is cleared just before the click, so only entries from this sync are counted.
        ShadowLog.clear();
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);

        // Exactly one entry under the DownloadTXTTask tag is expected when nothing changed on the
        // server.
        assertEquals(1, ShadowLog.getLogsForTag("DownloadTXTTask").size()); // one batch request
        assertEquals(serverRows("RS"), cameraRows());
        assertEquals(RadarApi.formatDate(new Date()), RadarApi.formatDate(RadarApi.parseDate(app.prefs().getString("lastSync", null))));
    }

    @Test
    public void fullSyncOverFilledTableAsksFirst() {
        // lastSync is set to now and a bare row with camera_id 999 is inserted. Launch therefore
        // meets a recent sync and a non-empty table, and the full sync must ask before replacing
        // the table.
        app.prefs().edit().putString("lastSync", RadarApi.formatDateMinutes(new Date())).commit();
        app.reloadSettings();
        ContentValues old = new ContentValues();
        old.put("camera_id", 999);
        old.put("type", "S");
        RadarDbHelper.getDatabase().insert("camera", null, old);
        MainActivity activity = app.launch();
        Button fullButton = activity.findViewById(R.id.btn_sync);
        String syncedBefore = app.prefs().getString("lastSync", null);

        // btn_sync opens a choice dialog. Its positive button picks the full sync, which opens the
        // confirmation read next.
        fullButton.performClick();
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE); // full
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(confirm.isShowing());
        // The sync button stays disabled while the confirmation shows. Declining must enable both
        // sync buttons again and leave the table and lastSync untouched.
        assertFalse(fullButton.isEnabled());
        click(confirm, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(fullButton.isEnabled());
        assertTrue(activity.findViewById(R.id.btn_fast_sync).isEnabled());
        assertEquals(Arrays.asList(999), new ArrayList<>(cameraRows().keySet()));
        assertEquals(syncedBefore, app.prefs().getString("lastSync", null));

        fullButton.performClick();
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE); // yes
        // Confirming replaces the whole table with the server's RS cameras, so row 999 is gone.
        assertEquals(serverRows("RS"), cameraRows());
        assertTrue(fullButton.isEnabled());
    }

    @Test
    public void networksOffOrServerDownTellTheUserAndStoreNothing() {
        // Both network preferences are off, so the download is expected to stop with a toast and
        // store nothing.
        app.prefs().edit().putBoolean("useWifi", false).putBoolean("use3G", false).commit();
        app.reloadSettings();
        app.launch();
        click(MainActivity.emptyDatabaseDialog, DialogInterface.BUTTON_POSITIVE);
        assertTrue(ShadowToast.showedToast(string(R.string.please_enable_3g_or_wifi_connection)));
        assertNothingStored();

        // The preferences are switched back on while paused. Nothing was stored, so the resume
        // shows the empty-database prompt again.
        app.main.pause();
        app.prefs().edit().putBoolean("useWifi", true).putBoolean("use3G", true).commit();
        app.main.resume();
        AppRule.idle();
        // With the server stopped, every request of the download fails and the click returns only
        // after the task gives up.
        app.server.stop();
        click(MainActivity.emptyDatabaseDialog, DialogInterface.BUTTON_POSITIVE); // ~45 s: the task's own retries
        assertTrue(ShadowToast.showedToast(string(R.string.synchronization_failed)));
        // A failed download must leave the tables, the settings and the preference all empty.
        assertNothingStored();
    }

    @Test
    public void anAnswerInNoKnownVersionFailsTheDownload() throws Exception {
        app.launch();
        // A local HTTP server on a free port (port 0) answers every path with status 200 and an
        // HTML page instead of database data.
        HttpServer portal = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0); // e.g. a Wi-Fi login page
        portal.createContext("/", ex -> {
            byte[] page = "<html>Log in to the network</html>\n".getBytes();
            ex.sendResponseHeaders(200, page.length);
            ex.getResponseBody().write(page);
            ex.close();
        });
        portal.start();
        // RadarApi.host is pointed at that server, so the download below talks to it.
        RadarApi.host = "127.0.0.1:" + portal.getAddress().getPort();
        try {
            click(MainActivity.emptyDatabaseDialog, DialogInterface.BUTTON_POSITIVE);
        } finally {
            portal.stop(0);
        }
        // Two toasts are expected: one for the unrecognised database version, then the general
        // failure.
        assertTrue(ShadowToast.showedToast(string(R.string.version_of_database_is_wrong)));
        assertTrue(ShadowToast.showedToast(string(R.string.synchronization_failed)));
        assertNothingStored();
    }

    @Test
    public void firstRunWizardGetsTheCountryListFromTheServer() {
        // showFirstScreen makes the launch fetch the country list and start the wizard activity,
        // whose intent is checked below.
        app.prefs().edit().putBoolean("showFirstScreen", true).commit();
        app.reloadSettings();
        MainActivity activity = app.launch();
        assertEquals(Arrays.asList("RS", "BY", "KZ"), countryCodes());

        Intent wizard = shadowOf(activity).getNextStartedActivity();
        assertEquals(ScreenSlideActivity.class.getName(), wizard.getComponent().getClassName());
        // The wizard is built from the captured intent, so it receives the same extras the main
        // activity sent.
        ScreenSlideActivity slider = Robolectric.buildActivity(ScreenSlideActivity.class, wizard).setup().get();
        // The country chooser must list the titles in the same id order as the codes read at
        // launch.
        slider.findViewById(R.id.slider_choosen_countries).performClick();
        assertArrayEquals(new CharSequence[]{"Россия", "Беларусь", "Казахстан"},
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems());
    }

    /**
     * Checks the in-memory settings and the stored preference separately. An empty default lets a
     * missing key pass as not stored.
     */
    private void assertNothingStored() {
        assertTrue(countryCodes().isEmpty());
        assertTrue(cameraRows().isEmpty());
        assertNull(RadarApplication.settings.getLastSync());
        assertTrue(app.prefs().getString("lastSync", "").isEmpty());
    }

    /**
     * Idles after the click, so background tasks and posted UI work finish before the caller
     * asserts; every test relies on this.
     */
    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        AppRule.idle();
    }

    private static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /**
     * Reads codes ordered by id, so tests can check storage order as well as content.
     */
    private static List<String> countryCodes() {
        List<String> codes = new ArrayList<>();
        try (Cursor c = RadarDbHelper.getDatabase().rawQuery("SELECT code FROM country ORDER BY id", null)) {
            while (c.moveToNext()) {
                codes.add(c.getString(0));
            }
        }
        return codes;
    }

    /** camera_id → type|name|limit|angle|angle type|mark|props|zarea|zoom level */
    private static Map<Integer, String> cameraRows() {
        // Integer and real columns go through getInt and getDouble, so their text matches
        // serverRows' Java formatting, for example 135 becomes 135.0.
        Map<Integer, String> rows = new TreeMap<>();
        try (Cursor c = RadarDbHelper.getDatabase().rawQuery(
                "SELECT camera_id, type, name, spd, angle, angletype, mark, props, zarea, zzoomlevel FROM camera", null)) {
            while (c.moveToNext()) {
                rows.put(c.getInt(0), c.getString(1) + "|" + c.getString(2) + "|" + c.getInt(3) + "|" + c.getDouble(4) + "|"
                        + c.getInt(5) + "|" + c.getDouble(6) + "|" + text(c.getString(7)) + "|" + text(c.getString(8)) + "|" + c.getInt(9));
            }
        }
        return rows;
    }

    /**
     * Builds the expected rows from the server's cameras of one country, skipping those flagged
     * deleted, in the same field order as cameraRows.
     */
    private Map<Integer, String> serverRows(String country) {
        Map<Integer, String> rows = new TreeMap<>();
        for (RadarServer.Camera c : app.server.getCameras()) {
            if (country.equals(c.country) && !c.deleted) {
                rows.put(c.id, c.type + "|" + c.name + "|" + c.speed + "|" + c.angle + "|" + c.angleType + "|" + c.mark + "|"
                        + c.props + "|" + c.zarea + "|" + c.zoom);
            }
        }
        return rows;
    }

    /**
     * Maps a null column to an empty field, so null and empty text compare the same.
     */
    private static String text(String s) {
        return s == null ? "" : s;
    }
}
