/*
 * Runs as a foreground service that turns each location fix into speed camera warnings. Fixes from
 * the network and GPS providers go through updateLocation to refresh heading, point and speed.
 * They then go through calculateCameras, which loads nearby cameras from cameraDatabase for the
 * current grid cell, keeps those ahead of the car within the set distance, and sorts them by
 * distance. It speaks at most one new camera per fix through text-to-speech and plays a looping
 * alert sound while the car is over a camera's limit. After each pass it sends a message to a
 * bound client through notifyMessenger.
 */
package com.oblafen;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;
import android.speech.tts.TextToSpeech;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.analytics.Tracker;
import com.oblafen.cache.ObjectCache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.osmdroid.util.GeoPoint;

public class GPSService extends Service implements LocationListener {

    /**
     * Base update interval and distance for the GPS provider; the network provider is requested at
     * five times the interval and ten times the distance.
     */
    private static long locationIntervalMs=700;
    private static float minDistanceMeters=1;
    private static float accuracyLimit=35;
    private static boolean debugToasts = false;
    private static boolean startedFlag = false;
    /**
     * Public and static, so every instance shares one throttle clock for calculateCameras.
     */
    public static long lastCalculationTime = 0;

    /**
     * Static guard that lets only one calculateCameras run at a time across all callers; a call
     * that finds it set returns at once.
     */
    private static AtomicBoolean calculating = new AtomicBoolean(false);

    private static long lastAlertTime = 0;
    private static int maxAlerts = 5;
    private static String channelId = "oblafen-channel";
    private static String channelName = "speedcam.example";
   
    private LocationManager locationManager;

    private NotificationManager notificationManager;
    private int lastStatus = 0;

    MediaPlayer alertPlayer;
    TextToSpeech tts = null;
    /**
     * Holds the local ids of cameras that have already been spoken, so calculateCameras skips them
     * while their entries remain in the cache.
     */
    private ObjectCache spokenCache = new ObjectCache(120L);
    boolean ttsEnabled = false;
    /**
     * Camera that raised the last sound alert; the next fix without an alert reads it to decide
     * whether to record a track, then clears it.
     */
    private RadarCamera activeCamera = null;
    private RadarCamera warningCamera = null;
    private RadarCamera nearestCamera = null;
    private float heading = 0;
    private GeoPoint currentPoint = null;
    private Location lastLocation = null;
    private int speedKmh = 0;

    /**
     * previousPoint and lastPoint are the two most recent moving positions; computeBearing uses
     * previousPoint as the start of the heading line when the provider bearing is not used.
     */
    private GeoPoint previousPoint = null;
    private GeoPoint lastPoint = null;
    /**
     * Grid key of the cell whose query result sits in cachedCameras; a new database query runs
     * only when the key changes.
     */
    protected String lastGridKey = null;
    protected List cachedCameras = null;
    /**
     * Static DAOs created in onCreate and closed in onDestroy; they must exist before location
     * updates start, because calculateCameras reads cameraDatabase.
     */
    public static CameraDao cameraDatabase;
    public static TrackDatasource trackRecorder;
    Messenger messenger = null;

    private final IBinder binder = new LocalBinder(this);

    protected boolean muted = false;



    public static void setDebugMode(boolean openDebugDialogs) {
    }

    /**
     * Registers this service with each enabled provider and feeds that provider's last known fix
     * into updateLocation. The GPS branch runs second, so its last-known fix replaces the network
     * one, and a null GPS fix clears the state. With neither provider enabled, nothing is
     * registered.
     */
    private void startLocationUpdates() {
        // Acquire a reference to the system Location Manager
        this.locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);

