/*
 * Shows a paged welcome screen whenever the app's version code differs from the one stored in
 * default shared preferences, while a backup task supplied by the application runs in the
 * background. showWelcomeActivity starts this screen from the main activity and finishes that
 * activity. PagesManager fills a ViewPager with HTML pages from the assets plus a final wait page,
 * and moves the selected image across the buttons panel. Leaving the screen needs both the last
 * page selected and backupFinished true. executeFinish is tried both from page selection and from
 * the backup task's finish callback, so whichever comes second completes the welcome, stores the
 * version code and relaunches the main activity by class name.
 */
package com.milerio.android.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.milerio.android.TApplication;
import com.milerio.android.commons.R;

/**
 * Show welcome screen
 */
public class WelcomeActivity extends FragmentActivity implements ActivityTaskManager.OnTaskStateListener {

	/**
	 * Intent extra and saved-state key for backupFinished; when true, onResume starts no backup
	 * and the last page's wait view is created hidden.
	 */
	public static final String PARAM_BACKUP_FINISHED = "backup-finished";

	/**
	 * Preference key for the version code of the last completed welcome; a missing entry reads as
	 * 0, so any other version code shows the screen.
	 */
	public static final String KEY_LAST_VERSION_CODE = "LAST_VERSION_CODE";

	/**
	 * Task id passed to ActivityTaskManager; each task callback below acts only on this id and
	 * ignores others.
	 */
	private static final int TASK_BACKUP = 100;

	/**
	 * Extra holding the launching activity's class name, which executeFinish resolves with
	 * Class.forName to start it again.
	 */
	private static final String PARAM_MAIN_ACTIVITY = "main-activity";

	private static final String PARAM_PAGE_INDEX = "page-index";

	/**
	 * File backup task
	 */
	public abstract static class BackupTask implements ActivityTaskManager.Task {

		/**
		 * Set by onResume through setContext just before the task is handed to
		 * ActivityTaskManager.
		 */
		private Context context;

		public BackupTask() {
			super();
		}

		/**
		 * Returns this so the call can be chained.
		 */
		public BackupTask setContext(Context context) {
			this.context = context;
			return this;
		}

		public Context getContext() {
			return context;
		}

		/**
		 * Read in onTaskFinished: a non-null text is shown as a long toast, while null counts as
		 * success and is only logged.
		 */
		public abstract String getErrorMessage();

	}

