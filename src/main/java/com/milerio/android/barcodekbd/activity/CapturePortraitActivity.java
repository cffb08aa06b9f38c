package com.milerio.android.barcodekbd.activity;

/**
 * Internal camera scanner of the keyboard in portrait; the manifest fixes the orientation.
 */
public class CapturePortraitActivity extends CaptureActivity {
}
