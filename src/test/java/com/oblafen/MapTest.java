/*
 * Checks the map screen: which camera markers and sector polygons Tab1Fragment puts on the
 * osmdroid MapView at each zoom and position, a marker's info bubble, and the centre button. Tests
 * set the start position and zoom in preferences. They load cameras through the download prompt or
 * by inserting rows with CameraDao. They then drive the screen with touch events or with clicks on
 * views found by their text. The fragment's cameraMarkers and markerOverlays maps are keyed by the
 * camera's row id as a string and read directly to see what is shown.
 */
package com.oblafen;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Polygon;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Job 7: the map shows the cameras of the visible area, and a marker's bubble tells about its
 * camera.
 */
@RunWith(RobolectricTestRunner.class)
public class MapTest {
    @Rule
    public AppRule app = new AppRule();

    @Test
    public void zoomingInShowsTheCamerasInViewWithSectorsAndABubble() {
        // Centres the map at zoom 14 near the downloaded cameras, with camera 1024 far enough east
        // to fall outside the view.
        app.prefs().edit().putString("lat", "55.822").putString("lon", "37.963").putFloat("zoom", 14f).commit();
        app.reloadSettings();
        MainActivity activity = app.launch();
        MainActivity.emptyDatabaseDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // Download
        AppRule.idle();
        MapView map = activity.findViewById(R.id.map);
        Tab1Fragment fragment = MainActivity.mapFragment;
        RadarCamera radar = MainActivity.cameraStore.getCameraByCameraId(1001); // S, facing west (270)
        // the downloaded cameras show at once, without sectors at zoom 14
        assertTrue(fragment.cameraMarkers.containsKey(String.valueOf(radar.getId())));
        assertTrue(fragment.markerOverlays.isEmpty());

        click(activity, activity.getString(R.string.zoom_in));
        assertEquals(15, map.getZoomLevel());
        // Each shown camera must have a sector exactly when it has no path. The key is the failure
        // message, so a failure names the camera.
        for (Object key : fragment.cameraMarkers.keySet()) { // every camera without a path gets its sector
            assertEquals(key.toString(), MainActivity.cameraStore.getCameraById(key.toString()).getPath() == null,
                    fragment.markerOverlays.containsKey(key));
        }

        RadarCamera crossing = MainActivity.cameraStore.getCameraByCameraId(1004); // C
        RadarCamera far = MainActivity.cameraStore.getCameraByCameraId(1024); // 1.3 km east: out of view
        Marker marker = (Marker) fragment.cameraMarkers.get(String.valueOf(radar.getId()));
        assertTrue(map.getOverlays().contains(marker));
        // The icon resource follows the camera type: types for the S camera, typec for the C
        // camera.
        assertEquals(R.drawable.types, shadowOf(marker.getIcon()).getCreatedFromResId());
        assertEquals(R.drawable.typec, shadowOf(((Marker) fragment.cameraMarkers.get(String.valueOf(crossing.getId()))).getIcon()).getCreatedFromResId());
        assertFalse(fragment.cameraMarkers.containsKey(String.valueOf(far.getId())));
        // the sector of the westward camera opens to the west of it
        Polygon sector = (Polygon) ((List) fragment.markerOverlays.get(String.valueOf(radar.getId()))).get(0);
        assertTrue(map.getOverlays().contains(sector));
        // Points 1 and 2 of the sector are its far corners. Both must stay within 0.0002 of the
        // radar's latitude and lie more than 0.001 west of its longitude, which fits a camera
        // facing 270.
        for (GeoPoint edge : sector.getActualPoints().subList(1, 3)) {
            assertEquals(radar.getLatitude(), edge.getLatitude(), 0.0002);
            assertTrue(edge.getLongitude() < radar.getLongitude() - 0.001);
        }

        tapMarker(map, marker);
        View bubble = marker.getInfoWindow().getView();
        assertTrue(marker.getInfoWindow().isOpen());
        assertEquals("Стационарный радар, Северное шоссе", ((TextView) bubble.findViewById(R.id.info_title)).getText().toString());
        assertEquals("Северное шоссе, 3 км, в центр", ((TextView) bubble.findViewById(R.id.info_snippet)).getText().toString());
        assertEquals("Админ Ответов:2", ((TextView) bubble.findViewById(R.id.info_author)).getText().toString());
        // The bubble's rating bar must show progress 8 for this camera.
        assertEquals(8, ((RatingBar) bubble.findViewById(R.id.info_ratingBar)).getProgress());
        assertEquals(View.VISIBLE, bubble.findViewById(R.id.info_badge).getVisibility());

        // Tapping the bubble must open a CameraDialog as MainActivity.currentDialog, bound to the
        // very camera object the store returned.
        tapView(bubble.findViewById(R.id.bubble_layout));
        assertTrue(MainActivity.currentDialog instanceof CameraDialog);
        assertTrue(MainActivity.currentDialog.isShowing());
        assertSame(radar, CameraDialog.currentCamera);

        // Zooming back to 14 must drop every sector from both the fragment's map and the MapView's
        // overlays.
        click(activity, activity.getString(R.string.zoom_out));
        assertTrue(fragment.markerOverlays.isEmpty());
        assertFalse(map.getOverlays().contains(sector));
    }

