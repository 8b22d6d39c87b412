/*
 * Holds every app setting as fields of one object, loaded from and saved to Android
 * SharedPreferences under fixed string keys. The constructor attaches a store and reads it at
 * once. Callers then change fields through setters and call save, which writes every field back in
 * a single commit; load reads the stored values over the current ones. Dates pass through RadarApi
 * formatting and parsing, and coordinates are kept as strings. A few getters derive values: the
 * zoom is clamped, the alert volume is scaled to a fraction, and the login and user id are tested
 * for non-empty text.
 */
package com.oblafen;

import android.content.SharedPreferences;

import java.util.Date;
import java.util.UUID;

/**
 * Настройки - все считывается в одном объекте и все лежат в нем
 */
public class RadarSettings{
	
	
	
	private boolean fullScreen = false;
	private boolean scrollMap = true;
	private boolean useWifi = true;
	private boolean use3G = true;
	private boolean northOnTop = false;
	private boolean followPosition = true;
	private boolean autoLoadComments = true;
	private boolean showFirstScreen = true;
	private long startHintDate = 0;
	private long startHintDateModified = 0;
	
	private int radarSpeedLimit = 10; 
	private int radarDistance = 700; 
	private int activeTab = 0; 
	
	private Date lastSync = null;
	private Date lastSyncAlert = null;
	
	private double lat = 0.0;
	private double lon = 0.0;
	/**
	 * Starts outside the 2..30 range that getZoom and setZoom enforce; read replaces it with the
	 * stored value or 9.
	 */
	private float zoom = -1;
	private String author = null;
	private String authorEmail = null;
	private boolean authorEmailVerified = false;
	
	private int zoom100 = 14;
	private int zoom10 = 18;
	private int mapType = 0;
	private int dayNight = 0;
	private boolean showTraffic = false;
	
	private int cameraRating = 0;
	
	private boolean autoZoom = true;
	private String countries = null;
	
	/**
	 * No setter exists, so only read assigns this, from the stored key or from a fresh random
	 * UUID.
	 */
	private String deviceUid = null;
	
	/**
	 * Percentage scale consumed by getAlertVolumeFraction; nothing in this class bounds it.
	 */
	private int alertVolume = 100;
	private String alertSound = null;
	
	public int getAlertVolume() {
		return alertVolume;
	}
	/**
	 * Divides in double before narrowing to float: 100 gives 1.0 and 35 gives 0.35, while an
	 * unbounded 150 would give 1.5.
	 */
	public float getAlertVolumeFraction(){
		return (float)((double)alertVolume/100);
	}
	public void setAlertVolume(int alertVolume) {
		this.alertVolume = alertVolume;
	}
	public String getAlertSound() {
		return alertSound;
	}
	public void setAlertSound(String alertSound) {
		this.alertSound = alertSound;
	}
	private String userUid = null;
	private String login = null;
	private String token = null;
	
	private boolean workInBackground = true;
	private boolean useSpeech = true;
	private boolean alwaysWarn = true;
	private boolean sendTracks = true;
	
	/**
	 * setPreferences must run first because read is passed the field it sets. Here prefs must be
	 * non-null, since read dereferences it directly, whereas save and load skip a missing store.
	 */
	public RadarSettings(SharedPreferences prefs){
		setPreferences(prefs);
		read(preferences);
	}
	
	
	/**
	 * Declared after the constructor, but its initializer runs before the constructor body, so it
	 * does not overwrite the value the constructor sets.
	 */
	private SharedPreferences preferences = null;
	

	public void setPreferences(SharedPreferences preferences){
		this.preferences = preferences;
	}
	
