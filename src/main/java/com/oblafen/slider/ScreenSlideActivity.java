package com.oblafen.slider;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.NavUtils;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.oblafen.Country;
import com.oblafen.CountryDatasource;
import com.oblafen.MainActivity;
import com.oblafen.R;
import com.oblafen.RadarApplication;
import com.oblafen.RadarDbHelper;
import com.oblafen.RadarSettings;

import java.util.List;

/**
 * Five-page wizard. Finishing it stores that the first screen should not show again and returns
 * RESULT_OK.
 */
public class ScreenSlideActivity extends FragmentActivity{

	/**
	 * True from onCreate or onStart until onStop or onDestroy. It is static, so it can be read
	 * without an instance.
	 */
	public static boolean visible = false;

    /**
     * The pager widget, which handles animation and allows swiping horizontally to access previous
     * and next wizard steps.
     */
    private ViewPager pager;

    /**
     * The pager adapter, which provides the pages to the view pager widget.
     */
    private PagerAdapter pagerAdapter;

    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	Log.d("ScreenSlideActivity","onCreate called");
        super.onCreate(savedInstanceState);
        ScreenSlideActivity.visible = true;
        setContentView(R.layout.activity_screen_slide);        
        

        // Instantiate a ViewPager and a PagerAdapter.
        pager = (ViewPager) findViewById(R.id.pager);
        pagerAdapter = new SlidePagerAdapter(this, getSupportFragmentManager());
        pager.setAdapter(pagerAdapter);
        pager.setOnPageChangeListener(new PageChangeListener(this)
        );
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	super.onCreateOptionsMenu(menu);
    	this.getMenuInflater().inflate(R.menu.activity_screen_slide,menu);
    	

        // Previous is disabled on the first page. On the last page, index 4 because
        // SlidePagerAdapter reports 5 pages, the added item reads Finish instead of Next. This
        // method runs again after each page change.
        menu.findItem(R.id.action_previous).setEnabled(pager.getCurrentItem() > 0);

        // Add either a "next" or "finish" button to the action bar, depending on which page
        // is currently selected.
        MenuItem item = menu.add(Menu.NONE, R.id.action_next, Menu.NONE,
                (pager.getCurrentItem() == pagerAdapter.getCount() - 1)
                        ? R.string.action_finish
                        : R.string.action_next);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
    	
