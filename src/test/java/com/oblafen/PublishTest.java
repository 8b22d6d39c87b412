/*
 * Runs the background publishing that a launch with a loaded database starts, then checks what
 * reaches the test server and what is written back locally. Each test first marks the database as
 * loaded with a fresh lastSync and an account uid. It then stores unsent items the way the app's
 * own code stores them: an audio-note camera row without camera_id plus its file, a comment, an
 * error report and a track row. After app.launch() the server's recorded posts are compared with
 * the local rows. Those rows gain server ids and dates when an item was accepted and stay
 * unchanged when it was refused or the server was down.
 */
package com.oblafen;

import static org.junit.Assert.*;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;
import java.util.List;

import radarserver.RadarServer;

/** Job 4: background publishing by SynchronizeDataTask, started by MainActivity.startPublishTask. */
@RunWith(RobolectricTestRunner.class)
public class PublishTest {
    @Rule
    public AppRule app = new AppRule();

    @Test
    public void startPublishesUnsentCameraCommentReportAndTracksAndChecksVerification() throws Exception {
        // The account is registered and verified on the test server, so the publish run's
        // verification check must set authorEmailVerified.
        String userUid = RadarApi.register("new@example.com", "pw12345", "Новый", "+70000000002", "dev").getString("user_uid");
        app.server.verifyAccount("new@example.com");
        loadedDatabaseAndAccount(userUid);
        // Latitude 55.82 is accepted by the server.
        File audio = storeAudioNote(55.8200);
        // A local copy of server camera 1003 with mark 7 and one reply, for the comment's publish
        // to refresh.
        storeServerCamera(1003, 7, 1);
        storeComment(1003);
        storeReportAndTrack();

        app.launch(); // a start with a loaded database runs startPublishTask

        List<RadarServer.Camera> posted = app.server.getPostedCameras();
        assertEquals(1, posted.size());
        RadarServer.Camera sent = posted.get(0);
        assertEquals("Аудио-заметка", sent.name);
        assertEquals(55.82, sent.lat, 1e-9);
        // The camera_id written back to the note's row must equal the id the server gave it.
        assertEquals(sent.id, queryInt("SELECT camera_id FROM camera WHERE name = 'Аудио-заметка'"));
        // The server must hold exactly the bytes of the stored file under the new camera's id.
        assertEquals("voice", new String(app.server.getAudio().get(sent.id), StandardCharsets.UTF_8));
        // After the upload the local file is deleted and the audiofile column is set to an empty
        // string.
        assertFalse(audio.exists());
        assertEquals("", queryString("SELECT audiofile FROM camera WHERE camera_id = " + sent.id));

        RadarServer.Comment comment = app.server.getComments().get(app.server.getComments().size() - 1);
        assertEquals("Стоят и сегодня", comment.text);
        // The comment row's msg_id must be the server's id for the comment, which marks it as
        // sent.
        assertEquals(comment.id, queryInt("SELECT msg_id FROM comm"));
        RadarServer.Camera commented = app.server.getCamera(1003);
        // The comment raised the server's reply count to 2. The local row must copy both that
        // count and the server's mark.
        assertEquals(2, commented.replies);
        assertEquals(commented.mark, queryDouble("SELECT mark FROM camera WHERE camera_id = 1003"), 1e-9);
        assertEquals(2, queryInt("SELECT replies FROM camera WHERE camera_id = 1003"));

        assertEquals("NOGAI", app.server.getErrors().get(0).get("type"));
        // A publishdate on the report row marks it as sent.
        assertNotNull(queryString("SELECT publishdate FROM post_error"));

        assertEquals(1, app.server.getTracks().size());
        assertEquals(1, app.server.getTracks().get(0).lines.size());
        // Sent track rows are removed from the local table.
        assertEquals(0, queryInt("SELECT COUNT(*) FROM track"));

        assertTrue(RadarApplication.settings.isAuthorEmailVerified());
        assertTrue(app.prefs().getBoolean("authorEmailVerified", false));
        assertTrue(ShadowToast.showedToast(RuntimeEnvironment.getApplication().getString(R.string.user_confirm_email)));
    }

    @Test
    public void refusedItemsStayUnsentAndAnUnverifiedAccountStaysUnverified() throws Exception {
        // Registered but never verified, so the verification check must leave the flag false.
        String userUid = RadarApi.register("new@example.com", "pw12345", "Новый", "+70000000002", "dev").getString("user_uid");
        loadedDatabaseAndAccount(userUid);
        File audio = storeAudioNote(100.0); // the server refuses the coordinates
        storeComment(5000); // a camera the server does not hold

        app.launch();

        assertTrue(app.server.getPostedCameras().isEmpty());
        // A refused note keeps its camera_id null, so the next run retries it.
        assertNull(queryString("SELECT camera_id FROM camera"));
        assertTrue(audio.exists());
        // The server's comment list keeps its five entries, so the comment on an unknown camera
        // was not added and its msg_id stays unset.
        assertEquals(5, app.server.getComments().size());
        assertNull(queryString("SELECT msg_id FROM comm"));
        assertFalse(RadarApplication.settings.isAuthorEmailVerified());
        assertFalse(app.prefs().getBoolean("authorEmailVerified", true));
    }

