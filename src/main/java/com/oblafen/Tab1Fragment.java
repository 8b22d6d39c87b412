/*
 * Map layout built on osmdroid that shows speed cameras in the visible area. onFinishInflate sets
 * up the map, restores the last center and zoom, and calls refreshMarkers. refreshMarkers calls
 * searchMarkers, which queries MainActivity.cameraStore for the viewport, adds new cameras through
 * putCameraOnMap and removes those that left the view. Three maps hold the shared state:
 * cameraMarkers, markerKeys as its reverse, and markerOverlays with the sector shapes of each id.
 * Adding or removing a camera has to update all three together. On detach, the center and zoom go
 * to static fields and to the settings.
 */
package com.oblafen;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.osmdroid.api.IGeoPoint;
import org.osmdroid.config.Configuration;
import org.osmdroid.events.DelayedMapListener;
import org.osmdroid.events.MapEventsReceiver;
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.MapEventsOverlay;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.Polygon;
import org.osmdroid.views.overlay.infowindow.InfoWindow;
import org.osmdroid.views.overlay.infowindow.MarkerInfoWindow;

public class Tab1Fragment extends LinearLayout implements MapEventsReceiver, Marker.OnMarkerClickListener, Marker.OnMarkerDragListener {
    /**
     * Static, so a new instance of this layout in the same process starts where the last one
     * stopped; these values take priority over the saved settings.
     */
    private static IGeoPoint lastMapCenter;
    private static int lastZoomLevel;

    /**
     * Set in onFinishInflate. singleTapConfirmedHelper relies on mapView.
     */
    private MarkerInfoWindow infoWindow = null;
    private MapView mapView=null;
    protected static Set gOnlyTypes = new HashSet(Arrays.asList("G"));
    protected static Set gsTypes = new HashSet(Arrays.asList("G", "S"));
    /**
     * searchMarkers reads this table at zoom minus one, clamped to 0..18.
     */
    public static double[] resolutionByZoom = new double[]{0.0d, 2.128200E+04, 1.635500E+04, 1.006400E+04, 5.540000E+03, 2.909000E+03, 1.485000E+03, 7.520000E+02, 3.780000E+02, 1.900000E+02, 9.500000E+01, 4.800000E+01, 2.400000E+01, 1.200000E+01, 6.000000E+00, 3.000000E+00, 1.480000E+00, .740000E+00, .370000E+00, .190000E+00};
    /**
     * Static guard shared by all instances, so only one searchMarkers pass runs at a time; a call
     * made during a pass returns at once instead of waiting.
     */
    protected static AtomicBoolean isSearching = new AtomicBoolean(false);
    /**
     * Stroke color of every sector shape drawn in putCameraOnMap.
     */
    public final static int markerColor = Color.argb(96, 27, 141, 64);


    private float userBearing;
    private GeoPoint userPosition=new GeoPoint(0.0,0.0);

    private Long lastTimestamp = new Long(0L);

    boolean settingsVisible = true;

    protected LinkedHashMap cameraMarkers = new LinkedHashMap(1000, 0.8f); // camera id -> marker on the map
    protected LinkedHashMap markerKeys = new LinkedHashMap(1000, 0.8f); // marker -> camera id
    protected HashMap markerOverlays = new HashMap(1000, 0.8f); // camera id -> overlays drawn for that camera
    /**
     * Rounded center of the last finished search; null until the first one completes.
     */
    protected GeoPoint lastVisibleCenter = null;
    /**
     * Zoom of the last finished search; searchMarkers compares it with the new zoom to skip repeat
     * work and to detect a crossing of level 14.
     */
    protected float lastZoom = 0;


    private static  final String LOGTAG ="Tab1Fragment";