        boolean networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        boolean gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        if(gpsEnabled ||  networkEnabled) {
            if(networkEnabled) {
                Log.d("GPS Network Enabled", "GPS Network Enabled");
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, locationIntervalMs*5, minDistanceMeters*10, this); //more conservative settings
                Location myLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                updateLocation(myLocation);
            }
            if(gpsEnabled) {
                Log.d("GPS Enabled", "GPS Enabled");
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, locationIntervalMs, minDistanceMeters, this);
                Location myLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                updateLocation(myLocation);
            }
        }
    }

    /**
     * Creates the engine once, only when speech is enabled in settings. It is synchronized so that
     * two fixes cannot create two engines. Camera type names are loaded first so that spoken
     * phrases can use them.
     */
    private synchronized void initTextToSpeech() {
        if (tts == null && RadarApplication.settings.isUseSpeech()) {
            RadarApi.loadCameraTypeNames(this);
            tts = new TextToSpeech(this.getApplicationContext(), new ServiceTtsInitListener(this));
        }
    }


    private void stopLocationUpdates() {
        locationManager.removeUpdates(this);
    }

    /**
     * Callback when location changes; recalculates the cameras in sight.
     */
    @Override
    public void onLocationChanged(Location location) {
        Log.d("onLocationChanged", "called");
        if(location != null) {

            // Runs for every non-null fix. Throttling and the single-run guard are handled inside
            // calculateCameras.
            calculateCameras(location);
            try {
                if(location.hasAccuracy()) {
                    float accuracy = location.getAccuracy();
                    if (accuracy < accuracyLimit) {
                        //accurate mode

                    } else {
                        //non accurate mode

                    }


                }

            }catch(Exception e) {
                Log.e("GPSService", ""+e.toString());
            }
        }
    }

    @Override
    public void onProviderDisabled(String provider) {
        if(debugToasts) {
            Toast.makeText(getBaseContext(), "onProviderDisabled: " + provider, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onProviderEnabled(String provider) {
        if(debugToasts) {
            Toast.makeText(getBaseContext(), "onProviderEnabled: " + provider, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shows a toast only when the status differs from the previous one and debug toasts are on.
     * Status codes other than the three known ones show "null".
     */
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        String showStatus = null;
        if(status == LocationProvider.AVAILABLE)
            showStatus = "Available";
        if(status == LocationProvider.TEMPORARILY_UNAVAILABLE)
            showStatus = "Temporarily Unavailable";
        if(status == LocationProvider.OUT_OF_SERVICE)
            showStatus = "Out of Service";
        if (status != lastStatus && debugToasts) {
            Toast.makeText(getBaseContext(), "new status: " + showStatus, Toast.LENGTH_SHORT).show();
        }
        lastStatus = status;



    }




    /**
     * Returns null only for a null location. Above 20 m/s (72 km/h), a non-zero provider bearing
     * is trusted. Otherwise, once two moving points are stored, the bearing is computed from
     * previousPoint to the new fix, with the provider bearing as the last fallback.
     */
    protected Float computeBearing(Location location) {
        Float bearing = null;
        if(location != null) {
            if (location.getSpeed() > 20 && location.getBearing() != 0.0) {
                bearing = location.getBearing();
            } else {
                if (previousPoint != null && lastPoint != null) {
                    bearing = (float) RadarApi.bearing(previousPoint.getLatitude(), previousPoint.getLongitude(), location.getLatitude(), location.getLongitude());
                } else {
                    bearing = location.getBearing();
                }
            }
        }
        return bearing;
    }

    /**
     * A null location resets heading, point and speed to zero or null, so getters never report a
     * stale position for a missing fix.
     */
    protected void updateLocation(Location location) {
        lastLocation = location;
        if(location != null) {
            // The location is non-null here, so computeBearing returns a value and unboxing into
            // the float field cannot fail.
            this.heading = computeBearing(location);
            this.currentPoint = new GeoPoint(RadarApi.roundCoordinate(location.getLatitude()), RadarApi.roundCoordinate(location.getLongitude()));
            // Converts m/s to km/h by multiplying by 3.6: 25 m/s gives 90 km/h, and the fraction
            // is dropped.
            this.speedKmh = (int)((location.getSpeed()*3600)/1000.0f);
        } else {
            heading = 0;
            currentPoint = null;
            speedKmh = 0;
        }
    }

    /**
     * Runs the camera pipeline for one fix: filter nearby cameras, sort them by distance, speak
     * one new warning, then start or stop the alert sound. Every exit, including the throttle
     * return and exceptions, passes through finally, which clears the calculating flag.
     */
    protected void calculateCameras(Location location) {
        if(!calculating.compareAndSet(false,true)) {
            Log.d("calculateCameras", "location semaphore detected. SKIPPING!");
            return;
        }
        ArrayList<CameraDistance> alertsInSight = new ArrayList<CameraDistance>(300);

        try {

            // Runs before the throttle check, so heading, point and speed are refreshed on every
            // fix even when the camera pass is skipped.
            this.updateLocation(location);
            Float carBearing = computeBearing(location);
            double currentLatitude = RadarApi.roundCoordinate(location.getLatitude());
            double currentLongitude = RadarApi.roundCoordinate(location.getLongitude());

            float speed = (location.getSpeed() * 3600f) / 1000f;
            double altitude = location.getAltitude();

            long currentTimeMillis = System.currentTimeMillis();
            // For example, with the last pass at 10 000 ms, a fix at 10 400 ms returns here and a
            // fix at 10 500 ms proceeds.
            if (lastCalculationTime > 0 &&
                    ((lastCalculationTime + 500) > currentTimeMillis)) {
                // never update more than once a half second
                return;
            }

            lastCalculationTime = currentTimeMillis;

            GeoPoint currentPos = new GeoPoint(location.getLatitude(), location.getLongitude());


            String currentGridKey = (""+RadarApi.truncateDecimals(currentLatitude, 2)+
                    "_"+RadarApi.truncateDecimals(currentLongitude,2));
            List closebyCameras = null;
            if(lastGridKey==null || !currentGridKey.equals(lastGridKey)) {
                // The key is cleared before the query, so if getCamerasNear throws, the next fix
                // queries again instead of reusing an old cache.
                lastGridKey = null;
                // Queries within 0.02 around the rounded position and stores the list so that
                // later fixes in the same cell reuse it.
                closebyCameras = this.cameraDatabase.getCamerasNear(currentLatitude, currentLongitude, 0.02);
                this.cachedCameras = closebyCameras;
                lastGridKey = currentGridKey;
            } else {
                closebyCameras=this.cachedCameras;
            }

            int speedLessMargin = ((int) speed) - RadarApplication.settings.getRadarSpeedLimit();

            boolean validCameras = true;

            // No camera is considered below 10 km/h, when the cell has no cameras, or when no
            // bearing is known; the sort and the sound logic below still run, on an empty list.
            if (closebyCameras == null || closebyCameras.size() == 0 || speed < 10) {
                validCameras = false;
            } else if (carBearing == null) {
                validCameras = false;
            }
            if (validCameras) {

                int scoreThreshold = RadarApplication.settings.getCameraRating();
                int maxCameraDistance = RadarApplication.settings.getRadarDistance();

                // The rating setting is capped at 9, so cameras with getMark() of 9 or more
                // always pass this filter.
                if (scoreThreshold > 9) {
                    scoreThreshold = 9;
                }
                // A camera passes only if its mark meets the threshold, it lies within the radar
                // distance, the car is inside its polygon when it has one, it lies within 30
                // degrees of the car's heading, and its shape check allows the approach direction.
                for (Object o : closebyCameras) {
                    RadarCamera c = (RadarCamera) o;
                    //Calculate acceptance
                    if (c.getMark() < scoreThreshold) {
                        continue;
                    }
                    double distance = Math.abs(RadarApi.distance(currentLatitude, currentLongitude,
                            c.getLatitude(), c.getLongitude()));
                    if (distance > maxCameraDistance) {
                        continue;
                    }




                    //check if within a polygon
                    if (c.getPath() != null && c.getPath().length() > 0) {
                        boolean inside = PolygonUtils.containsPoint(c, currentPos);
                        if (!inside) {
                            continue;
                        }
                    }

                    boolean inAlertAngle = false;

                    //calculate from bearing
                    final double cam_car_bearing = RadarApi.bearing(currentLatitude, currentLongitude,
                            c.getLatitude(), c.getLongitude());
                    // A car bearing of exactly 0 leaves inAlertAngle false, so every camera is
                    // dropped on such a fix.
                    if (carBearing.floatValue() != 0) {
                        double carBearingToCamDiff = RadarApi.angleDifference(carBearing.floatValue(), cam_car_bearing);
                        double absAngleDifference = Math.abs(carBearingToCamDiff);
                        // For example, with the car heading 90 and the camera at a bearing of 110
                        // from the car, the difference is 20, so the camera counts as ahead.
                        if (absAngleDifference < 30) {
                            Log.d("calculateCameras", "camera localid:" + c.getId() +
                                    ",globalid:"+c.getCameraId()+". your angle="+carBearing+". visible! cam_car_bearing=" + cam_car_bearing + ",difference="+carBearingToCamDiff);
                            inAlertAngle = true;
                        }
                    }

                    if (!inAlertAngle) {
                        //not inside in the angle zone for the camera. ignore
                        continue;
                    }

                    //getShape=0 - no direction check
                    //getShape=1 - visible only near the opposite heading
                    //getShape=2 - visible near the opposite or the same heading
                    if (c.getShape() != 0 && c.getHeading() != -1.0) {
                        //calculate via angle
                        final double diff_to_camera = RadarApi.angleDifference(cam_car_bearing, c.getHeading());
                        final double camera_angle_diff = Math.abs(diff_to_camera);
                        Log.d("calculateCameras", "camera:" + c.getId() +
                                ",globalid:"+c.getCameraId()+".angle=" + c.getHeading()
                                + ". cam_car_bearing=" + cam_car_bearing + ",difference="+camera_angle_diff);
                        // For shape 1, a difference of 170 gives |170-180| = 10, so the camera is
                        // kept; a difference of 40 gives 140 and is hidden. Shape 2 also keeps a
                        // difference of 20, because it is within 30 of 0.
                        if (c.getShape() == 1) {
                            //if inside 180 angle then visible
                            if (Math.abs(camera_angle_diff-180) > 30) {
                                Log.d("calculateCameras", "camera type_1_HIDDEN:" + c.getId() +
                                        ",globalid:"+c.getCameraId()+".angle=" + c.getHeading() + ". cam_car_bearing=" + cam_car_bearing + ",difference=" + camera_angle_diff);
                                continue;
                            }
                        } else if (c.getShape() == 2) {
                            //if inside 0 or 180 angle then visible
                            if (Math.abs(camera_angle_diff-180) > 30 && camera_angle_diff > 30) {
                                Log.d("calculateCameras", "camera type_2_HIDDEN:" + c.getId() +
                                        ",globalid:"+c.getCameraId()+".angle=" + c.getHeading() + ". cam_car_bearing=" + cam_car_bearing + ",difference=" + camera_angle_diff);
                                continue;
                            }
                        }
                    }

                    CameraDistance alert = new CameraDistance(c, distance);
                    alertsInSight.add(alert);
                }


            }


            int alertedRadars = 0;
            // After sorting, index 0 is the closest camera, which feeds nearestCamera and is the
            // first one checked for speech and sound.
            Collections.sort(alertsInSight, new DistanceComparator(this));
            nearestCamera = alertsInSight.isEmpty() ? null : alertsInSight.get(0).getCamera();
            Log.d("calculateCameras", "Total alerts in sight:" + alertsInSight.size());

            for (CameraDistance alert : alertsInSight) {
                Log.d("calculateCameras", "cdistance=" + alert.getDistance() + ",cameraid=" + alert.getCamera().getId());
            }



            //speak calculation
            initTextToSpeech();
            // No new warning starts while one is still being spoken. spokenCache, keyed by local
            // id, stops a camera from being announced again while its entry is cached.
            if(ttsEnabled && tts != null && !tts.isSpeaking()) {
                // Walks the cameras from nearest to farthest and speaks only the first one that
                // needs a warning; the break after tts.speak ends the loop.
                if(!muted) {
                    for (CameraDistance alert : alertsInSight) {
                        String localId = String.valueOf(alert.getCamera().getId());
                        RadarCamera c = alert.getCamera();
                        boolean warning = false;
                        if(spokenCache.get(localId) != null) {
                            Log.d("calculateCameras", "warning: Already played " + localId);
                            continue;
                        } else {
                            if(RadarApplication.settings.isAlwaysWarn()) {
                                warning = true;
                            } else {
                                // Types Z and L, or any camera with tags, are announced regardless
                                // of speed. Other cameras are announced only when speedLessMargin
                                // exceeds their limit.
                                if ( ("Z".equals(c.getType()) || "L".equals(c.getType()) || (c.getTags() != null && c.getTags().length() > 0))) {
                                    warning = true;

                                }
                                if(speedLessMargin > c.getSpeedLimit()) {
                                    warning = true;
                                }
                            }
                        }

                        if(warning) {
                            Log.d("calculateCameras", "cacher: warning: No cache found for " + localId);
                            // The camera is cached before speaking, so a later fix will not repeat
                            // it even if speech is interrupted.
                            spokenCache.put(localId,"");
                            warningCamera = alert.getCamera();
                            String camName = RadarApi.cameraTypeName(warningCamera.getType());
                            if("Z".equals(warningCamera.getType())) {
                                // Type Z uses a fixed phrase in place of its type name.
                                camName = " возможна засада";
                            }
                            if (warningCamera.getTags() != null && warningCamera.getTags().length() > 0) {
                                if(warningCamera.hasTag("busline") && !"L".equals(warningCamera.getType())) {
                                    camName += getString(R.string.tts_warning_control_busline);
                                }
                                if(warningCamera.hasTag("shoulder")) {
                                    camName += getString(R.string.tts_warning_control_shoulder);
                                }
                                if(warningCamera.hasTag("marking")) {
                                    camName += getString(R.string.tts_warning_control_lines);
                                }
                                if(warningCamera.hasTag("cross")) {
                                    camName += getString(R.string.tts_warning_control_crossing);
                                }
                                if(warningCamera.hasTag("pedestrian")) {
                                    camName += getString(R.string.tts_warning_control_pedestrian);
                                }
                                if(warningCamera.hasTag("weight")) {
                                    camName += getString(R.string.tts_warning_control_weight);
                                }
                                if(warningCamera.hasTag("avgspeed")) {
                                    camName += getString(R.string.tts_warning_control_avgspeed);
                                }
                                if(warningCamera.hasTag("semaphore")) {
                                    camName += getString(R.string.tts_warning_control_semaphore);
                                }
                                if(warningCamera.hasTag("workdays")) {
                                    camName += getString(R.string.tts_warning_control_workdays);
                                }
                            }
                            String cameraPhrase = "";
                            if(warningCamera.getSpeedLimit() > 0) {
                                cameraPhrase = camName+", ограничение "+speedLimitText(warningCamera.getSpeedLimit())+".";
                            } else {
                                cameraPhrase = camName+".";
                            }
                            if(warningCamera.getVoice() != null && warningCamera.getVoice().length() > 0) {
                                cameraPhrase += warningCamera.getVoice();
                            }

                            // Rounds down to whole hundreds: 457 m gives 400. Below 100 m the
                            // value is 0, and the phrase is spoken without a distance.
                            int distance100m = ((int) (alert.getDistance()/100))*100;
                            String distanceText = "";
                            if(distance100m > 0) {
                                distanceText = getString(R.string.tts_warning_speak_distance,distance100m);
                            }
                            // Lowers the alert sound to 5% so the speech can be heard over it.
                            if(alertPlayer != null) {
                                alertPlayer.setVolume(0.05f,0.05f);
                            }
                            String phrase = getString(R.string.tts_warning_speech_warn,distanceText,cameraPhrase);
                            // QUEUE_FLUSH drops any queued speech, so only this phrase plays.
                            tts.speak(phrase, TextToSpeech.QUEUE_FLUSH, null);
                            getTracker().send(
                                    new com.google.android.gms.analytics.HitBuilders.EventBuilder().setCategory("GpsService")
                                            .setAction("WarningPlayed").build());
                            break;
                        }
                    }
                }
            }
            RadarCamera speedAlertCamera = null;
            // Finds the nearest camera with a limit that is within radar distance and below
            // speedLessMargin. The loop breaks as soon as one is found.
            for (CameraDistance alert : alertsInSight) {
                Log.d("calculateCameras", "alert_in_sight:camera:" + alert.getCamera().getId() + ".distance=" + alert.getDistance() + ".("+ RadarApplication.settings.getRadarDistance() + ")");
                if(alert.getCamera().getSpeedLimit() > 0) {
                    if(alert.getDistance() < RadarApplication.settings.getRadarDistance()) {
                        if(speedLessMargin > alert.getCamera().getSpeedLimit()) {
                            speedAlertCamera = alert.getCamera();
                            alertedRadars += 1;
                        } else {
                            alertedRadars += 0;
                            Log.d("calculateCameras","alert_in_sight:camera:" + alert.getCamera().getId() + ". no speed fixed.");
                        }

                    }
                    // alertedRadars only reaches 0 or 1, because the loop stops at the first
                    // camera that counts.
                    if(alertedRadars == 1) {
                        break;
                    }
                }


            }

            //play alerts
            if(alertedRadars > 0) {
                this.activeCamera = speedAlertCamera;
                // Creates the looping player once per alert period. When the sound named in
                // settings cannot be created, it falls back to R.raw.s1. It starts quiet if speech
                // is playing at that moment.
                if(alertPlayer == null && !muted) {
                    String SoundFile = RadarApplication.settings.getAlertSound();
                    alertPlayer = MediaPlayer.create(this, Uri.parse("android.resource://"+ this.getPackageName() + "/raw/" + SoundFile));
                    if(alertPlayer == null) {
                        alertPlayer = MediaPlayer.create(this, R.raw.s1);
                    }
                    alertPlayer.setLooping(true);
                    if(tts != null && tts.isSpeaking()) {
                        alertPlayer.setVolume(0.05f,0.05f);
                    } else {
                        alertPlayer.setVolume(RadarApplication.settings.getAlertVolumeFraction(),RadarApplication.settings.getAlertVolumeFraction());
                    }
                    alertPlayer.start();
                    getTracker().send(
                            new com.google.android.gms.analytics.HitBuilders.EventBuilder().setCategory("GpsService")
                                    .setAction("AlertPlayed").build());
                }
                // On later fixes, restores the configured volume once speech has finished.
                if(alertPlayer != null && !muted && (tts == null || !tts.isSpeaking())) {
                    alertPlayer.setVolume(RadarApplication.settings.getAlertVolumeFraction(),RadarApplication.settings.getAlertVolumeFraction());
                }
                // While muted, the player keeps running at zero volume instead of being stopped.
                if(alertPlayer != null && muted) {
                    alertPlayer.setVolume(0.0f,0.0f);
                }
            } else {
                //not in sight
                if(speedAlertCamera == null && activeCamera != null && activeCamera != null && RadarApplication.settings.isSendTracks() && speed > activeCamera.getSpeedLimit() + 10) {
                    //exceeded alert speed by 10 km. recording track.
                    Log.d("calculateCameras", "creating track 3");
                    // Records a track when the previous fix had raised an alert and the car now
                    // runs more than 10 km/h over that camera's limit; for example, a limit of 60
                    // and a speed of 75 km/h.
                    trackRecorder.insertTrack(currentLatitude,currentLongitude,(int)speed,carBearing.intValue(),altitude,activeCamera);
                }
                // Clearing activeCamera means a track is written at most once, on the first fix
                // after an alert ends.
                this.activeCamera = null;
                stopAlert();
            }
            if(ttsEnabled && (tts == null ||  !tts.isSpeaking())) {
                if(alertPlayer != null && alertPlayer.isPlaying() && !muted) {
                    alertPlayer.setVolume(RadarApplication.settings.getAlertVolumeFraction(),RadarApplication.settings.getAlertVolumeFraction());
                }
            }

            notifyMessenger();

            // Points shift only while moving, so stationary fixes do not collapse previousPoint
            // onto the current position and spoil the computed bearing.
            if(speed > 0) {
                this.previousPoint = this.lastPoint;
                this.lastPoint = this.currentPoint;
            }
        } catch(Exception e) {
            e.printStackTrace();
        } finally {
            calculating.set(false);
        }
    }

    /**
     * Limits from 1 to 200 map to speedWords[limit / 10], for example 60 gives index 6. 65 also
     * gives index 6. Other values are spoken as digits.
     */
    public String speedLimitText(int speedLimit) {
        if(speedLimit > 0 && speedLimit <= 200) {
            return RadarApi.speedWords[speedLimit / 10];
        } else  {
            return String.valueOf(speedLimit);
        }

    }

    /**
     * Stops and releases the player and sets it to null, so calculateCameras creates a fresh one
     * on the next alert.
     */
    public void stopAlert() {
        if(alertPlayer != null) {
            alertPlayer.stop();
            alertPlayer.release();
            alertPlayer = null;
        }
    }

    public void stopSpeaking() {
        if(tts!=null && tts.isSpeaking()) {
            tts.stop();
        }
    }

    /**
     * The camera that raised the current sound alert, or null when no alert is playing.
     */
    public RadarCamera getActiveCamera() {
        return activeCamera;
    }

    /** The nearest camera in sight on the last fix, whatever the speed; null when there is none. */
    public RadarCamera getNearestCamera() {
        return nearestCamera;
    }

    public float getHeading() {
        return heading;
    }

    public GeoPoint getCurrentPoint() {
        return currentPoint;
    }

    public int getSpeedKmh() {
        return speedKmh;
    }

    /**
     * Falls back to last-known fixes when no fix has arrived yet. GPS is asked only if the network
     * provider gave none. Both calls go through updateLocation, so heading, point and speed are
     * filled as well.
     */
    public Location getLastLocation() {
        if(lastLocation == null && locationManager != null) {
            boolean networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            boolean gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            if (gpsEnabled || networkEnabled) {
                if(networkEnabled) {
                    Location myLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                    updateLocation(myLocation);

                }
                if(gpsEnabled && lastLocation == null) {
                    Location myLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                    updateLocation(myLocation);
                }
            }
        }
        return lastLocation;
    }


    /**
     * Listens for call state; it is registered in onCreate and unregistered in onDestroy.
     */
    PhoneStateListener phoneListener = new PhoneCallListener(this);

    @Override
    public void onCreate() {
        Log.d("GPSService", "OnCreate.");
        super.onCreate();
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // The DAOs are created before location updates start, because the first fix can reach
        // calculateCameras straight away.
        cameraDatabase = new CameraDao(RadarApplication.dataManager);
        trackRecorder = new TrackDatasource(RadarApplication.dataManager);
        startLocationUpdates();
        startForegroundNotification();

        TelephonyManager telephony =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        telephony.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);


    }

    @Override
    public void onDestroy() {
        Log.d("GPSService", "onDestroy.");
        if(cameraDatabase!=null)
            cameraDatabase.close();
        if(trackRecorder != null)
            trackRecorder.close();
        // Unregisters from the providers after closing the DAOs.
        stopLocationUpdates();

        notificationManager.cancel(R.string.local_service_started);
        notificationManager.cancelAll();
        if (alertPlayer != null) {
            alertPlayer.stop();
            alertPlayer.release();
            alertPlayer = null;
        }
        if (tts != null) {
            tts.shutdown();
        }
        ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(phoneListener, PhoneStateListener.LISTEN_NONE);
        // Tell the user we stopped.
        Toast.makeText(this, R.string.local_service_stopped, Toast.LENGTH_LONG).show();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("GPSService", "onStartCommand.");
        if(intent != null) {
            messenger = intent.getParcelableExtra("messenger");
        }
        return START_STICKY;
    }

    /**
     * Sends an empty message with what = 1 to the client after each camera pass. A RemoteException
     * from a dead client is ignored.
     */
    public void notifyMessenger() {
        if(messenger != null) {
            Message msg = Message.obtain(null, 1);
            try {
                this.messenger.send(msg);
            } catch (RemoteException el) {

            }
        }
    }

    /**
     * Show a notification while this service is running.
     */
    private void startForegroundNotification() {
        CharSequence text = getText(R.string.local_service_started);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel mChannel = new NotificationChannel(channelId, channelName, importance);
// Configure the notification channel.
            mChannel.setLightColor(Color.GRAY);
            notificationManager.createNotificationChannel(mChannel);
        }

        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(getApplicationContext(), channelId)
                        .setSmallIcon(R.drawable.bar_ico5)
                .setLargeIcon(BitmapFactory.decodeResource(this.getResources(),R.drawable.ic_launcher11))
                .setContentTitle("OblaFen")
                        .setContentText(text)
                ;
        Intent startIntent = new Intent(getBaseContext(), MainActivity.class);

        startIntent.setAction(Intent.ACTION_MAIN);
        startIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startIntent.addCategory(Intent.CATEGORY_LAUNCHER);

        // The PendingIntent to launch our activity if the user selects this notification
        PendingIntent contentIntent = PendingIntent.getActivity(getBaseContext(), 0,
                startIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        builder.setContentIntent(contentIntent);

        // Run in the foreground with the notification.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            startForeground(777, builder.build());
        } else {
            startForeground(777, builder.build());
        }
    }

    @Override
    public IBinder onBind(Intent arg0) {
        Log.d("GPSService", "onBind.");
        return binder;
    }

    synchronized public Tracker getTracker() {
        RadarApplication application = (RadarApplication) getApplication();
        return application.getTracker();
    }

}
