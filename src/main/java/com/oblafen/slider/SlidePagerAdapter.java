/*
 * Supplies the wizard pages to the ViewPager, creating a new SlidePageFragment for each position
 * requested.
 */
package com.oblafen.slider;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

class SlidePagerAdapter extends FragmentStatePagerAdapter {

	final ScreenSlideActivity activity;
    public SlidePagerAdapter(ScreenSlideActivity act, FragmentManager fm) {
        super(fm);       
    	this.activity = act;
    }

    @Override
    public Fragment getItem(int position) {
        return SlidePageFragment.newInstance(position);
    }

    @Override
    public int getCount() {
        // Five pages, positions 0 to 4, match the layouts SlidePageFragment inflates; the activity
        // treats position 4 as the last step.
        return 5;    	
    }
}