    public Tab1Fragment(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();

        // Makes this instance the app-wide map layout, so the most recently inflated one is the
        // one other code reaches.
        MainActivity.mapFragment=this;

        Log.d(LOGTAG, "onCreateView");

        Configuration.getInstance().setUserAgentValue("com.oblafen");

        mapView = (MapView) findViewById(R.id.map);



        // One info window object is shared by every marker placed in putCameraOnMap.
        infoWindow = new com.oblafen.MarkerInfoAdapter(this,R.layout.custom_info_window,mapView);

        MapEventsOverlay eventsOverlay = new MapEventsOverlay(getContext(), this);

        // Index 0 puts the events overlay below all markers and shapes added later, so they get
        // touch events first and only taps on empty map reach singleTapConfirmedHelper.
        mapView.getOverlays().add(0, eventsOverlay);


        if (mapView != null) {
            mapView.setTileSource(TileSourceFactory.MAPNIK);
            mapView.setMultiTouchControls(true);
            mapView.setMinZoomLevel(2.0d);
            mapView.setDrawingCacheEnabled(true);
            mapView.setBuiltInZoomControls(false);

            // Restore order: the static center and zoom from this process first, otherwise the
            // settings when a zoom above -1 was saved, otherwise osmdroid's defaults.
            if (lastMapCenter != null) {
                mapView.getController().setCenter(lastMapCenter);
                mapView.getController().setZoom(lastZoomLevel);
            } else if (RadarApplication.settings.getZoom() > -1) {
                mapView.getController().setCenter(new GeoPoint(RadarApplication.settings.getLat(), RadarApplication.settings.getLon()));
                mapView.getController().setZoom((int) RadarApplication.settings.getZoom());
            }

            final MapScrollZoomListener mapScrollListener = new MapScrollZoomListener(this);
            // DelayedMapListener passes scroll and zoom events on only after 200 ms without a new
            // one, so a fling starts one search instead of many.
            mapView.setMapListener(new DelayedMapListener(mapScrollListener, 200));

            mapView.setOnTouchListener(new MapTouchLogListener(this));

        }
        // SET OnClick Listeners
        ImageView speedLimitImg = (ImageView) findViewById(R.id.mview_img_speedlimit);
        speedLimitImg.setOnClickListener(new OpenSelectedCameraClick(this));

        ImageView infoImg = (ImageView) findViewById(R.id.mview_img_camerainfo);
        infoImg.setOnClickListener(new OpenSelectedCameraTap(this));

        // auto-hide "Settings"
        ImageView imgSettings = (ImageView) findViewById(R.id.mview_img_settings);
        if (imgSettings != null) {
            // The settings icon fades over 2 s after a 30 s delay, and HideViewListener receives
            // the view when the fade ends.
            imgSettings.animate().alpha(0f).setDuration(2000).setStartDelay(30000).setListener(new HideViewListener(this, imgSettings));
        }


        Log.d(LOGTAG, "onCreateView.FINISHED");
        // Replaces the MAPNIK source set above with the map type from the settings.
        onMapSetup();

        updateMicrophoneIcon();
        // First marker load for the restored viewport.
        refreshMarkers();

    }

    /**
     * Records the interaction time in MainActivity.lastMapMoveTime and brings back the
     * settings icon.
     */
    public void onMapTouched() {
        MainActivity.lastMapMoveTime = System.currentTimeMillis();
        Log.d(LOGTAG, "onUpdateMapAfterUserInterection Touched");

        // show "Settings" again and auto-hide it later
        ImageView imgSettings = (ImageView) findViewById(R.id.mview_img_settings);
        // The fade restarts only when the icon is not visible; a touch while it shows leaves the
        // running animation in place.
        if (imgSettings != null && imgSettings.getVisibility() != View.VISIBLE) {
            settingsVisible = true;
            imgSettings.setVisibility(View.VISIBLE);
            imgSettings.setAlpha(1f);
            imgSettings.animate().alpha(0f).setDuration(2000).setStartDelay(30000).setListener(new HideViewResetListener(this, imgSettings));
        }

        updateMicrophoneIcon();
    }

