/*
 * A two-page adapter: page 0 shows a LogFragment bound to the log adapter and page 1 shows one
 * bound to the data adapter. Both fragments are created once in the constructor and handed back on
 * every request.
 */
package com.milerio.datareader.android.getblue;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.widget.ListAdapter;

public class DataLogPagerAdapter extends FragmentPagerAdapter {
	private Context context;
	private LogFragment logFragment;
	private LogFragment dataFragment;

	public DataLogPagerAdapter(FragmentManager fm, Context context,
			ListAdapter logAdapter, ListAdapter dataAdapter) {
		super(fm);

		this.context = context;

		this.logFragment = new LogFragment();
		logFragment.setLogAdapter(logAdapter);
		this.dataFragment = new LogFragment();
		dataFragment.setLogAdapter(dataAdapter);
	}

	@Override
	public Fragment getItem(int position) {
		Fragment res = null;
		switch (position) {
		case 0:
			res = logFragment;
			break;
		case 1:
			res = dataFragment;
			break;
		}
		return res;
	}

	@Override
	public int getCount() {
		return 2;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		// Used only for positions outside the two known pages.
		String title = "undefined";
		switch (position) {
		case 0:
			title = context.getString(R.string.main_section_logs);
			break;
		case 1:
			title = context.getString(R.string.main_section_output);
			break;
		}
		return title;
	}
}
