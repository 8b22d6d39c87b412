/*
 * Runs when the country dialog's Save button is pressed: it joins the codes of the checked rows
 * into a comma-separated list, stores and saves it in settings, and refreshes the label in the
 * given view.
 */
package com.oblafen.slider;

import android.content.DialogInterface;
import android.view.View;

import com.oblafen.RadarApplication;

class SaveClickListener implements DialogInterface.OnClickListener{

	final ScreenSlideActivity activity;
	final String[] codes;
	final boolean[] checked;
	final View view;
	
	
	SaveClickListener(	ScreenSlideActivity act,
					 final boolean[] checkedItems,
					 final String[] ncodes,
    				 View view    					
			){
		this.activity = act;
		this.checked = checkedItems;
		this.codes = ncodes;
		this.view = view;
	}
	
	
	public void onClick(DialogInterface dialog, int which){
    	String choosen = "";
    	// checked is the array ChoiceClickListener updates; {true,false,true} with codes {A,B,C}
    	// gives "A,C", and nothing checked gives an empty string.
    	for (int i=0; i<checked.length; i++){
    		if (checked[i] == true){
    			choosen += (choosen.length() == 0?"":",") + codes[i];
    		}
    	}
    	
    	// now for settings I can set choosen countries!
    	RadarApplication.settings.setCountries(choosen);
    	RadarApplication.settings.save();
    	
    	
    	ScreenSlideActivity.updateCountriesLabel(view, RadarApplication.settings);
    	
	}
	
		
}
