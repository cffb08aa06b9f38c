/*
 * Tests Main's camera scanner input under Robolectric, where the scanners are the package
 * manager's activities that answer the scan action. DatasourceList and CameraScannerTOList each
 * keep a static instance field. The setup method clears both by reflection, so each test builds
 * them from its own package manager state. Tests remove the app's own capture screens or install
 * fake scanner apps. They then check the market offer when no scanner exists, a single scanner
 * taken without a chooser, and the chooser when there are several. A scan result returned to Main
 * is expected to reach the service and show as an Output row.
 */
package com.milerio.datareader.android.getblue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.milerio.datareader.android.to.CameraScannerTO;
import com.milerio.datareader.android.to.CameraScannerTOList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The camera scanner as input: Robolectric's package manager holds the scanners (the activities answering
 * com.google.zxing.client.android.SCAN: the app's own two capture screens, and installed apps); a scan result
 * goes into the service's proxy datasource.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraScannerSourceTest {

	/**
	 * The input chooser's label for this input.
	 */
	private static final String CAMERA = "Camera barcode scanner";

	@Before
	public void forgetTheScannersOfEarlierTests() throws Exception {
		// Sets each static field to null by reflection; if a class has no such field,
		// getDeclaredField throws NoSuchFieldException and setup fails.
		for (Class<?> c : new Class<?>[] { DatasourceList.class, CameraScannerTOList.class }) {
			java.lang.reflect.Field instance = c.getDeclaredField("instance");
			instance.setAccessible(true);
			instance.set(null, null);
		}
	}

	/** Takes the app's own capture screens out, leaving the scanners the device has installed. */
	private static void withoutTheAppsOwnScanners() {
		PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
		// Removes every activity that resolves the scan action, by component, so the device
		// appears to have no scanner.
		for (ResolveInfo ri : pm.queryIntentActivities(new Intent(CameraScannerTO.BARCODE_SCANNER_ACTION), 0))
			shadowOf(pm).removeActivity(new ComponentName(ri.activityInfo.packageName, ri.activityInfo.name));
	}

	private static void install(String name) {
		ResolveInfo ri = new ResolveInfo();
		ri.activityInfo = new ActivityInfo();
		// Derived from the label: 'Scanner B' gives the package 'org.example.scanner.b' and the
		// activity 'org.example.scanner.b.Scan', which the last test checks.
		ri.activityInfo.packageName = "org.example." + name.toLowerCase().replace(' ', '.');
		ri.activityInfo.name = ri.activityInfo.packageName + ".Scan";
		// Marked exported and given application info and a plain label, so it resolves for the
		// scan action and is listed under that name.
		ri.activityInfo.exported = true;
		ri.activityInfo.applicationInfo = new ApplicationInfo();
		ri.activityInfo.applicationInfo.packageName = ri.activityInfo.packageName;
		ri.nonLocalizedLabel = name;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.addResolveInfoForIntent(new Intent(CameraScannerTO.BARCODE_SCANNER_ACTION), ri);
	}

	private static Intent nextScan(Activity main) {
		// Consumes the next intent started for a result, so a second call sees the relaunch rather
		// than the first scan.
		ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(CameraScannerTO.BARCODE_SCANNER_ACTION, started.intent.getAction());
		assertEquals(1004, started.requestCode);
		return started.intent;
	}

	@Test
	public void withoutAScannerTheMarketIsOffered() throws Exception {
		withoutTheAppsOwnScanners();
		Main main = EditorRun.main();
		EditorRun.choose(main, true, CAMERA);
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.main_msg_barcode_scanner_install), shadowOf(offer).getMessage().toString());
		// Accepting the offer starts a VIEW intent to the URI held in the
		// preferences_bc_camera_scanner_uri string.
		offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent market = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals(Uri.parse(main.getString(R.string.preferences_bc_camera_scanner_uri)), market.getData());
	}

	@Test
	public void oneScannerIsTakenAndItsScanIsReadFromTheService() throws Exception {
		withoutTheAppsOwnScanners();
		install("Scanner A");
		ActivityController<Main> controller = EditorRun.launch();
		final Main main = controller.get();
		EditorRun.choose(main, true, CAMERA);
		// With one installed scanner no chooser appears, and the input title becomes the barcode
		// scanner.
		assertNull("no chooser for one scanner", EditorRun.alert());
		assertEquals(main.getString(R.string.main_barcode_scanner), AppRun.title(main, R.id.data_io_control_input));

		EditorRun.start(main);
		Intent scan = nextScan(main);
		// the scanner covers Main, returns a result, and Main relaunches it for the next scan
		controller.pause().stop();
		shadowOf(main).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "4006381333931"));
		controller.start().resume();
		nextScan(main);
		// After the relaunch Main is stopped again with its state saved, yet the received-bytes
		// label must still reach 13, the length of the scan text.
		controller.pause().stop().saveInstanceState(new Bundle());

		final TextView received = (TextView) main.findViewById(R.id.main_bytes_received);
		AppRun.until("the scan read from the service",
				() -> received.getText().toString().equals(main.getString(R.string.main_msg_bytes_received, "13")));
		// The scan text becomes a single Output row.
		assertEquals(java.util.List.of("4006381333931"), AppRun.output(main));
	}

	@Test
	public void withSeveralScannersTheUserChooses() throws Exception {
		// Installed alongside the app's own two capture screens, which gives three scanners.
		install("Scanner B");
		Main main = EditorRun.main();
		EditorRun.choose(main, true, CAMERA);
		AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
		ListAdapter entries = chooser.getListView().getAdapter();
		// "ask every time", the two capture screens of the app, and the installed one
		assertEquals(4, entries.getCount());
		assertEquals(main.getString(R.string.preferences_bc_camera_scanner_values_NO_DEFAULT_SCANNER),
				((CameraScannerTO) entries.getItem(0)).getName());
		// This test does not fix the order of the other entries, so it searches for Scanner B from
		// index 1.
		int b = 1;
		while (!"Scanner B".equals(((CameraScannerTO) entries.getItem(b)).getName()))
			b++;
		shadowOf(chooser).clickOnItem(b);
		shadowOf(Looper.getMainLooper()).idle();

		EditorRun.start(main);
		// The started scan intent names Scanner B's activity, so the choice was kept.
		assertEquals("org.example.scanner.b.Scan", nextScan(main).getComponent().getClassName());
	}
}
