/*
 * Follows a scan from the keyboard's scan key to text in another app's focused field, with the
 * scanner choices and the unlicensed demo in between. A keyboard service is created on a device
 * given a camera and bound to an EditText through doStartInput. Each press of the scan key is read
 * back as the next activity the application started. That intent builds the capture activity,
 * which the ZXing-side CameraScanTest helpers feed with drawn preview frames. Idling the main
 * looper then delivers the decoded text to the field. Static singletons are cleared before each
 * test, so configuration cannot leak between tests.
 */
package com.milerio.android.barcodekbd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;

import com.google.zxing.BarcodeFormat;
import com.milerio.android.barcodekbd.activity.BarcodeScannerWrapper;
import com.milerio.android.barcodekbd.activity.CameraKeyboardPreferences;
import com.milerio.android.barcodekbd.activity.CaptureActivity;
import com.milerio.android.barcodekbd.activity.CapturePortraitActivity;
import com.milerio.android.barcodekbd.activity.DemoJammerActivity;
import com.milerio.android.barcodekbd.activity.ProgressTask;
import com.milerio.zxing.client.android.CameraScannerList;
import com.milerio.zxing.client.android.ZxingConfiguration;
import com.milerio.zxing.client.android.activity.CameraScannerInternalActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Camera scan into the focused field, from the Barcode Keyboard's scan key: the internal scanner
 * reads preview frames that ZXing's writer drew and the keyboard types the text; unlicensed, the
 * demo comes before some scans.
 */
@RunWith(BarcodeKeyboardTestRunner.class)
@Config(qualifiers = "land")
public class CameraScanTest {

	/**
	 * Key code whose onKey handling starts a scanner activity.
	 */
	private static final int KEY_SCAN = -103;

	/**
	 * With the default scanner choice, the scan key starts CaptureActivity.
	 */
	private static Intent pressScanKey(CameraKeyboard keyboard) {
		return pressScanKey(keyboard, CaptureActivity.class);
	}

	private static Intent pressScanKey(CameraKeyboard keyboard, Class<?> expected) {
		// The key codes array is passed as null. The started intent is read from the application's
		// shadow, where the service's activity starts are recorded.
		keyboard.onKey(KEY_SCAN, null);
		Intent started = shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// Fails unless the class matches, so each call checks which scanner the current settings
		// choose.
		assertEquals(expected.getName(), started.getComponent().getClassName());
		return started;
	}

	@Before
	public void resetSingletons() {
		// The app keeps these for its lifetime; each test has a new application.
		ReflectionHelpers.setStaticField(ZxingConfiguration.class, "s_instance", null);
		ReflectionHelpers.setStaticField(CameraScannerList.class, "s_this", null);
		ReflectionHelpers.setStaticField(CameraConfiguration.class, "s_instance", null);
	}

	/** The device's camera. */
	private static void addCamera() throws Exception {
		// A camera is added only when the camera2 service lists none. Tests that call this twice,
		// directly and through startKeyboard, therefore never add a second camera with the same
		// id.
		android.hardware.camera2.CameraManager cameras = (android.hardware.camera2.CameraManager) RuntimeEnvironment
				.getApplication().getSystemService(Context.CAMERA_SERVICE);
		if (cameras.getCameraIdList().length == 0) {
			shadowOf(cameras).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
		}
	}

	/** The keyboard as Android starts it on a device with a camera. */
	private static CameraKeyboard startKeyboard() throws Exception {
		// The camera exists before create, so the service is created on a device that has one.
		addCamera();
		return Robolectric.buildService(CameraKeyboard.class).create().get();
	}

	/** A field of another app, focused with the keyboard as its input method. */
	private static EditText focusedField(CameraKeyboard keyboard) {
		// A plain activity hosts the field so it belongs to a window.
		Activity editorHost = Robolectric.buildActivity(Activity.class).setup().get();
		EditText field = new EditText(editorHost);
		// The same id goes into the EditorInfo's fieldId below; any valid id works.
		field.setId(7);
		editorHost.setContentView(field);
		EditorInfo editorInfo = new EditorInfo();
		editorInfo.packageName = "com.example.form";
		editorInfo.fieldId = field.getId();
		// The EditText fills the EditorInfo and returns its connection. doStartInput, called by
		// reflection with restarting set to false, binds the keyboard to it, so the keyboard's
		// output lands in this field.
		InputConnection connection = field.onCreateInputConnection(editorInfo);
		ReflectionHelpers.callInstanceMethod(keyboard, "doStartInput",
				ClassParameter.from(InputConnection.class, connection), ClassParameter.from(EditorInfo.class, editorInfo),
				ClassParameter.from(boolean.class, false));
		return field;
	}

