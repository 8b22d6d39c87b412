/*
 * Help page fragment that shows its section number. newInstance puts the number into the arguments
 * bundle, which the framework keeps when it recreates the fragment through the empty constructor.
 * onCreateView reads the number back into section_label. A fragment built with the constructor
 * alone has no arguments and fails in onCreateView, so always create it through newInstance.
 */
package com.oblafen;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class HelpSectionFragment extends Fragment {
	public static HelpSectionFragment newInstance(int sectionNumber) {
		HelpSectionFragment fragment = new HelpSectionFragment();
		Bundle args = new Bundle();
		args.putInt("section_number", sectionNumber);
		fragment.setArguments(args);
		return fragment;
	}

	public HelpSectionFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_help, container,
				false);
		TextView textView = (TextView) rootView.findViewById(R.id.section_label);
		textView.setText(Integer.toString(getArguments().getInt("section_number")));
		return rootView;
	}
}
