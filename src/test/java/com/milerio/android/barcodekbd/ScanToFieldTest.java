/*
 * Drives the real CameraKeyboard through KeyboardRun: data modifier rules saved in
 * CameraConfiguration shape a broadcast barcode, committed as text or sent as key events,
 * according to the editor's package. Unlicensed demo handling is checked for the camera scan key,
 * which flags one started scanner as a demo, and for a Gladius 5 scanner reading through a fake
 * serial service, where one press opens DemoJammerActivity. The jammer's zero-wait dialog is
 * polled because its wait ends on a worker thread. KeyboardRun.reset after each test unbinds the
 * IMEs and drops singletons so saved rules and scanner settings stay with their test.
 */
package com.milerio.android.barcodekbd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDialog;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ScanSerialManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.GpioManager;
import android.hardware.camera2.CameraManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.text.format.DateFormat;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;

import com.milerio.android.barcodekbd.activity.DemoJammerActivity;
import com.milerio.android.barcodekbd.preference.PreferencesFilterBarcodeKeyboard;

/**
 * A scanned text typed into the focused field through the data modifier of the editor's package, and the demo
 * behaviour of scans while unlicensed (the tests run without a licence).
 */
@RunWith(BarcodeKeyboardTestRunner.class)
public class ScanToFieldTest {

	@After
	public void unbind() {
		KeyboardRun.reset();
	}


	/**
	 * The package name is passed as both arguments to add; keystrokes true makes the scan go out
	 * as key events, which show up in run.keys, false commits it as text.
	 */
	private static void rule(DataModifierList list, String packageName, String rule, boolean keystrokes) {
		DataModifier modifier = list.add(packageName, packageName);
		modifier.setDataModifier(rule);
		modifier.setSendDataAsKeystrokes(keystrokes);
	}

	/**
	 * Field text and recorded key codes are cleared first so each scan's assertions see only its
	 * own output; the package given to edit selects the rule, and idle runs the work the broadcast
	 * queued.
	 */
	private static KeyboardRun scan(KeyboardRun run, int imeOptions, String packageName, String barcode) throws Exception {
		run.field.setText("");
		run.keys.clear();
		run.edit(InputType.TYPE_CLASS_TEXT, imeOptions, packageName);
		CameraKeyboard.BarcodeScannerIntentFilter.sendBarCodeEvent(RuntimeEnvironment.getApplication(), barcode, false);
		KeyboardRun.idle();
		return run;
	}

	@Test
	public void scannedTextFollowsTheRuleOfTheEditorsPackage() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// Rules are saved before the KeyboardRun exists, so the IME finds them when it starts.
		DataModifierList list = new CameraConfiguration(context).getDataModifierList();
		rule(list, "com.example.shop", "[${INPUT}]${TAB}${NOW}${CONFIRM}", false);
		rule(list, "com.example.keys", "${INPUT}${TAB}${ENTER}", true);
		list.save();
		KeyboardRun run = new KeyboardRun(CameraKeyboard.class);
		// edit copies field.getId() into info.fieldId; this gives it a generated id instead of
		// View.NO_ID.
		run.field.setId(View.generateViewId());
		// A one-element array lets the lambda record the action; -1 means no editor action ran.
		final int[] action = { -1 };
		run.field.setOnEditorActionListener((v, actionId, event) -> {
			action[0] = actionId;
			return true;
		});

		// committed text; ${CONFIRM} runs the editor's action
		scan(run, EditorInfo.IME_ACTION_SEARCH, "com.example.shop", "4711");
		// Only the date of ${NOW} and the space after it are compared; whatever follows the space
		// is not checked.
		String today = DateFormat.getDateFormat(context).format(new Date());
		assertTrue(run.text(), run.text().startsWith("[4711]\t" + today + " "));
		assertEquals(EditorInfo.IME_ACTION_SEARCH, action[0]);

		// keystrokes
		scan(run, 0, "com.example.keys", "ab1");
		// The connection KeyboardRun wraps records codes on ACTION_DOWN only, so each key appears
		// once; tab and enter add no characters, leaving the field at "ab1".
		assertEquals(Arrays.asList(KeyEvent.KEYCODE_A, KeyEvent.KEYCODE_B, KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_TAB, KeyEvent.KEYCODE_ENTER),
				run.keys);
		assertEquals("ab1", run.text());

