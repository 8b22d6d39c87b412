/*
 * Robolectric tests of the camera card (CameraDialog) and its comments. The card is reached from a
 * map marker, the speed-limit badge or the camera icon; the tests fill in the comment form and
 * check what the card shows and what the RadarServer receives on publishing. The last three tests
 * skip the UI and call CommDatasource, CameraDao and RadarApi directly. They use new data-source
 * instances to act like a restart. launchWithCameras accepts the empty-database prompt so the
 * server's cameras are downloaded before a test looks one up by server id 1001.
 */
package com.oblafen;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

import radarserver.RadarServer;

@RunWith(RobolectricTestRunner.class)
public class CameraCardTest {
    @Rule
    public AppRule app = new AppRule();

    @Test
    public void bubbleOpensCardWithServerCommentsAndNewCommentIsPublished() {
        // Zoom 15 and automatic comment loading are committed before reloadSettings, so the app
        // starts with them.
        app.prefs().edit().putFloat("zoom", 15f).putBoolean("autoLoadComments", true).commit();
        app.reloadSettings();
        MainActivity activity = launchWithCameras();
        // Looked up by the server-side camera id after the download; getCameraById further down
        // uses the local id instead.
        RadarCamera camera = MainActivity.cameraStore.getCameraByCameraId(1001);
        MapView map = (MapView) activity.findViewById(R.id.map);
        // the user pans to the camera: its marker appears, a tap opens the bubble, the bubble is tapped
        map.getController().setCenter(new GeoPoint(camera.getLatitude(), camera.getLongitude()));
        // Half a second of looper time lets the work posted by the pan run, after which the
        // camera's marker is expected to exist.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // Markers are keyed by the camera's local id as a string.
        Marker marker = (Marker) MainActivity.mapFragment.cameraMarkers.get(String.valueOf(camera.getId()));
        marker.showInfoWindow();
        // Tapping the bubble's layout, not the marker itself, opens the card.
        marker.getInfoWindow().getView().findViewById(R.id.bubble_layout).performClick();
        AppRule.idle();

        CameraDialog card = (CameraDialog) MainActivity.currentDialog;
        assertTrue(card.isShowing());
        assertEquals("Стационарный радар, Северное шоссе", text(card, R.id.w_camera_title));
        // Only the number after the colon is checked, not the label before it.
        assertTrue(text(card, R.id.w_camera_speed).endsWith(": 60"));
        String comments = text(card, R.id.w_camera_all_comments);
        // With auto-load on, the card shows the server's comments on opening, without the load
        // button.
        assertTrue(comments, comments.contains("Камера работает, ловит в обе стороны."));
        assertTrue(comments, comments.contains("Подтверждаю, стоит на месте."));

        // Server comment count before posting, so the new comment can be found at index held.
        int held = app.server.getComments().size();
        Dialog form = openCommentForm(card);
        ((EditText) form.findViewById(R.id.dialog_com_author)).setText("Сергей");
        ((EditText) form.findViewById(R.id.dialog_com_author_email)).setText("sergey@example.com");
        ((EditText) form.findViewById(R.id.dialog_com_text)).setText("Камера на месте.");
        ((RatingBar) form.findViewById(R.id.dialog_com_rating)).setRating(3.5f);
        form.findViewById(R.id.dialog_com_btn_ok).performClick();
        // OK closes the form and shows the comment on the card marked as not yet published, but
        // nothing is sent: the server count stays the same.
        assertFalse(form.isShowing());
        comments = text(card, R.id.w_camera_all_comments);
        assertTrue(comments, comments.contains("(ЕЩЁ НЕ ОПУБЛИКОВАН НА САЙТЕ)\nКамера на месте."));
        assertEquals(held, app.server.getComments().size());

        // No idle follows, so the server is expected to hold the comment as soon as this returns.
        activity.startPublishTask();

        List<RadarServer.Comment> all = app.server.getComments();
        assertEquals(held + 1, all.size());
        RadarServer.Comment posted = all.get(held);
        assertEquals(1001, posted.cameraId);
        assertEquals("Камера на месте.", posted.text);
        assertEquals("Сергей", posted.author);
        assertEquals("sergey@example.com", posted.email);
        // A rating of 3.5 stars arrives as mark 7, twice the star value.
        assertEquals(7.0f, posted.mark, 0.001f);
    }

