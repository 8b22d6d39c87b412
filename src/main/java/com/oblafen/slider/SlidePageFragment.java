package com.oblafen.slider;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;

import com.oblafen.R;
import com.oblafen.RadarApplication;
import com.oblafen.SettingsDialog;

/**
 * One wizard page. Its layout and wiring depend on the page number, 0 to 4.
 */
public  class SlidePageFragment extends Fragment{

	/**
	 * The argument key for the page number this fragment represents.
	 */
	public static final String ARG_PAGE = "page";

	/**
	 * The fragment's page number, which is set to the argument value for {@link #ARG_PAGE}.
	 */
	private int mPageNumber;

	/**
	 * Shared with SoundSelectedListener and PlayAlertClickListener. It is non-null only while the
	 * alert sample is playing.
	 */
	MediaPlayer mediaPlayer;
	// true while a sample stopped by onPause waits for onResume
	private boolean samplePaused;
	/**
	 * Factory method for this fragment class. Constructs a new fragment for the given page number.
	 */
	public static SlidePageFragment newInstance(int pageNumber) {
		SlidePageFragment fragment = new SlidePageFragment();
		Bundle args = new Bundle();
		args.putInt(ARG_PAGE, pageNumber);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Fragments need a public no-argument constructor so the system can recreate them. The page
	 * number travels in the arguments instead.
	 */
	public SlidePageFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Reads back the page number that newInstance stored under ARG_PAGE.
		mPageNumber = getArguments().getInt(ARG_PAGE);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
	
		ViewGroup rootView = null;
		// Any page number outside 0 to 4 returns a null view.
		if (mPageNumber == 0){
			rootView = (ViewGroup) inflater.inflate(R.layout.fragment_screen_slide_page, container, false);
		}
		else if (mPageNumber == 1){
			rootView = (ViewGroup) inflater.inflate(R.layout.fragment_screen_slide_page2, container, false);
			// write label with needed countries
			 ScreenSlideActivity.updateCountriesLabel(rootView,RadarApplication.settings);
		}
		else if (mPageNumber == 2){
			rootView = (ViewGroup) inflater.inflate(R.layout.fragment_screen_slide_page3, container, false);
			
			
	        // The spinners open on the stored values. speedIndex and soundIndex map a setting to a
	        // position, and the listeners map positions back with speedFromIndex and
	        // soundFromIndex.
	        Spinner spinner1 = (Spinner) rootView.findViewById(R.id.set_spinner_radar_speed); 
			ArrayAdapter<String> adapter1 =  new ArrayAdapter<String>(this.getActivity(),
			            android.R.layout.simple_spinner_item, this.getResources().getStringArray(R.array.set_speed_over));
			adapter1.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
			spinner1.setAdapter(adapter1);
			spinner1.setPrompt(getString(R.string.settings_radar_speed));
			spinner1.setSelection(SettingsDialog.speedIndex(RadarApplication.settings.getRadarSpeedLimit()));
			spinner1.setOnItemSelectedListener(new SpeedSelectedListener(this));
			Spinner spinner2 = (Spinner) rootView.findViewById(R.id.set_spinner_sound); 
	
	        ArrayAdapter<String> adapter2 =  new ArrayAdapter<String>(this.getActivity(),
	                android.R.layout.simple_spinner_item, this.getResources().getStringArray(R.array.set_alert_sound));
	        adapter2.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
	        spinner2.setAdapter(adapter2);
	        spinner2.setPrompt(getString(R.string.settings_alert_sound_choose));
	        
			spinner2.setSelection(SettingsDialog.soundIndex(RadarApplication.settings.getAlertSound()));
	        spinner2.setOnItemSelectedListener(new SoundSelectedListener(this, rootView));
	        
	        
	        Button playBtn = (Button) rootView.findViewById(R.id.set_playAlert_btn);
	        playBtn.setOnClickListener(new PlayAlertClickListener(this, playBtn));
	        
		}
		// 4th page
		else if (mPageNumber ==3){
			rootView = (ViewGroup) inflater.inflate(R.layout.fragment_screen_slide_page4, container, false);
			
			// initialize checkbox
			CheckBox useSpeech = (CheckBox) rootView.findViewById(R.id.set_use_speech);
			// These checkbox ids match the ones handled by ScreenSlideActivity.onCheckboxClicked,
			// which saves changes.
			useSpeech.setChecked(RadarApplication.settings.isUseSpeech());
			
			// also initialize always warn
			CheckBox alwaysWarn = (CheckBox) rootView.findViewById(R.id.set_always_warn);
			alwaysWarn.setChecked(RadarApplication.settings.isAlwaysWarn());
			
			CheckBox sendTracksCheckBox = (CheckBox) rootView.findViewById(R.id.cb_sendTracks);
			sendTracksCheckBox.setChecked(RadarApplication.settings.isSendTracks());
			
			
		}
		else if (mPageNumber ==4){
			rootView = (ViewGroup) inflater.inflate(R.layout.fragment_screen_slide_page5, container, false);
			
		}
		return rootView;
	}

	/**
	 * The pager hides the page: a playing sample stops, so it does not play on over the other
	 * pages and the map.
	 */
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if (!isVisibleToUser) {
			stopSample();
		}
	}

	/**
	 * The wizard closes or goes to the background (Back, Up, Home): a playing sample stops too,
	 * and plays again when the wizard comes back.
	 */
	@Override
	public void onPause() {
		super.onPause();
		samplePaused = mediaPlayer != null;
		stopSample();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (samplePaused) {
			samplePaused = false;
			getView().findViewById(R.id.set_playAlert_btn).performClick();
		}
	}

	// stops a playing sample as its Stop button stops it
	private void stopSample() {
		if (mediaPlayer != null) {
			getView().findViewById(R.id.set_playAlert_btn).performClick();
		}
	}
}
