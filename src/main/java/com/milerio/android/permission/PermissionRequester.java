package com.milerio.android.permission;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 *  The central class to request Permissions:
 *  <p>
 *  This is a Singleton class. Each Application Class must register the own Permissions (by
 *  {@code registerAppPermission} to get a list of all required Permissions.<br>
 *  This list can then be used to force the App-Permisson dialog at a specific point of app
 *  (or by the PermissionActivity if necessary).
 *  </p>
 */
public class PermissionRequester
{
    /**
     * Singleton. Only create() sets it, and instance() never creates it on demand.
     */
    private static PermissionRequester _This = null;

    private ArrayList<String>   m_lstAppPermissions    = new ArrayList<String>();
    private boolean             m_bAppRequestedBluetooth = false;
    private boolean             m_bAppRequestedGps       = false;


    //  Construction (Singleton Stuff). Only the application can make this an active object by 'create()'

    private PermissionRequester()
    {}

    public static PermissionRequester create()
    {
        // Each call replaces the instance, discarding permissions and Bluetooth or GPS options
        // registered before.
        _This = new PermissionRequester();
        _This.init();
        return _This;
    }

    public static PermissionRequester instance()
    {
        // Fails loudly so a missing create() call in the application shows up at once.
        if (_This == null)
            throw new NullPointerException("Internal Error: Instance of PermissionRequester is null. PermissionRequester.create must be called before PermissionRequester.instance");
        return _This;
    }

    private void init()
    {
        //  No permissions are registered by default
    }

    /**
     *  Force a dialog for permissions set by 'registerAppPermission' calls
     *  @param ctx      Activity Context to be used
     *  @param flags    permission options
     */
    public void requestAppPermissions(Context ctx, Flags flags)
    {
        // The registered list itself is handed over, not a copy.
        requestPermissions(ctx, new Permissions(m_lstAppPermissions, m_bAppRequestedBluetooth, m_bAppRequestedGps), flags);
    }

    /**
     *  Force a dialog for permissions querying
     *  @param ctx      Activity Context to be used
     *  @param permissions permissions to request
     *  @param flags    permission options
     */
    public void requestPermissions(Context ctx, Permissions permissions, Flags flags)
    {
        // Below API 23 this is always true, so the activity starts only for Bluetooth or GPS.
        boolean bAllPermissionsGranted = PermissionUtil.checkPermissions(ctx, permissions.getPermissions());
        boolean bEnableBluetooth       = PermissionUtil.shallActivateBluetooth(permissions.isRequestedBluetooth());
        boolean bEnableGps             = PermissionUtil.shallActivateGps(ctx, permissions.isRequestedGps());

        // The activity is started only if something is still missing; otherwise nothing happens.
        if ( ! bAllPermissionsGranted || bEnableBluetooth || bEnableGps)
        {
            Intent intent = new Intent(ctx, PermissionActivity.class);

            intent.putStringArrayListExtra(PermissionActivity.PARAM_PERMISSIONS, permissions.getPermissions());
            intent.putExtra(PermissionActivity.PARAM_BLUETOOTH, permissions.isRequestedBluetooth());
            intent.putExtra(PermissionActivity.PARAM_GPS, permissions.isRequestedGps());

            // Android requires FLAG_ACTIVITY_NEW_TASK when starting an activity from a context
            // that is not an Activity.
            if (flags.m_bNewTask)
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            ctx.startActivity(intent);
        }
    }

    /**
     *  Each application class can register an own set of permissions
     *  @param  sPermission single permission to add (by ie. android.Manifest.permission.ACCESS_COARSE_LOCATION)
     */
    public void registerAppPermission(String sPermission)
    {
        // Duplicates are not filtered. The same permission may appear twice in the request.
        m_lstAppPermissions.add(sPermission);
    }

    /**
     *  Each application class can register an own set of permissions
     *  @param  asPermissions permissions to register
     */
    public void registerAppPermissions(String[] asPermissions)
    {
        Collections.addAll(m_lstAppPermissions, asPermissions);
    }

    /**
     *  Returns the list of all app permissions
     *  @return  list of all registered application permissions
     */
    public List<String> getAppPermissions()
    {
        // Returns the live list; changes by the caller affect later requests.
        return m_lstAppPermissions;
    }

    public boolean isRequestedBluetooth()
    {
        return m_bAppRequestedBluetooth;
    }

    public void setRequestedBluetooth(boolean requestedBluetooth)
    {
        m_bAppRequestedBluetooth = requestedBluetooth;
    }

    public boolean isRequestedGps()
    {
        return m_bAppRequestedGps;
    }

    public void setRequestedGps(boolean requestedGps)
    {
        m_bAppRequestedGps = requestedGps;
    }

    /**
     * Options for starting PermissionActivity.
     */
    public static class Flags
    {
        private boolean m_bNewTask;

        public Flags(boolean bNewTask)
        {
            m_bNewTask = bNewTask;
        }
    }

    /**
     * A set of permissions plus the Bluetooth and GPS options, as passed to PermissionActivity.
     */
    public static class Permissions
    {
        private boolean             m_bRequestedBluetooth;
        private boolean             m_bRequestedGps;
        private ArrayList<String>   m_lstPermissions;

        public Permissions(ArrayList<String> lstPermissions, boolean bBluetooth, boolean bGps)
        {
            init(lstPermissions, bBluetooth, bGps);
        }
        public Permissions(String[] asPermissions, boolean bBluetooth, boolean bGps)
        {
            ArrayList<String> lstPermissions = new ArrayList<String>();
            Collections.addAll(lstPermissions, asPermissions);
            init(lstPermissions, bBluetooth, bGps);
        }
        public Permissions(String sPermission, boolean bBluetooth, boolean bGps)
        {
            ArrayList<String> lstPermissions = new ArrayList<String>();
            lstPermissions.add(sPermission);
            init(lstPermissions, bBluetooth, bGps);
        }

        private void init(ArrayList<String> lstPermissions, boolean bBluetooth, boolean bGps)
        {
            // The given list is kept by reference.
            m_lstPermissions      = lstPermissions;
            m_bRequestedBluetooth = bBluetooth;
            m_bRequestedGps       = bGps;
        }

        public ArrayList<String> getPermissions()
        {
            return m_lstPermissions;
        }

        public boolean isRequestedBluetooth()
        {
            return m_bRequestedBluetooth;
        }

        public boolean isRequestedGps()
        {
            return m_bRequestedGps;
        }
    }
}
