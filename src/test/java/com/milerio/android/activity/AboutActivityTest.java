/*
 * Drives the about screens through Robolectric. A settings activity is built and its version entry
 * clicked. The intent that click starts is fed into a new AboutActivity, and the HTML its WebView
 * last received is checked. The Credits and Done buttons, the version dialog and a help activity
 * are then exercised the same way. Each started intent is taken from the shadow of the activity
 * that started it, so every click is followed by reading that intent before the next one.
 */
package com.milerio.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.milerio.android.TApplication;
import com.milerio.android.commons.R;
import com.milerio.android.preference.PreferencesFilterCommon;
import com.milerio.datareader.android.getblue.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** About box (HTML page and version dialog), Credits and a help page, opened from the settings. */
@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

	/**
	 * Empty subclass so that AbstractHelpActivity, which cannot be built itself, can be created
	 * and driven by Robolectric.
	 */
	public static class Help extends AbstractHelpActivity {
	}

	/**
	 * Nothing is rendered in the test, so the page is read as the data of the WebView's latest
	 * loadDataWithBaseURL call, kept by its shadow.
	 */
	private static String page(android.app.Activity activity, int webViewId) {
		return shadowOf((WebView) activity.findViewById(webViewId)).getLastLoadDataWithBaseURL().data;
	}

	@Test
	public void versionEntryOpensAboutPageAndCredits() {
		CommonPreferences prefs = Robolectric.buildActivity(Preferences.class).setup().get();
		// The version preference must start AboutActivity; the intent it started is reused so the
		// new activity gets exactly its extras.
		prefs.onPreferenceClick(prefs.findPreference(PreferencesFilterCommon.PREF_COMMON_VERSION));
		Intent about = shadowOf(prefs).getNextStartedActivity();
		assertEquals(AboutActivity.class.getName(), about.getComponent().getClassName());

		AboutActivity activity = Robolectric.buildActivity(AboutActivity.class, about).setup().get();
		String html = page(activity, R.id.commons_about_contents);
		String version = ((TApplication) RuntimeEnvironment.getApplication()).getVersionExtended();
		// The page must hold the version text filled with the extended version and the years text,
		// and no "%%" may be left in it.
		assertTrue(html, html.contains(activity.getString(R.string.commons_version_text, version)));
		assertTrue(html, html.contains(activity.getString(R.string.commons_version_years)));
		// Credits is opened from the About screen and shown in the same contents WebView, but its
		// own Credits button is hidden.
		assertFalse(html, html.contains("%%"));

		activity.findViewById(R.id.commons_about_btn_credits).performClick();
		Intent credits = shadowOf(activity).getNextStartedActivity();
		assertEquals(CreditsActivity.class.getName(), credits.getComponent().getClassName());
		CreditsActivity creditsActivity = Robolectric.buildActivity(CreditsActivity.class, credits).setup().get();
		assertTrue(page(creditsActivity, R.id.commons_about_contents).contains("<h1>Credits</h1>"));
		assertEquals(View.GONE, creditsActivity.findViewById(R.id.commons_about_btn_credits).getVisibility());

		// Done only has to finish the About screen.
		activity.findViewById(R.id.commons_about_btn_done).performClick();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void versionDialogShowsVersionAndCopyright() {
		CommonPreferences prefs = Robolectric.buildActivity(Preferences.class).setup().get();
		// Shown before the lookups, because an AlertDialog builds its content views only when it
		// is first shown.
		AlertDialog dialog = (AlertDialog) prefs.createAboutDialog();
		dialog.show();
		String version = ((TApplication) prefs.getApplication()).getVersionExtended();
		assertEquals(prefs.getString(R.string.commons_version_text, version),
				((TextView) dialog.findViewById(R.id.commons_version_text)).getText().toString());
		assertEquals(prefs.getString(R.string.commons_version_copyright, prefs.getString(R.string.commons_version_years)),
				((TextView) dialog.findViewById(R.id.commons_version_copyright)).getText().toString());
	}

	@Test
	public void helpShowsIndexOrTheRequestedPage() {
		// Without an extra the help activity shows its index page.
		Help help = Robolectric.buildActivity(Help.class).setup().get();
		assertTrue(page(help, R.id.commons_help_contents).contains("<h1>Help</h1>"));

		Intent intent = new Intent(RuntimeEnvironment.getApplication(), Help.class)
				.putExtra(AbstractHelpActivity.PARAM_PAGE_NAME_REQUESTED, AbstractHelpActivity.HTML_WHATS_NEW);
		Help whatsNew = Robolectric.buildActivity(Help.class, intent).setup().get();
		assertTrue(page(whatsNew, R.id.commons_help_contents).contains("<h1>What is new</h1>"));
		whatsNew.findViewById(R.id.commons_help_btn_done).performClick();
		assertTrue(whatsNew.isFinishing());
	}
}