    /**
     * Applies the map type of the settings: normal, hybrid, satellite, terrain. osmdroid has no
     * hybrid tiles, so hybrid shows the satellite ones.
     */
    public void onMapSetup() {
        // The settings' map type indexes this array: 0 normal, 1 hybrid, 2 satellite, 3 terrain. A
        // value outside 0..3 throws ArrayIndexOutOfBoundsException.
        OnlineTileSourceBase[] tileSources = {TileSourceFactory.MAPNIK, TileSourceFactory.USGS_SAT,
                TileSourceFactory.USGS_SAT, TileSourceFactory.OpenTopo};
        mapView.setTileSource(tileSources[RadarApplication.settings.getMapType()]);
    }


    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        Log.d(LOGTAG, "onDetachedFromWindow");

        MapView mapView = (MapView) findViewById(R.id.map);

        if (mapView != null) {
            // The position goes to the static fields for a new layout in this process, and to the
            // settings so it survives a restart.
            lastMapCenter = mapView.getMapCenter();
            lastZoomLevel = mapView.getZoomLevel();
            RadarApplication.settings.setLat(lastMapCenter.getLatitude());
            RadarApplication.settings.setLon(lastMapCenter.getLongitude());
            RadarApplication.settings.setZoom((float) mapView.getZoomLevel());
            RadarApplication.settings.save();
        }

