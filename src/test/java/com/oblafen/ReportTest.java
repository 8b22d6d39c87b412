/*
 * Drives MainActivity through placing a new-radar marker and every way of finishing it: the
 * new-camera form, the five-item report list, the cancel paths and the recorded voice note. Each
 * test launches the app through AppRule and clicks real views. It then checks what app.server
 * recorded (posted cameras, error reports, audio) and what the local stores hold. The helpers
 * follow one order: a click on the post-error or microphone button puts
 * MainActivity.newRadarMarker on the map, and the marker bar's OK button (child 0) opens a list of
 * choices. Every path must end with the static marker cleared, its overlay removed and the bar
 * hidden, which assertMarkerGoneAndButtonsBack checks.
 */
package com.oblafen;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import radarserver.RadarServer;

@RunWith(RobolectricTestRunner.class)
public class ReportTest {
    @Rule
    public AppRule app = new AppRule();

    /**
     * Follows the menu path: the marker appears at the map center, and a filled form posts a
     * camera whose server id is written back to the local row.
     */
    @Test
    public void addCameraMenuPutsMarkerAndNewCameraIsStoredAndPublished() {
        MainActivity activity = app.launch();
        MapView map = (MapView) activity.findViewById(R.id.map);
        // RoboMenu stays empty until onCreateOptionsMenu inflates into it, so findItem below would
        // return null without the next line.
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);

