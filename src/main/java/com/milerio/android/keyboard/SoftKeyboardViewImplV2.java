/*
 * Redraws the keyboard after a shift long press by invalidating the whole view.
 */
package com.milerio.android.keyboard;

import android.inputmethodservice.KeyboardView;

public class SoftKeyboardViewImplV2 implements SoftKeyboardView.Listener {

	@Override
	public void onShiftLongPress(KeyboardView clsKeyboardView) {
		clsKeyboardView.invalidate();
	}
}