		return true;
    }
    
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		
        switch (item.getItemId()) {
            case android.R.id.home:
                // This is called when the Home (Up) button is pressed in the action bar.
                // Navigate up to the parent activity using NavUtils from the Support Package.
                Intent upIntent = new Intent(this, MainActivity.class);
                NavUtils.navigateUpTo(this, upIntent);
                return true;                

            case R.id.action_previous:
                // Go to the previous step in the wizard. If there is no previous step,
                // setCurrentItem will do nothing.
                pager.setCurrentItem(pager.getCurrentItem() - 1);
                return true;

            case R.id.action_next:
                // Advance to the next step in the wizard. If there is no next step, setCurrentItem
                // will do nothing.
            	// if finished - exit
            	if (pager.getCurrentItem() == pagerAdapter.getCount() -1){
            		
            		// set visible in settings, that we dont need it
            		if (RadarApplication.settings != null){
            			// If settings is null, nothing is saved, but the wizard still closes.
            			RadarApplication.settings.setShowFirstScreen(false);
            			RadarApplication.settings.save();            			
            		}
            		
            		// The caller receives RESULT_OK with the extra SLIDER_RESULT set to "ok".
            		Intent intent = new Intent();
    				intent.putExtra("SLIDER_RESULT", "ok");
    				setResult(Activity.RESULT_OK, intent);
    				finish();
            	}
            	
            	
                pager.setCurrentItem(pager.getCurrentItem() + 1);
                return true;
          
            default:
            	
                return super.onOptionsItemSelected(item);
        }
		
	}
	
    public  void onClickBtnChooseCountriesSlider(View view){
    	

    	 // Builds a multi-choice dialog of countries from the database and pre-checks the codes
    	 // stored in settings.
    	 AlertDialog.Builder builder = new AlertDialog.Builder(this); 
   
    	 // below, we add countries
    	 RadarDbHelper db = RadarDbHelper.getInstance(getApplicationContext());
    	CountryDatasource cs = new CountryDatasource(db);
    	// If the table is empty, one built-in country is added so the dialog always has an item.
    	List<Country> list = cs.listCountries();
    	//if empty
    	if (list.size() == 0)
    		list.add(new Country("RS","Russia"));
    	// get what countries are choosen now and set checkboxes
    	String[] names = new String[list.size()];
    	// names and ncodes are index-aligned with the list, and with checkedItems below.
    	String[] ncodes = new String[list.size()];
    	for (int i=0; i<list.size(); i++){
    		names[i] = list.get(i).getTitle();
    		ncodes[i] = list.get(i).getCode();
    	}
    	
    	
    	// This one array is shared. ChoiceClickListener writes toggles into it and
    	// SaveClickListener reads it, so Save sees the user's changes.
    	final boolean[] checkedItems = new boolean[list.size()];
    	
 		String choosen = "";
		// Stored as comma-separated codes. An empty string splits into one empty token that
		// matches no code, so nothing is checked.
		choosen = RadarApplication.settings.getCountries();
		// if empty, just create empty array
		if (choosen == null)
			choosen = "";
		
    	// now we get tokens from choosenCodes
 		String[] nchoosen = choosen.split(",");
 		
    	// now as we have codes, I will iterate and see which was choosen 
    	for (int i=0; i<ncodes.length; i++){
    		// Each code is matched exactly, and case-sensitively, against every stored code.
    		String nc = ncodes[i];
    		boolean checked = false;
    		// now check choosen
    		for (int  j=0; j<nchoosen.length; j++){
    			// if match, then checked now
    			if (nchoosen[j].equals(nc)){
    				checked = true;
    				break;
    			}
    		}
    		checkedItems[i] = checked;
    	}
    	cs.close();
    	// now we have names and codes of countries and which are needed to be checked
    	builder.setMultiChoiceItems(names, checkedItems, new ChoiceClickListener(this, checkedItems));

    	// Add the buttons
    	builder.setPositiveButton("Save", new SaveClickListener(this,
    			checkedItems,
    			ncodes,
    			view    					
    			));

    	
    	Dialog dialog = builder.create();
    	dialog.show();

    	
    }
    
    
    /**
     * Static so the Save handler and the page fragment can refresh the label in any view that
     * contains it. A code with no database match is shown as the code itself. For example, stored
     * "A,X" with only A known shows A's title, then X.
     */
    public static void updateCountriesLabel(View main, RadarSettings sets){
    	TextView textView = (TextView) main.findViewById(R.id.slider_choosen_countries);
    	
    	
		String choosen = "";
		choosen = sets.getCountries();

    	// now we get tokens from choosenCodes
 		String[] nchoosen = choosen.split(",");

 		String stCountries = "";
    	
    	
 		// now we have needed countries
 		// this is array of token we choosen
 		
    	RadarDbHelper db = RadarDbHelper.getInstance(main.getContext());
    	CountryDatasource cds = new CountryDatasource(db);
 		
 		// now as we have codes, I will iterate and see which was choosen 
 		for (int i = 0; i < nchoosen.length; i++){
 			String ttok = nchoosen[i];
 			Country tmpc = cds.findByCode(ttok);
 			// if no found, use just code
 			if (tmpc == null)
 				stCountries += (stCountries.length() == 0?"":",") + ttok;
 			else{
 				stCountries += (stCountries.length() == 0?"":",") + tmpc.getTitle();
 			}
 		}
 		
 		
    	
     	
    	// then set when ok
		 if (textView != null)
		 	 textView.setText("Выбраны страны:"+stCountries);
    }
    

    /**
     * Each checkbox saves its setting at once. Ids other than the three below are ignored.
     */
    public  void onCheckboxClicked(View view) {
        // Is the view now checked?
        boolean checked = ((CheckBox) view).isChecked();
        
     // Check which checkbox was clicked
        if (view.getId() == R.id.set_use_speech) {
     
            	{
            		RadarApplication.settings.setUseSpeech(checked);
            		RadarApplication.settings.save();
            		
            	}
        }
        else if (view.getId() == R.id.cb_sendTracks) {
            	{
            		RadarApplication.settings.setSendTracks(checked);
            		RadarApplication.settings.save();
            		
            	}
        }
        else if (view.getId() == R.id.set_always_warn) {
            
        	{
        		RadarApplication.settings.setAlwaysWarn(checked);
        		RadarApplication.settings.save();
        		
        	}
        }
    }
	/* (non-Javadoc)
	 * @see android.app.Activity#onStart()
	 */
	@Override
	public void onStart() {
		
		super.onStart();
		visible = true;
	}
	/* (non-Javadoc)
	 * @see android.app.Activity#onStop()
	 */
	@Override
	public void onStop() {
		
		super.onStop();
		visible = false;
	}
	
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	public void onDestroy() {
		
		super.onDestroy();
		visible = false;
	}
    
    

}