	/**
	 * With no attached store this does nothing, so changes stay only in memory.
	 */
	public void save(){
		if ( preferences!=null ){
			write (preferences);
		}
	}
	public void write(SharedPreferences prefs){
		// All keys go into one editor and one synchronous commit, whose boolean result is ignored.
		SharedPreferences.Editor editor = prefs.edit();
		// Always written as false, and never read back by this class.
		editor.putBoolean("firstrun", false);
		editor.putBoolean("fullscreen", fullScreen);
		editor.putBoolean("scrollMap", scrollMap);
		editor.putBoolean("useWifi", useWifi);
		editor.putBoolean("use3G", use3G);
		editor.putBoolean("northOnTop", northOnTop);
		editor.putBoolean("followPosition", followPosition);
		editor.putBoolean("autoLoadComments", autoLoadComments);
		editor.putBoolean("showFirstScreen", showFirstScreen);
		
		editor.putInt("radarSpeedLimit",radarSpeedLimit);
		editor.putInt("radarDistance",radarDistance);
		editor.putInt("activeTab",activeTab);
		
		// Dates are stored as text; read restores them with RadarApi.parseDate and passes it null
		// when a key is missing.
		editor.putString("lastSync", RadarApi.formatDateMinutes(lastSync));
		editor.putString("lastSyncAlert", RadarApi.formatDateMinutes(lastSyncAlert));
		
		editor.putString("author", author);
		editor.putString("authorEmail", authorEmail);
		editor.putString("user_uid", userUid);
		editor.putInt("cameraRating", cameraRating);
		
		// Saved as decimal strings because SharedPreferences has no double type; read parses them
		// back with Double.valueOf.
		editor.putString("lat", String.valueOf(lat));
		editor.putString("lon", String.valueOf(lon));
		editor.putFloat("zoom", zoom);
		
		editor.putInt("zoom10", zoom10);
		editor.putInt("zoom100", zoom100);
		editor.putInt("daynight", dayNight);
		editor.putInt("maptype", mapType);
		editor.putBoolean("showTraffic", showTraffic);
		
		editor.putBoolean("autozoom",autoZoom);
		editor.putString("countries", countries);
		editor.putBoolean("workInBackground", workInBackground);
		editor.putLong("startHintDate", startHintDate);
		editor.putLong("startHintDateModified", startHintDateModified);
		
		editor.putString("alertSound", alertSound);
		editor.putBoolean("useSpeech", isUseSpeech());
		editor.putBoolean("alwaysWarn", isAlwaysWarn());
		editor.putBoolean("authorEmailVerified", isAuthorEmailVerified());
		editor.putBoolean("sendTracks", isSendTracks());
		// Writing the id is what makes it stable: until the first write, each read with no stored
		// key yields a different random UUID.
		editor.putString("deviceUID", deviceUid);
		editor.putInt("alertVolume", alertVolume);
		editor.putString("login", login);
		editor.putString("token", token);
		editor.commit();
		
		
	}

