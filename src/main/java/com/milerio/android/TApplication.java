package com.milerio.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.provider.Settings;

import com.milerio.android.activity.GooglePlayBillingLicense;
import com.milerio.android.activity.WelcomeActivity;
import com.milerio.android.commons.R;
import com.milerio.android.license.LicenseInfo;
import com.milerio.android.preference.PreferenceException;
import com.milerio.android.preference.PreferencesAdmin;
import com.milerio.android.preference.PreferencesFilterCommon;
import com.milerio.android.preference.TPreferencesExt;
import com.milerio.android.util.AssetUtil;
import com.milerio.android.vending.billing.IabEnvironment;
import com.milerio.android.vending.billing.activity.IabListActivity;
import com.milerio.commons.app.ITApplication;
import com.milerio.commons.logger.ILogger;
import com.milerio.commons.logger.LoggerFactory;
import com.milerio.license.moas.MOASLicenseValidator;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Locale;

/**
 * The application class.
 * It contains some service methods used by the preference support
 */
public class TApplication extends Application implements ITApplication {

    /**
     * Reserved Google Play static test product IDs. getGooglePlayBillingProducts returns this
     * array for every category.
     */
    public static final String[] TEST_PRODUCTS = {
            "android.test.purchased", "android.test.refunded", "android.test.canceled", "android.test.item_unavailable"
    };


    // -------------------------------------------
    // VERSION
    // -------------------------------------------

    private static ILogger logger = LoggerFactory.getLogger("TEC-IT");

    /**
     * Show if the application is compiled in debugging mode or not.
     * Note: The <tt>debuggable</tt> attribute can be included in the <tt>application</tt>
     * manifest's element to specify whether or not the application can be debugged.
     */
    private static Boolean debug = null;

    /**
     * Filled only by a successful getVersion(); otherwise it stays 0.
     */
    private int versionCode;

    /**
     * Created lazily by getDevice(). getDeviceId_2, getSerialNumber and getImeiNumber read this
     * field directly. They rely on onCreate having already created it through
     * TApplicationInfo.build, whose getSystemId calls getDevice().
     */
    private Device device = null;

    // Application fields
    private String version = null;

    // Google billing service

    protected Boolean isGooglePlayBillingEnabled = null;

    /** LicenseInfo */
    private LicenseInfo licenseInfo = null;

    /**
     * Created lazily through the overridable createAppPreferences().
     */
    private TPreferencesExt m_preferences = null;


    // -------------------------------------------
    // Application
    // -------------------------------------------

    /*
     * @see android.app.Application#onCreate()
     */
    @Override
    public void onCreate() {
        // The order matters. The license must be created before TApplicationInfo.build, because
        // that reads getLicenseInfo() and creates the Device via getSystemId(). Preferences and
        // IAB come after the info snapshot.
        super.onCreate();

        // Sets the current logging level to show DEBUG only in DEBUG mode
        logger.setLevel(this.isDebugEnabled() ? (short) 0 : (short) 3);

        // Obtain the license
        this.licenseInfo = createLicenseInfo();

        // Builds the application info
        TApplicationInfo.build(this);

        // Loads the preferences from filters
        loadPreferences();

        // Startup the IAB environment
        startupIabEnvironment();
    }

    public void refreshApplicationInfo() {
        // Requires onCreate to have run, since instance() is null before TApplicationInfo.build.
        TApplicationInfo.instance().init(this);
    }

    public boolean isDemo() {
        // A demo build is recognised only by a package name ending in ".demo", for example
        // "x.y.demo".
        String packageName = super.getPackageName();
        return packageName.endsWith(".demo");
    }

    public Device getDevice() {
        // Lazy creation without synchronisation, so it is intended for the main thread.
        if (this.device == null) {
            this.device = DeviceFactory.getDevice(this);
        } // if
        return this.device;
    }

    public Intent getIntentSettings(String sName) {
        // Special handling for the action "android.settings.INPUT_METHOD_SETTINGS" on HTC devices
        Intent intent;
        // Build.MODEL must equal "HTC" exactly. The special intent is used only if some activity
        // resolves it; otherwise the default path below runs.
        if (sName != null && sName.equals("android.settings.INPUT_METHOD_SETTINGS") && Build.MODEL.equals("HTC")) {
            // Special intent
            intent = new Intent();
            intent.setAction(Intent.ACTION_MAIN);
            ComponentName cn = new ComponentName("com.android.settings", "com.android.settings.LanguageSettings");
            intent.setComponent(cn);
            if (getIntentsAvailable(intent) > 0)
                return intent;
        } // if

        // Checks if intent is available
        if (getIntentsAvailable(sName) == 0) {
            // Warning
            logger.warn("Missing activity " + sName);
            // When nothing handles the requested action, the general system settings screen is
            // opened instead.
            sName = Settings.ACTION_SETTINGS;
        } // if

        // Default intent
        intent = new Intent(sName);
        return intent;
    } // getIntentSettings

