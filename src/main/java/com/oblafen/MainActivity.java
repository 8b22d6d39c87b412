/*
 * Runs the main map screen: an osmdroid map, speed and distance readouts, and camera warnings
 * driven by location updates from a bound GPSService. Each update flows through onLocationChanged,
 * which moves, rotates and zooms the map and the position arrow, then calculateCameras, which
 * compares speed with the nearest camera's limit and restyles the speed view. Users can drop a
 * draggable new-radar marker and report it through a form, an error-report list or a voice
 * recording with text-to-speech prompts. Server synchronization runs through DownloadCamerasTask
 * and SynchronizeDataTask; resetSyncState re-enables the buttons and refreshes views afterwards.
 * Much state is static and shared with other classes, including the data stores, mapFragment,
 * newRadarMarker, progressDialog and lastMapMoveTime. onCreate builds the stores and layout,
 * onResume binds GPS and checks the database, and onStop saves the map position, cancels tasks and
 * unbinds.
 */
package com.oblafen;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.UiModeManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.SensorManager;
import android.location.Location;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Messenger;
import android.os.StrictMode;
import android.speech.tts.TextToSpeech;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.appindexing.Action;
import com.google.android.gms.common.ConnectionResult;
import com.google.firebase.crash.FirebaseCrash;
import com.oblafen.tasks.DownloadCamerasTask;
import com.oblafen.tasks.LoadCommentsTask;
import com.oblafen.tasks.LoadCountriesTask;
import com.oblafen.tasks.ShowHintTask;
import com.oblafen.tasks.SynchronizeDataTask;
import com.oblafen.slider.ScreenSlideActivity;

import java.io.File;
import java.util.Date;
import java.util.Random;
import java.util.concurrent.locks.ReentrantLock;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;

/**
 * Implements the connection callbacks for the app indexing client that onCreate builds and
 * connects and onStop disconnects.
 */
