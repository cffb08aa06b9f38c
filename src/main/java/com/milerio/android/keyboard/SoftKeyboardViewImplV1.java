/*
 * Forces a redraw after a shift long press by re-running size handling with the view's unchanged
 * width and height.
 */
package com.milerio.android.keyboard;

import android.inputmethodservice.KeyboardView;

public class SoftKeyboardViewImplV1 implements SoftKeyboardView.Listener {

	@Override
	public void onShiftLongPress(KeyboardView clsKeyboardView) {
		int w = clsKeyboardView.getWidth();
		int h = clsKeyboardView.getHeight();

		clsKeyboardView.onSizeChanged(w, h, w, h);
	}
}
