/*
 * Runs the ZXing capture activities under Robolectric in landscape, unless a test overrides it,
 * and plays the camera with synthetic preview frames. surfaceCreated fires the preview surface
 * callbacks so that the activity opens its camera, then reads that camera out of private fields.
 * frame draws a barcode from ZXing's writer into a blank NV21 buffer of the camera's preview size.
 * feed hands the buffer to the shadow camera's preview callback. Each test checks whether the
 * activity finishes and what SCAN_RESULT it returns.
 */
package com.milerio.zxing.client.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.Camera;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.client.android.R;
import com.milerio.datareader.android.to.CameraScannerTO;
import com.milerio.datareader.android.to.CameraScannerTOList;
import com.milerio.zxing.client.android.ZxingConfiguration;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

/**
 * Camera scanning on the capture skeleton: the data reader's camera input started on the internal
 * scanner; preview frames made by ZXing's writer stand for the camera.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class CameraScanTest {

	/** Opens the camera on the preview surface, as Android does once the surface exists. */
	public static Camera surfaceCreated(Activity activity) {
		// The callbacks are copied to an array before they are called, so a callback that changes
		// the holder's list during the loop does not disturb it.
		SurfaceView preview = (SurfaceView) activity.findViewById(R.id.preview_view);
		ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) org.robolectric.shadow.api.Shadow.extract(preview))
				.getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : holder.getCallbacks().toArray(new SurfaceHolder.Callback[0])) {
			callback.surfaceCreated(holder);
		}
		shadowOf(Looper.getMainLooper()).idle();
		// The camera is not exposed, so it is read through m_delegate, then cameraManager, then
		// camera; a rename of any of these fields breaks this helper.
		CaptureSkeletonDelegate delegate = ReflectionHelpers.getField(activity, "m_delegate");
		Camera camera = ReflectionHelpers.getField(ReflectionHelpers.getField(delegate, "cameraManager"), "camera");
		assertNotNull("camera opened", camera);
		return camera;
	}

	/** A preview frame (NV21, white) with the code drawn in the middle of its Y plane; null text gives no code. */
	public static byte[] frame(Camera camera, BarcodeFormat format, String text) throws Exception {
		return frame(camera, format, text, false);
	}

	/**
	 * As above; with portrait true the code is upright on a portrait screen, so it lies turned in
	 * the camera's (landscape) frame.
	 */
	public static byte[] frame(Camera camera, BarcodeFormat format, String text, boolean portrait) throws Exception {
		Camera.Size size = camera.getParameters().getPreviewSize();
		// NV21 holds a full Y plane plus half as many bytes of chroma; e.g. a 640 by 480 preview
		// gives 460800 bytes, of which the first 307200 are Y.
		byte[] data = new byte[size.width * size.height * 3 / 2];
		java.util.Arrays.fill(data, (byte) 0xF0);
		if (text != null) {
			// The code is requested at 240 by 160 for QR and 400 by 160 otherwise, then centred
			// using the size the writer actually returns.
			BitMatrix m = new MultiFormatWriter().encode(text, format, format == BarcodeFormat.QR_CODE ? 240 : 400, 160);
			int screenWidth = portrait ? size.height : size.width;
			int screenHeight = portrait ? size.width : size.height;
			int left = (screenWidth - m.getWidth()) / 2;
			int top = (screenHeight - m.getHeight()) / 2;
			for (int y = 0; y < m.getHeight(); y++) {
				for (int x = 0; x < m.getWidth(); x++) {
					if (m.get(x, y)) {
						int sx = left + x, sy = top + y;
						// Dark modules are 0x10 on the 0xF0 background. In portrait, screen point
						// (sx, sy) goes to frame row height-1-sx, column sy, so the screen's
						// top-left corner lands at the frame's bottom-left, turning the code by a
						// quarter.
						data[portrait ? (size.height - 1 - sx) * size.width + sy : sy * size.width + sx] = 0x10;
					}
				}
			}
		}
		return data;
	}

	/** Delivers a frame to every request the scanner makes for one decode attempt. */
	public static void feed(Camera camera, byte[] frame) {
		// The main looper is idled after each frame, so that whatever the preview callback posts
		// runs before the next frame or the assertions.
		for (int i = 0; i < 2; i++) {
			shadowOf(camera).invokePreviewCallback(frame);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Before
	public void resetSingletons() {
		// The app keeps these for its lifetime; each test has a new application.
		ReflectionHelpers.setStaticField(ZxingConfiguration.class, "s_instance", null);
		ReflectionHelpers.setStaticField(CameraScannerTOList.class, "instance", null);
	}

	@Test
	public void dataReaderCameraInputReadsWithTheInternalScanner() throws Exception {
		CameraScannerTO internal = null;
		CameraScannerTO[] scanners = CameraScannerTOList.getInstance(RuntimeEnvironment.getApplication()).toArray();
		// The list may be null, which the loop allows; the internal scanner is the entry whose
		// class name is CaptureActivity's.
		for (int i = 0; scanners != null && i < scanners.length; i++) {
			if (com.google.zxing.client.android.CaptureActivity.class.getName().equals(scanners[i].getClassName())) {
				internal = scanners[i];
			}
		}
		assertNotNull("internal scanner offered", internal);

		// It starts from the scanner entry's own intent, as the data reader's camera input would
		// start it.
		Activity scanner = Robolectric.buildActivity(com.google.zxing.client.android.CaptureActivity.class,
				internal.getIntent()).setup().get();
		Camera camera = surfaceCreated(scanner);
		// A null text gives a blank frame, so no result and no finish are expected.
		feed(camera, frame(camera, null, null));
		assertFalse("no code, no result", scanner.isFinishing());
		feed(camera, frame(camera, BarcodeFormat.CODE_128, "CODE128-0042"));
		assertTrue(scanner.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
		assertEquals("CODE128-0042", shadowOf(scanner).getResultIntent().getStringExtra("SCAN_RESULT"));
	}

	@Test
	public void oneDimensionalSettingIgnoresQrCodes() throws Exception {
		// The preference is committed before the activity is built, so the scanner starts with
		// only CODE_128 among the 1D formats.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putStringSet("ZXING_BARCODE_1D_LIST", Collections.singleton("CODE_128")).commit();
		Activity scanner = Robolectric.buildActivity(com.google.zxing.client.android.CaptureActivity.class).setup().get();
		Camera camera = surfaceCreated(scanner);
		feed(camera, frame(camera, BarcodeFormat.QR_CODE, "QR-IGNORED"));
		assertFalse(scanner.isFinishing());
		feed(camera, frame(camera, BarcodeFormat.CODE_128, "LINEAR"));
		assertEquals("LINEAR", shadowOf(scanner).getResultIntent().getStringExtra("SCAN_RESULT"));
	}

	@Test
	@Config(qualifiers = "port")
	public void portraitScannerReadsACodeUprightOnTheScreen() throws Exception {
		// The port qualifier on this test replaces the class's landscape; a frame drawn without
		// the portrait turn must not be read, and the turned one must be.
		Activity scanner = Robolectric.buildActivity(com.google.zxing.client.android.CapturePortraitActivity.class)
				.setup().get();
		Camera camera = surfaceCreated(scanner);
		feed(camera, frame(camera, BarcodeFormat.CODE_128, "UPRIGHT-7", false));
		assertFalse("a code lying across the screen is not read", scanner.isFinishing());
		feed(camera, frame(camera, BarcodeFormat.CODE_128, "UPRIGHT-7", true));
		assertEquals("UPRIGHT-7", shadowOf(scanner).getResultIntent().getStringExtra("SCAN_RESULT"));
	}
}
