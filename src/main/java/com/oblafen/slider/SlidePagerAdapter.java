package com.oblafen.slider;

import android.support.v4.app.Fragment;
import android.support.v4.app.ar;
import android.support.v4.app.w;

class SlidePagerAdapter extends ar {

	final ScreenSlideActivity activity;
    public SlidePagerAdapter(ScreenSlideActivity act, w fm) {
        super(fm);       
    	this.activity = act;
    }

    @Override
    public Fragment a(int position) {
        return SlidePageFragment.newInstance(position);
    }

    /**
     * Fixed at 5. SlidePageFragment builds layouts only for pages 0 to 4.
     */
    @Override
    public int b() {
        return 5;    	
    }
}