    public String getVersion() {
        // Checks if the version is already set up
        if (this.version != null)
            return this.version;

        // Gets the version from the package manager
        try {
            // The result is cached. On failure the version becomes "none" and versionCode stays 0,
            // and this is not retried because version is no longer null.
            PackageManager pm = super.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(super.getPackageName(), 0);
            this.version = pi.versionName;
            this.versionCode = pi.versionCode;
        } catch (Throwable th) {
            logger.error("Error in setting version", th);
            this.version = "none";
        }

        // Returns the version
        return this.version;
    } // getVersion

    /**
     *
     * @return versionName and versionCode formatted as %g%.%h%
     */
    public String getVersionExtended() {
        // getVersion() runs before versionCode is read (left-to-right concatenation), so the code
        // is loaded. For example, "1.2" and 34 give "1.2.34".
        return getVersion() + "." + versionCode;
    }


    public String getVersionDetail() {
        return null;
    }

    public int getVersionCode() {
        // Triggers the package lookup so that versionCode is populated.
        if (this.version == null) {
            getVersion();
        }
        return this.versionCode;
    }

    public String getTitle() {
        return "ExampleCorp Application";
    }

    /**
     * Returns <code>true</code> if the prerequisite for internet connection are fulfilled.
     */
    public boolean hasPermission_Internet() {
        return getDevice().hasPermission(android.Manifest.permission.INTERNET);
    }

    /**
     * Returns the number of intents with a specific action available in the system
     * @param sAction The intent action.
     * @return The number of intents with the specific action.
     */
    public int getIntentsAvailable(String sAction) {
        Intent intent = new Intent(sAction);
        return getIntentsAvailable(intent);
    }

    /**
     * Returns the number of intents with a specific action available in the system
     * @param intent The intent.
     * @return The number of intents with the specific action.
     */
    public int getIntentsAvailable(Intent intent) {
        // Checks the number of the associated activities
        PackageManager pm = super.getPackageManager();
        // MATCH_DEFAULT_ONLY counts only activities accepting the default category, which are the
        // ones startActivity can launch implicitly.
        List<ResolveInfo> list = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return list.size();
    }

    public boolean isActivityRegistered(Class<? extends Activity> classActivity) {
        boolean bResult = false;
        try {
            PackageManager pm = super.getPackageManager();
            ComponentName cn = new ComponentName(this, classActivity);
            // NameNotFoundException means the activity is not declared in the manifest.
            bResult = pm.getActivityInfo(cn, 0) != null;
        } catch (PackageManager.NameNotFoundException nnfe) {
            bResult = false;
        } catch (Throwable t) {
            logger.error("Error while resolving " + classActivity, t);
            bResult = false;
        }
        return bResult;
    }

    @SuppressLint("NewApi")
    public boolean isDebugEnabled() {
        // The flag is cached in a static field. On failure nothing is cached and false is
        // returned, so the next call tries again.
        boolean result = false;

        // Once intialized this is a static property that don't changes
        if (debug == null) {
            try {
                // Gets the debuggable flag from the application info
                ApplicationInfo ai = super.getApplicationInfo();
                // Reflects android:debuggable from the manifest.
                debug = (ai.flags & ApplicationInfo.FLAG_DEBUGGABLE) == ApplicationInfo.FLAG_DEBUGGABLE;
            } catch (Throwable error) {
                logger.error("Error in setting version", error);
                return result;
            }
        } // if

        // Returns the debugging flag
        result = debug;
        return result;
    } // isDebugEnabled

    // -------------------------------------------
    // Logging
    // -------------------------------------------

    public static void info(String message) {
        logger.info(message);
    } // info

    public static void debug(String message) {
        logger.debug(message);
    } // debug

    public static void warn(String message) {
        logger.warn(message);
    } // warn

    public static void warn(String message, Throwable ex) {
        logger.warn(message, ex);
    } // warn

    public static void error(String message) {
        logger.error(message);
    } // error

    public static void error(String message, Throwable ex) {
        logger.error(message, ex);
    } // error

    // -------------------------------------------
    // APPLICATION HELPERS
    // -------------------------------------------