		// any other package: the default rule
		scan(run, 0, "com.example.other", "zz");
		// A package with no saved rule gets the default rule, which here types the barcode
		// unchanged.
		assertEquals("zz", run.text());
	}

	@Test
	public void unlicensedOneCameraScanInFourOrFiveIsADemo() throws Exception {
		CameraManager cameras = (CameraManager) RuntimeEnvironment.getApplication().getSystemService(Context.CAMERA_SERVICE);
		// With one camera registered, each tap of the special key must start an activity; without
		// one the keyboard only shows a no-camera toast.
		shadowOf(cameras).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
		KeyboardRun run = new KeyboardRun(CameraKeyboard.class).edit(InputType.TYPE_CLASS_TEXT, 0, "com.example");
		int demos = 0;
		for (int j = 0; j < 5; j++) {
			run.tap(LatinKeyboardCodes.SPECIAL);
			Intent scanner = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			assertNotNull(scanner);
			// A started scanner counts as a demo when its "demo" extra is true; exactly one of
			// five taps must be one.
			demos += scanner.getBooleanExtra("demo", false) ? 1 : 0;
		}
		assertEquals(1, demos);
	}

	/** The Gladius 5's serial scan service: the test is the scan engine that reads a barcode. */
	public static class SerialScanService extends ScanSerialManager {
		/**
		 * Plays the scan engine: each registered receiver gets a Message whose what is the value
		 * it registered with, carrying the text under "read_text".
		 */
		void read(String text) throws Exception {
			for (Map.Entry<IBinder, Integer> receiver : receivers.entrySet()) {
				Message message = Message.obtain(null, receiver.getValue());
				Bundle data = new Bundle();
				data.putString("read_text", text);
				message.setData(data);
				new Messenger(receiver.getKey()).send(message);
			}
		}
	}

	@Test
	public void gladiusScannerTypesItsSerialDataAndTheDemoInterrupts() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		SerialScanService serial = new SerialScanService();
		ShadowContextImpl device = Shadow.extract(app.getBaseContext());
		// The fake serial service and a GpioManager are installed on the base context before the
		// keyboard starts, so the Gladius 5 scanner chosen below can find them.
		device.setSystemService("scan_serial", serial);
		device.setSystemService("gpio", new GpioManager());
		// commit writes synchronously, so the scanner choice is stored before the IME reads it.
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString(PreferencesFilterBarcodeKeyboard.PREF_HARDSCANNER_NAME, HardwareScannerGladius5.NAME).commit();
		KeyboardRun run = new KeyboardRun(CameraKeyboard.class);
		run.field.setId(View.generateViewId());
		run.edit(InputType.TYPE_CLASS_TEXT, 0, "com.example");

		int demos = 0;
		for (int j = 0; j < 5; j++) {
			pressScanKey(run);
			Intent jammer = shadowOf(app).getNextStartedActivity();
			// A started activity after a press marks that press as the demo; other presses start
			// nothing.
			if (jammer != null) {
				demos++;
				assertEquals(DemoJammerActivity.class.getName(), jammer.getComponent().getClassName());
				assertEquals(DemoJammerActivity.DLG_DEMO_BUY, jammer.getIntExtra(DemoJammerActivity.PARAM_DIALOG_BOX, 0));
				// wait (shortened), then Continue: the keyboard starts the scanner
				jammer.putExtra(DemoJammerActivity.PARAM_WAITTIME, 0);
				DemoJammerActivity activity = Robolectric.buildActivity(DemoJammerActivity.class, jammer).setup().get();
				AlertDialog dialog = waitForDialog();
				// The positive button is Continue; the activity must finish once it is clicked.
				dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
				KeyboardRun.idle();
				assertTrue(activity.isFinishing());
			}
			// Runs 600 ms of main-looper time, so work the press scheduled is done before the
			// engine reads.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
			// Each read ends in \r\n, yet the field must hold "c0c1c2c3c4": the line end is not
			// typed, and the read after the demo still arrives.
			serial.read("c" + j + "\r\n");
			KeyboardRun.idle();
		}
		assertEquals(1, demos);
		assertEquals("c0c1c2c3c4", run.text());
	}

	@Test
	public void demoDialogOffersTheFullVersion() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = new Intent(app, DemoJammerActivity.class).putExtra(DemoJammerActivity.PARAM_DIALOG_BOX,
				DemoJammerActivity.DLG_DEMO_BUY).putExtra(DemoJammerActivity.PARAM_WAITTIME, 0);
		DemoJammerActivity activity = Robolectric.buildActivity(DemoJammerActivity.class, intent).setup().get();
		// The neutral button opens the buy offer checked below.
		waitForDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		KeyboardRun.idle();
		Intent buy = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, buy.getAction());
		// The offer is a market details link for this app's own package, and the jammer finishes
		// after starting it.
		assertEquals("market://details?id=" + app.getPackageName(), buy.getDataString());
		assertTrue(activity.isFinishing());
	}

	private static void pressScanKey(KeyboardRun run) {
		long now = SystemClock.uptimeMillis();
		// Down and up go straight to the IME's key handlers, as a hardware key would arrive,
		// without passing through any view.
		run.ime.onKeyDown(HardwareScannerGladius5.KEYCODE_SCAN_LEFT,
				new KeyEvent(now, now, KeyEvent.ACTION_DOWN, HardwareScannerGladius5.KEYCODE_SCAN_LEFT, 0));
		run.ime.onKeyUp(HardwareScannerGladius5.KEYCODE_SCAN_LEFT,
				new KeyEvent(now, now, KeyEvent.ACTION_UP, HardwareScannerGladius5.KEYCODE_SCAN_LEFT, 0));
		KeyboardRun.idle();
	}

	/** The jammer's wait runs on a worker thread; its end shows the demo dialog. */
	static AlertDialog waitForDialog() throws InterruptedException {
		// Wall-clock limit of 5 s; each round idles the main looper to run what the worker posted,
		// then sleeps 10 ms so the worker can progress.
		long end = System.currentTimeMillis() + 5000;
		while (System.currentTimeMillis() < end) {
			KeyboardRun.idle();
			// ProgressDialog is itself an AlertDialog, so a showing progress dialog is skipped
			// rather than returned in place of the demo dialog.
			if (ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
					&& !(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog)) {
				return (AlertDialog) ShadowDialog.getLatestDialog();
			}
			Thread.sleep(10);
		}
		throw new AssertionError("no dialog");
	}

	private static final class LatinKeyboardCodes {
		/**
		 * Code of the special key the camera test taps to start a scan.
		 */
		static final int SPECIAL = -103;
	}
}
