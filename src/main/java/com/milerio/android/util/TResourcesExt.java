package com.milerio.android.util;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class TResourcesExt {

    /**
     * Resources object used to read the values
     */
    private Resources  m_res;
    /**
     * Reused by every getter, so one instance must not be used from several threads at once.
     */
    private TypedValue m_valTmp; // temporary holder for the resource value

    /**
     * Initialize the {@link TResourcesExt} object with a context
     */
    public TResourcesExt( Context ctx ) {
        this(ctx.getResources());
    }

    public TResourcesExt( Resources res ) {
        m_res = res;
        m_valTmp = new TypedValue();
    }

    /**
     * Read a boolean (embedded) resource, with fall-back support for String-type resources
     */
    public boolean getBoolean( int nResId ) {
        // References are resolved, so the type check sees the final value, not the alias. A
        // missing id throws NotFoundException.
        m_res.getValue(nResId, m_valTmp, true);

        boolean bResult;
        if (m_valTmp.type == TypedValue.TYPE_STRING) {
            // Only "true" in any letter case gives true; any other text gives false.
            bResult = TTypeConverter.parseBoolean(m_res.getString(nResId), false);
        } else {
            bResult = m_res.getBoolean(nResId);
        }
        return bResult;
    }

    /**
     * Read an integer (embedded) resource, with fall-back support for String-type resources
     */
    public int getInteger( int nResId ) {
        m_res.getValue(nResId, m_valTmp, true);

        int nResult;
        if (m_valTmp.type == TypedValue.TYPE_STRING) {
            // Text that is not a valid int, including out-of-range numbers, yields 0.
            nResult = TTypeConverter.parseInt(m_res.getString(nResId), 0);
        } else {
            nResult = m_res.getInteger(nResId);
        }
        return nResult;
    }

    /**
     * Read a long-integer (embedded) resource, with fall-back support for String-type resources
     */
    public long getLong( int nResId ) {
        m_res.getValue(nResId, m_valTmp, true);

        long nResult;
        if (m_valTmp.type == TypedValue.TYPE_STRING) {
            // Text that is not a valid long yields 0.
            nResult = TTypeConverter.parseLong(m_res.getString(nResId), 0l);
        } else {
            nResult = m_res.getInteger(nResId);
        }
        return nResult;
    }

    /**
     * Read a floating point value from a String-type resource
     */
    public float getFloat( int nResId ) {
        m_res.getValue(nResId, m_valTmp, true);

        float rResult;
        if (m_valTmp.type == TypedValue.TYPE_STRING) {
            // Unparseable text yields NaN; any non-string resource type throws below.
            rResult = TTypeConverter.parseFloat(m_res.getString(nResId), Float.NaN);
        } else {
            throw new Resources.NotFoundException(
                    "Internal Error: Android does currently not support float resources. Please use string resource instead.");
        }
        return rResult;
    }

    /**
     * Read a double precision value from a String-type resource
     */
    public double getDouble( int nResId ) {
        m_res.getValue(nResId, m_valTmp, true);

        double dResult;
        if (m_valTmp.type == TypedValue.TYPE_STRING) {
            // Unparseable text yields NaN; any non-string resource type throws below.
            dResult = TTypeConverter.parseDouble(m_res.getString(nResId), Double.NaN);
        } else {
            throw new Resources.NotFoundException(
                    "Internal Error: Android does currently not support double resources. Please use string resource instead.");
        }
        return dResult;
    }

    /**
     * Read a string (embedded) resource
     */
    public String getString( int nResId ) {
        return m_res.getString(nResId);
    }

    /**
     * Read a string-array (embedded) resource, with fall-back support for String-type resources
     */
    public String[] getStringArray( int nResId ) {
        // Never returns null: a missing resource gives an empty array.
        String[] asResult = null;

        boolean bRead = false;

        // Try to read string as string resource and parse it.
        try {
            m_res.getValue(nResId, m_valTmp, true);
            // A string resource is split on semicolons, so "a;b" becomes two entries. Otherwise
            // the id is read as an array resource.
            if (m_valTmp.type == TypedValue.TYPE_STRING) {
                asResult = TTypeConverter.parseStringArray(m_res.getString(nResId),
                        TTypeConverter.SEP_SEMICOLON, new String[0]);
                bRead = true;
            }
        } catch (Resources.NotFoundException exc) {
        }

        if (!bRead) {
            try {
                asResult = m_res.getStringArray(nResId);
            } catch (Resources.NotFoundException exc) {
                asResult = new String[0];
            }
        }
        return asResult;
    }

    /**
     * Read a string-array (embedded) resource as a set, with fall-back support for String-type resources
     */
    public Set<String> getStringSet( int nResId ) {
        // Never returns null: a missing resource gives an empty set; duplicate entries collapse.
        Set<String> setResult = null;

        boolean bRead = false;

        // Try to read string as string resource and parse it.
        try {
            m_res.getValue(nResId, m_valTmp, true);
            if (m_valTmp.type == TypedValue.TYPE_STRING) {
                setResult = TTypeConverter.parseStringSet(m_res.getString(nResId),
                        TTypeConverter.SEP_SEMICOLON, new HashSet<String>());
                bRead = true;
            }
        } catch (Resources.NotFoundException exc) {
        }

        if (!bRead) {
            try {
                setResult = new HashSet<>(Arrays.asList(m_res.getStringArray(nResId)));
            } catch (Resources.NotFoundException exc) {
                setResult = new HashSet<>();
            }
        }
        return setResult;
    }

    /**
     * Get a dimension resource in a specific unit.
     */
    public float getDimension( int nResId, int nUnit ) {
        // Read value in pixel.
        float fValuePx = m_res.getDimension(nResId);

        // Convert value to desired unit.
        DisplayMetrics dm = m_res.getDisplayMetrics();
        // Pixels per one unit, e.g. dp at density 2.0 gives 2, so a 48px value returns 24.
        float fFactor = TypedValue.applyDimension(nUnit, 1, dm);
        return fValuePx / fFactor;
    }
}