	/**
	 * Reads the attached store over the current fields; with no store attached the fields stay as
	 * they are.
	 */
	public void load(){
		if ( preferences != null ) {
			read(preferences);
		}
	}
	/**
	 * Most keys fall back to the current field value, so a missing key keeps the in-memory value.
	 * Keys with fixed literal defaults (author, email, uid, zoom, showTraffic, countries,
	 * workInBackground, hint dates, alertSound, login, token) are reset on load() when absent.
	 */
	private void read(SharedPreferences prefs){
		
		fullScreen = prefs.getBoolean("fullscreen", fullScreen);
		scrollMap = prefs.getBoolean("scrollMap", scrollMap);
		useWifi = prefs.getBoolean("useWifi", useWifi);
		use3G = prefs.getBoolean("use3G", use3G);
		northOnTop = prefs.getBoolean("northOnTop", northOnTop);
		followPosition = prefs.getBoolean("followPosition", followPosition);
		autoLoadComments = prefs.getBoolean("autoLoadComments", autoLoadComments);
		showFirstScreen = prefs.getBoolean("showFirstScreen", showFirstScreen);
		
		radarSpeedLimit = prefs.getInt("radarSpeedLimit", radarSpeedLimit);
		radarDistance = prefs.getInt("radarDistance", radarDistance);
		activeTab = prefs.getInt("activeTab", activeTab);
		
		lastSync = RadarApi.parseDate( prefs.getString("lastSync", null) );
		lastSyncAlert = RadarApi.parseDate( prefs.getString("lastSyncAlert", null) );
		
		author = prefs.getString("author", null);
		authorEmail = prefs.getString("authorEmail", null);
		userUid = prefs.getString("user_uid", null);
		cameraRating = prefs.getInt("cameraRating", cameraRating);
		
		// Double.valueOf throws NumberFormatException if the stored text is not a number.
		lat = Double.valueOf( prefs.getString("lat", "55.822") );
		lon = Double.valueOf( prefs.getString("lon", "37.963") );
		// The fallback 9 replaces the initial -1, so after construction zoom is in range unless a
		// stored value is not.
		zoom = prefs.getFloat("zoom", 9f);
		
		zoom10  = prefs.getInt("zoom10", zoom10);
		zoom100 = prefs.getInt("zoom100", zoom100);
		
		dayNight = prefs.getInt("daynight", dayNight);
		mapType  = prefs.getInt("maptype", mapType);
		showTraffic = prefs.getBoolean("showTraffic", false);
		
		autoZoom = prefs.getBoolean("autozoom",autoZoom);
		countries = prefs.getString("countries", "RS");
		workInBackground = prefs.getBoolean("workInBackground", true);
		startHintDate =  prefs.getLong("startHintDate", 0);
		startHintDateModified = prefs.getLong("startHintDateModified", 0);
		
		alertSound = prefs.getString("alertSound", "airplane");
		useSpeech = prefs.getBoolean("useSpeech", useSpeech);
		alwaysWarn = prefs.getBoolean("alwaysWarn", alwaysWarn);
		authorEmailVerified = prefs.getBoolean("authorEmailVerified", authorEmailVerified);
		sendTracks = prefs.getBoolean("sendTracks", sendTracks);
		// The UUID is created on every call, even when the key exists, but it is used only when
		// the key is absent.
		deviceUid = prefs.getString("deviceUID", UUID.randomUUID().toString());
		alertVolume = prefs.getInt("alertVolume", alertVolume);
		login = prefs.getString("login", null);
		token = prefs.getString("token", null);
	}
	

	


	public boolean isFullScreen() {
		return fullScreen;
	}


	public void setFullScreen(boolean fullScreen) {
		this.fullScreen = fullScreen;
	}


	public int getRadarSpeedLimit() {
		return radarSpeedLimit;
	}


	public void setRadarSpeedLimit(int radarSpeedLimit) {
		this.radarSpeedLimit = radarSpeedLimit;
	}


	public int getRadarDistance() {
		return radarDistance;
	}


	public void setRadarDistance(int radarDistance) {
		this.radarDistance = radarDistance;
	}


	public boolean isUseWifi() {
		return useWifi;
	}


	public void setUseWifi(boolean useWifi) {
		this.useWifi = useWifi;
	}


	public boolean isUse3G() {
		return use3G;
	}


	public void setUse3G(boolean use3g) {
		use3G = use3g;
	}


	public boolean isNorthOnTop() {
		return northOnTop;
	}


	public void setNorthOnTop(boolean northOnTop) {
		this.northOnTop = northOnTop;
	}


	public Date getLastSync() {
		return lastSync;
	}
	/**
	 * Formats with RadarApi.formatDate for display, not with the formatDateMinutes form that write
	 * uses.
	 */
	public String getLastSyncDisplay() {
		return RadarApi.formatDate(lastSync);
	}
	public void setLastSync(Date lastSync) {
		this.lastSync = lastSync;
	}


	public boolean isFollowPosition() {
		return followPosition;
	}


	public void setFollowPosition(boolean followPosition) {
		this.followPosition = followPosition;
	}


	public boolean isAutoLoadComments() {
		return autoLoadComments;
	}


	public void setAutoLoadComments(boolean autoLoadComments) {
		this.autoLoadComments = autoLoadComments;
	}


	public double getLat() {
		return lat;
	}


	public void setLat(double lat) {
		this.lat = lat;
	}


	public double getLon() {
		return lon;
	}


	public void setLon(double lon) {
		this.lon = lon;
	}


	/**
	 * Clamps to 2..30 and also stores the clamped value, so a field of 1.5 becomes 2, a field of
	 * 40 becomes 30, and a later save writes the clamped number.
	 */
	public float getZoom() {
		if ( zoom < 2 ) zoom = 2;
		else 
		if ( zoom > 30 ) zoom = 30;
		return zoom;
	}