    /**
     * Returns the gettext code of the current locale. That is,
     * the system locale primary language code prefixed, if it is the case,
     * by the <tt>r</tt> prefix. For example, "it" (for Italian), "en" (for English)
     * or "zh-rCN" (for Simplified Chinese).
     * @return the current locale compatible gettext code
     */
    public static String getLanguageCode() {

        // Gets the locale, defaulting to the US native
        Locale locale = Locale.getDefault();
        if (locale == null)
            locale = Locale.US;

        // Gets the locale language code. If it is Chinese
        // the country is appended as '-r' + country
        String sLanguage = locale.getLanguage();
        String sCountry = locale.getCountry();
        // Only Chinese gets the country appended. For example, zh_CN gives "zh-rCN", while it_IT
        // gives just "it".
        if (Locale.SIMPLIFIED_CHINESE.getLanguage().equals(sLanguage)) {
            sLanguage += "-r" + sCountry;
        } // if

        return sLanguage;
    } // getLanguageCode

    /**
     * Returns the default asset html directory of the application.
     * @param sLangSupported_Csv List of supported languages
     * @return The default asset html directory
     *
     * @deprecated Only used for help topics
     */
    @Deprecated
    public static String getAssetHtmlDirectory(String sLangSupported_Csv) {
        // Checks the asset root directory
        String sAssetRoot = AssetUtil.getBaseDirectory();
        String sAssetHtml = getRelativeAssetHtmlDirectory(sLangSupported_Csv);
        return sAssetRoot + sAssetHtml;
    } // getAssetHtmlDirectory

    /**
     * Returns the default relative asset html directory of the application.
     * E.g. "html-en/" for applications.
     * @param sLangSupported_Csv List of supported languages
     * @return The default asset html directory
     *
     * @deprecated Only used for help topics
     */
    @Deprecated
    public static String getRelativeAssetHtmlDirectory(String sLangSupported_Csv) {
        // Gets the locale language code and chack for support, defaulting to English
        String sLanguage = getLanguageCode();
        // This is a plain substring test on the CSV. With "de,en,es,it,zh-rCN," and language "it",
        // the result is "html-it/"; an unlisted language yields "html-en/".
        if (!sLangSupported_Csv.contains(sLanguage))
            sLanguage = "en";

        // Checks the asset html directory
        String sHtmlBase = "html";
        return sHtmlBase + "-" + sLanguage + "/";
    } // getRelativeAssetHtmlDirectory


    // Google billing

    /**
     * @return true if the Google billing services can be used for purchasing/restoring the android license
     */
    public boolean isGooglePlayBillingEnabled() {
        if (this.isGooglePlayBillingEnabled == null) {
            // Below API 8 (FROYO) billing is always disabled. The answer is cached after the first
            // call.
            if (getDevice().getAndroidVersion() < 8)
                this.isGooglePlayBillingEnabled = Boolean.FALSE;
            else
                this.isGooglePlayBillingEnabled = isActivityRegistered(GooglePlayBillingLicense.class);
        }
        return this.isGooglePlayBillingEnabled;
    }


    public String[] getGooglePlayBillingProducts(String category) {
        return TEST_PRODUCTS;
    }

    // -------------------------------------------
    // Application-specific helpers
    // -------------------------------------------

    public LicenseInfo getLicenseInfo() {
        return this.licenseInfo;
    }

    /**
     * Returns the application expiration date from the MOAS license
     * @return the application expiration date
     */
    public long getLicenseExpirationDate() {
        return this.licenseInfo.genExpirationDate();
    }

    /**
     * Returns the license type
     * @return the license type
     */
    public int getLicenseType() {
        return this.licenseInfo.getLicenseType();
    }

    protected LicenseInfo createLicenseInfo() {
        return new LicenseInfo(this);
    }

    // -------------------------------------------
    // ITApplication
    // -------------------------------------------

    @Override
    public int getProductId() {
        // The product ID depends from the Debug flag
        int nResourceId = this.isDebugEnabled() ? R.integer.commons_MOAS_product_id_debug : R.integer.commons_MOAS_product_id;
        // Debug builds read a separate product ID resource.
        return getResources().getInteger(nResourceId);
    } // getProductId

    @Override
    public int getProductKind() {
        return 1;
    } // getProductKind

    @Override
    public String getProductName() {
        return getString(R.string.commons_MOAS_product_name);
    } // getProductName

    @Override
    public String getProductFolderName() {
        return getString(R.string.commons_MOAS_product_namefolder);
    } // getProductFolderName

    @Override
    public String getProductVersion() {
        return this.getVersion();
    } // getProductVersion

    @Override
    public String getSystemId() {
        return getDevice().getImeiOrSerialNumber(true);
    } // getSystemId

