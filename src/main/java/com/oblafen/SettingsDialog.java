/*
 * Builds a full-screen settings screen whose checkboxes, spinners and seek bars are each loaded
 * from the shared RadarApplication settings in onCreate and then given a listener that writes
 * changes back. Spinners store values rather than positions: the static value tables and the
 * paired FromIndex and Index methods translate both ways, and each Index method falls back to the
 * position of its FromIndex default. Account actions open AlertDialogs and end by refreshing the
 * login area through updateLoginState. onStop saves the map type, refreshes the map and releases
 * any sound player.
 */
package com.oblafen;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.database.DatabaseUtils;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

import org.json.JSONObject;

public class SettingsDialog extends Dialog {

    /**
     * Value for each position of the set_speed_over string array; both must keep the same length
     * and order. Position 3, value 0, is the fallback in both directions.
     */
    static final int[] speedValues = new int[]{-20, -10, -5, 0, 10, 15, 18, 20, 30, 40, 1000};

    /**
     * Values for the set_distance_to_radar entries, position by position; position 1, value 500,
     * is the fallback both ways.
     */
    static final int[] distanceValues = new int[]{700, 500, 400, 300, 200, 100};

    /**
     * Values for the set_radar_rating entries; position 1, value 3, is the fallback.
     */
    static final int[] ratingValues = new int[]{0, 3, 4};

    /**
     * Names stored in settings, one per set_alert_sound entry in the same order; the setting holds
     * the name, not the position.
     */
    static final String[] soundNames = new String[] {
        "airplane",
        "caralarm",
                "doorbell",
                "s1",
                "whistle",
                "justinbw__buttonchime02up",
                "kodack__beep_beep"
    };

    /**
     * Values for the set_zoom10 entries; position 3, value 18, is the fallback.
     */
    static final int[] zoom10Values = {15, 16, 17, 18, 19, 20};

    /**
     * Values for the set_zoom100 entries; position 2, value 12, is the fallback.
     */
    static final int[] zoom100Values = {10, 11, 12, 13, 14};

    /**
     * Same activity that the constructor registers as the owner activity.
     */
    MainActivity mainActivity;

    /**
     * Shared with SoundSelectedListener, which stops and releases it when a new sound is picked;
     * onStop does the same. Null means no player is held.
     */
    MediaPlayer player;

    /**
     * The content view is set here, before onCreate runs, and the owner activity is registered
     * because onCreate and the listeners call getOwnerActivity; DayNightSelectedListener casts it
     * to MainActivity.
     */
    public SettingsDialog(Context context, MainActivity mainActivity) {
        super(context, android.R.style.Theme_DeviceDefault_Light_NoActionBar_Fullscreen);
		setContentView(R.layout.tab3_view);
        setOwnerActivity(mainActivity);
        this.mainActivity = mainActivity;
    }

