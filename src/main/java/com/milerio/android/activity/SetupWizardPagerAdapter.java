package com.milerio.android.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

/**
 * The {@link SetupWizardPagerAdapter} is a {@link FragmentPagerAdapter} to manage different setup wizard steps (
 * {@link Fragment}s).
 * 
 * 
 */
public class SetupWizardPagerAdapter extends FragmentPagerAdapter
{
	/** holds the data for each setup wizard step for a later User Interface generation */
	private AbstractSetupWizardFragmentContent[] mFragmentContents;

	/** holds the display User Interfaces to notify them about their activation / deactivation */
	private SetupWizardFragment[] mFragments;

	/**
	 * Creates a new {@link SetupWizardPagerAdapter} with data to be processed.
	 * 
	 * @param fm
	 *            the FragmentManager for this pagerAdapter
	 * @param fragmentContents
	 *            the data for each setup wizard step
	 */
	public SetupWizardPagerAdapter(FragmentManager fm, AbstractSetupWizardFragmentContent[] fragmentContents)
	{
		super(fm);

		mFragmentContents = fragmentContents;
		// One slot per content entry. getCount reports the same length, so positions stay in
		// range.
		mFragments = new SetupWizardFragment[mFragmentContents.length];
	}

	/** {@inheritDoc} */
	@Override
	public Fragment getItem(int i)
	{
		// FragmentPagerAdapter calls this only for pages the FragmentManager does not already
		// hold. The slot records the fragment so that onPageSelected can reach it.
		Fragment fragment = new SetupWizardFragment();
		((SetupWizardFragment) fragment).SetFragmentContent(mFragmentContents[i]);
		Bundle args = new Bundle();
		args.putInt(SetupWizardFragment.ARG_POSITION, i);
		fragment.setArguments(args);

		mFragments[i] = (SetupWizardFragment) fragment;

		return fragment;
	}

	/** {@inheritDoc} */
	@Override
	public Object instantiateItem(ViewGroup container, int position)
	{
		// Also records fragments the FragmentManager already holds, e.g. after a rotation.
		Object item = super.instantiateItem(container, position);
		if (item instanceof SetupWizardFragment)
		{
			mFragments[position] = (SetupWizardFragment) item;
		}
		return item;
	}

	/** {@inheritDoc} */
	@Override
	public int getCount()
	{
		return mFragmentContents.length;
	}

	/** {@inheritDoc} */
	@Override
	public CharSequence getPageTitle(int position)
	{
		// Titles are 1-based, so position 0 gives "OBJECT 1".
		return "OBJECT " + (position + 1);
	}

	/**
	 * This function has to be called whenever a page is selected. This calls the
	 * {@link SetupWizardFragment#onVisibilityChanged(boolean)} function of all registered {@link SetupWizardFragment}s.
	 * 
	 * @param position
	 *            position of the selected page
	 */
	public void onPageSelected(int position)
	{
		// tell all fragments whether their content is shown now
		for (int i = 0; i < mFragments.length; i++)
		{
			// Pages not yet instantiated have no entry and are skipped.
			if (mFragments[i] != null)
			{
				mFragments[i].onVisibilityChanged(i == position);
			}
		}
	}

}