        assertTrue(activity.onOptionsItemSelected(menu.findItem(R.id.action_add_camera)));
        // newRadarMarker is static and set by the menu handler, so it is read only after the item
        // is selected.
        Marker marker = MainActivity.newRadarMarker;
        assertTrue(map.getOverlays().contains(marker));
        // Coordinates are compared with a 1e-6 degree tolerance because they are doubles that pass
        // through GeoPoint.
        assertEquals(map.getMapCenter().getLatitude(), marker.getPosition().getLatitude(), 1e-6);
        assertEquals(map.getMapCenter().getLongitude(), marker.getPosition().getLongitude(), 1e-6);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.mview_newradar_layout).getVisibility());

        // openNewCameraForm picks choice 0 from the OK list, and that choice opens the form.
        Dialog form = openNewCameraForm(activity);
        fillForm(form, "Сергей", "Камера у моста");
        ((EditText) form.findViewById(R.id.dialog_newcamera_author_email)).setText("sergey@example.com");
        ((EditText) form.findViewById(R.id.dialog_newcamera_text)).setText("Северное шоссе");
        ((Spinner) form.findViewById(R.id.dialog_newcamera_spinner_speed)).setSelection(7);
        ((Spinner) form.findViewById(R.id.dialog_newcamera_spinner_type)).setSelection(2);
        // On valid input OK both closes the form and posts, which is why the asserts can run
        // straight after the click.
        form.findViewById(R.id.dialog_newcamera_btn_ok).performClick();

        assertFalse(form.isShowing());
        assertMarkerGoneAndButtonsBack(activity, map, marker);
        // getPostedCameras keeps every camera the server received, in order, so a size of 1 also
        // proves OK posted only once.
        List<RadarServer.Camera> posted = app.server.getPostedCameras();
        assertEquals(1, posted.size());
        RadarServer.Camera camera = posted.get(0);
        assertEquals("Камера у моста", camera.name);
        assertEquals("Северное шоссе", camera.comm);
        assertEquals("Сергей", camera.author);
        assertEquals("sergey@example.com", camera.authorEmail);
        assertEquals(80, camera.speed);
        assertEquals("S", camera.type);
        // The posted position comes from the marker. It equals the map center here only because
        // the marker was never moved.
        assertEquals(marker.getPosition().getLatitude(), camera.lat, 1e-6);
        assertEquals(marker.getPosition().getLongitude(), camera.lon, 1e-6);
        // the local row is linked to the server's camera
        assertEquals("Камера у моста", MainActivity.cameraStore.getCameraByCameraId(camera.id).getTitle());
        // An empty unlinked list shows that the local row got the server's camera id once the post
        // succeeded.
        assertTrue(MainActivity.cameraStore.getUnlinkedCameras().isEmpty());
    }

    /**
     * Author is checked before title. A successful post saves the author, and after that a later
     * form may leave the author blank.
     */
    @Test
    public void newCameraFormNeedsAuthorUntilSavedAndTitle() {
        MainActivity activity = app.launch();
        MapView map = (MapView) activity.findViewById(R.id.map);

        // The post-error button places a marker just as the menu item does, and the form still
        // opens through choice 0.
        activity.findViewById(R.id.mview_img_post_error).performClick();
        Dialog form = openNewCameraForm(activity);
        // With no saved author, a blank author gives a toast and keeps the form open so the user
        // can correct it.
        fillForm(form, "", "Камера");
        form.findViewById(R.id.dialog_newcamera_btn_ok).performClick();
        assertEquals(activity.getString(R.string.please_enter_author), ShadowToast.getTextOfLatestToast());
        assertTrue(form.isShowing());
        fillForm(form, "Сергей", "");
        form.findViewById(R.id.dialog_newcamera_btn_ok).performClick();
        assertEquals(activity.getString(R.string.please_enter_title), ShadowToast.getTextOfLatestToast());
        assertTrue(form.isShowing());
        // Neither rejected attempt reached the server.
        assertTrue(app.server.getPostedCameras().isEmpty());
        fillForm(form, "Сергей", "Первая");
        form.findViewById(R.id.dialog_newcamera_btn_ok).performClick();
        // Saving the author here is what lets the second form below pass with an empty author
        // field.
        assertEquals("Сергей", RadarApplication.settings.getAuthor());

        // with an author saved, an empty author field is taken
        activity.findViewById(R.id.mview_img_post_error).performClick();
        form = openNewCameraForm(activity);
        fillForm(form, "", "Вторая");
        form.findViewById(R.id.dialog_newcamera_btn_ok).performClick();
        assertFalse(form.isShowing());
        List<RadarServer.Camera> posted = app.server.getPostedCameras();
        assertEquals(2, posted.size());
        assertEquals("Первая", posted.get(0).name);
        assertEquals("Вторая", posted.get(1).name);

        // the form's cancel button drops the marker
        activity.findViewById(R.id.mview_img_post_error).performClick();
        // The marker is captured before cancel because cancel clears the static field.
        Marker marker = MainActivity.newRadarMarker;
        form = openNewCameraForm(activity);
        form.findViewById(R.id.dialog_newcamera_btn_cancel).performClick();
        assertFalse(form.isShowing());
        assertMarkerGoneAndButtonsBack(activity, map, marker);
        // The count is still two, so cancel posted nothing.
        assertEquals(2, app.server.getPostedCameras().size());
    }

    /**
     * Report choices 1, 4 and 3 each send one error, and choice 3 first asks for a speed. The
     * local error rows end up marked published.
     */
    @Test
    public void reportsAtMarkerBecomeErrorRowsAndArePublished() {
        MainActivity activity = app.launch();
        MapView map = (MapView) activity.findViewById(R.id.map);

        // the user drags the marker: the report goes to where the marker is
        activity.findViewById(R.id.mview_img_post_error).performClick();
        Marker marker = MainActivity.newRadarMarker;
        // Moving the marker before OK stands in for a drag. The error must carry this position and
        // not the map center.
        marker.setPosition(new GeoPoint(55.8301, 37.9702));
        choose(activity, 1);
        assertMarkerGoneAndButtonsBack(activity, map, marker);

        activity.findViewById(R.id.mview_img_post_error).performClick();
        choose(activity, 4);

        activity.findViewById(R.id.mview_img_post_error).performClick();
        choose(activity, 3);
        // Choice 3 opens a second list of speeds. Entry 2 reads "60", and that text is sent as the
        // error's "value".
        AlertDialog speeds = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("60", shadowOf(speeds).getItems()[2].toString());
        shadowOf(speeds).clickOnItem(2);

        // getErrors keeps each report's parameters as a string map, in the order sent, so indexes
        // 0 to 2 match the three choices.
        List<Map<String, String>> errors = app.server.getErrors();
        assertEquals(3, errors.size());
        assertEquals("NOGAI", errors.get(0).get("type"));
        assertEquals(55.8301, Double.parseDouble(errors.get(0).get("lat")), 1e-6);
        assertEquals(37.9702, Double.parseDouble(errors.get(0).get("lon")), 1e-6);
        assertEquals("MANYCAMERAS", errors.get(1).get("type"));
        assertEquals("NOSPEEDCONTROL", errors.get(2).get("type"));
        assertEquals("60", errors.get(2).get("value"));
        // No unpublished rows remain, so every stored error was marked published after the server
        // accepted it.
        assertTrue(MainActivity.postErrorStore.getUnpublishedErrors().isEmpty());
        assertNull(MainActivity.newRadarMarker);
    }

    /**
     * Covers four cancel paths: the bar's cancel button, Back, the negative button of the choice
     * list, and dismissing that list. None of them may reach the server.
     */
    @Test
    public void everyCancelRemovesMarkerAndRestoresButtons() {
        MainActivity activity = app.launch();
        MapView map = (MapView) activity.findViewById(R.id.map);

        activity.findViewById(R.id.mview_img_post_error).performClick();
        Marker marker = MainActivity.newRadarMarker;
        newRadarButton(activity, 2).performClick();
        assertMarkerGoneAndButtonsBack(activity, map, marker);

        activity.findViewById(R.id.mview_img_post_error).performClick();
        marker = MainActivity.newRadarMarker;
        // While a marker is placed, Back only drops the marker. The activity must not finish.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        assertMarkerGoneAndButtonsBack(activity, map, marker);

        activity.findViewById(R.id.mview_img_post_error).performClick();
        marker = MainActivity.newRadarMarker;
        newRadarButton(activity, 0).performClick();
        // The negative button's handler may post work to the main looper, so idle() runs it before
        // the checks.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppRule.idle();
        assertMarkerGoneAndButtonsBack(activity, map, marker);

        activity.findViewById(R.id.mview_img_post_error).performClick();
        marker = MainActivity.newRadarMarker;
        newRadarButton(activity, 0).performClick();
        // cancel() fires the dialog's cancel listener rather than a button handler, which is a
        // separate route that must also drop the marker.
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        AppRule.idle();
        assertMarkerGoneAndButtonsBack(activity, map, marker);
        assertTrue(app.server.getErrors().isEmpty());
    }

    /**
     * Covers the microphone path: a spoken prompt, recording after OK, then playback with an
     * offer. Sending posts a type "N" camera, uploads the file's bytes and deletes the file.
     */
    @Test
    public void microphoneRecordsAudioNoteThatIsSentWithItsAudio() throws Exception {
        MainActivity activity = app.launch();
        MapView map = (MapView) activity.findViewById(R.id.map);

        // With the Choreographer paused, frame callbacks run only when looper time is advanced, so
        // frame() decides when the indicator moves.
        ShadowChoreographer.setPaused(true); // the 20 s recording indicator runs by the clock
        activity.findViewById(R.id.mview_img_microphone).performClick();
        Marker marker = MainActivity.newRadarMarker;
        assertTrue(map.getOverlays().contains(marker));
        // The shadow of the activity's textToSpeech records the last text spoken.
        ShadowTextToSpeech speech = shadowOf(activity.textToSpeech);
        assertEquals(activity.getString(R.string.tts_place_marker), speech.getLastSpokenText());

        // recordAfterOk returns the path the recorder writes to. The test writes the bytes itself,
        // because no real microphone fills the file.
        File file = recordAfterOk(activity);
        assertTrue(speech.getLastSpokenText().startsWith("Сообщите подробную информацию"));
        byte[] voice = {1, 2, 3, 4, 5};
        Files.write(file.toPath(), voice); // what the microphone recorded

        // Tapping the recording layout ends recording and starts playback. frame() lets the next
        // frame run.
        activity.findViewById(R.id.layout_recording).performClick();
        frame();
        assertTrue(activity.mediaPlayer.isPlaying());
        // The offer dialog is open while playback runs, and its positive button sends the note.
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        frame();

        assertNull(MainActivity.newRadarMarker);
        assertFalse(map.getOverlays().contains(marker));
        List<RadarServer.Camera> posted = app.server.getPostedCameras();
        assertEquals(1, posted.size());
        assertEquals("N", posted.get(0).type);
        assertEquals(marker.getPosition().getLatitude(), posted.get(0).lat, 1e-6);
        // getAudio is keyed by the server's camera id, so this also checks that the audio was
        // attached to the right camera.
        assertArrayEquals(voice, app.server.getAudio().get(posted.get(0).id));
        // The local file is deleted once it has been uploaded.
        assertFalse(file.exists());
    }

    /**
     * The neutral button re-records into a new file. The negative button deletes that file and
     * drops the marker, so nothing is stored or posted.
     */
    @Test
    public void reRecordDeletesFileAndRecordsAgainAndCancelDropsNote() throws Exception {
        MainActivity activity = app.launch();
        MapView map = (MapView) activity.findViewById(R.id.map);
        ShadowChoreographer.setPaused(true); // the 20 s recording indicator runs by the clock
        activity.findViewById(R.id.mview_img_microphone).performClick();
        Marker marker = MainActivity.newRadarMarker;
        File first = recordAfterOk(activity);
        Files.write(first.toPath(), new byte[]{1});

        activity.findViewById(R.id.layout_recording).performClick();
        frame();
        // Neutral deletes the first file and starts recording again under a newly generated name,
        // so audioPath changes and the layout shows again.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        frame();
        assertFalse(first.exists());
        File second = new File(activity.audioPath);
        assertNotEquals(first, second);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_recording).getVisibility());
        Files.write(second.toPath(), new byte[]{2});

        activity.findViewById(R.id.layout_recording).performClick();
        frame();
        // Negative deletes the second file as well as removing the marker, and it leaves no local
        // row.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        frame();
        assertFalse(second.exists());
        assertNull(MainActivity.newRadarMarker);
        assertFalse(map.getOverlays().contains(marker));
        assertTrue(MainActivity.cameraStore.getUnlinkedCameras().isEmpty());
        assertTrue(app.server.getPostedCameras().isEmpty());
    }

    /** Taps OK on the marker bar of an audio note and lets the spoken prompt run out: recording starts. */
    private static File recordAfterOk(MainActivity activity) {
        newRadarButton(activity, 0).performClick();
        // Advancing the main looper by 1000 ms lets the delayed start of recording fire, after
        // which the recording layout is visible.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_recording).getVisibility());
        File file = new File(activity.audioPath);
        // The file sits in the app's files/voices folder. Its name must be eight lowercase letters
        // plus ".mp4", and the assert message shows the actual name on failure.
        assertEquals(new File(activity.getFilesDir(), "voices"), file.getParentFile());
        assertTrue(file.getName(), file.getName().matches("[a-z]{8}\\.mp4"));
        return file;
    }

    /** With the Choreographer paused, the main looper runs on at the next frame. */
    private static void frame() {
        // 50 ms is more than one frame at 60 fps (about 16.7 ms), so at least one paused frame
        // callback runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** Taps OK on the marker bar and picks one of the five choices. */
    private static void choose(MainActivity activity, int item) {
        newRadarButton(activity, 0).performClick();
        AlertDialog choices = ShadowAlertDialog.getLatestAlertDialog();
        // Five items are expected. The tests use index 0 for the form and indexes 1, 3 and 4 for
        // reports.
        assertEquals(5, shadowOf(choices).getItems().length);
        shadowOf(choices).clickOnItem(item);
        // The item's handler may post to the main looper, so idle() runs it before the caller
        // checks state.
        AppRule.idle();
    }

    private static Dialog openNewCameraForm(MainActivity activity) {
        choose(activity, 0);
        // Choice 0 has just opened the form, so it is the latest dialog.
        return ShadowDialog.getLatestDialog();
    }

    private static void fillForm(Dialog form, String author, String title) {
        ((EditText) form.findViewById(R.id.dialog_newcamera_author)).setText(author);
        ((EditText) form.findViewById(R.id.dialog_newcamera_title)).setText(title);
    }

    /** The OK (0), report (1) and cancel (2) buttons of the marker bar. */
    private static View newRadarButton(MainActivity activity, int index) {
        // The bar's child 1 is the row of buttons, and index picks within that row, so reordering
        // the layout breaks these tests.
        ViewGroup bar = activity.findViewById(R.id.mview_newradar_layout);
        return ((ViewGroup) bar.getChildAt(1)).getChildAt(index);
    }

    private static void assertMarkerGoneAndButtonsBack(MainActivity activity, MapView map, Marker marker) {
        // Every ending must clear the static field, remove the overlay, hide the bar and show both
        // entry buttons again.
        assertNull(MainActivity.newRadarMarker);
        assertFalse(map.getOverlays().contains(marker));
        assertEquals(View.GONE, activity.findViewById(R.id.mview_newradar_layout).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.mview_img_post_error).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.mview_img_microphone).getVisibility());
    }
}
