/*
 * Records each tick or untick in the multi-choice country dialog into the shared checkedItems
 * array, which SaveClickListener reads when Save is pressed.
 */
package com.oblafen.slider;

import android.content.DialogInterface;

class ChoiceClickListener implements DialogInterface.OnMultiChoiceClickListener{

	final ScreenSlideActivity activity;
	final boolean[] checkedItems;
	
	ChoiceClickListener(
			ScreenSlideActivity act
			, boolean[] checkedItems){
		this.activity = act;
		this.checkedItems = checkedItems;
	}
	
	public void onClick(DialogInterface dialog, int which, boolean isChecked){
		checkedItems[which] = isChecked;
	}
	
}