    @Test
    public void zoomButtonsAndScrollChooseTheMarkersAndTheCentreButtonBringsTheMapBack() {
        // Starts at zoom 6, with the camera grid's corner at the map centre.
        app.prefs().edit().putString("lat", "57.0").putString("lon", "39.0").putFloat("zoom", 6f).commit();
        app.reloadSettings();
        // 35 G cameras on a 7 × 5 grid 0.01 degrees apart, shown from zoom 1. Row is i % 7 and
        // column is i / 7, so i = 8 lands at (57.01, 39.01).
        for (int i = 0; i < 35; i++) {
            insert("G", 57.0 + (i % 7) * 0.01, 39.0 + (i / 7) * 0.01, 1);
        }
        // Three S cameras placed between grid points, stored with zoom level 5.
        for (int i = 0; i < 3; i++) {
            insert("S", 57.005, 39.005 + i * 0.01, 5);
        }
        MainActivity activity = app.launch();
        MapView map = activity.findViewById(R.id.map);
        Tab1Fragment fragment = MainActivity.mapFragment;
        assertEquals(6, map.getZoomLevel());
        // 38 cameras qualify at zoom 6 but only 30 markers are shown. The overlays are those 30
        // plus the tap overlay.
        assertEquals(30, fragment.cameraMarkers.size()); // at most 30 up to zoom 6
        assertEquals(31, map.getOverlays().size()); // the markers and the tap overlay, no sectors

        click(activity, activity.getString(R.string.zoom_in));
        // At zoom 7 all 35 G cameras show and none of the 3 S cameras.
        assertEquals(35, fragment.cameraMarkers.size()); // below zoom 8 only type G
        click(activity, activity.getString(R.string.zoom_in));
        assertEquals(8, map.getZoomLevel());
        // At zoom 8 all 38 cameras show. 39 overlays means still no sectors.
        assertEquals(38, fragment.cameraMarkers.size());
        assertEquals(39, map.getOverlays().size());

        map.getController().setCenter(new GeoPoint(50.0, 30.0)); // scrolled far away
        // Idling 500 ms lets the refresh that follows a scroll run. Then nothing is in view and
        // only the tap overlay remains.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(0, fragment.cameraMarkers.size());
        assertEquals(1, map.getOverlays().size());

        // The fix is fed while the map stays where the scroll left it, as the centre check next to
        // it shows.
        AppRule.fix(57.02, 39.02, 0, 0); // the map waits after the manual zoom
        assertEquals(50.0, map.getMapCenter().getLatitude(), 0.01);
        // The centre button must, within 3 s of idling, move to the fix at zoom 10 and bring back
        // all 38 markers.
        click(activity, activity.getString(R.string.action_map));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(10, map.getZoomLevel());
        assertEquals(57.02, map.getMapCenter().getLatitude(), 0.001);
        assertEquals(39.02, map.getMapCenter().getLongitude(), 0.001);
        assertEquals(38, fragment.cameraMarkers.size());
    }

    /** Clicks the main screen's view that shows this text or description, as a touch would. */
    private static void click(Activity activity, String text) {
        // Searches the whole window by text or content description. Exactly one match is required,
        // so an ambiguous or absent label fails with the text as message.
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text,
                View.FIND_VIEWS_WITH_TEXT | View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        assertEquals(text, 1, found.size());
        // performClick returns true only when a click listener handled it.
        assertTrue(found.get(0).performClick());
        AppRule.idle();
    }

    /** A finger tap on the marker's icon: the map is drawn once so that the marker knows its place. */
    private static void tapMarker(MapView map, Marker marker) {
        // Drawing into an off-screen bitmap of the map's size makes the projection usable, so
        // toPixels gives the marker's screen point.
        map.draw(new Canvas(Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888)));
        Point point = map.getProjection().toPixels(marker.getPosition(), null);
        // The touch point is raised by half the icon's height from the projected position, for
        // example a 40 px icon at y 300 is touched at 280.
        int y = point.y - marker.getIcon().getIntrinsicHeight() / 2;
        long now = SystemClock.uptimeMillis();
        // Down and up at one point 50 ms apart form a tap. Idling a second afterwards lets the
        // map's delayed tap handling and the bubble opening run.
        map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, point.x, y, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, point.x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** A finger tap in the middle of the view, delivered from the window it is shown in. */
    private static void tapView(View view) {
        View root = view.getRootView();
        int[] at = new int[2];
        // The root view dispatches in window coordinates, so the view's window position plus half
        // its size gives its centre.
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        AppRule.idle();
    }

    /** A camera stored as the app stores one, with the zoom level from which it shows. */
    private static void insert(String type, double lat, double lon, int fromZoom) {
        RadarCamera camera = new RadarCamera();
        camera.setType(type);
        // The title joins the type and coordinates, so each inserted camera has its own title.
        camera.setTitle(type + lat + "," + lon);
        camera.setLatitude(lat);
        camera.setLongitude(lon);
        camera.setSpeedLimit(60);
        camera.setMark(6);
        camera.setZoomLevel(fromZoom);
        new CameraDao(RadarApplication.dataManager).insertCamera(camera);
    }
}
