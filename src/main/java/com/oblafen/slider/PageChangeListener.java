package com.oblafen.slider;

import android.support.v4.view.ViewPager;

class PageChangeListener extends ViewPager.SimpleOnPageChangeListener{

	final ScreenSlideActivity activity;
	PageChangeListener(ScreenSlideActivity act){
		activity = act;
	}

    /**
     * Rebuilding the options menu re-runs onCreateOptionsMenu, which updates Previous and the
     * Next/Finish label for the new page.
     */
    @Override
    public void onPageSelected(int position) {
        // When changing pages, reset the action bar actions since they are dependent
        // on which page is currently active. An alternative approach is to have each
        // fragment expose actions itself (rather than the activity exposing actions),
        // but for simplicity, the activity provides the actions here.
    	activity.invalidateOptionsMenu();
    }
}