    @Test
    public void withTheServerDownEverythingWaitsForTheNextRun() throws Exception {
        // No account uid, and the server is stopped before launch. Every item must stay exactly as
        // stored.
        loadedDatabaseAndAccount(null);
        File audio = storeAudioNote(55.8200);
        storeReportAndTrack();
        app.server.stop();

        app.launch();

        assertNull(queryString("SELECT camera_id FROM camera"));
        assertTrue(audio.exists());
        assertNull(queryString("SELECT publishdate FROM post_error"));
        assertEquals(1, queryInt("SELECT COUNT(*) FROM track"));
    }

    @Test
    public void unsentCameraSavedAgainBeforeTheRunIsStillPublished() throws Exception {
        loadedDatabaseAndAccount(null);
        storeAudioNote(55.8200);
        // The unsent note is saved again through updateCamera before launch. It must still be
        // found as unlinked and published once.
        CameraDao cameras = new CameraDao(RadarApplication.dataManager);
        cameras.updateCamera((RadarCamera) cameras.getUnlinkedCameras().get(0));

        app.launch();

        assertEquals(1, app.server.getPostedCameras().size());
    }

    private void loadedDatabaseAndAccount(String userUid) {
        // A lastSync of now marks the database as loaded, so the launch runs publishing instead of
        // showing the empty-database prompt.
        app.prefs().edit().putString("lastSync", RadarApi.formatDateMinutes(new Date()))
                .putString("user_uid", userUid).putBoolean("authorEmailVerified", false).commit();
        app.reloadSettings();
    }

    /** An audio note as SaveAudioNoteListener stores it: a camera row without camera_id, with its file. */
    private static File storeAudioNote(double lat) throws Exception {
        // The note file under the app's files directory holds the bytes "voice", which the server
        // must receive unchanged.
        File audio = new File(RuntimeEnvironment.getApplication().getFilesDir(), "voices/note.mp4");
        audio.getParentFile().mkdirs();
        Files.write(audio.toPath(), "voice".getBytes(StandardCharsets.UTF_8));
        RadarCamera camera = new RadarCamera();
        camera.setCreated(new Date());
        camera.setLatitude(lat);
        camera.setLongitude(37.9600);
        camera.setTitle("Аудио-заметка");
        camera.setRoad("");
        camera.setType("N");
        camera.setNote(audio.getPath());
        new CameraDao(RadarApplication.dataManager).insertCamera(camera);
        return audio;
    }

    /** A comment as CameraDialog.submitComment stores it (mark = rating x 2). */
    private static void storeComment(int cameraId) {
        new CommDatasource(RadarApplication.dataManager).save(new Comment(cameraId, "Пётр", "p@example.com", "Стоят и сегодня", 10f));
    }

    private static void storeReportAndTrack() {
        new PostErrorDao(RadarApplication.dataManager).insertNoGaiError(new GeoPoint(55.81, 37.95), "Пётр");
        RadarCamera passed = new RadarCamera();
        passed.setSpeedLimit(60);
        passed.setCameraId(1001);
        // One track row linked to a camera with camera_id 1001 and speed limit 60; the full test
        // expects it sent and deleted.
        new TrackDatasource(RadarApplication.dataManager).insertTrack(55.8235, 37.9601, 78, 270, 150.0, passed);
    }

    private static void storeServerCamera(int cameraId, double mark, int replies) {
        ContentValues row = new ContentValues();
        row.put("camera_id", cameraId);
        row.put("type", "Z");
        row.put("mark", mark);
        row.put("replies", replies);
        // A bare row with only camera_id, type, mark and replies, inserted directly without
        // CameraDao.
        db().insert("camera", null, row);
    }

    private static SQLiteDatabase db() {
        return RadarDbHelper.getDatabase();
    }

    /**
     * The three query helpers read the first column of the first row. With no rows, queryString
     * returns null and queryInt and queryDouble return -1.
     */
    private static String queryString(String sql) {
        try (Cursor c = db().rawQuery(sql, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    private static int queryInt(String sql) {
        try (Cursor c = db().rawQuery(sql, null)) {
            return c.moveToFirst() ? c.getInt(0) : -1;
        }
    }

    private static double queryDouble(String sql) {
        try (Cursor c = db().rawQuery(sql, null)) {
            return c.moveToFirst() ? c.getDouble(0) : -1;
        }
    }
}