    /**
     * Each control gets its stored value before its listener is attached. A Spinner usually still
     * reports its current selection once after layout, so spinner listeners may be called with the
     * stored value, re-saving it and, for day/night, reapplying the theme.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        CheckBox cb_3g = (CheckBox) findViewById(R.id.cb_3g);
        cb_3g.setChecked(RadarApplication.settings.isUse3G());
        cb_3g.setOnClickListener(new Mobile3gClickListener(this));

        CheckBox cb_f = (CheckBox) findViewById(R.id.cb_fullscreen);
        cb_f.setChecked(RadarApplication.settings.isFullScreen());
        cb_f.setOnClickListener(new FullscreenCheckListener(this));

        CheckBox cb_wifi = (CheckBox) findViewById(R.id.cb_wifi);
        cb_wifi.setChecked(RadarApplication.settings.isUseWifi());
        cb_wifi.setOnClickListener(new UseWifiCheckListener(this));

        CheckBox cb_autozoom = (CheckBox) findViewById(R.id.settings_cb_autozoom);
        cb_autozoom.setChecked(RadarApplication.settings.isAutoZoom());
        cb_autozoom.setOnClickListener(new AutoZoomCheckListener(this));

        CheckBox cb_gps = (CheckBox) findViewById(R.id.cb_follow_position);
        cb_gps.setChecked(RadarApplication.settings.isFollowPosition());
        cb_gps.setOnClickListener(new FollowPositionCheckListener(this));

		CheckBox cb_auto_load = (CheckBox) findViewById(R.id.cb_AutoLoadComments);
		cb_auto_load.setChecked(RadarApplication.settings.isAutoLoadComments());
		cb_auto_load.setOnClickListener(new AutoLoadCommentsCheckListener(this));

		CheckBox cb_back = (CheckBox) findViewById(R.id.cb_background);
		cb_back.setChecked(RadarApplication.settings.isWorkInBackground());
		cb_back.setOnClickListener(new WorkInBackgroundCheckListener(this));

		// When no sync has happened yet, the label keeps its layout text.
		TextView sync_date = (TextView) findViewById(R.id.text_sync_date);
		if (RadarApplication.settings.getLastSync() != null) {
			sync_date.setText(getContext().getString(R.string.last_synchronization) + RadarApplication.settings.getLastSyncDisplay());
		}

		// The count is the row count of the camera table, queried directly on the camera store's
		// database each time the dialog is created.
		TextView text_sync_objects = (TextView) findViewById(R.id.text_sync_objects);
		if (text_sync_objects != null) {
			long countCamera = DatabaseUtils.longForQuery(MainActivity.cameraStore.getDatabase(), "SELECT COUNT(*) FROM camera", null);
			text_sync_objects.setText(getContext().getString(R.string.objects_in_db) + ":" + countCamera);
		}

		CheckBox cb_northOnTop = (CheckBox) findViewById(R.id.cb_north_on_top);
		cb_northOnTop.setChecked(RadarApplication.settings.isNorthOnTop());
		cb_northOnTop.setOnClickListener(new NorthOnTopCheckListener(this));

		CheckBox cb_traffic = (CheckBox) findViewById(R.id.wset_cb_traffic);
		cb_traffic.setChecked(RadarApplication.settings.isShowTraffic());
		cb_traffic.setOnClickListener(new ShowTrafficCheckListener(this));

		TextView ml_view = (TextView) findViewById(R.id.settings_radar_link_web);
		if (ml_view != null) {
			ml_view.setMovementMethod(LinkMovementMethod.getInstance());
		}

        // Shows versionName followed by versionCode and a fixed suffix in parentheses; a missing
        // package only prints the stack trace and leaves the view's text unchanged.
        TextView versionView = (TextView) findViewById(R.id.settings_radar_version);
        if (versionView != null) {
            try {
                versionView.setText(
                        getOwnerActivity().getPackageManager().getPackageInfo(
                                getOwnerActivity().getPackageName(), 0).versionName + "(" +
                                getOwnerActivity().getPackageManager().getPackageInfo(
                                        getOwnerActivity().getPackageName(), 0).versionCode + ",16" +
                        ")");
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }

        // Order matters: the spinner position is stored as the map type, so normal is 0, hybrid 1,
        // satellite 2 and terrain 3.
        String [] mapTypes = new String [] {
                getContext().getString(R.string.maptype_normal),
                getContext().getString(R.string.maptype_hybrid),
                getContext().getString(R.string.maptype_sattelite),
                getContext().getString(R.string.maptype_terrain),
        };
        ArrayAdapter<String> adapterMapTypes = new ArrayAdapter<String>(getOwnerActivity(), android.R.layout.simple_spinner_item, mapTypes);
        adapterMapTypes.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        Spinner mapTypeSpinner = (Spinner) findViewById(R.id.wset_maptype);
        mapTypeSpinner.setAdapter(adapterMapTypes);
        mapTypeSpinner.setSelection(RadarApplication.settings.getMapType());
        mapTypeSpinner.setOnItemSelectedListener(new MapTypeSelectedListener(this));

        // Positions are the stored day/night values: auto 0, day 1, night 2.
        String [] dayNightTypes = new String [] {
                getContext().getString(R.string.daynight_auto),
                getContext().getString(R.string.daynight_day),
                getContext().getString(R.string.daynight_night),
        };
        ArrayAdapter<String> adapterDayNight = new ArrayAdapter<String>(getOwnerActivity(), android.R.layout.simple_spinner_item, dayNightTypes);
        adapterDayNight.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        Spinner dayNightSpinner = (Spinner) findViewById(R.id.wset_daynight);
        dayNightSpinner.setAdapter(adapterDayNight);
        dayNightSpinner.setSelection(RadarApplication.settings.getDayNight());
        dayNightSpinner.setOnItemSelectedListener(new DayNightSelectedListener(this));

        // The speed, distance, rating, sound and both zoom spinners follow one pattern: labels
        // from a string array, selection from the matching Index method applied to the stored
        // value, and a listener that converts the position back.
        Spinner spinPlaySpeed = (Spinner) findViewById(R.id.set_spinner_radar_speed);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getOwnerActivity(), android.R.layout.simple_spinner_item, getContext().getResources().getStringArray(R.array.set_speed_over));
        adapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        spinPlaySpeed.setAdapter(adapter);
		spinPlaySpeed.setPrompt(getContext().getString(R.string.settings_radar_speed));
        // Example: a stored 15 is found at position 5; a value not in speedValues, such as 25,
        // selects position 3.
        spinPlaySpeed.setSelection(speedIndex(RadarApplication.settings.getRadarSpeedLimit()));
        spinPlaySpeed.setOnItemSelectedListener(new SpeedSelectedListener(this));

        Spinner spinPlayDistance = (Spinner) findViewById(R.id.set_spinner_radar_distance);
		ArrayAdapter<String> adapterRadarDistance = new ArrayAdapter<String>(getOwnerActivity(), android.R.layout.simple_spinner_item, getContext().getResources().getStringArray(R.array.set_distance_to_radar));
        adapterRadarDistance.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        spinPlayDistance.setAdapter(adapterRadarDistance);
		spinPlayDistance.setPrompt(getContext().getString(R.string.settings_radar_distance));
        spinPlayDistance.setSelection(distanceIndex(RadarApplication.settings.getRadarDistance()));
        spinPlayDistance.setOnItemSelectedListener(new DistanceSelectedListener(this));

        Spinner spinPlayRating = (Spinner) findViewById(R.id.set_spinner_radar_rating);
		ArrayAdapter<String> adapterRadarRating = new ArrayAdapter<String>(getOwnerActivity(), android.R.layout.simple_spinner_item, getContext().getResources().getStringArray(R.array.set_radar_rating));
        adapterRadarRating.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        spinPlayRating.setAdapter(adapterRadarRating);
		spinPlayRating.setPrompt(getContext().getString(R.string.settings_radar_rating));
        spinPlayRating.setSelection(ratingIndex(RadarApplication.settings.getCameraRating()));
        spinPlayRating.setOnItemSelectedListener(new RatingSelectedListener(this));

        Spinner spinSound = (Spinner) findViewById(R.id.set_spinner_sound);
		ArrayAdapter<String> adapterSound = new ArrayAdapter<String>(getOwnerActivity(), android.R.layout.simple_spinner_item, getContext().getResources().getStringArray(R.array.set_alert_sound));
        adapterSound.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        spinSound.setAdapter(adapterSound);
		spinSound.setPrompt(getContext().getString(R.string.settings_alert_sound_choose));
        // A null or unknown stored sound name selects position 0.
        spinSound.setSelection(soundIndex(RadarApplication.settings.getAlertSound()));
        spinSound.setOnItemSelectedListener(new SoundSelectedListener(this));

		CheckBox cb_use_speech = (CheckBox) findViewById(R.id.set_use_speech);
		cb_use_speech.setChecked(RadarApplication.settings.isUseSpeech());
		cb_use_speech.setOnClickListener(new SpeechClickListener(this));

		CheckBox cb_always_warn = (CheckBox) findViewById(R.id.set_always_warn);
		cb_always_warn.setChecked(RadarApplication.settings.isAlwaysWarn());
		cb_always_warn.setOnClickListener(new AlwaysWarnClickListener(this));

		CheckBox cb_sendTracks = (CheckBox) findViewById(R.id.cb_sendTracks);
		cb_sendTracks.setChecked(RadarApplication.settings.isSendTracks());
		cb_sendTracks.setOnClickListener(new SendTracksClickListener(this));

        Spinner spinZoom10 = (Spinner) findViewById(R.id.set_spinner_zoom10);
        ArrayAdapter<String> adapterZoomRange = new ArrayAdapter<String>(getOwnerActivity(), android.R.layout.simple_spinner_item, getContext().getResources().getStringArray(R.array.set_zoom10));
		adapterZoomRange.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        spinZoom10.setAdapter(adapterZoomRange);
        spinZoom10.setPrompt(getContext().getString(R.string.settings_radar_zoom_10));
        spinZoom10.setSelection(zoom10Index(RadarApplication.settings.getZoom10()));
        spinZoom10.setOnItemSelectedListener(new Zoom10SelectedListener(this));

        Spinner spinZoom100 = (Spinner) findViewById(R.id.set_spinner_zoom100);
        ArrayAdapter<String> adapterZoom100Range = new ArrayAdapter<String>(getOwnerActivity(), android.R.layout.simple_spinner_item, getContext().getResources().getStringArray(R.array.set_zoom100));
		adapterZoom100Range.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        spinZoom100.setAdapter(adapterZoom100Range);
        spinZoom100.setPrompt(getContext().getString(R.string.settings_radar_zoom_100));
        spinZoom100.setSelection(zoom100Index(RadarApplication.settings.getZoom100()));
        spinZoom100.setOnItemSelectedListener(new Zoom100SelectedListener(this));

        // The media volume bar shows the current music stream volume as a percentage. Because the
        // listener is attached first, the setProgress below also reaches it, with fromUser false.
        SeekBar sk_volume = (SeekBar) findViewById(R.id.set_volume_seekBar);
        sk_volume.setOnSeekBarChangeListener(new VolumeSeekListener(this));
        sk_volume.setMax(100);
        AudioManager am = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        if (am != null) {
            int volMax = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            int volCurr = am.getStreamVolume(AudioManager.STREAM_MUSIC);
            // The percentage is truncated: a volume of 7 out of 15 gives 46.67, stored as progress
            // 46.
            sk_volume.setProgress((int) ((((float) volCurr) / (float) volMax) * 100.0));
        }

		// The alert volume bar shows the stored alert volume directly on the 0 to 100 scale.
		SeekBar sk_volume_alert = (SeekBar) findViewById(R.id.set_volume_alert_seekBar);
		sk_volume_alert.setOnSeekBarChangeListener(new AlertVolumeSeekListener(this));
		sk_volume_alert.setMax(100);
		sk_volume_alert.setProgress(RadarApplication.settings.getAlertVolume());

        Button btnPlayAlert = (Button) findViewById(R.id.set_playAlert_btn);
        btnPlayAlert.setOnClickListener(new AlertToggleClickListener(this, btnPlayAlert));

        ((Button) findViewById(R.id.buttonLogin)).setOnClickListener(new LoginChoiceClickListener(this));
		((Button) findViewById(R.id.buttonLogout)).setOnClickListener(new LogoutClickListener(this));
		((Button) findViewById(R.id.buttonVerify)).setOnClickListener(new VerifyClickListener(this));
		((Button) findViewById(R.id.btn_fast_sync)).setOnClickListener(new SyncClickListener(this));
		((Button) findViewById(R.id.btn_sync)).setOnClickListener(new FullSyncClickListener(this));
		((Button) findViewById(R.id.w_camera_btn_close)).setOnClickListener(new DismissClickListener(this));
		((Button) findViewById(R.id.button1)).setOnClickListener(new CountriesClickListener(this));
		// Runs last, after all buttons are wired, so the login, logout and verify buttons start
		// with the right visibility.
		updateLoginState();
	}

    /**
     * Shows exactly one of the login and logout buttons, depending on isLoggedIn. The verify
     * button is decided separately: it is visible whenever a user uid is stored and the email is
     * not yet verified, whether or not a login is active.
     */
    public void updateLoginState() {
        TextView tvLoginInfo = (TextView) findViewById(R.id.text_login_info);
        Button loginBtn = (Button) findViewById(R.id.buttonLogin);
        Button logoutBtn = (Button) findViewById(R.id.buttonLogout);
        if (RadarApplication.settings.isLoggedIn()) {
            // The you_are_logged_in format receives the author name and then the author email.
            tvLoginInfo.setText(String.format(getContext().getString(R.string.you_are_logged_in),
                    RadarApplication.settings.getAuthor(), RadarApplication.settings.getAuthorEmail()));
            loginBtn.setVisibility(View.GONE);
            logoutBtn.setVisibility(View.VISIBLE);
        } else {
            tvLoginInfo.setText(R.string.you_are_not_authorized);
            loginBtn.setVisibility(View.VISIBLE);
            logoutBtn.setVisibility(View.GONE);
        }
        Button verifyBtn = (Button) findViewById(R.id.buttonVerify);
        if (RadarApplication.settings.getUserUid() != null && !RadarApplication.settings.isAuthorEmailVerified()) {
            verifyBtn.setVisibility(View.VISIBLE);
        } else {
            verifyBtn.setVisibility(View.GONE);
        }
    }

