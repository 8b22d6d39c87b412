/*
 * Opens SettingsDialog from the map and checks that it shows the stored values and stores each
 * change at once. It also checks what it does on leaving (map type and tile source) and its sync,
 * sound-preview and country-chooser controls. Values are read back through a new RadarSettings
 * over app.prefs(), so the checks see what reached storage and not only the app's in-memory
 * settings. select() idles after each spinner change because the dialog only stores a choice when
 * its listener fires.
 */
package com.oblafen;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.oblafen.tasks.LoadCountriesTask;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.views.MapView;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    @Rule
    public AppRule app = new AppRule();

    /** Job 11: the settings button opens the dialog on the stored values; each change is stored at once. */
    @Test
    public void settingsShowStoredValuesAndStoreEachChange() {
        // Raw pref values are seeded here. The asserts below show where they land: speed limit 20
        // at position 7, distance 300 at 3, rating 4 at 2, zoom10 16 at 1 and zoom100 13 at 3.
        app.prefs().edit().putBoolean("use3G", false).putInt("radarSpeedLimit", 20).putInt("radarDistance", 300)
                .putInt("cameraRating", 4).putString("alertSound", "whistle").putInt("zoom10", 16).putInt("zoom100", 13)
                .putInt("maptype", 2).putInt("alertVolume", 40).commit();
        // reloadSettings makes the app read the seeded prefs again before the dialog opens.
        app.reloadSettings();
        SettingsDialog dialog = openSettings(app.launch());

        assertFalse(box(dialog, R.id.cb_3g).isChecked());
        assertTrue(box(dialog, R.id.cb_wifi).isChecked());
        assertEquals(7, spinner(dialog, R.id.set_spinner_radar_speed).getSelectedItemPosition());
        assertEquals(3, spinner(dialog, R.id.set_spinner_radar_distance).getSelectedItemPosition());
        assertEquals(2, spinner(dialog, R.id.set_spinner_radar_rating).getSelectedItemPosition());
        assertEquals(4, spinner(dialog, R.id.set_spinner_sound).getSelectedItemPosition());
        assertEquals(1, spinner(dialog, R.id.set_spinner_zoom10).getSelectedItemPosition());
        assertEquals(3, spinner(dialog, R.id.set_spinner_zoom100).getSelectedItemPosition());
        assertEquals(2, spinner(dialog, R.id.wset_maptype).getSelectedItemPosition());
        assertEquals(40, ((SeekBar) dialog.findViewById(R.id.set_volume_alert_seekBar)).getProgress());

        // Each box is clicked once, which flips it, so every expected value below is the box's
        // starting state inverted.
        int[] boxes = {R.id.cb_3g, R.id.cb_fullscreen, R.id.cb_wifi, R.id.settings_cb_autozoom, R.id.cb_follow_position,
                R.id.cb_AutoLoadComments, R.id.cb_background, R.id.cb_north_on_top, R.id.wset_cb_traffic,
                R.id.set_use_speech, R.id.set_always_warn, R.id.cb_sendTracks};
        for (int id : boxes) {
            box(dialog, id).performClick();
        }
        select(dialog, R.id.set_spinner_radar_speed, 10);
        select(dialog, R.id.set_spinner_radar_distance, 5);
        select(dialog, R.id.set_spinner_radar_rating, 0);
        select(dialog, R.id.set_spinner_sound, 6);
        select(dialog, R.id.set_spinner_zoom10, 5);
        select(dialog, R.id.set_spinner_zoom100, 0);
        select(dialog, R.id.wset_daynight, 1);
        ((SeekBar) dialog.findViewById(R.id.set_volume_alert_seekBar)).setProgress(70);
        ((SeekBar) dialog.findViewById(R.id.set_volume_seekBar)).setProgress(60);
        // The map type is only selected here. It is stored when the dialog closes and is checked
        // after close.
        spinner(dialog, R.id.wset_maptype).setSelection(3);

        RadarSettings stored = new RadarSettings(app.prefs());
        assertTrue(stored.isUse3G());
        assertTrue(stored.isFullScreen());
        assertFalse(stored.isUseWifi());
        assertFalse(stored.isAutoZoom());
        assertFalse(stored.isFollowPosition());
        assertFalse(stored.isAutoLoadComments());
        assertFalse(stored.isWorkInBackground());
        assertTrue(stored.isNorthOnTop());
        assertTrue(stored.isShowTraffic());
        assertFalse(stored.isUseSpeech());
        assertFalse(stored.isAlwaysWarn());
        assertFalse(stored.isSendTracks());
        // The new positions are stored as values, as the asserts show: speed 10 as 1000, distance
        // 5 as 100, rating 0 as 0, and zoom positions 5 and 0 as 20 and 10.
        assertEquals(1000, stored.getRadarSpeedLimit());
        assertEquals(100, stored.getRadarDistance());
        assertEquals(0, stored.getCameraRating());
        assertEquals("kodack__beep_beep", stored.getAlertSound());
        assertEquals(20, stored.getZoom10());
        assertEquals(10, stored.getZoom100());
        assertEquals(1, stored.getDayNight());
        assertEquals(70, stored.getAlertVolume());
        AudioManager am = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        // The volume bar is a percentage of the stream maximum, rounded. For example, a maximum of
        // 15 gives round(60 * 15 / 100) = 9.
        assertEquals(Math.round(60 * am.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 100f), am.getStreamVolume(AudioManager.STREAM_MUSIC));

        // the map type is stored when the dialog closes
        dialog.findViewById(R.id.w_camera_btn_close).performClick();
        AppRule.idle();
        assertFalse(dialog.isShowing());
        // Closing also clears the static settingsDialog reference.
        assertNull(MainActivity.settingsDialog);
        assertEquals(3, new RadarSettings(app.prefs()).getMapType());
        // close re-reads the map setup: the terrain map
        assertEquals(TileSourceFactory.OpenTopo, ((MapView) dialog.getOwnerActivity().findViewById(R.id.map)).getTileProvider().getTileSource());
    }

    /** The alert preview, the sync status and the country chooser of the settings dialog. */
    @Test
    public void alertPreviewSyncStatusAndCountryChooser() {
        RadarSettings settings = app.reloadSettings();
        Date synced = new Date();
        settings.setLastSync(synced);
        settings.setCountries("RS");
        settings.save();
        MainActivity activity = app.launch();
        // Two empty rows make the object count end in ":2" before syncing.
        MainActivity.cameraStore.insertCamera(new RadarCamera());
        MainActivity.cameraStore.insertCamera(new RadarCamera());
        // Loads the countries into countryStore before the dialog opens, so the chooser has
        // entries. No callback is passed.
        new LoadCountriesTask(activity.getApplicationContext(), null, MainActivity.countryStore).execute();
        SettingsDialog dialog = openSettings(activity);

        String syncText = ((TextView) dialog.findViewById(R.id.text_sync_date)).getText().toString();
        assertEquals(activity.getString(R.string.last_synchronization) + RadarApi.formatDate(synced), syncText);
        assertTrue(((TextView) dialog.findViewById(R.id.text_sync_objects)).getText().toString().endsWith(":2"));

        // a full sync from the dialog: its buttons wait while it runs, then it shows the new state
        dialog.findViewById(R.id.btn_sync).performClick();
        AppRule.idle();
        assertFalse(dialog.findViewById(R.id.btn_sync).isEnabled());
        assertFalse(dialog.findViewById(R.id.btn_fast_sync).isEnabled());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // yes
        AppRule.idle();
        assertTrue(dialog.findViewById(R.id.btn_sync).isEnabled());
        assertTrue(dialog.findViewById(R.id.btn_fast_sync).isEnabled());
        // After the sync the count reflects the server's data, 25 objects.
        assertTrue(((TextView) dialog.findViewById(R.id.text_sync_objects)).getText().toString().endsWith(":25"));

        // the preview plays the chosen sound in a loop, and a second press stops it
        Button play = (Button) dialog.findViewById(R.id.set_playAlert_btn);
        play.performClick();
        assertNotNull(dialog.player);
        assertTrue(dialog.player.isPlaying());
        assertTrue(dialog.player.isLooping());
        // The preview plays the raw resource of the sound currently chosen, looped until stopped.
        assertEquals(DataSource.toDataSource(RuntimeEnvironment.getApplication(),
                        android.net.Uri.parse("android.resource://com.oblafen/raw/airplane")),
                shadowOf(dialog.player).getDataSource());
        assertEquals(activity.getString(R.string.set_stopAlert), play.getText().toString());
        play.performClick();
        // The second press releases the player and sets the field to null.
        assertNull(dialog.player);
        assertEquals(activity.getString(R.string.set_playAlert), play.getText().toString());

        // the chooser lists the server's countries with the stored ones checked; OK stores the checked codes
        dialog.findViewById(R.id.button1).performClick();
        AppRule.idle();
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(3, chooser.getListView().getCount());
        // Positions are looked up by code because the list's order comes from the store.
        int rs = -1, by = -1;
        for (int i = 0; i < 3; i++) {
            String code = ((Country) MainActivity.countryStore.listCountries().get(i)).getCode();
            if (code.equals("RS")) rs = i;
            if (code.equals("BY")) by = i;
        }
        assertTrue(chooser.getListView().isItemChecked(rs));
        assertFalse(chooser.getListView().isItemChecked(by));
        // Checks BY and unchecks RS, so OK stores only "BY".
        shadowOf(chooser).clickOnItem(by);
        shadowOf(chooser).clickOnItem(rs);
        chooser.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRule.idle();
        assertEquals("BY", new RadarSettings(app.prefs()).getCountries());

        // leaving by the "map" button also shows the chosen map type
        spinner(dialog, R.id.wset_maptype).setSelection(2);
        ArrayList<View> found = new ArrayList<>();
        // The map button has no id that the test uses, so it is found by its text.
        dialog.getWindow().getDecorView().findViewsWithText(found, activity.getString(R.string.action_map), View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
        AppRule.idle();
        assertFalse(dialog.isShowing());
        // Map type 2 shows the USGS_SAT tiles.
        assertEquals(TileSourceFactory.USGS_SAT, ((MapView) activity.findViewById(R.id.map)).getTileProvider().getTileSource());
    }

    /**
     * Package-private so other tests can open the dialog. idle() lets the click handler show the
     * dialog before it is read.
     */
    static SettingsDialog openSettings(MainActivity activity) {
        activity.findViewById(R.id.mview_img_settings).performClick();
        AppRule.idle();
        SettingsDialog dialog = MainActivity.settingsDialog;
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static CheckBox box(SettingsDialog dialog, int id) {
        return (CheckBox) dialog.findViewById(id);
    }

    private static Spinner spinner(SettingsDialog dialog, int id) {
        return (Spinner) dialog.findViewById(id);
    }

    /** Picks an entry as the user does: the spinner reports it to its listener when laid out. */
    private static void select(SettingsDialog dialog, int id, int position) {
        // Without idle() the spinner would not report the new position, and the dialog would store
        // nothing.
        spinner(dialog, id).setSelection(position);
        AppRule.idle();
    }
}