    @Test
    public void loadButtonAndCommentFormChecksAndCameraNotOnServerRefuses() {
        // With auto-load off, the comment area starts empty until the load button is pressed.
        app.prefs().edit().putBoolean("autoLoadComments", false).commit();
        app.reloadSettings();
        MainActivity activity = launchWithCameras();

        // the speed-limit badge opens the card of the nearest camera; without auto-load the button loads
        MainActivity.nearestCamera = MainActivity.cameraStore.getCameraByCameraId(1001);
        // The speed-limit badge opens the card for MainActivity.nearestCamera, set just above.
        activity.findViewById(R.id.mview_img_speedlimit).performClick();
        CameraDialog card = (CameraDialog) MainActivity.currentDialog;
        assertEquals("", text(card, R.id.w_camera_all_comments));
        card.findViewById(R.id.w_camera_btn_loadcomments).performClick();
        AppRule.idle();
        assertTrue(text(card, R.id.w_camera_all_comments).contains("Камера работает, ловит в обе стороны."));

        Dialog form = openCommentForm(card);
        ((EditText) form.findViewById(R.id.dialog_com_author)).setText("");
        ((EditText) form.findViewById(R.id.dialog_com_text)).setText("Есть текст");
        // Name empty but text filled: refused with the enter-name toast, and the form stays open.
        form.findViewById(R.id.dialog_com_btn_ok).performClick();
        assertEquals(activity.getString(R.string.cameraactivity_enter_name), ShadowToast.getTextOfLatestToast());
        assertTrue(form.isShowing());
        ((EditText) form.findViewById(R.id.dialog_com_author)).setText("Сергей");
        ((EditText) form.findViewById(R.id.dialog_com_text)).setText("");
        // Name filled but text empty: refused with the enter-comment toast.
        form.findViewById(R.id.dialog_com_btn_ok).performClick();
        assertEquals(activity.getString(R.string.cameraactivity_enter_comment), ShadowToast.getTextOfLatestToast());
        assertTrue(form.isShowing());
        // Neither refused attempt stored a comment that listUnmatched would return.
        assertTrue(MainActivity.commentStore.listUnmatched().isEmpty());
        form.dismiss();

        // a camera stored here but not yet published has no server id: the camera icon opens its card,
        // and the card takes no comment
        RadarCamera local = new RadarCamera();
        local.setTitle("Новая");
        local.setType("S");
        // The camera is read back by the id insertCamera returned, so the card gets it as stored,
        // without a server id.
        local = MainActivity.cameraStore.getCameraById(MainActivity.cameraStore.insertCamera(local).getId());
        MainActivity.nearestCamera = local;
        // The camera-info icon also opens the card for nearestCamera.
        activity.findViewById(R.id.mview_img_camerainfo).performClick();
        card = (CameraDialog) MainActivity.currentDialog;
        assertEquals("Новая", text(card, R.id.w_camera_title));
        // The same card back means add-comment opened no new dialog; a toast explains that the
        // camera is not published.
        assertSame(card, openCommentForm(card));
        assertEquals(activity.getString(R.string.object_no_published_to_website), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void touchOnTheCommentFormWithNothingFocusedKeepsItOpen() {
        MainActivity activity = launchWithCameras();
        MainActivity.nearestCamera = MainActivity.cameraStore.getCameraByCameraId(1001);
        activity.findViewById(R.id.mview_img_speedlimit).performClick();
        Dialog form = openCommentForm((CameraDialog) MainActivity.currentDialog);
        // Focus is cleared so the touch lands with nothing focused, the case under test.
        if (form.getCurrentFocus() != null) {
            form.getCurrentFocus().clearFocus();
        }
        assertNull(form.getCurrentFocus());

        View layout = form.findViewById(R.id.dialog_com_lin);
        // A down event at (5, 5) on the form's layout; with nothing focused the form must stay
        // open.
        layout.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        assertTrue(form.isShowing());
    }

    @Test
    public void serverCommentsKeepTheirTimeOfDay() throws Exception {
        // Two server comments on one day, at 09:15 and 18:40, saved for camera 1001.
        RadarCamera camera = new RadarCamera();
        camera.setCameraId(1001);
        CommDatasource comments = new CommDatasource(RadarApplication.dataManager);
        comments.save(new Comment(camera, new JSONObject(
                "{id: 601, date: '12.01.2024 09:15', modified: '12.01.2024 09:15', author: 'Утро', text: 'a'}")));
        comments.save(new Comment(camera, new JSONObject(
                "{id: 602, date: '12.01.2024 18:40', modified: '12.01.2024 18:40', author: 'Вечер', text: 'b'}")));

        // read back as after a new start (nothing cached): newest first, and the last change is 18:40
        CommDatasource reread = new CommDatasource(RadarApplication.dataManager);
        String html = reread.buildHtml(1001);
        // The evening comment comes before the morning one: newest first, which needs the time of
        // day to survive storage.
        assertTrue(html, html.indexOf("Вечер") < html.indexOf("Утро"));
        // The last change reads back as 18:40, the later of the two times, with minutes intact.
        assertEquals("12.01.2024 18:40", RadarApi.formatDateMinutes(reread.getLastModified(1001)));
    }

    @Test
    public void commentStoredBeforeRestartIsPublishedWithItsEmail() {
        // A local comment saved through one instance is published through others created
        // afterwards, as after a restart.
        new CommDatasource(RadarApplication.dataManager)
                .save(new Comment(1001, "Сергей", "sergey@example.com", "Стоит", 6f));

        // after a new start the data sources are new, and the next publish sends the stored comment
        RadarApi.publishComments(new CameraDao(RadarApplication.dataManager), new CommDatasource(RadarApplication.dataManager));

        // publishComments is called directly on this thread, so the stored comment is the last one
        // the server holds when it returns.
        List<RadarServer.Comment> all = app.server.getComments();
        RadarServer.Comment posted = all.get(all.size() - 1);
        assertEquals("Стоит", posted.text);
        assertEquals("sergey@example.com", posted.email);
    }

    @Test
    public void unsentCommentSavedAgainIsStillPublishedAndKeptOutOfThePublishedList() throws Exception {
        RadarCamera camera = new RadarCamera();
        camera.setCameraId(1001);
        // A comment that came from the server, with id 601.
        new CommDatasource(RadarApplication.dataManager).save(new Comment(camera, new JSONObject("{id: 601, author: 'Сайт'}")));
        // A local comment with no e-mail; its id is kept so it can be read and saved again.
        int id = new CommDatasource(RadarApplication.dataManager).save(new Comment(1001, "Сергей", null, "Стоит", 6f)).getId();

        CommDatasource reread = new CommDatasource(RadarApplication.dataManager);
        // Saving the unsent comment again through update must not make it count as published.
        reread.update(reread.findById(id));
        // With true, only published comments are listed: the server's is there and the local one
        // is not.
        String published = reread.buildHtmlBody(1001, true);
        assertTrue(published, published.contains("Сайт") && !published.contains("Сергей"));

        // The re-saved local comment is still sent on the next publish.
        RadarApi.publishComments(new CameraDao(RadarApplication.dataManager), new CommDatasource(RadarApplication.dataManager));
        List<RadarServer.Comment> all = app.server.getComments();
        assertEquals("Стоит", all.get(all.size() - 1).text);
    }

    /** Launches the app and takes the empty-database prompt's Download. */
    private MainActivity launchWithCameras() {
        MainActivity activity = app.launch();
        // The prompt's positive button starts the camera download; idle lets it finish and store
        // the cameras.
        MainActivity.emptyDatabaseDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRule.idle();
        return activity;
    }

    private static Dialog openCommentForm(CameraDialog card) {
        // If the button opens no new dialog, the newest dialog is still the card, and that is what
        // comes back; one test relies on this.
        card.findViewById(R.id.w_camera_btn_addcomment).performClick();
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        // Text of a TextView inside the dialog; the id must belong to a TextView, or the cast
        // fails.
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
