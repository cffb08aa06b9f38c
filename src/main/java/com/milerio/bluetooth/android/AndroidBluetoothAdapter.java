package com.milerio.bluetooth.android;

import android.content.Context;

import com.milerio.bluetooth.TBluetoothAdapter;

/**
 * Class AndroidBluetoothAdapter extends the TBluetoothAdapter interface.
 * Base class for the Android implementation of TBluetoothAdapter.
 */
public abstract class AndroidBluetoothAdapter implements TBluetoothAdapter {

	/** Constructs a AndroidBluetoothAdapter.*/
	public AndroidBluetoothAdapter(Context ctx) throws Exception {
		
	}

	/**
	 * Called when the hosting activity pauses or resumes. Subclasses that hold broadcast receivers
	 * override both to unregister and re-register them.
	 */
	public void onActivityPause() {
		/* Nothing by default */
	}
	public void onActivityResume() {
		/* Nothing by default */
	}

}
