/*
 * Drives the keyboard's setup wizard under Robolectric in both of its forms. In the step form,
 * each Next click starts a fresh SetupWizard; the test takes that intent from the application's
 * started-activity queue and builds the next step from it. In the HTML form, a pager of pages is
 * rebuilt from saved state. A @Before hook makes the input method settings intent resolvable, and
 * an @After hook resets KeyboardRun, so each test begins from the same device and keyboard state.
 * Helpers read a step's title, find the step's first EditText and find the WebView that shows a
 * given page.
 */
package com.milerio.android.barcodekbd.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.milerio.android.TApplication;
import com.milerio.android.barcodekbd.BarcodeKeyboardTestRunner;
import com.milerio.android.barcodekbd.KeyboardRun;
import com.milerio.android.barcodekbd.R;
import com.milerio.android.license.LicenseInfo;

/** The setup wizard of the Barcode Keyboard, in its step form (the launcher) and its HTML form. */
@RunWith(BarcodeKeyboardTestRunner.class)
public class SetupWizardTest {

	/** The device's system settings, which show the input methods. */
	@Before
	public void systemSettings() {
		// A bare ResolveInfo that points at the settings package is enough for the shadow package
		// manager to answer the input method settings intent, which both tests below expect to see
		// started.
		ResolveInfo settings = new ResolveInfo();
		settings.activityInfo = new ActivityInfo();
		settings.activityInfo.packageName = "com.android.settings";
		settings.activityInfo.name = "com.android.settings.InputMethods";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.addResolveInfoForIntent(new Intent(Settings.ACTION_INPUT_METHOD_SETTINGS), settings);
	}

	@After
	public void reset() {
		KeyboardRun.reset();
	}

	/**
	 * setup() runs create, start and resume, so the returned wizard already shows its step; a null
	 * intent gives the first step, as the launcher would start it.
	 */
	private static SetupWizard step(Intent intent) {
		return Robolectric.buildActivity(SetupWizard.class, intent).setup().get();
	}

	private static String title(SetupWizard wizard) {
		return ((TextView) wizard.findViewById(R.id.commons_setup_wizard_title)).getText().toString();
	}

	@Test
	public void welcomeSettingsAndTryItSteps() {
		TApplication app = (TApplication) RuntimeEnvironment.getApplication();
		SetupWizard welcome = step(null);
		assertEquals(app.getString(R.string.setup_wizard_wellcome_title), title(welcome));
		welcome.findViewById(R.id.commons_setup_wizard_next).performClick();

		// The Next click leaves the open wizard unchanged: it starts another SetupWizard, and the
		// intent it used is taken from the queue to build that next step here.
		SetupWizard settings = step(shadowOf(app).getNextStartedActivity());
		assertEquals(app.getString(R.string.setup_wizard_kbd_settings_title), title(settings));
		ViewGroup content = settings.findViewById(R.id.commons_setup_wizard_content);
		// The button that opens the settings is the last child of the step content; clicking it
		// must start the input method settings action.
		content.getChildAt(content.getChildCount() - 1).performClick();
		assertEquals(Settings.ACTION_INPUT_METHOD_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
		settings.findViewById(R.id.commons_setup_wizard_next).performClick();

		SetupWizard tryIt = step(shadowOf(app).getNextStartedActivity());
		assertEquals(app.getString(R.string.setup_wizard_kbd_activate_title), title(tryIt));
		// field() fails the test when the try-it step has no EditText among its content's direct
		// children.
		EditText field = field(tryIt);
		field.setText("typed with the keyboard");
		tryIt.findViewById(R.id.commons_setup_wizard_next).performClick();
		// With ordinary text in the field, Next on the last step finishes the wizard.
		assertTrue(tryIt.isFinishing());
	}

	@Test
	public void licenceDataInTheFieldIsValidatedAndRefused() {
		TApplication app = (TApplication) RuntimeEnvironment.getApplication();
		// The "step" extra opens the wizard directly on its third step; counting from 0, the
		// welcome, settings and try-it steps are 0, 1 and 2.
		Intent intent = new Intent(app, SetupWizard.class).putExtra("step", 2);
		SetupWizard tryIt = step(intent);
		EditText field = field(tryIt);
		field.setText("#DADE#not-a-licence");
		tryIt.findViewById(R.id.commons_setup_wizard_next).performClick();
		// Lets the work started by the click finish before the field and the licence state are
		// checked.
		KeyboardRun.idle();
		// the data is handed on and leaves the field; the wizard stays open
		assertEquals("", field.getText().toString());
		assertTrue(!tryIt.isFinishing());
		assertNotEquals(LicenseInfo.LicenseState.VALID, app.getLicenseInfo().getState());

		field.setText("#DADE#LICENSE");
		tryIt.findViewById(R.id.commons_setup_wizard_next).performClick();
		// The text placed in the field after this second click must begin with the expected
		// prefix; the assertion message shows the whole text when it does not.
		assertTrue(field.getText().toString(), field.getText().toString().startsWith("No expiration set: "));
	}

	@Test
	public void htmlFormHasTheSameThreePages() {
		TApplication app = (TApplication) RuntimeEnvironment.getApplication();
		// Only this first activity's saved state is used; the wizard under test is built from it.
		ActivityController<FragmentSetupWizard> before = Robolectric.buildActivity(FragmentSetupWizard.class).setup();
		// the system ends the process in the background and builds the wizard again from its state
		Bundle state = new Bundle();
		before.saveInstanceState(state);
		FragmentSetupWizard wizard = Robolectric.buildActivity(FragmentSetupWizard.class).setup(state).get();
		ViewPager pager = wizard.findViewById(R.id.pager);
		// Three pages, matching the welcome, settings and try-it steps of the step form.
		assertEquals(3, pager.getAdapter().getCount());
		// the settings page's button leads to the input method settings
		pager.setCurrentItem(1);
		// Lets the pager create and load the page it moved to before its WebView is searched.
		KeyboardRun.idle();
		WebView page = webView(pager, 1);
		// Calls the page's WebViewClient directly with the link the settings button loads, so no
		// real page navigation is needed to reach the start of the settings activity.
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "file:///android_assets/openKeyboardSettings?");
		assertEquals(Settings.ACTION_INPUT_METHOD_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
	}

	/**
	 * The pager holds only the pages it has created, so each child is searched for a WebView whose
	 * last loaded HTML contains the page's title. Page 1 is matched by the settings title and any
	 * other number by the welcome title. Throws AssertionError when no child matches.
	 */
	private static WebView webView(ViewPager pager, int page) {
		for (int j = 0; j < pager.getChildCount(); j++) {
			View child = pager.getChildAt(j);
			WebView web = child.findViewById(R.id.webview);
			if (web != null && shadowOf(web).getLastLoadDataWithBaseURL().data.contains(
					pager.getContext().getString(page == 1 ? R.string.setup_wizard_kbd_settings_title : R.string.setup_wizard_wellcome_title))) {
				return web;
			}
		}
		throw new AssertionError("no page " + page);
	}

	/**
	 * Returns the first EditText among the content's direct children; one nested deeper is not
	 * found.
	 */
	private static EditText field(SetupWizard wizard) {
		ViewGroup content = wizard.findViewById(R.id.commons_setup_wizard_content);
		for (int j = 0; j < content.getChildCount(); j++) {
			if (content.getChildAt(j) instanceof EditText) {
				return (EditText) content.getChildAt(j);
			}
		}
		throw new AssertionError("no field");
	}
}
