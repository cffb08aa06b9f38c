/*
 * Stand-in for the ZXing Barcode Scanner app's CameraManager (not published as a library): opens
 * the back camera (android.hardware.Camera), shows its preview on the given surface and hands
 * preview frames and autofocus completions to a Handler. Flash and autofocus follow ZXing's own
 * settings "preferences_front_light_mode" and "preferences_auto_focus" in the default
 * SharedPreferences.
 */
package com.google.zxing.client.android.camera;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.hardware.Camera;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.SurfaceHolder;

import com.google.zxing.client.android.PlanarYUVLuminanceSource;

import java.io.IOException;
import java.util.List;

@SuppressWarnings("deprecation")
public final class CameraManager {

	private static final long AUTOFOCUS_INTERVAL_MS = 1500L;

	private final Context context;
	private final boolean landscape;
	private Camera camera;
	private Point frameSize;
	private boolean previewing;
	private boolean autoFocus;

	/**
	 * @param landscape false when the screen is in portrait: frames are then turned upright before
	 *            decoding.
	 */
	public CameraManager(Context context, boolean landscape) {
		this.context = context;
		this.landscape = landscape;
	}

	public synchronized void openDriver(SurfaceHolder holder) throws IOException {
		if (camera == null) {
			Camera theCamera = Camera.open();
			if (theCamera == null) {
				throw new IOException("No camera");
			}
			camera = theCamera;
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			Camera.Parameters parameters = camera.getParameters();
			List<String> focusModes = parameters.getSupportedFocusModes();
			autoFocus = prefs.getBoolean("preferences_auto_focus", true) && focusModes != null
					&& focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO);
			if (autoFocus) {
				parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
			}
			boolean torch = FrontLightMode.ON.toString().equals(
					prefs.getString("preferences_front_light_mode", FrontLightMode.OFF.toString()));
			List<String> flashModes = parameters.getSupportedFlashModes();
			if (flashModes != null && flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
				parameters.setFlashMode(torch ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
			}
			camera.setParameters(parameters);
			camera.setDisplayOrientation(landscape ? 0 : 90);
			Camera.Size size = camera.getParameters().getPreviewSize();
			frameSize = new Point(size.width, size.height);
		}
		camera.setPreviewDisplay(holder);
	}

	public synchronized void closeDriver() {
		if (camera != null) {
			stopPreview();
			camera.release();
			camera = null;
		}
	}

	public synchronized void startPreview() {
		if (camera != null && !previewing) {
			camera.startPreview();
			previewing = true;
		}
	}

	public synchronized void stopPreview() {
		if (camera != null && previewing) {
			camera.setOneShotPreviewCallback(null);
			camera.stopPreview();
			previewing = false;
		}
	}

	/**
	 * The next preview frame goes to the handler as message what, with obj the frame (byte[]),
	 * arg1 its width and arg2 its height.
	 */
	public synchronized void requestPreviewFrame(final Handler handler, final int what) {
		if (camera != null && previewing) {
			final Point size = frameSize;
			camera.setOneShotPreviewCallback(new Camera.PreviewCallback() {
				@Override
				public void onPreviewFrame(byte[] data, Camera theCamera) {
					handler.obtainMessage(what, size.x, size.y, data).sendToTarget();
				}
			});
		}
	}

	/**
	 * Focuses once, then posts what to the handler after a short pause. Does nothing while
	 * autofocus is off.
	 */
	public synchronized void requestAutoFocus(final Handler handler, final int what) {
		if (camera != null && previewing && autoFocus) {
			camera.autoFocus(new Camera.AutoFocusCallback() {
				@Override
				public void onAutoFocus(boolean success, Camera theCamera) {
					handler.sendEmptyMessageDelayed(what, AUTOFOCUS_INTERVAL_MS);
				}
			});
		}
	}

	/**
	 * @return the luminance of the whole frame, turned upright for a portrait screen, or null
	 *         when the data does not match the size.
	 */
	public PlanarYUVLuminanceSource buildLuminanceSource(byte[] data, int width, int height) {
		if (data == null || width <= 0 || height <= 0 || data.length < width * height) {
			return null;
		}
		if (!landscape) {
			byte[] rotated = new byte[width * height];
			for (int y = 0; y < height; y++) {
				for (int x = 0; x < width; x++) {
					rotated[x * height + height - 1 - y] = data[y * width + x];
				}
			}
			data = rotated;
			int tmp = width;
			width = height;
			height = tmp;
		}
		return new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height);
	}

	/**
	 * @return the size of the preview frames as shown (turned for a portrait screen), or null
	 *         before the camera is open.
	 */
	public synchronized Point getFrameSize() {
		Point size = frameSize;
		return size == null || landscape ? size : new Point(size.y, size.x);
	}
}