    @Override
    public String getDeviceId_2() {
        // Reads the field without getDevice(); it is set once onCreate has run.
        return this.device.getId();
    }

    @Override
    public String getSerialNumber() {
        return this.device.getSerialNumber(true);
    }

    @Override
    public String getImeiNumber() {
        return this.device.getImeiNumber(true);
    }

    @Override
    public java.security.cert.X509Certificate getCertificate() {
        X509Certificate certificate;
        try {
            // Any failure is logged and yields null, so callers must handle a missing certificate.
            certificate = MOASLicenseValidator.loadCertificateFromManifest("CERT.RSA");
        } catch (Throwable thrwbl) {
            certificate = null;
            TApplication.error("Error while reading the application certificate: see in your META-INF", thrwbl);
        }
        return certificate;
    } // getCertificate

    // -------------------------------------------
    // DIALOGS
    // -------------------------------------------

    public static void showDialog(Context ctx, String title, Throwable ex) {
        // Builds the message
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        PrintStream ps = new PrintStream(bos);
        // The full stack trace becomes the dialog text. Both stream and String use the platform
        // default charset.
        ex.printStackTrace(ps);

        // Shows the message
        AlertDialog.Builder alert = new AlertDialog.Builder(ctx);
        alert.setTitle(title).setMessage(new String(bos.toByteArray())).setCancelable(true).setPositiveButton(android.R.string.ok, null).show();
    } // showDialog


    /**
     * Returns the languages supported by the application, expressed as a
     * comma-separated list (e.g. "de,en,zh-rCN,").
     * @return the languages supported by the application.
     *
     * @deprecated
     */

    @Deprecated
    public String getAssetsLanguages() {
        // The trailing comma is part of the list format expected by getRelativeAssetHtmlDirectory.
        return "de,en,es,it,zh-rCN,";
    }

    public WelcomeActivity.BackupTask createBackupTask() {
        // No backup task by default; subclasses override this.
        return null;

    } // createBackupTask


    /**
     * Returns <code>true</code> if the settings have to be protected by password.
     * @return <code>true</code> if the settings have to be protected by password.
     */
    protected boolean usePasswordForSettings() {
        return getResources().getBoolean(R.bool.commons_use_settings_password);
    }

    // -------------------------------------------
    // PREFERENCES
    // -------------------------------------------

    /**
     * Loads the defined preferences from the corresponding filters
     */
    public void loadPreferences() {
        // The PreferencesAdmin takes care of the filters
        PreferencesAdmin prefAdmin = PreferencesAdmin.create(this, getAppPreferences());

        // The common settings (COMMON_*, with the password if used) go with every application's own
        try {
            prefAdmin.registerFilter(PreferencesFilterCommon.createDefault(usePasswordForSettings()));
        } catch (PreferenceException ex) {
            error(ex.getMessage());
        }

        // Adds customized filters
        addPreferenceFilters(prefAdmin);

        // Loads the application preferences
        prefAdmin.loadPreferencesDownload(true, true);
    }

    /**
     * Adds the preference filter handlers to the handler processor.
     * @param filterInterpreter The preference filter processor
     */
    protected void addPreferenceFilters(PreferencesAdmin filterInterpreter) {
        // The base class registers no filters. Subclasses override this to add them; otherwise
        // only this message is logged.
        logger.error("Initialization Warning: No preference filters defined!");
    }

    // -------------------------------------------
    // PREFERENCES STORE
    // -------------------------------------------

    /**
     * Returns the application preference storage.
     * @return application preference storage
     */
    public TPreferencesExt getAppPreferences() {
        // Lazy creation, so an override of createAppPreferences is used on first access.
        if (this.m_preferences == null)
            this.m_preferences = createAppPreferences();
        return this.m_preferences;
    } // getAppPreferences

    /**
     * Factory mthod for creating the preferences store.
     * <br>Note: Can be reimplemented.
     * @return a {@link TPreferencesExt}
     */
    public TPreferencesExt createAppPreferences() {
        return new TPreferencesExt(this, true);
    }

    public void startupIabEnvironment() {
        IabEnvironment env = createIabEnvironment();
        // createIabEnvironment returns null here, so IAB startup is skipped unless a subclass
        // supplies an environment.
        if (env != null) {
            env.startup();
        }
    }

    public IabEnvironment createIabEnvironment() {
        return null;
    }

    public boolean isIabEnabled() {
        // Requires both a declared IabListActivity and an IAB license. getLicenseInfo() is
        // non-null only after onCreate.
        return isActivityRegistered(IabListActivity.class) && getLicenseInfo().getIabLicense() != null;
    }
}