        Log.d(LOGTAG, "onDestroyView.middle");
        // With cameraMarkers empty, a later search on this instance treats every camera as new and
        // calls putCameraOnMap for each one.
        this.cameraMarkers.clear();
        Log.d(LOGTAG, "onDestroyView.FINISHED");
    }

    /**
     * Appends a shape to the list kept for a camera id and creates the list on first use, so
     * removeOverlaysForKey can later take all of that camera's shapes off together.
     */
    protected void addGroupItem(String id, Object obj) {
        ArrayList alOverlays = (ArrayList) this.markerOverlays.get(id);
        if (alOverlays == null) {
            alOverlays = new ArrayList(3);
            this.markerOverlays.put(id, alOverlays);
        }
        alOverlays.add(obj);
    }


    /**
     * Runs searchMarkers for the current projection and zoom, then redraws. A call with the same
     * rounded center and zoom as the last finished search changes no markers.
     */
    public void refreshMarkers() {
        updateMicrophoneIcon();

        MapView mapView = (MapView) findViewById(R.id.map);

        if (mapView!=null) {
            searchMarkers(mapView.getProjection(), mapView.getZoomLevel(), mapView);
            mapView.invalidate();
        }

    }

    // show or hide microphone icon
    public void updateMicrophoneIcon() {
        ImageView imgMicrophone = (ImageView) findViewById(R.id.mview_img_microphone);

        if (imgMicrophone!=null) {
            if (RadarApplication.settings.isUseSpeech()) {
                imgMicrophone.setVisibility(View.VISIBLE);
            } else {
                imgMicrophone.setVisibility(View.GONE);
            }
        }
    }



    /**
     * Brings the markers in line with what the store returns for the viewport. Cameras not yet
     * shown are added, shown ones missing from the result are removed, and the center and zoom are
     * recorded for the skip test on the next call.
     */
    protected void searchMarkers(Projection vr, float zoomLevelFloat, MapView mapView) {
        if (mapView != null && vr != null) {


            if (!isSearching.compareAndSet(false, true)) {
                Log.d("searchMarkers", "Already searching!doSearchingMarkers=true");
                return;
            }

            try {
                // A return inside the try still runs finally, so the guard is released; no search
                // runs while a progress dialog is open.
                if (MainActivity.progressDialog!=null) return;

                // The center goes through RadarApi.roundPoint so that a pan small enough to round
                // to the same point counts as no change.
                GeoPoint newMapCenter = RadarApi.roundPoint((GeoPoint) mapView.getMapCenter());
                if (lastVisibleCenter != null) {
                    // if user is on the same region, don't do anything
                    if (lastZoom == zoomLevelFloat && lastVisibleCenter.equals(newMapCenter)) {
                        Log.d("searchMarkers", "view region hasnt changed. skipping calculations.");
                        return;
                    }

                    Log.d("searchMarkers", "view region changed:zoom=" + lastZoom + "/" + zoomLevelFloat + ", latlon=" + lastVisibleCenter + "/" + newMapCenter);
                }

                Log.d("searchMarkers", "lastVisible=" + lastVisibleCenter);

                String sqlqueryfilter = "";

                // Result cap by zoom: zoom 13 gives 800, zoom 10 gives 1500 and zoom 5 gives 30.
                int maxResults = 30;
                if (zoomLevelFloat > 14)       maxResults = 950;
                else if (zoomLevelFloat > 12)  maxResults = 800;
                else if (zoomLevelFloat > 11)  maxResults = 1350;
                else if (zoomLevelFloat > 9)   maxResults = 1500;
                else if (zoomLevelFloat > 8)   maxResults = 1000;
                else if (zoomLevelFloat > 6)   maxResults = 300;

                // Below zoom 8 only type G rows are asked for. Every query also limits zzoomlevel
                // to the current zoom, so zoom 7 yields "type = 'G' and  zzoomlevel <=7.0 ".
                if (zoomLevelFloat < 8)       sqlqueryfilter += "type = 'G'";

                sqlqueryfilter += (sqlqueryfilter.length() == 0 ? "" : " and ") + " zzoomlevel <=" + zoomLevelFloat + " ";

                long dbStart = System.currentTimeMillis();
                List<RadarCamera> visibleNow = MainActivity.cameraStore.getCamerasInView(vr, maxResults, sqlqueryfilter);
                long dbEnd = System.currentTimeMillis();

                // Zoom 15 gives index 14, and zoom 0.5 gives (int)0 - 1 = -1, which is clamped to
                // 0.
                int zoomIndex = Math.max(Math.min((int) zoomLevelFloat - 1, 18), 0);
                double originalPrecision = resolutionByZoom[zoomIndex];

                Log.d("searchMarkers", "duration:" + (dbEnd - dbStart) + " ms. Found visible:" + visibleNow.size());


                // Ids placed in this pass; any marker whose id is not in this set is removed
                // below.
                HashSet hsNewMarkerIds = new HashSet(visibleNow == null ? 0 : visibleNow.size());

                // A zoom across 14 either way takes every marker off, so that putCameraOnMap puts
                // them back with or without their sectors.
                if ((lastZoom > 14) != (zoomLevelFloat > 14)) {
                    for (Object key : this.cameraMarkers.keySet().toArray()) {
                        removeCameraFromMap(key.toString(), mapView);
                    }
                }

                if (visibleNow != null && visibleNow.size() > 0) {
                    for (int cnt = 0; cnt < visibleNow.size(); cnt++) {
                        RadarCamera crd = visibleNow.get(cnt);
                        // The test reads the cap before decrementing it, so with a cap of 30 up to
                        // 31 cameras are passed on.
                        if (maxResults-- < 0) break;
                        String strCrd = String.valueOf(crd.getId());
                        hsNewMarkerIds.add(strCrd);

                        // putCameraOnMap returns early for ids already shown, so existing markers
                        // stay as they are.
                        putCameraOnMap(crd, mapView, (int) zoomLevelFloat);
                    }
                }


                // The keys are copied to an array because removeCameraFromMap changes
                // cameraMarkers inside the loop; walking the key set directly would throw
                // ConcurrentModificationException.
                Object keys[] = this.cameraMarkers.keySet().toArray();
                for (Object key : keys) {
                    String strkey = key.toString();
                    if (!hsNewMarkerIds.contains(strkey)) {
                        removeCameraFromMap(strkey, mapView);
                    }
                }

                // Recorded only after a pass without exception, so a failed pass is tried again on
                // the next call with the same view.
                this.lastVisibleCenter = newMapCenter;
                this.lastZoom = zoomLevelFloat;
            }catch(Exception e){
                // The exception is printed and not rethrown, and finally still resets the guard.
                e.printStackTrace();
            }finally{
                isSearching.set(false);
            }
        } else {
            Log.d("searchMarkers", "mapview or vr is null");
        }

    }


    /**
     * Adds a marker for a camera id not yet on the map. An id already in cameraMarkers is left
     * untouched, so its icon and overlays are refreshed only after searchMarkers takes it off.
     */
    protected void putCameraOnMap(RadarCamera crd, MapView mapView, int zoomLevel) {

        String strKey = String.valueOf(crd.getId());
        if (this.cameraMarkers.containsKey(strKey))
        {
            return;
        }

        Log.d("putCameraOnMap","ADDED CAMERA:"+strKey+"("+crd.getLatitude()+","+crd.getLongitude()+")");

        Marker marker = new Marker(mapView);
        marker.setPosition(new GeoPoint(crd.getLatitude(), crd.getLongitude()));

        marker.setTitle(crd.getTitle());

        // The icon is picked by type letter, and an unknown or null type falls back to typen. A
        // "busline" tag overrides the choice with typel.
        int imageResId = R.drawable.typen;
        if ("G".equals(crd.getType()))
            imageResId = R.drawable.typeg;
        else if ("S".equals(crd.getType()))
            imageResId = R.drawable.types;
        else if ("C".equals(crd.getType()))
            imageResId = R.drawable.typec;
        else if ("M".equals(crd.getType()))
            imageResId = R.drawable.typem;
        else if ("N".equals(crd.getType()))
            imageResId = R.drawable.typen;
        else if ("Z".equals(crd.getType()))
            imageResId = R.drawable.typez;
        else if ("L".equals(crd.getType()))
            imageResId = R.drawable.typel;
        else if ("V".equals(crd.getType()))
            imageResId = R.drawable.typev;
        else if ("W".equals(crd.getType()))
            imageResId = R.drawable.typew;

        if (crd.hasTag("busline"))
            imageResId = R.drawable.typel;

        marker.setIcon(getResources().getDrawable(imageResId));
        mapView.getOverlays().add(marker);

        this.cameraMarkers.put(strKey, marker);
        this.markerKeys.put(marker, strKey);
        marker.setInfoWindow(this.infoWindow);

        // Sectors are drawn only above zoom 14 and only for cameras without a path.
        if (zoomLevel > 14) {
            if (!(crd.getPath() == null || crd.getPath().length() == 0)) {

            } else {
                int shape = crd.getShape();
                // Shape 0 is a circle of radius 100 meters around the camera.
                if (shape == 0) {
                    Polygon polyline = new Polygon();
                    polyline.setPoints(Polygon.pointsAsCircle(marker.getPosition(), 100.0d));
                    polyline.setFillColor(303175954);
                    polyline.setStrokeColor(markerColor);
                    polyline.setStrokeWidth(2.0f);
                    mapView.getOverlays().add(polyline);

                    mapView.invalidate();

                    this.addGroupItem(strKey, polyline);


                } else if (shape == 1) {

                    // Shape 1 is a triangle from the camera to two points 0.1 away at heading
                    // minus 6 and plus 6 degrees, a 12-degree wedge facing the heading.
                    GeoPoint destPoint = RadarApi.destinationPoint(marker.getPosition(), 0.1, crd.getHeading() - 6);
                    GeoPoint destPoint2 = RadarApi.destinationPoint(marker.getPosition(), 0.1, crd.getHeading() + 6);
                    Polygon polyline = new Polygon();
                    ArrayList gpPoly = new ArrayList(3);
                    gpPoly.add(marker.getPosition());
                    gpPoly.add(destPoint);
                    gpPoly.add(destPoint2);

                    polyline.setPoints(gpPoly);

                    polyline.setFillColor(303175954);
                    polyline.setStrokeColor(markerColor);
                    polyline.setStrokeWidth(2.0f);
                    mapView.getOverlays().add(polyline);

                    mapView.invalidate();

                    this.addGroupItem(strKey, polyline);

                } else if (shape == 2) {
                    // Shape 2 draws the same wedge as shape 1, plus a second wedge below.
                    GeoPoint destPoint = RadarApi.destinationPoint(marker.getPosition(), 0.1, crd.getHeading() - 6);
                    GeoPoint destPoint2 = RadarApi.destinationPoint(marker.getPosition(), 0.1, crd.getHeading() + 6);
                    Polygon polyline = new Polygon();
                    ArrayList gpPoly = new ArrayList(3);
                    gpPoly.add(marker.getPosition());
                    gpPoly.add(destPoint);
                    gpPoly.add(destPoint2);

                    polyline.setPoints(gpPoly);

                    polyline.setFillColor(303175954);
                    polyline.setStrokeColor(markerColor);
                    polyline.setStrokeWidth(2.0f);
                    mapView.getOverlays().add(polyline);

                    mapView.invalidate();

                    this.addGroupItem(strKey, polyline);

                    // second sector in the opposite direction
                    GeoPoint destPoint3 = RadarApi.destinationPoint(marker.getPosition(), 0.1, crd.getHeading() + 174);
                    GeoPoint destPoint4 = RadarApi.destinationPoint(marker.getPosition(), 0.1, crd.getHeading() + 186);
                    Polygon polyline2 = new Polygon();
                    ArrayList gpPoly2 = new ArrayList(3);
                    gpPoly2.add(marker.getPosition());
                    gpPoly2.add(destPoint3);
                    gpPoly2.add(destPoint4);

                    polyline2.setPoints(gpPoly2);

                    polyline2.setFillColor(303175954);
                    polyline2.setStrokeColor(markerColor);
                    polyline2.setStrokeWidth(2.0f);
                    mapView.getOverlays().add(polyline2);

                    mapView.invalidate();

                    this.addGroupItem(strKey, polyline2);

                }
            }
        } else {
            // At zoom 14 or below, each newly placed camera takes every camera's shapes off the
            // map; markers stay.
            this.removeAllOverlays(mapView);
        }


    }

    /**
     * Takes a camera's marker off the map, drops it from both maps and removes its shapes. The key
     * must be in cameraMarkers, or marker.remove throws NullPointerException; searchMarkers only
     * passes keys taken from that map.
     */
    protected void removeCameraFromMap(String key, MapView mapView) {
        Marker marker = (Marker) this.cameraMarkers.get(key);
        this.markerKeys.remove(marker);
        marker.remove(mapView);
        this.cameraMarkers.remove(key);
        removeOverlaysForKey(key, mapView);
        Log.d("removeCameraFromMap", "REMOVED MARKER:" + key);
    }

    /**
     * Only Overlay entries are taken off the map, but the whole list and its map
     * entry are dropped.
     */
    protected void removeOverlaysForKey(String key, MapView mapView) {
        ArrayList alOverlays = (ArrayList) this.markerOverlays.get(key);
        if (alOverlays != null) {
            // iterator.remove in the update clause empties the list while walking it.
            for (Iterator iterator = alOverlays.iterator(); iterator.hasNext(); iterator.remove()) {
                Object obj = iterator.next();
                if (obj instanceof Overlay) {
                    Overlay overlay = (Overlay) obj;
                    mapView.getOverlays().remove(overlay);

                }
            }

            alOverlays.clear();
            this.markerOverlays.remove(key);
        }
    }

    /**
     * Removes the shapes of every camera and empties markerOverlays; markers and the other two
     * maps are untouched.
     */
    protected void removeAllOverlays(MapView mapView) {

        for (Iterator keyIterator = this.markerOverlays.keySet().iterator(); keyIterator.hasNext(); ) {
            String id = (String) keyIterator.next();

            ArrayList alOverlays = (ArrayList) this.markerOverlays.get(id);
            if (alOverlays == null) {
                // A null list ends the loop, leaving the later ids in the map.
                break;
            }

            for (Iterator iterator = alOverlays.iterator(); iterator.hasNext(); iterator.remove()) {
                Object next = iterator.next();
                if (next instanceof Overlay) {
                    Overlay overlay = (Overlay) next;
                    mapView.getOverlays().remove(overlay);
                }
            }
            alOverlays.clear();
            // Removing through the key iterator avoids ConcurrentModificationException on
            // markerOverlays.
            keyIterator.remove();
        }
    }

    @Override
    public boolean singleTapConfirmedHelper(GeoPoint gpMapTo) {
        // A tap on empty map closes any open info window, and returning true consumes the tap.
        InfoWindow.closeAllInfoWindowsOn(mapView);
        return true;
    }

    @Override
    public boolean longPressHelper(GeoPoint p) {
        return false;
    }

    @Override
    public boolean onMarkerClick(Marker marker, MapView mapView) {
        return false;
    }

    /**
     * Maps the marker back to its id through markerKeys and loads the camera from the store. A
     * marker not placed by putCameraOnMap gives null.
     */
    protected RadarCamera getCameraForMarker(Marker marker) {
        String strId = (String) this.markerKeys.get(marker);
        if (strId == null) {
            return null;
        }

        return MainActivity.cameraStore.getCameraById(strId);
    }

    public Activity getActivity() {
        return findActivity(getContext());
    }

    /**
     * Peels ContextWrapper layers until an Activity appears, so a theme wrapper around an activity
     * returns that activity. A context that is not a wrapper gives null.
     */
    public Activity findActivity(Context context) {
        if (context == null) {
            return null;
        } else if (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            } else {
                return findActivity(((ContextWrapper) context).getBaseContext());
            }
        }

        return null;
    }

    public void showCameraDialog(RadarCamera crd) {
        // Set before the dialog is built, so CameraDialog can read the chosen camera.
        CameraDialog.currentCamera = crd;
        Activity activity = findActivity(getContext());
        // The dialog is shown unless the activity is finishing; a null activity also passes this
        // check.
        if (activity == null || !activity.isFinishing())
        {
            Dialog dlg = new CameraDialog(this.getContext(), (MainActivity) activity, MainActivity.cameraStore, MainActivity.commentStore, MainActivity.postErrorStore, MainActivity.trackStore);
            dlg.show();
            // Kept so other code can reach the open dialog.
            MainActivity.currentDialog = dlg;
        }
    }

    @Override
    public void onMarkerDrag(Marker marker) {

    }

    @Override
    public void onMarkerDragEnd(Marker marker) {

    }

    @Override
    public void onMarkerDragStart(Marker marker) {

    }

    public GeoPoint getUserPosition() {
        return userPosition;
    }

    public void updateUserPosition(final double latitude, final double longitude)
 {
        // Updates the existing GeoPoint in place, so a caller holding the object from
        // getUserPosition sees the new coordinates.
        synchronized (userPosition) {
            if (userPosition==null)
                userPosition = new GeoPoint(latitude, longitude);
            else {
                userPosition.setLatitude(latitude);
                userPosition.setLongitude(longitude);
            }
        }
    }

    public void setUserPosition(GeoPoint userPosition) {
        // Here userPosition names the parameter, so the lock is taken on the new object before the
        // field is replaced with it.
        synchronized (userPosition) {
            this.userPosition = userPosition;
        }
    }

    public float getUserBearing() {
        return userBearing;
    }

    public void setUserBearing(final float bearing) {
        this.userBearing = bearing;
    }


}
