/*
 * Drives the welcome pager and the licence agreement dialog under Robolectric, checking what each
 * static show method returns and what it leaves behind. The first test starts from a plain
 * activity, follows the intent it started into a WelcomeActivity, pages through to the extra last
 * page, and checks that the caller is started again and that a second call returns false. The
 * agreement tests click a dialog button, then idle the main looper so the click handler runs, and
 * read the stored preference. Robolectric gives each test a fresh application and fresh
 * preferences, so the once-only checks hold within a single test.
 */
package com.milerio.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.milerio.android.commons.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The welcome pages shown once per version, and the licence agreement accepted once. */
@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {

	@Test
	public void welcomePagesRunOncePerVersionAndReturnToTheCaller() throws Exception {
		Activity main = Robolectric.buildActivity(Activity.class).setup().get();
		// True means the welcome pages are due: the caller is finishing, and the intent it started
		// is reused below to build the welcome activity.
		assertTrue(WelcomeActivity.showWelcomeActivity(main));
		assertTrue(main.isFinishing());
		Intent intent = shadowOf(main).getNextStartedActivity();

		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, intent).setup().get();
		ViewPager pager = (ViewPager) welcome.findViewById(R.id.activity_welcome_pager);
		TextView info = (TextView) welcome.findViewById(R.id.activity_welcome_info);
		int pages = welcome.getResources().getInteger(R.integer.commons_welcome_activity_pages);
		// The adapter holds one page more than the configured count, and moving to that extra page
		// finishes the activity; with pages = 3 the adapter has 4 items, indices 0 to 3.
		assertEquals(pages + 1, pager.getAdapter().getCount());
		assertEquals(welcome.getString(R.string.commons_welcome_activity_swipe_more), info.getText().toString());
		// Each numbered English page must exist in the assets, since open throws for a missing
		// one; page 2 opens html-en/welcome_02.html.
		for (int page = 1; page <= pages; page++) {
			welcome.getAssets().open("html-en/welcome_0" + page + ".html").close();
		}
		// Pages before the last real one still show the swipe-more hint.
		pager.setCurrentItem(1);
		assertEquals(welcome.getString(R.string.commons_welcome_activity_swipe_more), info.getText().toString());

		// Index pages - 1 is the last real page: the hint changes to the swipe-to-start text, but
		// the activity keeps running.
		pager.setCurrentItem(pages - 1);
		assertEquals(welcome.getString(R.string.commons_welcome_activity_swipe_start), info.getText().toString());
		assertFalse(welcome.isFinishing());
		pager.setCurrentItem(pages);
		// Runs the work the page change queued on the main looper, so the finish and the next
		// started activity are visible.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(welcome.isFinishing());
		// Leaving the extra page starts the caller's class again.
		assertEquals(main.getClass().getName(), shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());

		Activity next = Robolectric.buildActivity(Activity.class).setup().get();
		// Within the same test the pages have already run for this version, so a new activity gets
		// false.
		assertFalse(WelcomeActivity.showWelcomeActivity(next));
	}

	@Test
	public void agreementAcceptedIsStoredAndNotAskedAgain() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		long before = System.currentTimeMillis();
		// Nothing has been accepted yet, so the dialog shows and true is returned. The time is
		// taken first so the stored acceptance time can be compared against it.
		assertTrue(DlgLicenseAgreement.showDialog(activity));
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(activity.getString(R.string.commons_agreement_title), shadowOf(dialog).getTitle().toString());
		// The positive click, once the looper is idled, stores the acceptance time in milliseconds
		// under MILERIO.agreement in the default shared preferences.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		long accepted = PreferenceManager.getDefaultSharedPreferences(activity).getLong("MILERIO.agreement", -1);
		// -1 is the default for a missing key, so this also proves the key was written.
		assertTrue(accepted >= before);
		// Once accepted, the dialog is not shown again and the activity is not finished.
		assertFalse(DlgLicenseAgreement.showDialog(activity));
		assertFalse(activity.isFinishing());
	}

	@Test
	public void agreementDeclinedLeaves() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		assertTrue(DlgLicenseAgreement.showDialog(activity));
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Declining finishes the activity that showed the dialog.
		assertTrue(activity.isFinishing());
		// Nothing was stored, so a new activity is asked again.
		assertTrue(DlgLicenseAgreement.showDialog(Robolectric.buildActivity(Activity.class).setup().get()));
	}
}