public class MainActivity extends Activity implements com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks,
        com.google.android.gms.common.api.GoogleApiClient.OnConnectionFailedListener {
    /**
     * Static data stores shared with other classes; initServices rebuilds all five from
     * RadarApplication.dataManager, so they stay null until it runs with a non-null manager.
     */
    public static CountryDatasource countryStore;
    /**
     * Set by calculateCameras to the camera currently in warning range, else null; it is compared
     * by reference, so a different object for the same camera counts as new.
     */
    public static RadarCamera nearestCamera = null;
    /**
     * Milliseconds that automatic map following waits after lastMapMoveTime before it recenters
     * the map again.
     */
    protected static int mapUpdateDelay = 15000;
    public static CameraDao cameraStore;
    public static CommDatasource commentStore;
    public static PostErrorDao postErrorStore;

    /**
     * Static, so only one empty-database prompt exists at a time; checkDatabaseUpdate shows it
     * only while null, and resetSyncState dismisses and clears it.
     */
    static AlertDialog emptyDatabaseDialog = null;

    /**
     * Null means no usable service; startGpsService binds only while this is null, stopGpsService
     * resets it, and location code skips work while it is null.
     */
    GPSService gpsService = null;

    /**
     * Time of the last processed location update; onLocationChanged drops updates that arrive less
     * than 500 ms after it.
     */
    public static long lastLocationTime = 0L;

    public static TrackDatasource trackStore;
    public static LoadCommentsTask commentsTask = null;
    /**
     * Set from the storage permission checks and from permission results; the shown code only
     * writes it.
     */
    private static boolean locationAllowed = false;

    public static void setLocationAllowed(boolean aLocationAllowed) {
        locationAllowed = aLocationAllowed;
    }

    /**
     * Static map host that other classes set; every map access here checks it for null first.
     */
    public static Tab1Fragment mapFragment = null;
    public static SettingsDialog settingsDialog = null;
    /**
     * Dialog that dismissDialogs closes; it is also passed to SynchronizeDataTask.
     */
    public static Dialog currentDialog = null;

    com.google.android.gms.common.api.GoogleApiClient googleClient = null;

    /**
     * Non-null while the user is placing a new radar; back then cancels the placement, and
     * automatic following pauses so the map does not move under the marker.
     */
    static org.osmdroid.views.overlay.Marker newRadarMarker = null;

    org.osmdroid.views.overlay.Marker mapOverlay;

    /**
     * True from the start of a download in runSync until resetSyncState; startSync refuses a
     * second sync while it is set.
     */
    private static boolean syncInProgress = false;

    /**
     * Wall-clock time of the last manual map move; zero means none yet, so following starts at
     * once.
     */
    public static long lastMapMoveTime = 0;

    static Random random = new Random();

    String audioPath;  //путь к последней аудиозаписи
    /**
     * Non-null while a sync shows progress; location handling and camera warnings pause until
     * resetSyncState dismisses and clears it.
     */
    public static ProgressDialog progressDialog = null;

    TextToSpeech textToSpeech = null;
    /**
     * Running download task; runSync starts no new one while it is set, and onStop cancels it.
     */
    DownloadCamerasTask syncTask = null;
    /**
     * Arrow marker for the user's position, created on the first location that reaches the map and
     * reused afterwards.
     */
    protected org.osmdroid.views.overlay.Marker positionMarker = null;
    /**
     * Connection shared by bindService and unbindService; it is created once with the activity.
     */
    private ServiceConnection gpsConnection = new GpsServiceConnection(this);
    /**
     * Set after bindService so stopGpsService and onStop unbind only a connection that was
     * requested.
     */
    private boolean gpsBound = false;
    /**
     * startPublishTask starts an upload only while this is null; the shown code does not reset it.
     */
    public SynchronizeDataTask publishTask = null;
    /**
     * Chooses what the new-radar OK button does: true announces and records a voice note, false
     * opens the error report list.
     */
    private boolean isAudioMode = false;

    private MediaRecorder mediaRecorder;   //audio recorder instance
    /**
     * Guards creation and release of mediaPlayer in playLastAudio.
     */
    ReentrantLock playerLock = new ReentrantLock();
    MediaPlayer mediaPlayer = null;

    /**
     * Analytics tracker held by the application object; every screen and click event here is sent
     * through it.
     */
    com.google.android.gms.analytics.Tracker getTracker() {
        return ((RadarApplication) getApplication()).getTracker();
    }

    /**
     * Only after at least one successful sync: uploads pending local data, then runs ShowHintTask,
     * whose result goes to ShowCommandHandler.
     */
    private void loadDatabase() {
        if (RadarApplication.settings.getLastSync() != null) {
            startPublishTask();

            final Context context = getApplicationContext();
            new ShowHintTask(getApplicationContext(), new ShowCommandHandler(this, context)).execute();
        }
    }

    private void checkDatabaseUpdate() {
        // An activity opened from a notification skips the first-run slides and the database load.
        boolean isLaunchedByNotification = "1".equals(getIntent().getStringExtra("EXTRA_LAUNCHED_BY_NOTIFICATION"));
        if (!isLaunchedByNotification && !ScreenSlideActivity.visible) {
            // First run: loads the country list and opens the intro slides, whose return is
            // handled under request code 77.
            if (RadarApplication.settings.isShowFirstScreen()) {
                //first run
                new LoadCountriesTask(getApplicationContext(), null, countryStore).execute();
                // Set before the slides start so that the call from onResume, which runs right
                // after onCreate, does not open them a second time.
                ScreenSlideActivity.visible = true;
                Intent intent = new Intent(this, ScreenSlideActivity.class);
                startActivityForResult(intent, 77);
            } else {
                loadDatabase();
            }
        }

        // While the slides are visible, no database prompts appear; they come on the next call
        // after onActivityResult clears the flag.
        if (!ScreenSlideActivity.visible) {
            try {
                if (RadarApplication.settings.getLastSync() == null) {
                    // Never synced: offers a full download, once per dialog instance.
                    if (emptyDatabaseDialog == null) {
                        emptyDatabaseDialog = new AlertDialog.Builder(this)
                                .setIcon(R.drawable.speedlimitwindow)
                                .setTitle(R.string.database_is_empty)
                                .setMessage(R.string.downloading_database_from_www_oblafen_ru_)
                                .setPositiveButton(R.string.download, new EmptyDatabaseDownloadListener(MainActivity.this))
                                .setNegativeButton(R.string.cancel, new ClearPendingDialogListener(MainActivity.this) ).create();
                        emptyDatabaseDialog.show();
                    }
                } else {
                    // Example: last sync two days ago and last prompt 30 hours ago, both older
                    // than now minus DAY_IN_MILLIS, so the prompt appears; a prompt 10 hours ago
                    // blocks it.
                    Date lastPromptDate = RadarApplication.settings.getLastSyncAlert();
                    Date lastSynchronizedDate = RadarApplication.settings.getLastSync();

                    // ask again only if both the last sync and the last prompt are older than a day
                    if ((lastSynchronizedDate == null || lastSynchronizedDate.before(new Date(System.currentTimeMillis() - DateUtils.DAY_IN_MILLIS)))
                            && (lastPromptDate == null || lastPromptDate.before(new Date(System.currentTimeMillis() - DateUtils.DAY_IN_MILLIS)))) {
                        // The prompt date is stored before the dialog is shown, so even a
                        // cancelled prompt blocks another one for a day.
                        RadarApplication.settings.setLastSyncAlert(new Date(System.currentTimeMillis()));
                        RadarApplication.settings.save();

                        //need to synchronize.
                        AlertDialog dialog1 = new AlertDialog.Builder(this)
                                .setIcon(R.drawable.speedlimitwindow)
                                .setTitle(R.string.dialog_need_sync_server)
                                .setMessage(R.string.downloading_database_from_www_oblafen_ru_)
                                .setPositiveButton(R.string.download, new NeedSyncConfirmListener(MainActivity.this) )
                                .setNegativeButton(R.string.cancel, new DismissDialogOnlyListener(MainActivity.this)).create();
                        dialog1.show();
                    }
                }
            } catch (Exception e) {
                // A failure is printed and reported to analytics as a non-fatal exception, so the
                // screen keeps starting.
                e.printStackTrace();
                String description = "OnCreate:count db objects:" + e.getMessage();
                getTracker().send(new com.google.android.gms.analytics.HitBuilders.ExceptionBuilder().setDescription(description).setFatal(false).build());
            }
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 77 is the intro slides started in checkDatabaseUpdate; clearing the flag lets
        // the next check show the database prompts.
        switch (requestCode) {
            case 77:
                Log.d("onActivityResult", "Returned from slider");
                ScreenSlideActivity.visible = false;
                break;
            default:
                //do nothing
        }
    }

    /**
     * Synchronized because runSync also calls it; when dataManager is null, the stores keep their
     * previous values.
     */
    private synchronized void initServices() {
        if (RadarApplication.dataManager != null) {
            cameraStore = new CameraDao(RadarApplication.dataManager);
            commentStore = new CommDatasource(RadarApplication.dataManager);
            postErrorStore = new PostErrorDao(RadarApplication.dataManager);
            countryStore = new CountryDatasource(RadarApplication.dataManager);
            trackStore = new TrackDatasource(RadarApplication.dataManager);
        }
    }

    /**
     * Kept in a field so onDestroy can disable the listener.
     */
    private OrientationEventListener myOrientationEventListener;

    private void setupOrientationListener() {
        myOrientationEventListener = new ActivityOrientationListener(this, this, SensorManager.SENSOR_DELAY_NORMAL);
        // The listener is enabled only on devices with an orientation sensor; otherwise it stays
        // idle.
        if (myOrientationEventListener.canDetectOrientation() == true) {
            myOrientationEventListener.enable();
        }
    }

    //подготовка для синтеза речи
    private synchronized void initTextToSpeech() {
        // Only one engine is created; with speech disabled the field stays null and callers fall
        // back to a toast.
        if (textToSpeech == null) {
            if (RadarApplication.settings.isUseSpeech()) {
                //init text to speech
                textToSpeech = new TextToSpeech(getApplicationContext(), new TtsInitListener(this));
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A null window background avoids drawing it under the full-screen layout.
        getWindow().setBackgroundDrawable(null);
        // The stores must exist before checkDatabaseUpdate and the sync code use them.
        initServices();
        getTracker();

        Log.d("MainActivity", "onCreate.");

        // permitAll lifts every thread-policy check, so disk and network calls made on this UI
        // thread, such as in checkNetworkError, are not flagged.
        StrictMode.ThreadPolicy threadPolicy = new StrictMode.ThreadPolicy.Builder()
                .permitAll().build();
        StrictMode.setThreadPolicy(threadPolicy);

        try {
            lastMapMoveTime = 0;  //autozoom is still not set.
            // setTheme in applyTheme only takes effect before setContentView inflates the layout.
            applyTheme();

            // requestWindowFeature and the window flags must be set before setContentView, which
            // throws if the feature is requested later.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            if (RadarApplication.settings.isFullScreen()) {
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }

            // Returns false right after it requests the missing storage permissions; the layout is
            // still set up while the user answers.
            boolean alloved = requestStoragePermissions();
            if (!alloved) {
                Toast.makeText(getBaseContext(), R.string.please_give_media_permissions, Toast.LENGTH_LONG).show();
            }

            // All findViewById calls in this class depend on this layout.
            setContentView(R.layout.tab1_view);

            // keep the screen on while the activity is shown
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            Log.d("MainActivity", "onCreate. middle");

            setupOrientationListener();
            initViews();

            // Loads the camera type names that the new-camera dialog's type spinner shows.
            RadarApi.loadCameraTypeNames(this);

            try {
                this.isFinishing();
            } catch (Exception e) {
                e.printStackTrace();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Runs again from onResume; the visibility flags and emptyDatabaseDialog keep the two
        // calls from doubling prompts.
        checkDatabaseUpdate();

        // The app indexing client is ended and disconnected in onStop.
        this.googleClient = new com.google.android.gms.common.api.GoogleApiClient.Builder(this)
                .addApi(com.google.android.gms.appindexing.AppIndex.API)
                .build();
        this.googleClient.connect();

        Log.d("MainActivity", "onCreate. FINISHED");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    private void initViews() {
    }


    /**
     * Routes menu items to the same handlers as the on-screen buttons, passing a null view;
     * unknown items go to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean res = false;
        // Handle action bar item clicks here.
        if (item.getItemId() == R.id.action_map) {
            onClickShowMap(null);
            res=true;
        } else if (item.getItemId() == R.id.action_settings) {
            onClickSettings(null);
            res=true;
        } else if (item.getItemId() == R.id.action_add_camera) {
            onClickNewRadar(null);
            res=true;
        } else if (item.getItemId() == R.id.action_feedback) {
           openFeedback();
           res=true;
        } else {
            res=super.onOptionsItemSelected(item);
        }

        return res;
    }

    /**
     * Back first cancels a new-radar placement; with background work enabled it asks how to leave
     * instead of closing.
     */
    @Override
    public void onBackPressed() {

        if (newRadarMarker != null) {
            //закрываем новый радар вместо текущей Activity
            onClickNewRadarCancel(null);
            return;  //не закрываем экран.
        }

        if (RadarApplication.settings.isWorkInBackground()) {
            showExitDialog();
        } else {
            super.onBackPressed();
        }
    }


    /**
     * Only the first entry of grantResults is checked, so a request counts as granted when its
     * first permission was.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // If request is cancelled, the result arrays are empty.
        if (requestCode == 1977 && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // Code 1977 is used by both checkPermissions and requestStoragePermissions, so a
            // storage grant also starts the GPS service.
            GPSService.setDebugMode(true);
            startGpsService();
        }
        if (requestCode == 1978 && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            setLocationAllowed(true);
            startGpsService();
        }
    }

    /**
     * On API 23 and later, if any of the six permissions is missing, requests all of them under
     * 1977 and returns false; older versions grant at install, so it returns true.
     */
    private boolean checkPermissions() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String permissions[] = {
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_NETWORK_STATE,
                    Manifest.permission.READ_PHONE_STATE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE
            };

            boolean allGranted = true;
            // The loop stops at the first missing permission; one missing permission is enough to
            // request the whole set.
            for (String perm : permissions) {
                if (checkSelfPermission(perm) != PackageManager.PERMISSION_GRANTED) {
                    allGranted = false;
                    break;
                }
            }
            if (!allGranted) {
                result = false;
                requestPermissions(permissions, 1977);
            }
        }
        return result;
    }

    /**
     * Sets locationAllowed to match the storage grant; on API 22 and older it is always true.
     */
    public boolean requestStoragePermissions() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE
            };

            boolean allGranted = true;
            for (String perm : permissions) {
                if (checkSelfPermission(perm) != PackageManager.PERMISSION_GRANTED) {
                    allGranted = false;
                    setLocationAllowed(false);
                    break;
                }
            }
            if (!allGranted) {
                result = false;
                requestPermissions(permissions, 1977);
            } else {
                setLocationAllowed(true);
            }
        } else {
            setLocationAllowed(true);
        }
        return result;
    }

    /**
     * Does nothing while gpsService is set; if permissions are missing it returns after requesting
     * them, and onRequestPermissionsResult calls it again.
     */
    public void startGpsService() {
        try {
            if (gpsService == null) {
                boolean checkedPermission = checkPermissions();
                //проверка наличия разрешения от пользователя (версии 6+)
                if (checkedPermission) {
                    GPSService.setDebugMode(true);

                    // The service gets a Messenger around UiHandler through the intent extra, so
                    // it can post messages back to this activity.
                    final Messenger messenger = new Messenger(new UiHandler(MainActivity.this));
                    Intent intent = new Intent(this, GPSService.class);
                    intent.putExtra("messenger", messenger);
                    // Starting the service as well as binding keeps it alive after unbindService,
                    // which onStop relies on for background work.
                    startService(intent);
                    bindService(intent, gpsConnection, Context.BIND_AUTO_CREATE);
                    gpsBound = true;
                } //if checkedPermission
            } //service==null
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), R.string.no_gps_connection, Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
    }

    /**
     * Unbinds only when a bind was requested; the service itself keeps running unless onStop also
     * stops it.
     */
    public void stopGpsService() {
        try {
            if (gpsBound) {
                if (gpsConnection != null) {
                    unbindService(gpsConnection);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Clearing the fields in finally lets startGpsService bind again even if unbinding
            // threw.
            gpsBound = false;
            gpsService = null;
        }
    }

    /**
     * Calls the base finish directly, skipping any finish override.
     */
    protected void closeActivity() {
        super.finish();
    }

    //диалоговое окно для подтверждения выхода из программы
    public int showExitDialog() {
        AlertDialog ad2 = new AlertDialog.Builder(this).create();
        ad2.setTitle(R.string.exit_from_programm);
        ad2.setCancelable(true);
        ad2.setMessage(getString(R.string.exit_from_programm_info));
        ad2.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.background), new ExitDialogListener(this) );

        ad2.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.dialogExit_exit_btn) , new ExitAppClickListener(this) );
        ad2.show();

        return dialogResult;
    }

    int dialogResult = 0;           //результат диалога

    /**
     * Any open dialog is closed first, so only one settings dialog is shown.
     */
    public void onClickSettings(View view) {
        getTracker().send(new com.google.android.gms.analytics.HitBuilders.EventBuilder()
                        .setCategory("Action")
                        .setAction("SettingsButton")
                        .build()
        );

        dismissDialogs();
        settingsDialog = new SettingsDialog(this, this);
        settingsDialog.show();

    }

    /**
     * Only logs the event and closes dialogs, which leaves the map underneath visible.
     */
    public void onClickShowMap(View view) {
        getTracker().send(new com.google.android.gms.analytics.HitBuilders.EventBuilder()
                        .setCategory("Action")
                        .setAction("ShowMap")
                        .build()
        );

        dismissDialogs();
    }


    /**
     * Places a draggable marker at the map center, or moves the existing one there, then shows the
     * confirm and cancel bar; nothing happens without mapFragment.
     */
    public void onClickNewRadar(View view) {
        // Form mode: OK on the bar then opens the error report list instead of recording audio.
        isAudioMode = false;
        if (mapFragment != null) {
            MapView mapView = (MapView) mapFragment.findViewById(R.id.map);
            if (mapView != null) {
                if (newRadarMarker == null) {
                    //если нет еще маркера, надо его установить
                    org.osmdroid.api.IGeoPoint center = mapView.getMapCenter();
                    if (center != null) {
                        org.osmdroid.views.overlay.Marker marker = new org.osmdroid.views.overlay.Marker(mapView);
                        marker.setPosition(new GeoPoint(center.getLatitude(), center.getLongitude()));
                        marker.setTitle("new radar");
                        marker.setDraggable(true);
                        marker.setIcon( android.support.v4.content.ContextCompat.getDrawable(this, R.drawable.new_alertmark)) ;

                        mapView.getOverlays().add(marker);
                        mapView.invalidate();
                        newRadarMarker = marker;
                    }

                } else {
                    newRadarMarker.setPosition(new GeoPoint(mapView.getMapCenter().getLatitude(), mapView.getMapCenter().getLongitude()));
                }
            } //if map
            LinearLayout newRadarLayout = (LinearLayout) findViewById(R.id.mview_newradar_layout);
            if (newRadarLayout != null) {
                newRadarLayout.setVisibility(View.VISIBLE);
            }


            View btnMicrophone = findViewById(R.id.mview_img_microphone);
            if (btnMicrophone != null) {
                // The microphone and error buttons hide while the bar is open; cancel and confirm
                // make them visible again.
                btnMicrophone.setVisibility(View.GONE);
            }

            View btnPostError = findViewById(R.id.mview_img_post_error);
            if (btnPostError != null) {
                btnPostError.setVisibility(View.GONE);
            }

            getTracker().send(new com.google.android.gms.analytics.HitBuilders.EventBuilder()
                            .setCategory("Action")
                            .setAction("NewCamera")
                            .build()
            );
        }   //if map !=null
    }

    /**
     * Zooms out one level but not below 2; example: at zoom 2 the new level would be 1 and is
     * raised back to 2.
     */
    public void onClickMapMinus(View view) {
        if (mapFragment != null) {
            MapView mapView = (MapView) mapFragment.findViewById(R.id.map);
            if (mapView != null) {
                int newz = mapView.getZoomLevel() - 1;
                if (newz < 2) {
                    newz = 2;
                }
                Log.d("onClickMapMinus", "zoom=" + newz );
                mapView.getController().setZoom(newz);
                mapFragment.refreshMarkers();
                // Recording the manual move pauses automatic following for mapUpdateDelay
                // milliseconds.
                lastMapMoveTime = System.currentTimeMillis();
            }
        }
    }

    public void onClickMapPlus(View view) {
        if (mapFragment != null) {
            MapView mapView = (MapView) mapFragment.findViewById(R.id.map);
            if (mapView != null) {
                // Zoom in has no upper bound here; the map view applies its own maximum.
                int newz = mapView.getZoomLevel() + 1;
                mapView.getController().setZoom(newz);
                mapFragment.refreshMarkers();
                lastMapMoveTime = System.currentTimeMillis();
            }
        }
    }


     public void onClickMapCenter(View view) {
     if (mapFragment != null) {
         MapView mapView = (MapView) mapFragment.findViewById(R.id.map);
         if (mapView != null) {
             // Without a service, this only starts one; the map moves on a later tap once a
             // location exists.
             if (gpsService == null) {
                 Log.e("MainActivity", "onClickMapCenter:GPSSERVICE IS NULL!");
                 startGpsService();
             } else {
                 //service!=null.
                 Location currentLocation = gpsService.getLastLocation();
                 if (currentLocation == null) {
                     Log.d("MainActivity", "onClickMapCenter:GPSSERVICE HAS NO LOCATION!");
                     Toast.makeText(getApplicationContext(), R.string.no_gps_connection, Toast.LENGTH_SHORT).show();
                     // A service with no fix is stopped and rebound, which also re-checks
                     // permissions.
                     stopGpsService();
                     startGpsService();
                 } else {
                     //location is OK, set map center.
                     if (mapView.getZoomLevel() < 10) {
                         mapView.getController().setZoom(10);
                     }
                     mapView.getController().animateTo(gpsService.getCurrentPoint());
                     mapFragment.refreshMarkers();
                     // Dating the move an hour back makes lastMapMoveTime plus mapUpdateDelay
                     // earlier than now, so following resumes on the next location update.
                     lastMapMoveTime = System.currentTimeMillis() - DateUtils.HOUR_IN_MILLIS;
                 }
             }
         }
     }

    }


    public void startPublishTask() {
        // The publish task runs only while publishTask is null. It also does not start when
        // checkNetworkError reports a problem; the message is toasted instead.
        if (publishTask == null) {
            String networkError = MainActivity.checkNetworkError(getApplicationContext());
            if (networkError != null) {
                Toast.makeText(MainActivity.this, networkError, Toast.LENGTH_SHORT).show();
            } else {
                publishTask = new SynchronizeDataTask(MainActivity.this, cameraStore, commentStore, postErrorStore,
                        trackStore,
                        currentDialog, progressDialog,
                        new PublishTaskDoneCallback(MainActivity.this)
                        );
                // uploads the new cameras, comments, error reports and tracks
                publishTask.execute();
            }
        }
    }

    /**
     * Works on the new-radar marker's position, not the map center; without a marker it only shows
     * a toast.
     */
    public void onClickPostError(View view) {
        if (MainActivity.newRadarMarker == null) {
            Toast.makeText(getApplicationContext(), R.string.location_not_set, Toast.LENGTH_SHORT).show();
        } else {
            org.osmdroid.views.overlay.Marker marker = MainActivity.newRadarMarker;
            MapView mapView = (MapView) mapFragment.findViewById(R.id.map);
            if (mapView != null) {
                if (mapView.getMapCenter() != null) {
                    final GeoPoint center = marker.getPosition();
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                    builder.setNegativeButton(R.string.cancel, new NewRadarCancelClickListener(MainActivity.this, view) );
                    builder.setOnCancelListener(new NewRadarCancelListener(MainActivity.this, view) );
                    builder.setTitle(R.string.post_camera_dialog_title);
                    // CameraDialogClickListener receives the index of the tapped item, so the
                    // order of these five options matters.
                    CharSequence[] items = {
                            getString(R.string.post_camera_dialog_optn_camera),
                            getString(R.string.post_camera_dialog_optn_no_police),
                            getString(R.string.post_camera_dialog_optn_no_speedlimit),
                            getString(R.string.post_camera_dialog_wrong_speedlimit),
                            getString(R.string.post_camera_dialog_optn_too_many_cameras)};
                    // Cancel, the cancel listener and the item listener each get the view and the
                    // marker position.
                    builder.setItems(items, new CameraDialogClickListener(MainActivity.this, view, center, MainActivity.this));
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
            }

            getTracker().send(new com.google.android.gms.analytics.HitBuilders.EventBuilder()
                            .setCategory("Action")
                            .setAction("PostError")
                            .build()
            );

        }
    }


    /*
    Обработчик нажатия для кнопки "Отмена" для нового радара
     */
    public void onClickNewRadarCancel(View view) {
        // Removes the marker from the map when both the marker and map exist, then clears the
        // placement state even without a map.
        if (newRadarMarker != null) {
            MapView mapView;
            if (mapFragment == null) {
                mapView = null;
            } else {
                mapView = (MapView) mapFragment.findViewById(R.id.map);
            }
            if (mapView != null) {
                mapView.getOverlays().remove(newRadarMarker);
                mapView.invalidate();
            }
        }
        // Cleared in every case, so back and the follow check see no pending placement.
        newRadarMarker = null;
        LinearLayout newRadarLayout = (LinearLayout) findViewById(R.id.mview_newradar_layout);
        if (newRadarLayout != null) {
            newRadarLayout.setVisibility(View.GONE);
        }
        View layoutView = findViewById(R.id.layout_recording);
        if (layoutView != null) {
            layoutView.setVisibility(View.GONE);
        }
        View btnMicrophone = findViewById(R.id.mview_img_microphone);
        if (btnMicrophone != null) {
            // The microphone button is shown only when speech is enabled in settings.
            if (RadarApplication.settings.isUseSpeech()) {
                btnMicrophone.setVisibility(View.VISIBLE);
            } else {
                btnMicrophone.setVisibility(View.GONE);
            }
        }
        View btnPostError = findViewById(R.id.mview_img_post_error);
        if (btnPostError != null) {
            btnPostError.setVisibility(View.VISIBLE);
        }
        // Also ends any voice recording in progress, so cancelling drops it.
        stopAudioRecording();
        getTracker().send(new com.google.android.gms.analytics.HitBuilders.EventBuilder()
                        .setCategory("Action")
                        .setAction("NewCameraCancel")
                        .build()
        );
    }

    /**
     * Chooses between voice and form reporting according to the mode set by onClickNewAudio or
     * onClickNewRadar.
     */
    public void onClickNewRadarOk(View view) {
        if (isAudioMode) {
            announceNewRadar();
        } else {
            onClickPostError(view);
        }
    }

    /**
     * Closes the placement bar and opens the form for the new camera; its buttons and cancel go to
     * listeners that save or clear the marker.
     */
    public void onClickNewRadarCameraFrame(View view) {
        LinearLayout newRadarLayout = (LinearLayout) findViewById(R.id.mview_newradar_layout);
        if (newRadarLayout != null) {
            newRadarLayout.setVisibility(View.GONE);
        }
        View btnMicrophone = findViewById(R.id.mview_img_microphone);
        if (btnMicrophone != null) {
            if (RadarApplication.settings.isUseSpeech()) {
                btnMicrophone.setVisibility(View.VISIBLE);
            } else {
                btnMicrophone.setVisibility(View.GONE);
            }
        }
        View btnPostError = findViewById(R.id.mview_img_post_error);
        if (btnPostError != null) {
            btnPostError.setVisibility(View.VISIBLE);
        }
        Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog_newcamera);
        dialog.setTitle(R.string.please_describe_this_object);
        dialog.setCancelable(true);
        EditText authorText = (EditText) dialog.findViewById(R.id.dialog_newcamera_author);
        EditText emailText = (EditText) dialog.findViewById(R.id.dialog_newcamera_author_email);
        // Fields are prefilled from saved settings; a stored author is needed for the visibility
        // rule below.
        if (emailText != null && RadarApplication.settings.getAuthorEmail() != null) {
            emailText.setText(RadarApplication.settings.getAuthorEmail());
        }
        if (authorText != null && emailText != null && RadarApplication.settings.getAuthor() != null) {
            authorText.setText(RadarApplication.settings.getAuthor());
            // a logged in user does not need to enter the author fields
            if (RadarApplication.settings.getLogin() != null && RadarApplication.settings.getLogin().length() > 0) {
                authorText.setVisibility(View.GONE);
                emailText.setVisibility(View.GONE);
            } else {
                authorText.setVisibility(View.VISIBLE);
                emailText.setVisibility(View.VISIBLE);
            }
        }
        ((Button) dialog.findViewById(R.id.dialog_newcamera_btn_cancel)).setOnClickListener(new ClearMarkerClickListener(this, dialog));
        dialog.setOnCancelListener(new ClearMarkerCancelListener(this));
        ((Button) dialog.findViewById(R.id.dialog_newcamera_btn_ok)).setOnClickListener(new SaveNewCameraListener(this, dialog));
        // Speed choices come from RadarApi.speedLimits; index 5 below selects its sixth entry, so
        // the list must have at least six.
        ArrayAdapter speedAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, RadarApi.speedLimits);
        speedAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        Spinner speedSpinner = (Spinner) dialog.findViewById(R.id.dialog_newcamera_spinner_speed);
        speedSpinner.setAdapter(speedAdapter);
        speedSpinner.setPrompt(getString(R.string.max_speed_alloved));
        speedSpinner.setSelection(5);
        // Type names were loaded in onCreate by RadarApi.loadCameraTypeNames; the first type is
        // selected by default.
        ArrayAdapter typeAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, RadarApi.cameraTypeNames);
        typeAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        Spinner typeSpinner = (Spinner) dialog.findViewById(R.id.dialog_newcamera_spinner_type);
        typeSpinner.setAdapter(typeAdapter);
        typeSpinner.setPrompt(getString(R.string.type_of_radar));
        typeSpinner.setSelection(0);
        dialog.show();
        getTracker().send(new com.google.android.gms.analytics.HitBuilders.EventBuilder()
                        .setCategory("Action")
                        .setAction("NewCameraOk")
                        .build()
        );
    }

    /**
     * Offers a full sync, a fast incremental sync or cancel; the listeners call startSync with the
     * chosen mode.
     */
    public void onBtnSynchronizeClicked(View view) {
        if (view != null && view.getId() != R.id.btn_sync) {}
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.are_you_sure);
        builder.setMessage(R.string.sync_will_take_time);
        builder.setPositiveButton(R.string.sync_button_full, new FullSyncConfirmListener(this, view));
        builder.setNegativeButton(R.string.sync_button_fast, new SyncConfirmListener(this, view));
        builder.setNeutralButton(R.string.cancel, new DismissDialogListener(this));
        builder.create().show();
    }

    /**
     * The sync buttons are disabled up front and are enabled again only by resetSyncState.
     */
    public void startSync(boolean incremental, boolean askConfirmation) {
        Button syncButton = (Button) findSyncView(R.id.btn_sync);
        Button fastButton = (Button) findSyncView(R.id.btn_fast_sync);
        if (syncButton != null) {
            syncButton.setEnabled(false);
        }
        if (fastButton != null) {
            fastButton.setEnabled(false);
        }
        // A running sync only produces a toast, and the buttons stay disabled until that sync
        // ends.
        if (syncInProgress) {
            Toast.makeText(this, R.string.synchroinization_is_working_, Toast.LENGTH_SHORT).show();
        } else {
            // Pending local data is uploaded before any download starts.
            startPublishTask();
            boolean runNow;
            // a full sync over a filled database needs a confirmation
            if (askConfirmation && !incremental
                    && DatabaseUtils.longForQuery(cameraStore.getDatabase(), "SELECT COUNT(*) FROM camera", null) > 0L) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.are_you_sure);
                builder.setMessage(R.string.sync_will_take_time);
                builder.setPositiveButton(R.string.yes, new ProgressSyncListener(this));
                builder.setNegativeButton(R.string.no, new RefreshDialogListener(this));
                builder.create().show();
                runNow = false;
            } else {
                runNow = true;
            }
            if (runNow) {
                // Reuses an open progress dialog; the download task receives it and resetSyncState
                // dismisses it.
                if (progressDialog == null) {
                    progressDialog = ProgressDialog.show(this, "", getString(R.string.synchronizing_db_please_wait_), true);
                }
                runSync(incremental);
            }
        }
    }

    /**
     * Synchronized with initServices and resetSyncState so state changes from different callers do
     * not interleave.
     */
    synchronized void runSync(boolean incremental) {
        if (!incremental) {
            // A full sync clears the last sync date before it starts, so the database counts as
            // never synced until the download finishes.
            RadarApplication.settings.setLastSync(null);
            RadarApplication.settings.save();
        }
        // The stores are rebuilt in case dataManager was set after onCreate.
        initServices();
        String networkError = checkNetworkError(getApplicationContext());
        if (networkError != null) {
            Toast.makeText(this, networkError, Toast.LENGTH_SHORT).show();
            // A network problem ends the attempt at once and resetSyncState re-enables the
            // buttons.
            resetSyncState();
        } else if (syncTask != null) {
            Log.d("runSync", "DownloadTask already active.");
        } else {
            syncInProgress = true;
            try {
                DownloadCamerasTask task = new DownloadCamerasTask(this, countryStore, cameraStore, progressDialog,
                        new ActivityResetCallback(this));
                syncTask = task;
                // incremental=true keeps the table and fetches changes since the last sync; false wipes it first
                task.incremental = incremental;
                task.execute();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Every step is skipped while there is no service, no fix, or a sync progress dialog; all
     * failures are printed and swallowed.
     */
    public void onLocationChanged() {
        try {
            Log.d("onLocationChanged", "onLocationChanged");
            long currentTime = System.currentTimeMillis();
            // Example: an update at 10000 ms after one at 9700 ms fails 9700 + 500 > 10000 and is
            // dropped; one at 10300 ms is handled.
            if (lastLocationTime > 0L && lastLocationTime + 500L > currentTime) {
                Log.d("MainActivity", "onLocationChanged:location changed too fast. SKIPPING!");
            } else {
                lastLocationTime = currentTime;
                if (gpsService == null) {
                    Log.d("MainActivity", "onLocationChanged:GPSSERVICE IS NULL!");
                } else if (gpsService.getLastLocation() == null) {
                    Log.d("MainActivity", "onLocationChanged:GPSSERVICE HAS NO LOCATION!");
                } else if (progressDialog != null) {
                    Log.d("MainActivity", "onLocationChanged:database loading in progress! do nothing.");
                } else {
                    float bearing = gpsService.getHeading();
                    Location location = gpsService.getLastLocation();
                    if (mapFragment != null) {
                        mapFragment.updateUserPosition(location.getLatitude(), location.getLongitude());
                        mapFragment.setUserBearing(bearing);
                    }
                    int speed = gpsService.getSpeedKmh();
                    // The user's point is rounded with RadarApi.roundCoordinate before it is used
                    // for the map and the HUD.
                    GeoPoint point = new GeoPoint(RadarApi.roundCoordinate(location.getLatitude()),
                            RadarApi.roundCoordinate(location.getLongitude()));
                    TextView speedView = (TextView) findViewById(R.id.mview_speed);
                    if (speedView != null) {
                        speedView.setText(" " + speed + getString(R.string.km_h));
                    }
                    MapView mapView;
                    if (mapFragment == null) {
                        mapView = null;
                    } else {
                        mapView = (MapView) mapFragment.findViewById(R.id.map);
                    }
                    if (mapView != null) {
                        int zoomLevel = mapView.getZoomLevel();
                        // Turns the heading into a map rotation; example: heading 90 becomes 270,
                        // and heading 0 becomes 360.
                        bearing = 360.0F - bearing % 360.0F;
                        float orientation;
                        if (RadarApplication.settings.isNorthOnTop()) {
                            orientation = 0.0F;
                        } else {
                            // rotate the map smoothly for moderate bearing changes
                            float mapOrientation = mapView.getMapOrientation();
                            float diff = Math.abs(mapOrientation - bearing);
                            if (!(diff < 5.0F) && !(diff > 30.0F)) {
                                float step = diff / 5.0F;
                                if (step < 1.0F) {
                                    step = 1.0F;
                                }
                                orientation = mapOrientation < bearing ? step + mapOrientation : mapOrientation - step;
                            } else {
                                orientation = bearing;
                            }
                        }
                        long now = System.currentTimeMillis();
                        // The map moves only when following is on, no new radar is being placed,
                        // and mapUpdateDelay has passed since the last manual move.
                        if (lastMapMoveTime + mapUpdateDelay < now && RadarApplication.settings.isFollowPosition()
                                && newRadarMarker == null) {
                            // Auto zoom applies only above 5 km/h, so standing still keeps the
                            // current zoom.
                            if (RadarApplication.settings.isAutoZoom() && speed > 5) {
                                // the faster we drive, the smaller the zoom
                                int low = RadarApplication.settings.getZoom10();
                                int high = RadarApplication.settings.getZoom100();
                                // Example: low 17, high 13, speed 60 gives 17 minus int of 6 times
                                // 0.4, which is 15; speeds over 100 count as 100.
                                int newZoom = low - (int) ((speed > 100 ? 100 : speed) / 10.0F * ((low - high) / 10.0F));
                                if (newZoom < high) {
                                    newZoom = high;
                                } else if (newZoom > low) {
                                    newZoom = low;
                                }
                                // The zoom moves at most one level per update toward newZoom, so
                                // changes stay gradual.
                                if (zoomLevel < newZoom) {
                                    zoomLevel++;
                                }
                                if (zoomLevel > newZoom) {
                                    zoomLevel--;
                                }
                                Log.d("onLocationChanged",
                                        "newzoom=" + newZoom + ",zoom=" + zoomLevel + ",high=" + high + ",low=" + low);
                            }
                            mapView.setMapOrientation(orientation);
                            // Zoom is held at 2 or above, as in onClickMapMinus.
                            int zoom = zoomLevel < 2 ? 2 : zoomLevel;
                            mapView.getController().setZoom(zoom);
                            new GeoPoint(RadarApi.truncateTo(point.getLatitude(), 1), RadarApi.truncateTo(point.getLongitude(), 1));
                            mapView.getController().setCenter(point);
                        }
                        // The position marker is added to the overlays only once and then moved.
                        if (positionMarker == null) {
                            positionMarker = new org.osmdroid.views.overlay.Marker(mapView);
                            mapView.getOverlays().add(positionMarker);
                        }
                        positionMarker.setPosition(point);
                        // The arrow is turned by the map rotation minus the converted bearing, so
                        // it keeps pointing along the heading as the map rotates.
                        Bitmap arrow = RadarApi.rotateBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.arrow),
                                mapView.getMapOrientation() - bearing);
                        BitmapDrawable drawable = new BitmapDrawable(getResources(), arrow);
                        positionMarker.setIcon(drawable);
                        mapView.invalidate();
                    }
                    // The HUD lines are set only when the layout contains hud_speed.
                    TextView hudSpeed = (TextView) findViewById(R.id.hud_speed);
                    if (hudSpeed != null) {
                        hudSpeed.setText("Current speed:" + speed + " kmh ");
                        ((TextView) findViewById(R.id.hud_latlng))
                                .setText(Double.toString(point.getLatitude()) + "," + Double.toString(point.getLongitude()));
                        ((TextView) findViewById(R.id.hud_angle)).setText("Angle:" + bearing);
                    }
                    // Runs after the map update, with the unrounded location, for the distance
                    // check.
                    calculateCameras(location);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Skips everything while a sync progress dialog is open; uses the service's nearest camera for
     * the distance, limit and type readouts.
     */
    protected void calculateCameras(Location location) {
        if (progressDialog == null) {
            RadarCamera camera = gpsService.getNearestCamera();
            int speed = gpsService.getSpeedKmh();
            int speedLimit = 0;
            TextView distanceView = (TextView) findViewById(R.id.mview_distance);
            boolean isNewCamera = false;
            int overSpeed;
            boolean cameraShown;
            boolean speeding;
            if (camera != null) {
                // The distance is taken as an absolute value before it is compared with the
                // warning radius from settings.
                double distance = Math.abs(RadarApi.distance(location.getLatitude(), location.getLongitude(),
                        camera.getLatitude(), camera.getLongitude()));
                // The limit is kept even when the camera is out of range, so the yellow branch
                // below can still use it.
                speedLimit = camera.getSpeedLimit();
                // A camera warns only inside the radar distance and with a positive limit;
                // otherwise nearestCamera is cleared.
                if (distance < RadarApplication.settings.getRadarDistance() && speedLimit > 0) {
                    Log.d("calculateCameras",
                            "NEAREST camera:" + camera.getTitle() + ".distance=" + distance + ".("
                                    + RadarApplication.settings.getRadarDistance() + ")");
                    isNewCamera = nearestCamera != camera;
                    nearestCamera = camera;
                    // Example: speed 75 with tolerance 10 gives 65, over a limit of 60, so this
                    // counts as speeding; at speed 68 it is 58 and does not.
                    overSpeed = speed - RadarApplication.settings.getRadarSpeedLimit();
                    speedLimit = camera.getSpeedLimit();
                    if (overSpeed > speedLimit) {
                        speeding = true;
                    } else {
                        speeding = false;
                        Log.d("calculateCameras", "NEAREST camera:" + camera.getTitle() + ". no speed fixed.");
                    }
                    if (distanceView != null) {
                        distanceView.setText(" " + (int) distance + getString(R.string.distance_meters_short));
                        distanceView.setVisibility(View.VISIBLE);
                    }
                    ImageView limitView = (ImageView) findViewById(R.id.mview_img_speedlimit);
                    if (limitView != null) {
                        int limit = camera.getSpeedLimit();
                        // Draws the limit number on the speed limit sign, using 40 when the camera
                        // gives none.
                        limitView.setImageBitmap(createLabelBitmap(this, R.drawable.speedlimit,
                                String.valueOf(limit <= 0 ? 40 : limit), 25));
                        limitView.setVisibility(View.VISIBLE);
                        Bitmap typeIcon = loadTypeIcon(this, camera.getType());
                        ImageView infoView = (ImageView) findViewById(R.id.mview_img_camerainfo);
                        if (typeIcon == null) {
                            infoView.setVisibility(View.INVISIBLE);
                        } else {
                            // draw the camera type icon centered on the warning mark
                            Bitmap background = BitmapFactory.decodeResource(getResources(), R.drawable.warningmark);
                            Bitmap.Config config = background.getConfig();
                            // A decoded resource can be immutable; Canvas needs a mutable copy,
                            // and a null config falls back to ARGB_8888.
                            Bitmap combined = background.copy(config == null ? Bitmap.Config.ARGB_8888 : config, true);
                            Canvas canvas = new Canvas(combined);
                            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                            // Example: a 120 px background and a 60 px icon put the icon at offset
                            // 30 on each axis.
                            canvas.drawBitmap(typeIcon, (combined.getWidth() - typeIcon.getWidth()) / 2,
                                    (combined.getHeight() - typeIcon.getHeight()) / 2, paint);
                            infoView.setImageBitmap(combined);
                            infoView.setVisibility(View.VISIBLE);
                        }
                    }
                    cameraShown = true;
                } else {
                    nearestCamera = null;
                    overSpeed = 0;
                    speeding = false;
                    cameraShown = false;
                }
            } else {
                speeding = false;
                cameraShown = false;
                overSpeed = 0;
            }
            // Out of range or with no camera, the distance, limit and camera info views are all
            // hidden.
            if (!cameraShown) {
                if (distanceView != null) {
                    distanceView.setVisibility(View.INVISIBLE);
                }
                ImageView limitView = (ImageView) findViewById(R.id.mview_img_speedlimit);
                if (limitView != null) {
                    limitView.setVisibility(View.INVISIBLE);
                }
                ImageView infoView = (ImageView) findViewById(R.id.mview_img_camerainfo);
                if (infoView != null) {
                    infoView.setVisibility(View.INVISIBLE);
                }
            }
            TextView speedView = (TextView) findViewById(R.id.mview_speed);
            if (speeding) {
                if (speedView != null) {
                    // Example: overSpeed 65 gives 65/5 + 26 = 39, under the cap; overSpeed 80
                    // gives 42, capped to 40.
                    int textSize = overSpeed / 5 + 26;
                    int cappedSize = textSize > 40 ? 40 : textSize;
                    speedView.setBackgroundColor(Color.RED);
                    speedView.setTextColor(Color.WHITE);
                    speedView.setTextSize(cappedSize);
                    // The blinking starts only when a new camera comes into range, so later
                    // updates do not restart it.
                    if (isNewCamera) {
                        Animation animation = new AlphaAnimation(0.0F, 1.0F);
                        animation.setDuration(500L);
                        animation.setStartOffset(0L);
                        animation.setRepeatMode(Animation.REVERSE);
                        animation.setRepeatCount(Animation.INFINITE);
                        speedView.startAnimation(animation);
                    }
                }
            } else if (speedView != null) {
                // Not speeding: stops any blinking and chooses colors by speed.
                speedView.clearAnimation();
                if (speed > 0) {
                    // Yellow marks a speed over the camera limit but within the tolerance; the
                    // size can reach 50 here against 40 when speeding.
                    if (speedLimit > 0 && speed > speedLimit) {
                        int textSize = overSpeed / 5 + 26;
                        speedView.setTextSize(textSize > 50 ? 50 : textSize);
                        speedView.setBackgroundColor(Color.YELLOW);
                        speedView.setTextColor(Color.BLACK);
                    } else {
                        speedView.setBackgroundColor(-12995254);
                        speedView.setTextColor(Color.WHITE);
                        speedView.setTextSize(20.0F);
                    }
                } else {
                    // At zero speed the view goes back to a transparent background.
                    speedView.setBackgroundColor(Color.TRANSPARENT);
                    speedView.setTextColor(Color.BLACK);
                    speedView.setTextSize(20.0F);
                }
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Dialogs left from an earlier start are closed before the view setup runs.
        dismissDialogs();
        final Handler handler = new Handler();
        java.lang.Runnable r = new ViewActionRunnable(MainActivity.this, MainActivity.this);
        // ViewActionRunnable runs 100 ms later, after the layout has been attached.
        handler.postDelayed(r, 100);
    }


    /**
     * Each dialog is dismissed and cleared; failures, such as a dialog whose window is gone, are
     * only printed.
     */
    protected void dismissDialogs() {
        try {
            if (settingsDialog != null) {
                settingsDialog.dismiss();
                settingsDialog = null;
            }
            if (currentDialog != null) {
                currentDialog.dismiss();
                currentDialog = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onStop() {
        Log.d("MainActivity", "onstop.");
        super.onStop();
        Action viewAction = Action.newAction(
                "http://schema.org/ViewAction",
                "Main Page",
                Uri.parse("http://host/path"),
                Uri.parse("android-app://com.oblafen/http/host/path"));

        // Ends the view action and disconnects the indexing client; errors do not stop the rest of
        // onStop.
        if (googleClient != null) {
            try {
                com.google.android.gms.appindexing.AppIndex.AppIndexApi.end(googleClient, viewAction);
                googleClient.disconnect();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        com.google.android.gms.analytics.GoogleAnalytics.getInstance(this).reportActivityStop(this);


        // Following starts fresh next time, as no manual move is recorded.
        lastMapMoveTime = 0;
        MapView mapView = null;
        if (mapFragment == null) {
            mapView = null;
        } else {
            mapView = (MapView) mapFragment.findViewById(R.id.map);
        }
        // Saves the map center and zoom to settings before the save below commits them.
        if (mapView != null) {
            org.osmdroid.api.IGeoPoint mapPos = mapView.getMapCenter();
            RadarApplication.settings.setLat(mapPos.getLatitude());
            RadarApplication.settings.setLon(mapPos.getLongitude());
            RadarApplication.settings.setZoom((float) mapView.getZoomLevel());
        }
        RadarApplication.settings.save();  //store commited.
        try {
            if (commentsTask != null) {
                // The field is cleared before cancel, so code that checks it sees no running task.
                LoadCommentsTask task = commentsTask;
                commentsTask = null;
                task.cancel(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            if (syncTask != null) {
                DownloadCamerasTask task = syncTask;
                syncTask = null;
                task.cancel(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Resets the sync flag, buttons and dialogs, since the download was just cancelled.
        resetSyncState();
        mapOverlay = null;

        nearestCamera = null;


        // In background mode only the binding ends and the started service keeps running;
        // otherwise the service is stopped too.
        if (gpsBound) {
            Log.d("MainActivity", "isWorkInBackground=" + RadarApplication.settings.isWorkInBackground());
            if (RadarApplication.settings.isWorkInBackground()) {
                //return with gps on.
                Toast.makeText(MainActivity.this, R.string.oblafen_ru_will_work_in_background_, Toast.LENGTH_LONG).show();
                stopGpsService();
            } else {
                stopGpsService();
                //close without gps
                stopService(new Intent(this, GPSService.class));
            }
        }
        dismissDialogs();
        // The playback player is released so it does not hold audio resources while stopped.
        if (mediaPlayer != null) {
            try {
                mediaPlayer.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
            mediaPlayer = null;
        }
    }

    @Override
    public void onDestroy() {
        Log.d("MainActivity", "ondestroy.");
        super.onDestroy();
        dismissDialogs();

        // Static references are cleared so later code does not reach the destroyed views.
        currentDialog = null;
        settingsDialog = null;
        mapFragment = null;
        newRadarMarker = null;
        if (myOrientationEventListener != null) {
            myOrientationEventListener.disable();
        }
        // Any recording in progress is stopped and the speech engine is shut down.
        stopAudioRecording();
        if (textToSpeech != null) {
            textToSpeech.shutdown();
            textToSpeech = null;
        }
    }

    /**
     * Opens the feedback page in any app that handles ACTION_VIEW for a web address.
     */
    public void openFeedback() {
        Intent feedbackIntent = new Intent(Intent.ACTION_VIEW);
        feedbackIntent.setData(Uri.parse("http://traffic-alerts.example/feedback/"));
        startActivity(feedbackIntent);
    }

    @Override
    public void onResume() {
        Log.i("MainActivity", "Setting screen name: " + "MainActivity");
        getTracker().setScreenName("Image~" +"MainActivity");
        getTracker().send(new com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder().build());

        Log.d("MainActivity", "onresume");
        super.onResume();
        // Settings are reloaded on every resume, so changes made elsewhere apply.
        if (RadarApplication.settings != null) {
            RadarApplication.settings.load();
        }
        Log.d("MainActivity", "onresume FINISH");
        // Binding here and unbinding in onStop pairs each visible period with one GPS connection.
        startGpsService();
        // Checking on every resume shows the sync prompts once a day and after the intro slides
        // close.
        checkDatabaseUpdate();
    }

    @Override
    protected void onPause() {
        Log.d("MainActivity", "onPause");
        super.onPause();
        dismissDialogs();
    }

    /**
     * Maps a one-letter camera type to its icon; unknown or null types and decode errors return
     * null, which hides the info view.
     */
    public static Bitmap loadTypeIcon(Context context, String type) {
        Bitmap bmp = null;
        try {
            Resources res = context.getResources();
            if ("G".equals(type)) {
                bmp = BitmapFactory.decodeResource(res, R.drawable.typeg);
            } else if ("L".equals(type)) {
                bmp = BitmapFactory.decodeResource(res, R.drawable.typel);

            } else if ("M".equals(type)) {
                bmp = BitmapFactory.decodeResource(res, R.drawable.typem);

            } else if ("S".equals(type)) {
                bmp = BitmapFactory.decodeResource(res, R.drawable.types);

            } else if ("V".equals(type)) {
                bmp = BitmapFactory.decodeResource(res, R.drawable.typev);

            } else if ("Z".equals(type)) {
                bmp = BitmapFactory.decodeResource(res, R.drawable.typez);
            }
        } catch (Exception e) {
        }
        return bmp;
    }

    /**
     * Draws txtText in black with a shadow, centered on a copy of the resource bitmap; any failure
     * returns null.
     */
    public static Bitmap createLabelBitmap(Context context, int resId, String txtText, int size) {
        Bitmap bmp = null;
        try {

            final Resources res = context.getResources();
            final float scale = res.getDisplayMetrics().density;

            Bitmap bg = BitmapFactory.decodeResource(res, resId);

            bmp = bg.copy(bg.getConfig() == null ? Bitmap.Config.ARGB_8888 : bg.getConfig(), true);
            Canvas canvas = new Canvas(bmp);

            // new antialised Paint
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

            // text color - black
            paint.setColor(Color.rgb(0, 0, 0));
            // The size is given in dp and turned into pixels; example: 25 at density 2.0 becomes
            // 50 px.
            size = (int) (size * scale);
            // text size in pixels
            paint.setTextSize(size);
            // text shadow
            paint.setShadowLayer(1f, 0f, 1f, Color.DKGRAY);

            // draw text to the Canvas center
            Rect bounds = new Rect();
            paint.getTextBounds(txtText, 0, txtText.length(), bounds);

            // Example: a 100 px wide bitmap and 40 px wide text give x = 50 minus 20 minus 2,
            // which is 28.
            int x = (bmp.getWidth() / 2) - (bounds.width() / 2) - 2;
            int y = (bmp.getHeight() / 2);

            // drawText takes the baseline, so half the text height is added to center it
            // vertically.
            y = y + (bounds.height()/2);
            canvas.drawText(txtText, x, y, paint);
        } catch (Exception e) {
            bmp = null;
        }
        return bmp;
    }

    @Override
    public void onConnected(Bundle arg0) {
        onConnectedStub();
    }

    @Override
    public void onConnectionSuspended(int arg0) {
        // The connection to Google Play services was lost for some reason.
        Toast.makeText(this, "Connection suspended.", Toast.LENGTH_SHORT).show();
    }

    /**
     * Result code 9000 comes back to onActivityResult, whose default branch ignores it.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        /*
         * Google Play services can resolve some errors it detects. If the error
         * has a resolution, try sending an Intent to start a Google Play
         * services activity that can resolve error.
         */
        if (connectionResult.hasResolution()) {
            try {
                // Start an Activity that tries to resolve the error
                connectionResult.startResolutionForResult(this, 9000);
            } catch (IntentSender.SendIntentException e) {
                // Log the error
                e.printStackTrace();
            }
        } else {
            /*
             * If no resolution is available, show the error code to the user.
             */
            showGooglePlayError(connectionResult.getErrorCode());
        }
    }


    /**
     * Closes the settings dialog from its close button and clears the static reference.
     */
    public void onBtnSettingsCloseClicked(View view) {
        if (settingsDialog != null) {
            settingsDialog.dismiss();
            settingsDialog = null;
        }
    }


    /**
     * Day-night value 2 turns on car mode, night mode and the dark theme; every other value
     * restores the day setup.
     */
    protected void applyTheme() {
        UiModeManager uiModeManager = (UiModeManager) getSystemService(Context.UI_MODE_SERVICE);
        // theme mode 2 is the dark car night theme
        if ( RadarApplication.settings.getDayNight() == 2) {
            uiModeManager.enableCarMode(0);
            uiModeManager.setNightMode(UiModeManager.MODE_NIGHT_YES);
            setTheme(R.style.AppTheme_Dark);

        } else {
            uiModeManager.disableCarMode(0);
            uiModeManager.setNightMode(UiModeManager.MODE_NIGHT_NO);
            setTheme(R.style.AppTheme);
        }
    }

    /**
     * Returns null when an allowed network is up; otherwise a message to show. Wi-Fi is checked
     * first, then mobile data only if Wi-Fi failed.
     */
    public static String checkNetworkError(Context context) {
        String result = null;
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

            if (cm == null) {
                result = context.getString(R.string.no_connectivity_manager);
            } else {
                //check host availability
                if (RadarApplication.settings.isUseWifi() || RadarApplication.settings.isUse3G()) {
                    String host = "http://" + RadarApi.host + "/check.txt";
                    RadarApi.getWithRetry(host, 1);
                }

                NetworkInfo mobileNetwork = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                boolean mobileAvailable = false;
                if (mobileNetwork != null) {
                    mobileAvailable = mobileNetwork.isAvailable() && mobileNetwork.isConnectedOrConnecting(); // Make sure the network is available
                }

                NetworkInfo wifiNetwork = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                boolean wifiAvailable = false;
                if (wifiNetwork != null) {
                    wifiAvailable = wifiNetwork.isAvailable() && wifiNetwork.isConnectedOrConnecting(); // Make sure the network is available
                }
                boolean networkOk = false;

                // Example: Wi-Fi allowed but down and mobile allowed and up gives null; with
                // mobile not allowed, the no Wi-Fi message stays.
                if (RadarApplication.settings.isUseWifi()) {
                    if (wifiAvailable) {
                        networkOk = true;
                        result = null;
                    } else {
                        result = context.getString(R.string.no_wifi_connection);
                    }
                } //if wifi using.

                if (!networkOk && RadarApplication.settings.isUse3G())
                {
                    if (mobileAvailable) {
                        networkOk = true;
                        result = null;
                    } else {
                        result = context.getString(R.string.no_3g_connection);
                    }

                } //if mobile data
                //еще нет сети!
                if ((!RadarApplication.settings.isUseWifi()) && (!RadarApplication.settings.isUse3G())) {
                    result = context.getString(R.string.please_enable_3g_or_wifi_connection);
                } else if (networkOk) {
                    result = null;
                }
            } //cm!=null
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception becomes the result: its message, or its name when it has none.
            result = e.getMessage() != null ? e.getMessage() : e.toString();
        }

        return result;
    }


    // the sync views that the user sees: the open settings dialog's, else the main screen's
    private View findSyncView(int id) {
        return settingsDialog != null ? settingsDialog.findViewById(id) : findViewById(id);
    }

    // re-enables the sync buttons and refreshes the views after a synchronization
    final synchronized void resetSyncState() {

        //stop our sync actions when data is loaded
        syncInProgress = false;
        Button syncButton = (Button) findSyncView(R.id.btn_sync);
        Button fastButton = (Button) findSyncView(R.id.btn_fast_sync);
        if (syncButton != null) {
            syncButton.setEnabled(true);
        }
        if (fastButton != null) {
            fastButton.setEnabled(true);
        }

        // The date and object count are refreshed only after at least one successful sync.
        if (RadarApplication.settings.getLastSync() != null) {
            TextView syncTime = (TextView) findSyncView(R.id.text_sync_date);
            if (syncTime != null) {
                if (RadarApplication.settings.getLastSync() != null) {
                    syncTime.setText(getString(R.string.last_synchronization)
                            + RadarApplication.settings.getLastSyncDisplay()
                    );
                    TextView countObjectText = (TextView) findSyncView(R.id.text_sync_objects);
                    if (countObjectText != null) {
                        long objectCount = DatabaseUtils
                                .longForQuery(
                                        cameraStore
                                                .getDatabase(),
                                        "SELECT COUNT(*) FROM camera",
                                        null);
                        countObjectText.setText(getString(R.string.objects_in_db) + ":"
                                + objectCount);
                    }
                }
            }
        }

        // The progress dialog is cleared, so location handling and camera warnings resume.
        if (progressDialog != null) {
            try {
                progressDialog.dismiss();
                progressDialog = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (emptyDatabaseDialog != null) {
            try {
                emptyDatabaseDialog.dismiss();
                emptyDatabaseDialog.hide();
                emptyDatabaseDialog = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        if (mapFragment != null) {
            mapFragment.lastVisibleCenter = null; // the cameras changed: search the same region again
            mapFragment.refreshMarkers();
            MapView mapView = (MapView) mapFragment.findViewById(R.id.map);
            if (mapView != null) {
                mapView.invalidate();
                mapView.getMapCenter();

                // At zoom 1 the map is reset to zoom 9 at a fixed center.
                if (mapView.getZoomLevel() == 1) {
                    mapView.getController().setZoom(9);
                    GeoPoint center = new GeoPoint(55.822, 37.963);
                    mapView.getController().setCenter(center);
                }
            }
        }
    }


    private void showGooglePlayError(int connectionError) {
        Toast.makeText(this, getString(R.string.google_play_error) + connectionError,
                Toast.LENGTH_LONG).show();
    }

    private void onConnectedStub() {
    }

    /**
     * Asks the server for the host name with the login and device UID; the context argument is not used.
     */
    public static void updateHostname(Context context) {
        RadarApi.updateHostname(RadarApplication.settings.getLogin(), RadarApplication.settings.getDeviceUid());
    }

    // for audio recording
    public void onClickNewAudio(View view) {
        View btnMicrophone = findViewById(R.id.mview_img_microphone);
        if (btnMicrophone != null) {
            btnMicrophone.setVisibility(View.GONE);
        }

        View btnPostError = findViewById(R.id.mview_img_post_error);
        if (btnPostError != null) {
            btnPostError.setVisibility(View.GONE);
        }
        // Voice mode: OK on the bar then speaks a prompt and records instead of opening the list.
        isAudioMode = true;

        MapView mapView = null;
        if (mapFragment == null) {
            mapView = null;
        } else {
            mapView = (MapView) mapFragment.findViewById(R.id.map);
        }
        if (mapView != null) {
            if (newRadarMarker == null) {
                //если нет еще маркера, надо его установить
                if (mapView != null) {
                    org.osmdroid.api.IGeoPoint center = mapView.getMapCenter();
                    if (center != null) {
                        org.osmdroid.views.overlay.Marker marker = new org.osmdroid.views.overlay.Marker(mapView);
                        // The center is cast to GeoPoint, relying on getMapCenter returning one.
                        marker.setPosition((GeoPoint) center);
                        marker.setTitle(getString(R.string.new_radar_marker_title));
                        marker.setDraggable(true);
                        marker.setIcon(getResources().getDrawable(R.drawable.new_microphone));
                        mapView.getOverlays().add(marker);
                        mapView.invalidate();
                        newRadarMarker = marker;
                    }
                }

            } else {
                newRadarMarker.setPosition((GeoPoint) mapView.getMapCenter());
            }
        }

        LinearLayout newRadarLayout = (LinearLayout) findViewById(R.id.mview_newradar_layout);
        if (newRadarLayout != null) {
            newRadarLayout.setVisibility(View.VISIBLE);
        }
        getTracker().send(new com.google.android.gms.analytics.HitBuilders.EventBuilder()
                        .setCategory("Action")
                        .setAction("NewAudio")
                        .build()
        );

        //initialize tts if needed
        initTextToSpeech();
        String plzPlaceMarkerText = getString(R.string.tts_place_marker);

        // The placement prompt is spoken when an engine exists; otherwise it appears as a toast.
        if (textToSpeech != null) {
            textToSpeech.speak(plzPlaceMarkerText, TextToSpeech.QUEUE_FLUSH, null);
        } else {
            Toast.makeText(this, plzPlaceMarkerText, Toast.LENGTH_LONG).show();
        }
    }


    public void onClickStopAudio(View view) {
        Log.d("onClickStopAudio", "stopping audio clicked! view=" + view);
        GeoPoint recordingPoint = null;
        // The marker position is read before the bar is hidden and is passed to
        // SaveAudioNoteListener.
        if (newRadarMarker != null) {
            //get recording point
            recordingPoint = newRadarMarker.getPosition();
        }

        View layoutView = findViewById( R.id.layout_recording );
        if (layoutView != null) {
            layoutView.clearAnimation();
            layoutView.setVisibility(View.GONE);
        }

        View btnMicrophone = findViewById(R.id.mview_img_microphone);
        if (btnMicrophone != null) {
            if (RadarApplication.settings.isUseSpeech()) {
                btnMicrophone.setVisibility(View.VISIBLE);
            } else {
                btnMicrophone.setVisibility(View.GONE);
            }
        }

        View btnPostError = findViewById(R.id.mview_img_post_error);
        if (btnPostError != null) {
            btnPostError.setVisibility(View.VISIBLE);
        }

        // A null recorder means nothing is recording, so no playback or dialog follows.
        if (mediaRecorder != null) {
            stopAudioRecording();
            // The recording is stopped and released before playback, so the file is complete when
            // it is played.
            playLastAudio();

            AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(MainActivity.this);
            dlgBuilder.setTitle(R.string.are_you_sure);
            dlgBuilder.setMessage(R.string.send_this_audio);

            // Yes saves the note with the marker position, the neutral button deletes the audio
            // for another take, and No cancels it.
            dlgBuilder.setPositiveButton(R.string.yes, new SaveAudioNoteListener(this, recordingPoint) );
            dlgBuilder.setNeutralButton(R.string.re_record_audio, new DeleteAudioListener(this) );
            dlgBuilder.setNegativeButton(R.string.no, new CancelAudioListener(this) );
            AlertDialog dialog2 = dlgBuilder.create();
            dialog2.show();
        } else {
            Log.d("onClickStopAudio", "onClickStopAudio mediaRecorder is null!");
        }
    }

    /**
     * Builds a name of lowercase letters from the shared Random; example: length 8 gives one of 26
     * to the power 8 names.
     */
    private String randomString(final int length) {
        final String alphabetChars = "abcdefghijklmnopqrstuvwxyz";
        final StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            sb.append(alphabetChars.charAt(random.nextInt(alphabetChars.length())));
        }
        return sb.toString();
    }

    /**
     * Hides the bar and buttons, speaks the request for details, then starts recording.
     */
    private void announceNewRadar() {
        View btnMicrophone = findViewById(R.id.mview_img_microphone);
        View btnPostError = findViewById(R.id.mview_img_post_error);
        if (btnMicrophone != null) {
            btnMicrophone.setVisibility(View.GONE);
        }
        if (btnPostError != null) {
            btnPostError.setVisibility(View.GONE);
        }
        LinearLayout newRadarLayout = (LinearLayout) findViewById(R.id.mview_newradar_layout);
        if (newRadarLayout != null) {
            newRadarLayout.setVisibility(View.GONE);
        }
        String txtVoice = "Сообщите подробную информацию: тип, ограничение скорости, направление наблюдения.";

        //init text to speech
        initTextToSpeech();

        // The recording starts later through WaitForSpeechRunnable; without an engine the text is
        // toasted and recording starts at once.
        if (textToSpeech != null) {
            textToSpeech.speak(txtVoice, TextToSpeech.QUEUE_FLUSH, null);
            // start recording after the announcement
            new Handler().postDelayed(new WaitForSpeechRunnable(this), 1000);
        } else {
            //tts is null
            Toast.makeText(this, txtVoice, Toast.LENGTH_LONG).show();
            startAudioRecording();
        }
    }

    /**
     * Shows the animated recording panel, hides the controls, then sets up a new recorder and
     * starts it.
     */
    final void startAudioRecording() {

        Animation scaleAnim = AnimationUtils.loadAnimation(this, R.anim.scale);
        final View layoutView = findViewById( R.id.layout_recording );
        final View btnMicrophone = findViewById(R.id.mview_img_microphone);
        final View btnPostError = findViewById(R.id.mview_img_post_error);

        // ResultAnimationListener receives the three views so it can change them when the scale
        // animation events fire.
        scaleAnim.setAnimationListener( new ResultAnimationListener(this, layoutView, btnMicrophone, btnPostError)
                );
        if (layoutView != null) {
            layoutView.setVisibility(View.VISIBLE);
            layoutView.startAnimation(scaleAnim);
        }

        if (btnMicrophone != null) {
            btnMicrophone.setVisibility(View.GONE);
        }
        if (btnPostError != null) {
            btnPostError.setVisibility(View.GONE);
        }
        LinearLayout newRadarLayout = (LinearLayout) findViewById(R.id.mview_newradar_layout);
        if (newRadarLayout != null) {
            newRadarLayout.setVisibility(View.GONE);
        }

        // A recorder still running is stopped and released first, so each start writes a new file.
        if (mediaRecorder != null) {
            Log.d("startAudioRecording", "mediarecorder is already running! Stopping it!");
            stopAudioRecording();
            prepareRecorder();
        } else {
            prepareRecorder();
        }
        // prepare and start run under recorderLock; a failure is only printed and leaves the
        // recorder unstarted.
        try {
            recorderLock.lock();
            mediaRecorder.prepare();
            mediaRecorder.start();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            recorderLock.unlock();
        }

    }

    /**
     * Shared by prepareRecorder, startAudioRecording and stopAudioRecording, so the recorder is
     * not set up and released at the same time.
     */
    private ReentrantLock recorderLock = new ReentrantLock();


    /**
     * Each step has its own try, so a failing stop still leads to reset and release, and the field
     * is always cleared.
     */
    private void stopAudioRecording() {
        try {
            recorderLock.lock();
            if (mediaRecorder != null) {
                try {
                    mediaRecorder.stop();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    mediaRecorder.reset();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    mediaRecorder.release();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    mediaRecorder = null;
                }
            }
        } finally {
            recorderLock.unlock();
        }
    }

    //play last recorded audio
    private void playLastAudio() {
        playerLock.lock();
        try {
            mediaPlayer = new MediaPlayer();
            try {
                mediaPlayer.setDataSource(audioPath);
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                // If prepare or start fails, for example after setDataSource failed, the player is
                // released and the field is cleared.
                mediaPlayer.prepare();
                mediaPlayer.start();

                // PlaybackCompletionListener gets the player so it can handle it when the playback
                // finishes.
                mediaPlayer.setOnCompletionListener(new PlaybackCompletionListener(this, mediaPlayer));
                File file = new File(audioPath);
                if (file.exists()) {
                    Log.d("playLastStoredAudio", "playing file:" + audioPath + "," + file.length() + " bytes.");
                } else {
                    Log.d("playLastStoredAudio", "playing file: NOT EXISTS:" + audioPath);
                }
            } catch (Exception e) {
                e.printStackTrace();
                mediaPlayer.release();
                mediaPlayer = null;
            }

        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrash.report(e);
        }
        finally {
            playerLock.unlock();
        }
    }


    /**
     * Builds the next file path under files/voices with eight random letters, for example
     * files/voices/abcdefgh.mp4, and configures a new recorder.
     */
    private void prepareRecorder() {
        try {
            recorderLock.lock();
            audioPath = getApplicationContext().getFilesDir().getAbsolutePath();
            File folder = new File(audioPath + File.separator + "voices");

            if (!folder.exists()) {
                // The voices folder is created once; mkdir creates only this one level, as the
                // files directory already exists.
                folder.mkdir();
            }

            audioPath = audioPath + File.separator + "voices/" + randomString(8) + ".mp4";
            Log.d("initializeMediaRecord", "Audio path : " + audioPath );
            mediaRecorder = new MediaRecorder();
            // MediaRecorder needs the source, then the format, then the encoder and the output
            // file, in this order, before prepare.
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);

            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);

            mediaRecorder.setOutputFile(audioPath);
            mediaRecorder.setMaxDuration(60000);  //60sec
        } finally {
            recorderLock.unlock();
        }
    }
}