    /**
     * Converts a position to a speed value; any position outside the table, including -1, yields
     * 0.
     */
    public static int speedFromIndex(int aIdx) {
        return aIdx >= 0 && aIdx < speedValues.length ? speedValues[aIdx] : 0;
    }

    /**
     * Linear search for the first position holding aSpeed; with no match the result is 3, whose
     * value 0 matches speedFromIndex's fallback.
     */
    public static int speedIndex(int aSpeed) {
        int j = 3;
        for(int i = 0; i < speedValues.length; i++)
            if(aSpeed == speedValues[i]) {
                j = i;
                break;
            }
        return j;
    }

    /**
     * Out-of-range positions give 500, the value at position 1, so it agrees with distanceIndex's
     * default.
     */
    public static int distanceFromIndex(int aIdx) {
        return aIdx >= 0 && aIdx < distanceValues.length ? distanceValues[aIdx] : 500;
    }

    /**
     * Example: 300 is at position 3; 250 is absent and maps to position 1.
     */
    public static int distanceIndex(int aDistance) {
        int j = 1;
        for(int i = 0; i < distanceValues.length; i++)
            if(aDistance == distanceValues[i]) {
                j = i;
                break;
            }
        return j;
    }

    /**
     * This is an instance method, unlike the speed and distance helpers, so RatingSelectedListener
     * calls it through the dialog. Out-of-range positions give 3.
     */
    int ratingFromIndex(int aIdx) {
        return aIdx >= 0 && aIdx < ratingValues.length ? ratingValues[aIdx] : 3;
    }

