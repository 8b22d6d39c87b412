/*
 * Supplies a ViewPager with three help pages; pager positions 0 to 2 become HelpSectionFragment
 * section numbers 1 to 3. The HelpActivity reference is stored but not used here.
 */
package com.oblafen;

import android.support.v4.app.Fragment;

public class HelpPagerAdapter extends android.support.v4.app.FragmentPagerAdapter
{
	final HelpActivity activity;

	public HelpPagerAdapter(HelpActivity helpactivity, android.support.v4.app.FragmentManager fragmentManager)
	{
		super(fragmentManager);
		activity = helpactivity;
	}

	@Override
	public Fragment getItem(int i)
	{
		return HelpSectionFragment.newInstance(i + 1);
	}

	@Override
	public int getCount()
	{
		return 3;
	}
	
}
