/*
 * Stand-in for the ZXing Barcode Scanner app's FrontLightMode (not published as a library): the
 * values of its "preferences_front_light_mode" setting.
 */
package com.google.zxing.client.android.camera;

public enum FrontLightMode {
	ON, OFF
}