    /**
     * Unknown ratings select position 1, value 3.
     */
    private int ratingIndex(int aRating) {
        int j = 1;
        for(int i = 0; i < ratingValues.length; i++)
            if(aRating == ratingValues[i]) {
                j = i;
                break;
            }
        return j;
    }

    /**
     * Returns null for positions outside soundNames, and SoundSelectedListener stores that null as
     * the alert sound.
     */
    public static String soundFromIndex(int aIdx) {
        return aIdx >= 0 && aIdx < soundNames.length ? soundNames[aIdx] : null;
    }

    /**
     * Accepts a null name; matching uses equals, so it is exact and case-sensitive.
     */
    public static int soundIndex(String aName) {
        int j = 0;
        if(aName != null) {
            for (int i = 0; i < soundNames.length; i++)
                if (aName.equals(soundNames[i])) {
                    j = i;
                    break;
                }
        }
        return j;
    }

    /**
     * Positions outside the table give 18, the value at position 3.
     */
    final int zoom10FromIndex(int aIdx) {
        return aIdx >= 0 && aIdx < zoom10Values.length ? zoom10Values[aIdx] : 18;
    }

    /**
     * A stored zoom not in zoom10Values selects position 3.
     */
    private int zoom10Index(int aZoom) {
        int j = 3;
        for(int i = 0; i < zoom10Values.length; i++)
            if(aZoom == zoom10Values[i]) {
                j = i;
                break;
            }
        return j;
    }

