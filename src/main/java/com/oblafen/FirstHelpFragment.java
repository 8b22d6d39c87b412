/*
 * Fragment that inflates fragment_first_help and loads the bundled help.html from the app's assets
 * into its WebView each time its view is created.
 */
package com.oblafen;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

public class FirstHelpFragment extends Fragment {
	public FirstHelpFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_first_help,
				container, false);
		
		WebView webView = (WebView)rootView.findViewById(R.id.webViewFirstHelp);
		webView.loadUrl("file:///android_asset/help.html");
		
		return rootView;
	}
}