	@Test
	public void scanKeyTypesQrAndCode128IntoTheFocusedFieldWithTheDemoOnSomeScans() throws Exception {
		CameraKeyboard keyboard = startKeyboard();
		EditText field = focusedField(keyboard);
		// Three scans in two formats. The field accumulates the results, so after the second scan
		// it holds QR-4711C128-0815.
		String[] texts = { "QR-4711", "C128-0815", "QR-THIRD" };
		BarcodeFormat[] formats = { BarcodeFormat.QR_CODE, BarcodeFormat.CODE_128, BarcodeFormat.QR_CODE };
		StringBuilder typed = new StringBuilder();
		for (int i = 0; i < texts.length; i++) {
			Intent started = pressScanKey(keyboard);
			// The default here is true, so a missing demo extra also fails the check.
			assertFalse("no demo on the first scans", started.getBooleanExtra("demo", true));
			Activity scanner = Robolectric.buildActivity(CaptureActivity.class, started).setup().get();
			// surfaceCreated gives the camera the scanner opened, frame draws the text as a
			// barcode of the given format sized for that camera's preview, and feed hands the
			// frame to the preview callback. A successful decode finishes the scanner.
			Camera camera = com.milerio.zxing.client.android.activity.CameraScanTest.surfaceCreated(scanner);
			com.milerio.zxing.client.android.activity.CameraScanTest.feed(camera,
					com.milerio.zxing.client.android.activity.CameraScanTest.frame(camera, formats[i], texts[i]));
			assertTrue(scanner.isFinishing());
			// Idling delivers the result to the keyboard, which appends it to the field.
			shadowOf(Looper.getMainLooper()).idle();
			typed.append(texts[i]);
			assertEquals(typed.toString(), field.getText().toString());
		}

		// Unlicensed: the 4th or the 5th scan starts with the demo wait (cut short here), and nothing is
		// read before Continue.
		Intent demo = pressScanKey(keyboard);
		// A second press is made only when the first lacks the demo extra.
		if (!demo.getBooleanExtra("demo", false)) {
			demo = pressScanKey(keyboard);
		}
		assertTrue(demo.getBooleanExtra("demo", false));
		// A wait time of 0 replaces the demo's wait, so the test does not sleep through it.
		demo.putExtra(DemoJammerActivity.PARAM_WAITTIME, 0);
		Activity scanner = Robolectric.buildActivity(CaptureActivity.class, demo).setup().get();
		// The first dialog shown is the ProgressTask of the demo wait.
		assertTrue(ShadowDialog.getShownDialogs().get(0) instanceof ProgressTask);
		Camera camera = com.milerio.zxing.client.android.activity.CameraScanTest.surfaceCreated(scanner);
		// While the demo runs, the scanner has set no preview callback, so no frame could be
		// decoded yet.
		assertNull("no frame asked for during the demo", ReflectionHelpers.getField(shadowOf(camera), "previewCallback"));
		// Continue is the positive button. After it the scanner asks for frames, and the next fed
		// frame is typed after the earlier texts.
		awaitBuyDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		com.milerio.zxing.client.android.activity.CameraScanTest.feed(camera,
				com.milerio.zxing.client.android.activity.CameraScanTest.frame(camera, BarcodeFormat.QR_CODE, "AFTER-DEMO"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(typed + "AFTER-DEMO", field.getText().toString());
	}

	/** The Continue/Buy dialog that follows the demo wait. */
	private static AlertDialog awaitBuyDialog() throws InterruptedException {
		// Polls for up to 5000 ms, sleeping 10 ms and idling the main looper each round, until the
		// latest dialog is an AlertDialog and not the ProgressTask. On timeout the latest dialog
		// is returned as it is.
		long end = System.currentTimeMillis() + 5000;
		while (!(ShadowDialog.getLatestDialog() instanceof AlertDialog && !(ShadowDialog.getLatestDialog() instanceof ProgressTask))
				&& System.currentTimeMillis() < end) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	@Test
	public void demoBuyOpensTheStore() throws Exception {
		// Builds the scanner directly with the demo extra and no wait; the keyboard plays no part.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CaptureActivity.class);
		intent.putExtra("demo", true);
		intent.putExtra(DemoJammerActivity.PARAM_WAITTIME, 0);
		Activity scanner = Robolectric.buildActivity(CaptureActivity.class, intent).setup().get();
		// Buy is the neutral button: it finishes the scanner and starts an ACTION_VIEW intent.
		awaitBuyDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(scanner.isFinishing());
		assertEquals(Intent.ACTION_VIEW, shadowOf(scanner).getNextStartedActivity().getAction());
	}

	@Test
	public void scannerChoiceDecidesWhatTheScanKeyStarts() throws Exception {
		// Keyboard settings: the internal scanners in the list; portrait chosen; its advanced settings open.
		addCamera();
		CameraKeyboardPreferences settings = Robolectric.buildActivity(CameraKeyboardPreferences.class).setup().get();
		ListPreference choice = (ListPreference) settings.findPreference("ZXING_CAMERA_SCANNER");
		// Only the three internal scanner values are offered, because no app answering the SCAN
		// action is registered yet.
		assertEquals("[$landscape, $portrait, $system]", java.util.Arrays.toString(choice.getEntryValues()));
		// The change listener must accept the value. setValue then stores it the way a user's
		// choice would.
		assertTrue(choice.getOnPreferenceChangeListener().onPreferenceChange(choice, "$portrait"));
		choice.setValue("$portrait");
		// The advanced entry opens the internal scanner's own settings activity.
		settings.findPreference("ZXING_CAMERA_SCANNER_ADVANCED").performClick(settings.getPreferenceScreen());
		assertEquals(CameraScannerInternalActivity.class.getName(),
				shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
		// A new keyboard started after the choice opens the portrait capture activity from its
		// scan key.
		pressScanKey(startKeyboard(), CapturePortraitActivity.class);

		// An installed app that answers the SCAN intent is reached through the wrapper.
		chooseScannerApp();
		// Once an app is chosen, the scan key starts the wrapper rather than the app itself.
		pressScanKey(startKeyboard(), BarcodeScannerWrapper.class);
	}

	/** An installed app that answers the SCAN intent, chosen in the keyboard settings. */
	private void chooseScannerApp() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		ResolveInfo app = new ResolveInfo();
		app.activityInfo = new ActivityInfo();
		app.activityInfo.packageName = "com.example.scanner";
		app.activityInfo.name = "com.example.scanner.Scan";
		app.activityInfo.exported = true;
		app.nonLocalizedLabel = "Example scanner";
		// From here the package manager resolves the SCAN action to this exported activity.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.addResolveInfoForIntent(new Intent("com.google.zxing.client.android.SCAN"), app);
		// Clears the singletons again, so the scanner list is created anew and its reload can find
		// the app just registered.
		resetSingletons();
		CameraScannerList.create(RuntimeEnvironment.getApplication()).reloadExternalScanners(true);
		// The choice is stored as the package and the activity class joined by @.
		prefs.edit().putString("ZXING_CAMERA_SCANNER", "com.example.scanner@com.example.scanner.Scan").commit();
	}

	@Test
	public void demoScanThroughAnAppReturnsToTheWrapper() throws Exception {
		chooseScannerApp();
		// Unlicensed, the demo before a scan through the app: Continue starts the app, whose result comes
		// back to the wrapper, which types it.
		addCamera();
		// The controller is kept, not only the service, so the finally block can destroy it.
		ServiceController<CameraKeyboard> keyboard = Robolectric.buildService(CameraKeyboard.class).create();
		try {
			EditText field = focusedField(keyboard.get());
			// The wrapper's intent gets the demo extra and no wait, so the demo comes before the
			// app is started.
			Intent demo = pressScanKey(keyboard.get(), BarcodeScannerWrapper.class).putExtra("demo", true)
					.putExtra(DemoJammerActivity.PARAM_WAITTIME, 0);
			ActivityController<BarcodeScannerWrapper> wrapper = Robolectric.buildActivity(BarcodeScannerWrapper.class, demo).setup();
			awaitBuyDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			// After Continue the wrapper stays open and starts the app for a result.
			assertFalse(wrapper.get().isFinishing());
			Intent scan = shadowOf(wrapper.get()).getNextStartedActivityForResult().intent;
			// The app answers with its text in SCAN_RESULT, and the wrapper finishes on it.
			shadowOf(wrapper.get()).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "APP-4711"));
			assertTrue(wrapper.get().isFinishing());
			// The field is checked only after the wrapper's teardown and an idle of the main
			// looper.
			wrapper.pause().stop().destroy();
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals("APP-4711", field.getText().toString());
		} finally {
			// its receiver would stay in the process-wide LocalBroadcastManager and type in later tests
			keyboard.destroy();
		}
	}

	@Test
	public void internalScannerSettingsReachTheScanner() {
		CameraScannerInternalActivity settings = Robolectric.buildActivity(CameraScannerInternalActivity.class).setup()
				.get();
		CheckBoxPreference silent = (CheckBoxPreference) settings.findPreference("ZXING_SILENT_SCAN");
		// Checking silent scan writes false to the scanner's beep key. The default of true makes a
		// missing key fail as well.
		silent.performClick(settings.getPreferenceScreen());
		assertFalse("no beep", PreferenceManager.getDefaultSharedPreferences(settings).getBoolean("preferences_play_beep", true));
		CheckBoxPreference autoFocus = (CheckBoxPreference) settings.findPreference("ZXING_AUTO_FOCUS_ENABLED");
		// Turning auto focus off disables the delay setting and writes false to the scanner's own
		// auto-focus key.
		autoFocus.performClick(settings.getPreferenceScreen());
		assertFalse(settings.findPreference("ZXING_AUTO_FOCUS_DELAY").isEnabled());
		assertFalse(PreferenceManager.getDefaultSharedPreferences(settings).getBoolean("preferences_auto_focus", true));
	}
}
