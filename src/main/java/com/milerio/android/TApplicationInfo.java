package com.milerio.android;

import com.milerio.android.license.LicenseInfo;

/**
 * The application info.
 */
public class TApplicationInfo {
    /** The application info singleton instance. */
    private static TApplicationInfo s_appInfo;

    /** The application title. */
    private String m_sTitle;

    /** The application system ID. */
    private String m_sSystemId;

    /** The application version. */
    private String m_sVersion;

    /** The application version code. */
    private int m_nVersionCode;

    /** The application license info. */
    private LicenseInfo m_licInfo;

    /** The application demo flag. */
    private boolean m_bDemo;

    /**
     * Taken from the commons_use_settings_password boolean resource.
     */
    private boolean m_bPasswordForSettings;

    // -------------------------------------------
    // Initializers
    // -------------------------------------------

    /**
     * Creates the application info to correspond to the given application.
     * @param app the application
     */
    protected TApplicationInfo(TApplication app) {
        // Values are copied once at construction and do not track later changes in the
        // application.
        init(app);
    } // TApplicationInfo


    /**
     * getSystemId() creates the application's Device as a side effect. Call
     * refreshApplicationInfo() to re-read all values into the existing instance.
     */
    protected void init(TApplication app) {
        this.m_sTitle = app.getTitle();
        this.m_sSystemId = app.getSystemId();
        this.m_sVersion = app.getVersion();
        this.m_nVersionCode = app.getVersionCode();
        this.m_licInfo = app.getLicenseInfo();
        this.m_bDemo = app.isDemo();
        this.m_bPasswordForSettings = app.usePasswordForSettings();
    }

    /**
     * Each call replaces the singleton; earlier references keep their old snapshot.
     */
    public static synchronized TApplicationInfo build(TApplication app) {
        s_appInfo = new TApplicationInfo(app);
        return s_appInfo;
    } // build

    // -------------------------------------------
    // Accessors
    // -------------------------------------------

    /**
     * Returns the instance of the application info.
     * @return the instance of the application info
     */
    public static synchronized TApplicationInfo instance() {
        // Null until build() has been called from TApplication.onCreate.
        return s_appInfo;
    } // instance

    public String getTitle() {
        return this.m_sTitle;
    } // getTitle

    public String getSystemId() {
        return this.m_sSystemId;
    } // getSystemId

    public String getVersion() {
        return this.m_sVersion;
    } // getVersion

    public int getVersionCode() {
        return this.m_nVersionCode;
    } // getVersionCode

    public LicenseInfo getLicInfo() {
        return this.m_licInfo;
    } // getLicInfo

    public boolean isDemo() {
        return this.m_bDemo;
    } // isDemo

    public boolean usePasswordForSettings() {
        return this.m_bPasswordForSettings;
    } // usePasswordForSettings
} // class TApplicationInfo
