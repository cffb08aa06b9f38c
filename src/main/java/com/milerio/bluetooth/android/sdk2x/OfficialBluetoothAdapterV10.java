/*
 * Extends the SDK 2.x adapter for SDK level 10 and above. It reports insecure connections as
 * supported and passes the caller's isInsecureEnabled flag to OfficialBluetoothDeviceV10, a flag
 * that the parent's getRemoteDevice ignores.
 */
package com.milerio.bluetooth.android.sdk2x;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.milerio.bluetooth.TBluetoothDevice;
import com.milerio.bluetooth.TBluetoothException;

@SuppressLint("NewApi")
public class OfficialBluetoothAdapterV10 extends OfficialBluetoothAdapter {

	public OfficialBluetoothAdapterV10(Context ctx) throws Exception {
		super(ctx);
	}

	@Override
	public boolean isInsecureConnectionSupported() {
		return true;
	}
	
	@Override
	public TBluetoothDevice getRemoteDevice(String address, boolean isInsecureEnabled) throws TBluetoothException {
		BluetoothDevice device = adapter.getRemoteDevice(address);
		return new  OfficialBluetoothDeviceV10 (adapter, device, isInsecureEnabled);
	}
}
