package com.milerio.android.permission;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.milerio.android.util.DeviceUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 *  Utility methods to check/request HW-Resources (Bluethooth, GPS, ...)
 */
public class PermissionUtil
{
    /**
     *  Checks for permissions (all or nothing)
     * @param ctx app context
     * @param lstPermissions list of permissions to request
     * @return true when not Marshmallow or all permissions granted, otherwise false
     */
    public static boolean checkPermissions(Context ctx, List<String> lstPermissions)
    {
        // Starts as true, so an empty list or an SDK below 23 yields true.
        boolean bPermissionsGranted = true;
        if (Build.VERSION.SDK_INT >= 23)
        {
            for (String sPermission : lstPermissions)
            {
                //  All permissions shall be granted
                if (ctx.checkSelfPermission(sPermission) != PackageManager.PERMISSION_GRANTED)
                {
                    bPermissionsGranted = false;
                    break;
                }
            }
        }

        return bPermissionsGranted;
    }

    /**
     *  Checks for permissions (all or nothing)
     * @param ctx app context
     * @param asPermissions array of permissions to request
     * @return true when not Marshmallow or all permissions granted, otherwise false
     */
    public static boolean checkPermissions(Context ctx, String[] asPermissions)
    {
        List<String> lstPermissions = new ArrayList<String>();
        Collections.addAll(lstPermissions, asPermissions);
        return checkPermissions(ctx, lstPermissions);
    }

    /**
     *  Returns all permissions of lstPermissions which are not granted
     * @param ctx app context
     * @param lstPermissions list of permissions to check
     * @return list of permissions not granted; empty when not Marshmallow or all permissions granted
     */
    public static List<String> getPermissionsNotGranted(Context ctx, List<String> lstPermissions)
    {
        List<String> lstNotGranted = new ArrayList<String>();

        // Below API 23 the result is always empty.
        if (Build.VERSION.SDK_INT >= 23)
        {
            for (String sPermission : lstPermissions)
            {
                if (ctx.checkSelfPermission(sPermission) != PackageManager.PERMISSION_GRANTED)
                    lstNotGranted.add(sPermission);
            }
        }
        return lstNotGranted;
    }

    /**
     *  Checks a set of granted permission resuts
     *  @param anGrantResults array of grand permission results
     *  @return true when all permissions granted, otherwise false
     */
    public static boolean checkPermissionsGranted(int[] anGrantResults)
    {
        boolean bOk = anGrantResults.length > 0;
        // An empty array yields false. The platform passes empty result arrays when a permission
        // request is interrupted, so that case counts as not granted.
        for (int nResult : anGrantResults)
        {
            if (nResult != PackageManager.PERMISSION_GRANTED)
            {
                bOk = false;
                break;
            }
        }
        return bOk;
    }

    /**
     *  Checks whether Bluetooth is started (by a simple delegation to a call of {@code DeviceUtil.isBluetoothEnabled}).
     *  @return true when Bluetooth is enabled, otherwise false
     */
    public static boolean isBluetoothEnabled()
    {
        return DeviceUtil.isBluetoothEnabled();
    }

    /**
     *  Checks whether Bluetooth is required (=> bBluetoothRequested) and is not enabled yet.
     *  @param bBluetoothRequested true when Bluetooth is required
     *  @return true when Bluetooth is not enabled yet and enabling is required
     */
    public static boolean shallActivateBluetooth(boolean bBluetoothRequested)
    {
        // Bluetooth state is queried only when Bluetooth is requested; otherwise the result is
        // false.
        return ! bBluetoothRequested ? false : ! isBluetoothEnabled();
    }

    /**
     *  Checks whether GPS is activated.
     * @param ctx           Context to used
     * @return true when GPS is enabled, otherwise false
     */
    public static boolean isGpsEnabled(Context ctx)
    {
        return DeviceUtil.isGpsEnabled(ctx);
    }

    /**
     *  Checks whether GPS is required (=> bGpsRequested) and is not enabled yet.
     * @param ctx                   Context to used
     * @param bGpsRequested         true when GPS is required
     * @return true when Gps is not enabled yet and enabling is required
     */
    public static boolean shallActivateGps(final Context ctx, boolean bGpsRequested)
    {
        // GPS state is queried only when GPS is requested; otherwise the result is false.
        return ! bGpsRequested ? false : ! isGpsEnabled(ctx);
    }
}
