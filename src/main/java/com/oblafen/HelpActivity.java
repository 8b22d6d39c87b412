/*
 * Shows the help screens as pages in a ViewPager built by HelpPagerAdapter, and loads the bundled
 * about page into a WebView when the layout has one. It reports start and stop of the activity to
 * Google Analytics.
 */
package com.oblafen;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;

import com.google.android.gms.analytics.GoogleAnalytics;

public class HelpActivity extends android.support.v4.app.FragmentActivity {

	HelpPagerAdapter pagerAdapter;
	ViewPager viewPager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help);

		pagerAdapter = new HelpPagerAdapter(this, getSupportFragmentManager());
		viewPager = (ViewPager) findViewById(R.id.pager);
		viewPager.setAdapter(pagerAdapter);
		
		 WebView help = (WebView) findViewById(R.id.webViewHelp);
		 // The WebView is optional in the layout, so the page is loaded only when the view is
		 // found.
		 if(help != null) {
			 help.getSettings().setJavaScriptEnabled(true);
			 help.loadUrl("file:///android_asset/about.html");
		 }

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.help, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Handle menu item selection.
	    switch (item.getItemId()) {
	        // The settings item is consumed without any action.
	        case R.id.action_settings:
	            return true;
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}
	
	@Override
	public void onStart() {
		super.onStart();
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
	}
}