	/**
	 * Applies the same bounds before storing, so setZoom(0) stores 2; NaN fails both comparisons
	 * and is stored unchanged.
	 */
	public void setZoom(float zoom) {
		if ( zoom < 2 ) zoom = 2;
		else 
		if ( zoom > 30 ) zoom = 30;
		this.zoom = zoom;
	}


	public String getAuthor() {
		return author;
	}


	public void setAuthor(String author) {
		this.author = author;
	}


	public int getZoom100() {
		return zoom100;
	}


	public void setZoom100(int zoom100) {
		this.zoom100 = zoom100;
	}


	public int getZoom10() {
		return zoom10;
	}


	public void setZoom10(int zoom10) {
		this.zoom10 = zoom10;
	}


	public int getMapType() {
		return mapType;
	}


	public void setMapType(int mapType) {
		this.mapType = mapType;
	}


	public int getDayNight() {
		return dayNight;
	}


	public void setDayNight(int dayNight) {
		this.dayNight = dayNight;
	}


	public boolean isShowTraffic() {
		return showTraffic;
	}


	public void setShowTraffic(boolean showTraffic) {
		this.showTraffic = showTraffic;
	}


	public int getCameraRating() {
		return cameraRating;
	}


	public void setCameraRating(int cameraRating) {
		this.cameraRating = cameraRating;
	}


	public boolean isAutoZoom() {
		return autoZoom;
	}


	public void setAutoZoom(boolean autoZoom) {
		this.autoZoom = autoZoom;
	}


	public String getAuthorEmail() {
		return authorEmail;
	}


	public void setAuthorEmail(String authorEmail) {
		this.authorEmail = authorEmail;
	}


	public String getCountries() {
		return countries;
	}


	public void setCountries(String countries) {
		this.countries = countries;
	}


	public boolean isWorkInBackground() {
		return workInBackground;
	}


	public void setWorkInBackground(boolean workInBackground) {
		this.workInBackground = workInBackground;
	}


	public String getUserUid() {
		return userUid;
	}


	public void setUserUid(String userUid) {
		this.userUid = userUid;
	}
	/**
	 * True only for a non-null, non-empty id, so an empty string counts as no id.
	 */
	public boolean hasUserUid() {
		return getUserUid()!=null && getUserUid().length()>0;
	}


	public String getLogin() {
		return login;
	}


	public void setLogin(String login) {
		this.login = login;
	}
	/**
	 * Logged in means a non-empty login.
	 */
	public boolean isLoggedIn() {
		return login!=null && login.length()>0;
	}


	public String getToken() {
		return token;
	}


	public void setToken(String token) {
		this.token = token;
	}


	public boolean isUseSpeech() {
		return useSpeech;
	}


	public void setUseSpeech(boolean useSpeech) {
		this.useSpeech = useSpeech;
	}


	public boolean isAlwaysWarn() {
		return alwaysWarn;
	}


	public void setAlwaysWarn(boolean alwaysWarn) {
		this.alwaysWarn = alwaysWarn;
	}


	public String getDeviceUid() {
		return deviceUid;
	}


	public boolean isAuthorEmailVerified() {
		return authorEmailVerified;
	}


	public void setAuthorEmailVerified(boolean authorEmailVerified) {
		this.authorEmailVerified = authorEmailVerified;
	}


	public boolean isSendTracks() {
		return sendTracks;
	}


	public void setSendTracks(boolean sendTracks) {
		this.sendTracks = sendTracks;
	}


	public Date getLastSyncAlert() {
		return lastSyncAlert;
	}


	public void setLastSyncAlert(Date lastSyncAlert) {
		this.lastSyncAlert = lastSyncAlert;
	}


	public long getStartHintDate() {
		return startHintDate;
	}


	public void setStartHintDate(long startHintDate) {
		this.startHintDate = startHintDate;
	}


	public long getStartHintDateModified() {
		return startHintDateModified;
	}


	public void setStartHintDateModified(long startHintDateModified) {
		this.startHintDateModified = startHintDateModified;
	}


	public boolean isShowFirstScreen() {
		return showFirstScreen;
	}


	public void setShowFirstScreen(boolean showFirstScreen) {
		this.showFirstScreen = showFirstScreen;
	}
}
