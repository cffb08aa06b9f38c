/*
 * Keyboard view that maps long presses on the mode change, shift and cancel keys to the service's
 * special codes, and redraws itself after a shift long press through a listener chosen by Android
 * version. The listener is picked once in the constructor: on version 3 or higher the second
 * implementation is loaded by name, and an older version or any failure gives the first.
 */
package com.milerio.android.keyboard;

import android.content.Context;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.util.AttributeSet;
import android.util.Log;

import com.milerio.android.Device;
import com.milerio.android.DeviceFactory;

public class SoftKeyboardView extends KeyboardView {

	private Listener listener;

	public SoftKeyboardView(Context context, AttributeSet attrs) {
		super(context, attrs);

		listener = createListener(context);
	}

	public SoftKeyboardView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		listener = createListener(context);
	}

	/**
	 * Because the class is loaded by name, a failure to load or create it is caught and logged,
	 * and the fallback is returned.
	 */
	private Listener createListener(Context context) {
		try {
			Device device = DeviceFactory.getDevice(context);
			if (device.getAndroidVersion() >= 3) {
				String className = "com.milerio.android.keyboard.SoftKeyboardViewImplV2";
				return (Listener) Class.forName(className).newInstance();
			}
		} catch (Throwable ex) {
			Log.e(SoftKeyboard.TASK_LOG,
					"Error while creating the SoftKeyboardViewImplV2", ex);
		}

		return new SoftKeyboardViewImplV1();
	}

	@Override
	protected boolean onLongPress(Keyboard.Key key) {
		// Mode change and cancel long presses send -100, a shift long press sends -101 and then
		// redraws, and other keys get the default long press; the keys handled here report true.
		boolean result = true;

		// -100: option dialog, -101: shift lock
		if (key.codes[0] == Keyboard.KEYCODE_MODE_CHANGE) {
			getOnKeyboardActionListener().onKey(
					-100, null);
		} else if (key.codes[0] == Keyboard.KEYCODE_SHIFT) {
			getOnKeyboardActionListener().onKey(
					-101, null);
			listener.onShiftLongPress(this);
		} else if (key.codes[0] == Keyboard.KEYCODE_CANCEL) {
			getOnKeyboardActionListener().onKey(
					-100, null);
		} else {
			result = super.onLongPress(key);
		}

		return result;
	}

	public interface Listener {
		public void onShiftLongPress(KeyboardView clsKeyboardView);
	}
}
