/*
 * Chooses and builds the Android Bluetooth adapter that matches the running SDK level. getInstance
 * keeps one shared factory and replaces its stored context on every call, so getBluetoothAdapter
 * builds the adapter with whichever context was passed last. The adapter class is loaded by name
 * and built by reflection through its public constructor that takes a Context.
 */
package com.milerio.bluetooth.android;

import android.content.Context;
import android.os.Build;

import com.milerio.bluetooth.TBluetoothException;
import com.milerio.bluetooth.TBluetoothFactory;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;

/** This factory create the platform dependent Bluetooth adapter.*/
public class AndroidBluetoothFactory implements TBluetoothFactory {
	
	/** Static instance. */
	private static AndroidBluetoothFactory instance;
	
	private Context ctx = null;

	/** Not available constructor. */
	private AndroidBluetoothFactory() {
		// no code
	}
	
	public static AndroidBluetoothFactory getInstance(Context anCtx) {
		if (instance == null) {
			instance = new AndroidBluetoothFactory();
		}
		// Set on every call, not only when the instance is first created, so an earlier context is
		// overwritten.
		instance.ctx = anCtx;
		return instance;
	}
	
	/** Returns the Bluetooth adapter */
	@SuppressWarnings({"rawtypes", "unchecked"})
	public AndroidBluetoothAdapter getBluetoothAdapter() throws TBluetoothException {
		
		if (Build.MODEL.equals("sdk")) {
			throw new TBluetoothException("Bluetooth disabled on SDK");
		}

		/* Get SDK version. */
		int sdk = 3;
        /* SDK_INT is read by reflection; if it is missing, SDK 3 is assumed. */
		try {
			Field f = Build.VERSION.class.getDeclaredField("SDK_INT");
			sdk = f.getInt(null);
		} catch (Throwable ex) {
			/* Ex. java.lang.NoSuchFieldError --> SDK 1.5 -> 3. */
		}
		
		try {
			String className;
			// SDK 4 selects the sdk1x adapter, SDK 8 selects OfficialBluetoothAdapter, and SDK 10
			// or above selects the V10 subclass.
			if (sdk < 5) 
				className = "com.milerio.bluetooth.android.sdk1x.GerdavaxBluetoothAdapter";
			else if (sdk < 10) 
				className = "com.milerio.bluetooth.android.sdk2x.OfficialBluetoothAdapter"; 
			else 
				className = "com.milerio.bluetooth.android.sdk2x.OfficialBluetoothAdapterV10";
	
			Class adapterClass = Class.forName(className);	
			Constructor contructor = adapterClass.getConstructor(new Class[] { Context.class } );
	        return (AndroidBluetoothAdapter) contructor.newInstance(new Object[] { ctx });
		} catch (Throwable ex) {
			// Any failure while loading or constructing the class, including an exception thrown
			// by the adapter's own constructor, is wrapped here.
			throw new TBluetoothException("Unexcepted error for SDK " + Build.VERSION.SDK, ex);
		}
	}

	@Override
	public boolean isSupported() {
		return true;
	}
}
