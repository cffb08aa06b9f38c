/*
 * Wraps Bluetooth and GPS status checks and their activation. The Bluetooth methods use the
 * default adapter, where null means the device has no Bluetooth. Activation either asks the user
 * through a system intent, whose result returns to the activity under the request code, or enables
 * the adapter directly. The GPS methods ask LocationManager about the GPS provider. When the
 * provider is off, they either show a confirmation dialog that leads to the location settings or
 * open the settings at once.
 */
package com.milerio.android.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;
import android.widget.Toast;

import com.milerio.android.commons.R;

/**
 * Simplifies access to device parameters like bluetooth and gps status.
 * 
 */
@SuppressWarnings({"nls" })
public class DeviceUtil {

    // Returns whether bluetooth is enabled
    public static boolean isBluetoothEnabled() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The null check comes first, so a device without Bluetooth yields false instead of a
        // NullPointerException.
        return adapter != null && adapter.isEnabled();
    }

    // Returns whether bluetooth LE services are supported
    public static boolean isBluetooth_LeSupported(Context ctx) {
        // Short-circuit evaluation means the feature lookup only runs from JELLY_BEAN_MR2 on;
        // older levels report false.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2
                && ctx.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    // Asks the user to enable bluetooth; returns whether the device has bluetooth
    public static boolean activateBluetooth(Activity act, int nRequestCode) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        boolean hasBluetooth = adapter != null;

        // The request is only started when an adapter exists and is off. The user's answer arrives
        // later in the activity's onActivityResult with nRequestCode. The return value tells
        // whether the hardware exists, not whether Bluetooth ends up on.
        if (hasBluetooth && !adapter.isEnabled()) {
            Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            act.startActivityForResult(intent, nRequestCode);
        }

        return hasBluetooth;
    }

    // Enables bluetooth without user interaction; returns whether the device has bluetooth
    public static boolean activateBluetooth() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        boolean hasBluetooth = adapter != null;

        if (hasBluetooth && !adapter.isEnabled()) {
            // enable() is called without asking the user and its return value is ignored, so the
            // caller learns only whether an adapter exists.
            adapter.enable();
        }

        return hasBluetooth;
    }

    // Returns whether GPS is enabled
    public static boolean isGpsEnabled(Context ctx) {
        LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
        // The GPS provider is the only one checked, so network-based location being on still gives
        // false.
        return lm.isProviderEnabled(LocationManager.GPS_PROVIDER);

    }

    // Initiates user activation of Gps with the specified messages
    public static AlertDialog activateGps(final Context ctx, boolean bShowDialog, String sMsg,
            final boolean bFinishOnCancel, final String sMsgCancel) {

        LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
        AlertDialog dlg = null;

        if (!lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            if (bShowDialog) {
                AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                // A null sMsg falls back to the library's own confirmation text from string
                // resources.
                builder.setMessage(sMsg == null ? ctx.getString(R.string.commons_message_device_util_confirm_enable_gps)
                        : sMsg).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int id) {
                        ctx.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int id) {
                        // With bFinishOnCancel, the user sees sMsgCancel and is sent to the home
                        // screen; otherwise the dialog is simply cancelled.
                        if (bFinishOnCancel) {
                            Toast.makeText(ctx, sMsgCancel, Toast.LENGTH_LONG).show();
                            Intent homeIntent = new Intent(Intent.ACTION_MAIN);
                            homeIntent.addCategory(Intent.CATEGORY_HOME);
                            homeIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            ctx.startActivity(homeIntent);
                        } else {
                            d.cancel();
                        }
                    }
                });
                dlg = builder.create();
                dlg.show();
            } else {
                // Open the location settings without confirmation
                ctx.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            }
        }

        // Null when GPS is already on or when the settings were opened without a dialog, so
        // callers must check for null before using it.
        return dlg;
    }

}