	/**
	 * Utility method to open the {@link WelcomeActivity}
	 * 
	 * @param mainActivity
	 * @return true if the welcome screen is shown
	 */
	public static boolean showWelcomeActivity(Activity mainActivity) {
		// Worked case: installed version 12 with 11 stored starts the welcome screen, finishes the
		// caller and returns true; with 12 stored it returns false and the caller carries on.
		SharedPreferences props = PreferenceManager.getDefaultSharedPreferences(mainActivity);
		int versionCode = ((TApplication) mainActivity.getApplication()).getVersionCode();
		int oldversionCode = props.getInt(KEY_LAST_VERSION_CODE, 0);
		if (versionCode != oldversionCode) {
			Intent intent = new Intent(mainActivity, WelcomeActivity.class);
			intent.putExtra(PARAM_MAIN_ACTIVITY, mainActivity.getClass().getName());
			mainActivity.startActivity(intent);
			// The main activity is finished here; executeFinish starts a new one when the welcome
			// is done.
			mainActivity.finish();
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Manage the pages to show
	 */
	private class PagesManager extends FragmentPagerAdapter implements View.OnClickListener,
			ViewPager.OnPageChangeListener {

		/**
		 * Language list passed to TApplication.getAssetHtmlDirectory to choose the asset folder
		 * the HTML pages are read from.
		 */
		private String languages;

		/**
		 * Configured HTML page count plus one for LastPageFragment; with 3 configured there are 4
		 * pages, indexes 0 to 2 are HTML and 3 is the wait page.
		 */
		private int pagesCount;

		private ViewPager viewPager;

		private ViewGroup buttonsPanel;

		/**
		 * Stays -1 until the first onPageSelected; onPageSelected reads a negative value as button
		 * 0.
		 */
		private int pageIndex = -1;

		public PagesManager(FragmentManager fm, ViewPager viewPager, ViewGroup buttonsPanel) {
			super(fm);

			this.languages = getResources().getString(R.string.commons_welcome_activity_languages);

			this.pagesCount = getResources().getInteger(R.integer.commons_welcome_activity_pages) + 1;
			// Associate viewpager to pages manager
			this.viewPager = viewPager;
			this.buttonsPanel = buttonsPanel;
			viewPager.setAdapter(this);
			viewPager.setOnPageChangeListener(this);
			// Associate buttons to pages manager
			for (int j = 0, childrenCount = buttonsPanel.getChildCount(); j < childrenCount; j++) {
				// Only the first pagesCount - 1 children, one per HTML page, get click listeners;
				// any further buttons are hidden, so the wait page has no button.
				if (j < (pagesCount - 1)) {
					buttonsPanel.getChildAt(j).setOnClickListener(this);
				} else {
					buttonsPanel.getChildAt(j).setVisibility(View.GONE);
				}
			}
		}

		@Override
		public Fragment getItem(int index) {
			Fragment fragment;
			if (index == (pagesCount - 1)) {
				fragment = new LastPageFragment();
			} else {
				// The page number is index + 1 after a literal "welcome_0", so index 0 loads
				// welcome_01.html from the language directory.
				String url = TApplication.getAssetHtmlDirectory(languages) + "welcome_0" + (index + 1) + ".html";
				TApplication.info("Create fragment for page #" + index + " => " + url);
				fragment = PageFragment.createInstance(url);

			}
			return fragment;
		}

		@Override
		public int getCount() {
			return pagesCount;
		}

		@Override
		public void onClick(View v) {
			// A button's position in the panel is the page it opens; a view that is not a child
			// gives -1 and is ignored.
			int index = buttonsPanel.indexOfChild(v);
			if (index >= 0) {
				viewPager.setCurrentItem(index);
			}
		}

		public void setPageSelected(int position) {
			viewPager.setCurrentItem(position);
		}

		@Override
		public void onPageScrollStateChanged(int position) {
			// Nothing to do
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			// Nothing to do
		}

		@Override
		public void onPageSelected(int position) {

			// The selected look moves by swapping drawables: the previous button (button 0 before
			// any selection) gives its image to the new button and takes the new button's image,
			// so the selected image follows the current page.
			@SuppressWarnings("deprecation")
			Drawable imageSelected = ((ImageView) buttonsPanel.getChildAt(pageIndex < 0 ? 0 : pageIndex)).getDrawable();
			@SuppressWarnings("deprecation")
			Drawable imageUnselected = ((ImageView) buttonsPanel.getChildAt(position)).getDrawable();
			((ImageView) buttonsPanel.getChildAt(pageIndex < 0 ? 0 : pageIndex)).setImageDrawable(imageUnselected);
			((ImageView) buttonsPanel.getChildAt(position)).setImageDrawable(imageSelected);

			/* Swiping information */
			pageIndex = position;
			// The distance from the end picks the hint: 1 is the wait page, 2 is the last HTML
			// page, anything larger means more pages follow. With 4 pages, position 2 gives 2 and
			// the swipe_start text.
			switch (pagesCount - pageIndex) {
			case 1:
				info.setText("");
				// While the backup is still running this returns false and nothing happens;
				// onTaskFinished calls executeFinish again later.
				executeFinish();
				break;

			case 2:
				info.setText(R.string.commons_welcome_activity_swipe_start);
				break;
			default:
				info.setText(R.string.commons_welcome_activity_swipe_more);

			}
		}

		/**
		 * With 4 pages this is true only for index 3, the wait page; executeFinish needs it.
		 */
		public boolean isLastPageSelected() {
			return (pageIndex == (pagesCount - 1));
		}
	}

	/**
	 * HTML page fragment
	 */
	public static class PageFragment extends Fragment {

		private static final String ARG_URL = "url";

		/**
		 * The URL goes into the arguments bundle so that the FragmentManager can recreate the
		 * fragment with its page.
		 */
		static public PageFragment createInstance(String url) {
			Bundle args = new Bundle();
			args.putString(ARG_URL, url);
			PageFragment fragment = new PageFragment();
			fragment.setArguments(args);
			return fragment;
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			String url = super.getArguments().getString(ARG_URL);
			// Each view creation builds a new WebView that loads the URL directly.
			WebView webView = new WebView(super.getActivity());
			webView.loadUrl(url);
			TApplication.info("Create page " + url);
			return webView;
		}

	}

	/**
	 * Last page fragment
	 */
	public static class LastPageFragment extends Fragment {

		@Override
		public void onAttach(Activity activity) {
			super.onAttach(activity);
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View view = inflater.inflate(R.layout.commons_welcome_wait, container, false);
			// The cast needs the host activity to be WelcomeActivity; the wait view is hidden only
			// if the backup was already done when the view is created, and it is not updated
			// afterwards.
			if (((WelcomeActivity) super.getActivity()).backupFinished) {
				view.setVisibility(View.INVISIBLE);
			}
			return view;
		}
	}

	// --- Pages management -------------------------------------------------------------------------------------------
	private PagesManager pagesManager;

	/**
	 * True once the backup is done or no task exists; set from the intent extra, saved state,
	 * onResume and the task callbacks.
	 */
	private boolean backupFinished;

	/**
	 * Hint text below the pager, changed by onPageSelected on every page change.
	 */
	private TextView info;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Define layout
		super.setContentView(R.layout.commons_welcome_activity);
		ViewPager mViewPager = (ViewPager) super.findViewById(R.id.activity_welcome_pager);
		ViewGroup buttonsPanel = (ViewGroup) super.findViewById(R.id.activity_welcome_buttons);
		this.info = (TextView) super.findViewById(R.id.activity_welcome_info);

		// Its constructor attaches itself to the pager as adapter and page listener before the
		// first page is selected below.
		this.pagesManager = new PagesManager(getSupportFragmentManager(), mViewPager, buttonsPanel);

		/* Get backup finish information */
		Intent params = super.getIntent();
		if (params != null) {
			this.backupFinished = params.getBooleanExtra(PARAM_BACKUP_FINISHED, false);
		}

		/* Get activity status */
		if (savedInstanceState != null) {
			this.pagesManager.setPageSelected(savedInstanceState.getInt(PARAM_PAGE_INDEX, 0));
			this.backupFinished = savedInstanceState.getBoolean(PARAM_BACKUP_FINISHED, false);
		} else {
			this.pagesManager.setPageSelected(0);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registers this activity with ActivityTaskManager, paired with onActivityPause in
		// onPause, around the task execution below.
		ActivityTaskManager.getInstance().onActivityResume(this);
		if (!backupFinished) {
			// Runs on each resume until the backup is done; a null task means there is nothing to
			// back up, so backupFinished is set at once.
			BackupTask task = ((TApplication) super.getApplication()).createBackupTask();
			if (task != null) {
				task.setContext(this);
				ActivityTaskManager.getInstance().execute(TASK_BACKUP, task);
			} else {
				this.backupFinished = true;
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		ActivityTaskManager.getInstance().onActivityPause();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean consumed = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Back steps to the previous page; on page 0, or before any page is selected, the
			// missing break falls through to the default key handling.
			if (pagesManager.pageIndex > 0) {
				this.pagesManager.setPageSelected(this.pagesManager.pageIndex - 1);
				consumed = true;
				break;
			}

		default:
			consumed = super.onKeyDown(keyCode, event);
			break;
		}
		return consumed;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves -1 if no page has ever been selected.
		outState.putInt(PARAM_PAGE_INDEX, pagesManager.pageIndex);
		outState.putBoolean(PARAM_BACKUP_FINISHED, this.backupFinished);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		this.pagesManager.setPageSelected(savedInstanceState.getInt(PARAM_PAGE_INDEX, 0));
		this.backupFinished = savedInstanceState.getBoolean(PARAM_BACKUP_FINISHED, false);
	}

	private boolean executeFinish() {
		// Both conditions must hold, whichever caller arrives first just returns false.
		if (pagesManager.isLastPageSelected() && backupFinished) {
			SharedPreferences props = PreferenceManager.getDefaultSharedPreferences(this);
			int versionCode = ((TApplication) super.getApplication()).getVersionCode();
			// Storing the current version code makes showWelcomeActivity return false until the
			// version code changes.
			props.edit().putInt(KEY_LAST_VERSION_CODE, versionCode).commit();
			String mainActivityClassName = null;
			if (super.getIntent() != null) {
				mainActivityClassName = super.getIntent().getStringExtra(PARAM_MAIN_ACTIVITY);
			}
			if (mainActivityClassName != null) {
				try {
					Intent intent = new Intent(this, Class.forName(mainActivityClassName));
					super.startActivity(intent);
				} catch (Throwable ex) {
					// Any Throwable, such as an unknown class name, is only logged; the welcome
					// activity still finishes below.
					TApplication.error("Error while launching main activity " + mainActivityClassName, ex);
				}
			}
			super.finish();
			return true;
		}
		return false;
	}

	@Override
	public void onTaskStarted(int taskId, ActivityTaskManager.Task task) {
		switch (taskId) {
		case TASK_BACKUP:
			// Keeps backupFinished false while the task is active so executeFinish waits for it.
			this.backupFinished = false;
			TApplication.info("Backup thread started");
			break;
		}
	}

	@Override
	public void onTaskRunning(int taskId, ActivityTaskManager.Task task) {
		switch (taskId) {
		case TASK_BACKUP:
			this.backupFinished = false;
			TApplication.info("Backup thread running");
			break;
		}
	}

	@Override
	public void onTaskFinished(int taskId, ActivityTaskManager.Task task, Throwable ex) {
		switch (taskId) {
		case TASK_BACKUP:
			this.backupFinished = true;
			// Test if an error message has been associated to the task
			BackupTask backupTask = (BackupTask) task;
			String errorMessage = backupTask.getErrorMessage();
			if (errorMessage != null) {
				Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
			} else {
				TApplication.info("Backup thread finished");
			}
			// Completes at once if the user is already on the wait page; otherwise reaching that
			// page will.
			executeFinish();
			break;
		}
	}

}