    /**
     * Positions outside the table give 12, the value at position 2.
     */
    final int zoom100FromIndex(int aIdx) {
        return aIdx >= 0 && aIdx < zoom100Values.length ? zoom100Values[aIdx] : 12;
    }

    /**
     * Example: 14 is at position 4; 9 is absent and falls back to position 2.
     */
    private int zoom100Index(int aZoom) {
        int j = 2;
        for(int i = 0; i < zoom100Values.length; i++)
            if(aZoom == zoom100Values[i]) {
                j = i;
                break;
            }
        return j;
    }

    /**
     * The map type is read from the spinner here because MapTypeSelectedListener only sets it
     * without saving. The save follows, so that value and every earlier change are written before
     * the map is refreshed.
     */
    @Override
    public void onStop() {
        Log.d("Tab3", "onStop");
        super.onStop();

        Spinner mapTypeSpinner = (Spinner) findViewById(R.id.wset_maptype);
        if (mapTypeSpinner != null) {
            RadarApplication.settings.setMapType(mapTypeSpinner.getSelectedItemPosition());
        }

        RadarApplication.settings.save();
        // however the dialog closes, the map shows the stored map type
        if (MainActivity.mapFragment != null) {
            MainActivity.mapFragment.onMapSetup();
        }
        // stop can throw when the player's state does not allow it, so the error is only printed
        // and release still runs.
        if(player != null) {
            try {
                player.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
            player.release();
            player = null;
        }
    }

    /**
     * Clears the login, email, token and verified flag, then saves and refreshes. The user uid is
     * not cleared, so updateLoginState still shows the verify button when a uid remains.
     */
    public void logout(View view) {
        RadarApplication.settings.setLogin((String) null);
        RadarApplication.settings.setAuthorEmail(null);
        RadarApplication.settings.setToken(null);
        RadarApplication.settings.setAuthorEmailVerified(false);
        RadarApplication.settings.save();
        updateLoginState();
    }

    /**
     * One ButtonChoiceListener instance handles both the yes and no answers, together with the
     * view that triggered the choice.
     */
    public void showLoginChoice(final View triggerView) {
        DialogInterface.OnClickListener onClickListener = new ButtonChoiceListener(this, triggerView);
        new AlertDialog.Builder(getContext())
                .setMessage(R.string.login_form_are_you_registered)
                .setPositiveButton(R.string.yes, onClickListener)
                .setNegativeButton(R.string.no, onClickListener).show();
    }

    /**
     * The email and password fields are handed to LoginClickListener, which can read them when OK
     * is pressed; cancel goes to CancelClickListener.
     */
    public void showLoginDialog(final View view) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        final View dialogView = inflater.inflate(R.layout.dialog_login, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setView(dialogView);
        final EditText etName = (EditText) dialogView.findViewById(R.id.dialog_login_email);
        final EditText etPassword = (EditText) dialogView.findViewById(R.id.dialog_login_password);
        final TextView tvDesc = (TextView) dialogView.findViewById(R.id.dialog_login_desc);
        final Context context = getContext();

        builder.setCancelable(true)
                .setPositiveButton(R.string.ok, new LoginClickListener(this, etPassword, etName, context));
        builder.setNegativeButton(R.string.cancel, new CancelClickListener(this));
        builder.show();
    }

    /**
     * Uses the caller's context rather than getContext, and verifyAccount passes the clicked
     * view's context.
     */
    public void showRegisterConfirm(final Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.register_confirm);
        builder.setMessage(R.string.register_confirm_msg);
        builder.setPositiveButton(R.string.ok, new DismissRefreshListener(this));
        builder.show();
    }

