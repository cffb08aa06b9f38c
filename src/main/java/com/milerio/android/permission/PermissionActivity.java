/*
 * Walks the user through Bluetooth activation, then runtime permissions, then GPS activation, and
 * finishes once nothing is outstanding. The requested permissions and flags come from the
 * launching intent or, on recreation, the saved bundle via ViewStatePermission. requestPermissions
 * drives the flow: onResume and every result callback call it again, and each call handles the
 * first outstanding step. m_bPermissionRequestStarted keeps onResume from starting a second
 * request while a system dialog is still answering. Refusing Bluetooth or any permission closes
 * the activity and sends the user to the home screen.
 */
package com.milerio.android.permission;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.widget.TextView;
import android.widget.Toast;

import com.milerio.android.commons.R;
import com.milerio.android.util.DeviceUtil;
import com.milerio.android.util.IntentUtil;

import java.util.List;

public class PermissionActivity extends Activity
{
    /**
     * Request codes let onActivityResult and onRequestPermissionsResult tell which step answered.
     */
    private static final int REQ_ACTIVATE_BLUETOOTH = 1;
    private static final int REQ_PERMISSION         = 2;

    /**
     * Intent extra keys that PermissionRequester fills when it starts this activity.
     */
    public static final String  PARAM_PERMISSIONS     = IntentUtil.genParameterName(PermissionActivity.class, "PERMISSIONS");
    public static final String  PARAM_BLUETOOTH       = IntentUtil.genParameterName(PermissionActivity.class, "BLUETOOTH");
    public static final String  PARAM_GPS             = IntentUtil.genParameterName(PermissionActivity.class, "GPS");

    //  Widgets
    TextView m_tvDummy;
    private ViewStatePermission m_state = new ViewStatePermission();
    /**
     * True while a Bluetooth or permission request awaits its answer; every result path resets it.
     */
    private boolean             m_bPermissionRequestStarted = false;
    /**
     * Kept so the GPS dialog can be closed once GPS is on and so a second one is not stacked.
     */
    AlertDialog                 m_dlgEnableGps      = null;

    //  Life Cycle

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.commons_permission);

        // State must be loaded before the first requestPermissions call in onResume.
        loadState(savedInstanceState);
        initWidgets(this);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Returning from the location settings with GPS turned on closes the still-open
        // confirmation dialog.
        dismissDialogEnableGps();

        if (! m_bPermissionRequestStarted)
            requestPermissions();
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState)
    {
        super.onSaveInstanceState(outState);
        saveState(outState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
        case REQ_ACTIVATE_BLUETOOTH :
            onBluetoothActivated(resultCode, data);
            break;
        default :
            break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        // Starts true so a result for any other request code simply re-runs requestPermissions.
        boolean bOk = true;
        switch (requestCode)
        {
        case REQ_PERMISSION :
            // An empty result array counts as refused, per checkPermissionsGranted.
            bOk = PermissionUtil.checkPermissionsGranted(grantResults);
            break;
        default :
            break;
        }

        // Cleared before re-running the flow so the next step may start a new request.
        m_bPermissionRequestStarted = false;
        if (bOk)
            requestPermissions();
        else
        {
            Toast.makeText(this, getString(R.string.permission_msg_PermissionsNotAccepted), Toast.LENGTH_LONG).show();
            finishApp();
        }
    }


    //  View State

    private void loadState(Bundle bdlSrc)
    {
        // A saved bundle exists only on recreation; the first start reads the intent.
        if (bdlSrc != null)
            m_state.loadState(bdlSrc);
        else
            m_state.loadStateFromIntent(getIntent());
    }

    private void saveState(Bundle bdlDest)
    {
        m_state.saveState(bdlDest);
    }

    //  Widgets

    private void initWidgets(Activity act)
    {
        m_tvDummy = (TextView) act.findViewById(R.id.permission_tvDummy);
    }

    private void onBluetoothActivated(int resultCode, Intent data)
    {
        m_bPermissionRequestStarted = false;

        if (resultCode != RESULT_OK)
        {
            //  Bluetooth not activated. Cancel the whole application
            Toast.makeText(this, getString(R.string.permission_msg_BluetoothNotActivated), Toast.LENGTH_LONG).show();
            finishApp();
        }
        else
            requestPermissions();
    }

    private void dismissDialogEnableGps()
    {
        if (m_dlgEnableGps != null && PermissionUtil.isGpsEnabled(this))
        {
            // The dismissal is posted to the view's queue, so it runs on the UI thread after the
            // current callback, and reads m_dlgEnableGps at run time.
            m_tvDummy.post(new Runnable() {
                @Override
                public void run()
                {
                    m_dlgEnableGps.dismiss();
                    m_dlgEnableGps = null;
                }
            });
        }
    }

    private void finishApp()
    {
        finish();

        // After finishing, the home screen is started, which moves the user away from the app.
        Intent homeIntent = new Intent(Intent.ACTION_MAIN);
        homeIntent.addCategory( Intent.CATEGORY_HOME );
        homeIntent.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
        startActivity(homeIntent);
    }

    private void requestPermissions()
    {
        int     nCountPermissionsNotGranted = 0;
        boolean bAllPermissionsGranted      = true;

        // Bluetooth comes first; while it is pending, permissions are not requested in this call.
        if (PermissionUtil.shallActivateBluetooth(m_state.isRequestedBluetooth()))
        {
            m_bPermissionRequestStarted = true;
            bAllPermissionsGranted      = false;
            if (! DeviceUtil.activateBluetooth(this, REQ_ACTIVATE_BLUETOOTH))
            {
                //  Bluetooth activation could not be started => handle as not activated
                onBluetoothActivated(RESULT_CANCELED, null);
            }
        }
        else    //  Only Request the permissions when Bluetooth stuff is already done
        if (Build.VERSION.SDK_INT >= 23)
        {
            // The state's permissions are filtered to those not yet granted; below API 23 the
            // count stays 0.
            List<String> lstPermissions            = m_state.getPermissions();
            List<String> lstPermissionsNotGranted  = PermissionUtil.getPermissionsNotGranted(this, lstPermissions);
                         nCountPermissionsNotGranted = lstPermissionsNotGranted.size();

            if (nCountPermissionsNotGranted > 0)
            {
                m_bPermissionRequestStarted = true;
                bAllPermissionsGranted      = false;
                // The platform answers in onRequestPermissionsResult with REQ_PERMISSION.
                requestPermissions(lstPermissionsNotGranted.toArray(new String[nCountPermissionsNotGranted]), REQ_PERMISSION);
            }
        }

        // The count is set only in the permission branch, so the GPS check also runs after a
        // Bluetooth request and below API 23.
        if (nCountPermissionsNotGranted == 0)
        {
            if (PermissionUtil.shallActivateGps(this, m_state.isRequestedGps()))
            {
                // A new dialog is built only when none is showing, so repeated onResume calls do
                // not stack dialogs.
                if (m_dlgEnableGps == null || ! m_dlgEnableGps.isShowing())
                    m_dlgEnableGps = DeviceUtil.activateGps(this, true, getString(R.string.permission_msg_confirm_activate_gps),
                                                                        true, getString(R.string.permission_msg_GpsNotActivated));
                // Pending GPS keeps the activity open; the next onResume checks again.
                bAllPermissionsGranted = false;
            }
        }

        // Finishes only when no Bluetooth, permission or GPS step is outstanding.
        if (bAllPermissionsGranted)
            finish();
    }

}
