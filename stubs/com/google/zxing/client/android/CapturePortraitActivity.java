/*
 * Stand-in for the ZXing Barcode Scanner app's CapturePortraitActivity (not published as a
 * library): the same scanner as CaptureActivity; the manifest fixes it to portrait.
 */
package com.google.zxing.client.android;

public class CapturePortraitActivity extends CaptureActivity {
}