    /**
     * All five input fields and the description view go to RegisterClickListener, which handles
     * the register button.
     */
    public void showRegisterDialog(final View view) {
        final Context context = getContext();
        LayoutInflater inflater = LayoutInflater.from(getContext());
        final View dialogView = inflater.inflate(R.layout.dialog_register, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setView(dialogView);
        final EditText etName = (EditText) dialogView.findViewById(R.id.dialog_register_name);
        final EditText etPhone = (EditText) dialogView.findViewById(R.id.dialog_register_phone);
        final EditText etEmail = (EditText) dialogView.findViewById(R.id.dialog_register_email);
        final EditText etPassword1 = (EditText) dialogView.findViewById(R.id.dialog_register_password);
        final EditText etPassword2 = (EditText) dialogView.findViewById(R.id.dialog_register_password2);
        final TextView tvDesc = (TextView) dialogView.findViewById(R.id.dialog_register_desc);

        builder.setNegativeButton(R.string.cancel, new CancelRegisterClickListener(this));
        builder.setPositiveButton(R.string.login_btn_register, new RegisterClickListener(this, etPassword1, etPassword2, etPhone, etName, etEmail, tvDesc, context));
        builder.create().show();
    }

    /**
     * Queries the verification state first, refreshes the buttons with the result, and shows the
     * registration confirmation only if the email is still unverified afterwards.
     */
    public void verifyAccount(View view) {
        checkVerification(view.getContext());
        updateLoginState();
        if (!RadarApplication.settings.isAuthorEmailVerified()) {
            showRegisterConfirm(view.getContext());
        }
    }

    /**
     * Static, so it can be called without a dialog instance. It does nothing when the email is
     * already verified or no user uid is stored. The response must carry ok set to true; then
     * activated is stored and saved, and a toast appears only when it is true. A missing activated
     * key throws a JSONException that is caught and printed, leaving the settings unchanged.
     */
    public static void checkVerification(Context context) {
        if (!RadarApplication.settings.isAuthorEmailVerified() && RadarApplication.settings.getUserUid() != null) {
            JSONObject jObject = RadarApi.checkVerified(RadarApplication.settings.getUserUid(), RadarApplication.settings.getDeviceUid());
            if (jObject != null) {
                try {
                    if (jObject.has("ok") && jObject.getBoolean("ok")) {
                        Log.d("checkUserVerified", "jObject.getBoolean(\"activated\")=" + jObject.getBoolean("activated"));
                        RadarApplication.settings.setAuthorEmailVerified(jObject.getBoolean("activated"));
                        RadarApplication.settings.save();
                        if (jObject.getBoolean("activated")) {
                            Toast.makeText(context, R.string.user_confirm_email, Toast.LENGTH_LONG).show();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Lists every country from the store with the ones in the saved code list pre-checked;
     * ChoiceConfirmListener receives the codes so it can turn the checks back into a stored list.
     */
    public void showCountryChooser(final View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        // titles and codes are parallel arrays in the country list order. Index i refers to the
        // same country in both.
        List<Country> countries = MainActivity.countryStore.listCountries();
        String[] titles = new String[countries.size()];
        String[] codes = new String[countries.size()];
        for (int i = 0; i < countries.size(); i++) {
            titles[i] = countries.get(i).getTitle();
            codes[i] = countries.get(i).getCode();
        }
        final boolean[] checkedCountries = new boolean[countries.size()];

        // mark the countries whose codes are in the stored comma-separated list
        final String storedCodes = RadarApplication.settings.getCountries();
        // A null stored list is replaced before splitting; for a stored "aa,bb", the countries
        // with codes aa and bb start checked.
        String[] chosenCodes = (storedCodes == null ? "" : storedCodes).split(",");
        for (int i = 0; i < codes.length; i++) {
            String c = codes[i];
            boolean checked = false;
            // Comparison uses equals, so each stored code must match a country code exactly.
            for (String x : chosenCodes) {
                if (x.equals(c)) {
                    checked = true;
                    break;
                }
            }
            checkedCountries[i] = checked;
        }

        // The same checkedCountries array goes to both listeners, so toggles are visible when the
        // choice is confirmed.
        builder.setMultiChoiceItems(titles, checkedCountries, new MultiChoiceListener(this, checkedCountries));
        builder.setPositiveButton(R.string.btn_choose, new ChoiceConfirmListener(this, checkedCountries, codes));
        builder.show();
    }
}
