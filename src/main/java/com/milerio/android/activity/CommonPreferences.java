package com.milerio.android.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.milerio.android.ApplicationOptions;
import com.milerio.android.TApplication;
import com.milerio.android.TApplicationInfo;
import com.milerio.android.activity.utils.MessageBoxFragment;
import com.milerio.android.commons.R;
import com.milerio.android.license.LicenseInfo;
import com.milerio.android.license.LicenseValidationHandler;
import com.milerio.android.preference.PreferenceException;
import com.milerio.android.preference.PreferencesAdmin;
import com.milerio.android.preference.PreferencesFilterCommon;
import com.milerio.android.util.FileUtil;
import com.milerio.android.vending.billing.activity.IabListActivity;
import com.milerio.android.view.AssetWebView;
import com.milerio.commons.logger.ILogger;
import com.milerio.commons.logger.LoggerFactory;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Class CommonPreferences contains common logic of "Preferences" for all android projects.<br>
 * <br>
 * This is an internal class: use it if you know what you are doing.
 */
public class CommonPreferences extends PreferenceActivity
                               implements Preference.OnPreferenceClickListener,
                                          Preference.OnPreferenceChangeListener, LicenseValidationHandler.OnLicenseValidatedListener {
  
  /**
   * Constant for extra's data "licenseExpiration".
   */
  public static final String EXTRA_LICENSE_EXPIRATION = "licenseExpiration";
  /**
   * Constant for extra's data "licenseType".
   */
  public static final String EXTRA_LICENSE_TYPE = "licenseType";

  /**
   * Request code for the import preferences file action.
   */
  private static final int ACTREQ_IMPORT_PREFERENCES = 111;

  /**
   * Constant for "Version" Dialog.
   */
  protected static final int DLG_VERSION = 1;
  
  /**
   * Constant for "Credits" Dialog.
   */
  protected static final int DLG_CREDITS = 2;
  
  /**
   * Constant for "License Validation: Demo Mode" Dialog.
   */
  protected static final int DLG_LICENSE_DEMO = 3;

  /**
   * Constant for "License Validation" while validating an (internet based) license.
   */
  protected static final int DLG_LICENSE_VALIDATING = 4;
  
  /**
   * Constant for "License Validation: License is okay" Dialog.
   */
  protected static final int DLG_LICENSE_OK = 5;
  
  /**
   * Constant for "License Validation: License is expired" Dialog.
   */
  protected static final int DLG_LICENSE_EXPIRED = 6;
  
  /**
   * Constant for "License Validation: License is not available" Dialog.
   */
  protected static final int DLG_LICENSE_NOT_VALIDATED = 8;

  
  /**
   * <code>logger</code> is the (static) common Logging interface.
   */
  protected static ILogger logger = LoggerFactory.getLogger("ACME CommonsPreferences");
  
  /**
   * <code>handler</code> is the (static) license validation handler.
   */
  private static LicenseValidationHandler handler = new LicenseValidationHandler(false);

  /**
   * Computed once per process by isMoasSupported and shared by all instances; null means not yet
   * computed.
   */
  private static Boolean hasManualLicense;
  
  /**
   * Resouce id of the preferences resource.
   */
  private int resId;
  
  /**
   * Uses the shared commons_preferences resource; subclasses with their own preferences XML pass
   * it through the other constructor.
   */
  public CommonPreferences(){
    this.resId = R.xml.commons_preferences;
  }
  
  public CommonPreferences(int resId){
    this.resId = resId;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Setup preferences to be shown.
    super.addPreferencesFromResource(resId);
    // The registrations below pass bMustBeDefined false, so a resource lacking any of these keys
    // is skipped instead of throwing.
    PreferenceScreen ps = super.getPreferenceScreen();
    
    // Listen to events for the "common preferences"
    registerPreference(ps, PreferencesFilterCommon.PREF_COMMON_MANUAL,  true,  this, false, this, false);
    registerPreference(ps, PreferencesFilterCommon.PREF_COMMON_VIDEOS, true,  this, false, this, false);
    registerPreference(ps, PreferencesFilterCommon.PREF_COMMON_LICENSE, true,  this, false, this, false);
    registerPreference(ps, PreferencesFilterCommon.PREF_COMMON_VERSION, true,  this, false, this, false);
    registerPreference(ps, PreferencesFilterCommon.PREF_COMMON_WELCOME, true,  this, false, this, false);
    // Only the system-id preference gets its summary at creation; onPreferenceChange ignores
    // newValue for that key, so null is passed.
    Preference pref = registerPreference(ps, PreferencesFilterCommon.PREF_COMMON_SYSTEMID, true,  this, false, this, false);
    if (pref != null){
      // Set system id now!
      onPreferenceChange(pref, null);
    }
    registerPreference(ps, PreferencesFilterCommon.PREF_COMMON_PREFERENCES_IMPORT, true,  this, false, this, false);  
    registerPreference(ps, PreferencesFilterCommon.PREF_COMMON_PREFERENCES_EXPORT, true,  this, false, this, false);  
    registerPreference(ps, PreferencesFilterCommon.PREF_COMMON_PASSWORD, true,  this, false, this, false);  

    // Runs after the common keys are registered, so a subclass can add listeners or replace them
    // on the same screen.
    initialize(savedInstanceState, ps);

  }
  
  @Override
  protected void onResume() {
    super.onResume();
    
    // The handler is static and keeps a single listener; it is set here and cleared in onPause so
    // only the resumed instance receives onLicenseValidated.
    handler.setOnLicenseValidatedListener(this);
  }

  @Override
  protected void onPause() {
    super.onPause();

    // Clearing keeps the static handler from holding a reference to a paused or finished activity.
    handler.setOnLicenseValidatedListener(null);    
  }
    
  /**
   * Unlike registerPreference, a missing key is ignored and null is returned.
   */
  protected Preference setOnPreferenceClickListener(PreferenceScreen ps, String key){
    Preference preference = ps.findPreference(key);
    if (preference != null) {
      preference.setOnPreferenceClickListener(this);
    }
    return preference;
  }
  
  /**
   * Empty hook; ps already holds the inflated preferences with the common listeners set.
   */
  protected void initialize(Bundle savedInstanceState, PreferenceScreen ps){
  }
  
  /**
   * Requires both the internet permission and ManualLicense registered as an activity. The cached
   * answer is reused by later calls, even from other instances.
   */
  protected boolean isMoasSupported() {
    if (hasManualLicense == null) {
      TApplication app = (TApplication) super.getApplication();
      hasManualLicense = app.hasPermission_Internet();
      hasManualLicense = hasManualLicense && app.isActivityRegistered(ManualLicense.class);
    }
    
    return hasManualLicense;
  }
  
  /**
   * useMOAS is stored inverted as "progressStarted". Request code 1 is matched in onActivityResult
   * to read "licenseDetail".
   */
  protected void startActivationActivity(boolean useMOAS) {
    Intent intent = new Intent(this, ManualLicense.class);
    intent.putExtra("progressStarted", !useMOAS);
    this.startActivityForResult(intent, 1);
  }
  
  /**
   * Hook for subclasses; onActivityResult ignores the return value.
   */
  public boolean onActivationDetailReceived(String detail) {
    // do nothing by default
    return false;
  }
  
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {

    // Cancelled or failed results are ignored; data is read only for RESULT_OK.
    if (resultCode == RESULT_OK) {

      switch (requestCode) {
        case 1:
          String sDetail = data.getStringExtra("licenseDetail");
          onActivationDetailReceived(sDetail);
          break;
        case ACTREQ_IMPORT_PREFERENCES:
          // A URI that cannot be mapped to a file path only shows a toast; nothing is loaded.
          String sPath = FileUtil.getPathFromUri(this, data.getData());
          if (sPath == null) {
            String sMsg = getString(R.string.commons_preferences_import_preferences_invalid_file);
            Toast.makeText(this, sMsg, Toast.LENGTH_LONG).show();
          } else {
            reloadPreferences(sPath);
          }
          
          break;
        default:
          // do nothing
      }
    }

    // super is called for every result, handled or not.
    super.onActivityResult(requestCode, resultCode, data);
  }
  
  /*---------------------------------------------------------------------------
   * Listen to changes in the "Preferences"
   *---------------------------------------------------------------------------*/

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean onPreferenceClick(Preference preference) {
    // Keys not handled here return false, so the framework's default click handling still applies
    // to them.
    boolean handled = true;
    String key = preference.getKey();
    if (key.equals(PreferencesFilterCommon.PREF_COMMON_LICENSE)){
      
      TApplication app = (TApplication)getApplication();
      // With in-app billing the purchase list replaces the license dialog entirely.
      if ( app.isIabEnabled() ){
        // Using in-app billing --> show list of purchases.
        Intent intent = new Intent(this, IabListActivity.class);
        startActivity(intent);        
      } else {        
        // With validation enabled, an expired license is not reported as OK but goes on to the
        // demo or online-validation path.
        showLicenseDialog(true);        
      }

    } else if (key.equals(PreferencesFilterCommon.PREF_COMMON_MANUAL)){

      Intent intent = new Intent(Intent.ACTION_VIEW);
      intent.setData(Uri.parse(getString(R.string.commons_preferences_manual_link)));
      startActivity(intent);
      
    } else if (key.equals(PreferencesFilterCommon.PREF_COMMON_VERSION)){

      boolean bHtml = ApplicationOptions.isAboutBoxHtml(this);
      if ( bHtml ){
        Intent intent = new Intent(this, AboutActivity.class);
        startActivity(intent);
      } else {
        showDialog(DLG_VERSION);        
      }

    } else if (key.equals(PreferencesFilterCommon.PREF_COMMON_VIDEOS)){

      Intent intent = new Intent(Intent.ACTION_VIEW);
      intent.setData(Uri.parse(getString(R.string.commons_preferences_videos_url)));
      startActivity(intent);

    } else if (key.equals(PreferencesFilterCommon.PREF_COMMON_WELCOME)){

      Intent intent = new Intent(this, WelcomeActivity.class);
      intent.putExtra("backup-finished", true);
      startActivity(intent);
      
    } else if (key.equals(PreferencesFilterCommon.PREF_COMMON_PREFERENCES_IMPORT)) {
      
      // The chosen file comes back in onActivityResult under ACTREQ_IMPORT_PREFERENCES.
      FileUtil.openFileManagerApp(this, ACTREQ_IMPORT_PREFERENCES);
      
    } else if (key.equals(PreferencesFilterCommon.PREF_COMMON_PREFERENCES_EXPORT)) {

      exportPreferences();
      
    } else if (key.equals(PreferencesFilterCommon.PREF_COMMON_PASSWORD)) {

      changePassword();
      
    } else if (key.equals(PreferencesFilterCommon.PREF_COMMON_SYSTEMID)) {

      ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
      // Copies the summary, which onCreate filled with the system id; the title is only the clip
      // label.
      ClipData clip = ClipData.newPlainText(preference.getTitle(), preference.getSummary());
      clipboard.setPrimaryClip(clip);
      
      Toast.makeText(this, R.string.commons_preferences_systemid_clipboard, Toast.LENGTH_LONG).show();

    } else {
      handled = false;
    }

    return handled;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean onPreferenceChange(Preference preference, Object newValue) {
    
    // All preferences must be set!
    boolean bOk = false;
    // onCreate calls this method directly as well as the framework, so the check gives a named
    // error instead of a bare dereference.
    if (preference == null){
      throw new NullPointerException("Internal Error: preference must not be null");
    }
    
    // Extract attributes and set the proper value!
    String sKey = preference.getKey();
    // Only the system-id key returns true. Any other preference with this change listener gets
    // false, which makes the framework reject its new value.
    if (sKey.equals(PreferencesFilterCommon.PREF_COMMON_SYSTEMID)){
      // Get system-id and set it as summary!
      TApplication app = (TApplication)super.getApplication();
      // newValue is ignored; the summary always comes from the application.
      preference.setSummary( app.getSystemId() );
      bOk = true;
    }
    
    // Done!
    return bOk;
  }

  /*---------------------------------------------------------------------------
   * Show licence information
   *---------------------------------------------------------------------------*/

  /**
   * Show dialog box with license information.
   * <p>This is the main method to show (if needed) a dialog w/ the license information.</p>
   * @param isValidationEnabled Flag to indicate whether the expiration date is checked or not
   */
  public void showLicenseDialog(boolean isValidationEnabled) {
    // the global application
    TApplication application = (TApplication) super.getApplication();

    // To avoid pull from network we get expiration date from license information
    LicenseInfo licenseInfo = application.getLicenseInfo();
    // Taken from local license information, so deciding which dialog to show needs no network.
    long nExpirationDate = licenseInfo.genExpirationDate();

    // With isValidationEnabled false, an available license is shown as OK even when expired.
    // onLicenseValidated relies on this after a successful validation, so it cannot start another
    // validation.
    if ( LicenseInfo.isLicenseAvailable(nExpirationDate)
        && ( !isValidationEnabled || LicenseInfo.getState(nExpirationDate) != LicenseInfo.LicenseState.EXPIRED ) ){
      // The license is available and not expired --> show it w/o online validation
      super.showDialog(DLG_LICENSE_OK);
    } else if ( licenseInfo.isDemo() ) {
      // Demo mode is reported: show demo message!
      super.showDialog(DLG_LICENSE_DEMO);
    } else {      
      // We need to validate the license via internet or the user MUST be able to 
      //    acquire a license from the shop (Android Market)!

      // Validate now! Listen to the handler for validations --> it will (afterwards)
      //    store the license, get through this checks and show an "OK-License" dialog!
      licenseInfo.setValidationListener(handler);

      // Show a dialog while validating
      dlgLicenseValidation = new ProgressDialog(this);
      // A non-null dlgLicenseValidation is what lets onLicenseValidated react. The dismiss
      // listener resets it, so after the user cancels the wait dialog a later result is ignored.
      dlgLicenseValidation.setMessage(getString(R.string.commons_preferences_license_status_dialog_msg_wait));
      dlgLicenseValidation.setCancelable(true);
      dlgLicenseValidation.setOnDismissListener(new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
          dlgLicenseValidation = null;
        }
      });
      dlgLicenseValidation.show();

      // Make sure we have not initiated the validation!
      if ( LicenseInfo.getState(nExpirationDate) != LicenseInfo.LicenseState.VALIDATING ){
        // A validation already in progress is not restarted; the new wait dialog then depends on
        // that run's result.
        licenseInfo.validate();
      }
    }
    
  }

  /**
   * <p>Returns the message of a license dialog.</p>
   * 
   * <p>Supported dialogs:</p>
   * <ul>
   * <li>{@link CommonPreferences#DLG_LICENSE_DEMO}</li>
   * <li>{@link CommonPreferences#DLG_LICENSE_OK}</li>
   * <li>{@link CommonPreferences#DLG_LICENSE_NOT_VALIDATED}</li>
   * </ul>
   * 
   * @param dialogId Dialog identifier supported
   * @param application Application that contains the {@link LicenseInfo}
   */
  protected String getDialogLicenseMessage(int dialogId, TApplication application) {

    String res = null;

    switch (dialogId) {
    case DLG_LICENSE_DEMO:
      res = getString(R.string.commons_preferences_license_status_dialog_msg_demo);
      break;

    case DLG_LICENSE_NOT_VALIDATED:
      String sMsg = application.getLicenseInfo().getErrorDetail();
      res = getString(R.string.commons_preferences_license_status_dialog_msg_err, sMsg);
      break;

    // Covers DLG_LICENSE_OK and every other id, including DLG_LICENSE_EXPIRED.
    default:
      // DLG_LICENSE_OK:
      LicenseInfo licInfo = application.getLicenseInfo();

      // Get license type
      int licenseType = licInfo.getLicenseType();
      long nExpirationDate = licInfo.genExpirationDate();
      LicenseInfo.LicenseState eState = LicenseInfo.getState(nExpirationDate);

      // Set license text
      int textResId;
      // A missing license with Play billing enabled gets the in-app text, whatever the license
      // type.
      if (eState == LicenseInfo.LicenseState.MISSING && application.isGooglePlayBillingEnabled()) {
        textResId = R.string.commons_preferences_license_status_dialog_msg_inapp;
      } else {
        switch (licenseType){
        case 66:
          // licence from an in-app purchase
          textResId = R.string.commons_preferences_license_status_dialog_msg_ok_billing;
          break;

        case 70:
          // license file about to expire
          textResId = (eState == LicenseInfo.LicenseState.EXPIRED) ? R.string.commons_preferences_license_status_dialog_msg_update_file
                                                                      : R.string.commons_preferences_license_status_dialog_msg_ok_file;
          break;
            
        case 77:
          // manual license about to expire
          textResId = (eState == LicenseInfo.LicenseState.EXPIRED) ? R.string.commons_preferences_license_status_dialog_msg_update_manual
                                                              : R.string.commons_preferences_license_status_dialog_msg_ok_manual;
          break;

        case 79:
          // licence from the Android Market about to expire
          textResId = (eState == LicenseInfo.LicenseState.EXPIRED) ? R.string.commons_preferences_license_status_dialog_msg_update_android_market
                                                                      : R.string.commons_preferences_license_status_dialog_msg_ok_android_market;
          break;

        // Any type code not listed above, including unknown ones, gets the setup text.
        default:
          // license from setup
          textResId = R.string.commons_preferences_license_status_dialog_msg_ok_setup;
        }
      }

      // Locale.US keeps the pattern's digits fixed in any device locale; the time zone is still
      // the device default.
      SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
      StringBuilder strb = new StringBuilder();

      strb.append(getString(R.string.commons_version_text, application.getVersionExtended()));
      strb.append('\n');
      
      // Resulting layout: version line, optional detail line, one empty line, then the license
      // text with the formatted expiration date.
      String text = application.getVersionDetail();
      if ( text!=null ){
        strb.append(text);
        strb.append('\n');
      }
      strb.append('\n');
      strb.append(getString(textResId, sdf.format(new Date(nExpirationDate))));

      res = strb.toString();
    }

    return res;
  }
     
  /**
   * Adds the manual button only when isMoasSupported is true; otherwise the builder is returned
   * unchanged.
   */
  private AlertDialog.Builder addNeutralButtonManual(AlertDialog.Builder builder) {

    if (this.isMoasSupported()) {
      builder.setNeutralButton(R.string.commons_preferences_license_status_dialog_btn_manual, new AcquisitionMOASLicense(true));
    }
    
    return builder;
  }
  
  protected void addManualButtonAsNeutral(MessageBoxFragment frag) {
    // Visibility is passed to the fragment instead of skipping the call, so the button is always
    // configured.
    frag.setNeutralButton(this.isMoasSupported(), R.string.commons_preferences_license_status_dialog_btn_manual, new AcquisitionMOASLicense(true));
  }
  
  /**
   * The flag is forwarded unchanged to startActivationActivity; every construction in this class
   * passes true.
   */
  private class AcquisitionMOASLicense implements DialogInterface.OnClickListener {
    
    private boolean start;
    
    public AcquisitionMOASLicense(boolean moas) {
      this.start = moas;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
      startActivationActivity(start); 
    }
  }
  
  private AlertDialog.Builder addNeutralButtonBilling(AlertDialog.Builder builder, TApplication application) {
    // Add Button - Full-Version (BILLING)
    if ( application.isGooglePlayBillingEnabled() ){
      // Add the Market-Button!
      builder.setNeutralButton(R.string.commons_preferences_license_status_dialog_btn_billing, new FullVersionInstaller(this));
    }

    // done!
    return builder;
    
  }

  @Override
  protected void onPrepareDialog (int id, Dialog dialog) {

    // onCreateDialog builds each id once and reuses the dialog, so a message set at creation would
    // go stale. OK and NOT_VALIDATED are refreshed here on every show. The case falls through to
    // default, which only breaks.
    switch (id){
    case DLG_LICENSE_OK:
    case DLG_LICENSE_NOT_VALIDATED:
      TApplication application = (TApplication) super.getApplication();
      String msg = getDialogLicenseMessage( id, application);
      
      ((AlertDialog)dialog).setMessage(msg);
      
    default:
      break;
    }
    
  };
  
  @Override
  protected Dialog onCreateDialog(int id) {

    Dialog dialog = null;

    switch(id){
    case DLG_VERSION:
      dialog = createAboutDialog();
      break;
    case DLG_CREDITS:      
      dialog = createCreditsDialog();
      break;      
    case DLG_LICENSE_DEMO:  
      dialog = createMsgBox_DemoMode(id);
      break;      
    case DLG_LICENSE_OK:
    // Both ids share one builder; the expired message comes from the default branch of
    // getDialogLicenseMessage.
    case DLG_LICENSE_EXPIRED:
      dialog = createMsgBox_LicenseOkOrExpired(id);
      break;      
    case DLG_LICENSE_NOT_VALIDATED:
      dialog = createMsgBox_InvalidLicense(id);
      break;            
    }

    return dialog;
  }

  private Dialog createMsgBox_DemoMode(int nDialogId){

    TApplication app =  (TApplication) getApplication();

    AlertDialog.Builder builder = new AlertDialog.Builder(this)
    .setTitle( TApplicationInfo.instance().getTitle() )
    .setIcon(android.R.drawable.ic_dialog_info)
    .setCancelable(true) 
    .setMessage( getDialogLicenseMessage(nDialogId, app) )
    .setPositiveButton(android.R.string.ok, new FullVersionInstaller(this) )
    .setNegativeButton(android.R.string.cancel, null);

    return builder.create();
  }
  
  private Dialog createMsgBox_InvalidLicense(int nDialogId){

    TApplication app =  (TApplication) getApplication();

    AlertDialog.Builder builder = new AlertDialog.Builder(this)
    .setTitle( TApplicationInfo.instance().getTitle()  )
    .setIcon( android.R.drawable.ic_dialog_alert )
    .setMessage( getDialogLicenseMessage(nDialogId, app) )
    .setCancelable(true);
    
    // With Play billing, OK starts the full-version installer and cancel is the neutral button.
    // Otherwise OK only closes, and a manual button may take the neutral slot.
    if ( app.isGooglePlayBillingEnabled() ){
      builder.setPositiveButton( android.R.string.ok, new FullVersionInstaller(this) );
      builder.setNeutralButton( android.R.string.cancel, null );
    } else {
      builder.setPositiveButton( android.R.string.ok, null );
      addNeutralButtonManual(builder);
    }
    
    return builder.create();

  }

  private Dialog createMsgBox_LicenseOkOrExpired(int nDialogId){

    TApplication app =  (TApplication) getApplication();

    AlertDialog.Builder builder = new AlertDialog.Builder(this)
    .setTitle( TApplicationInfo.instance().getTitle() )
    .setIcon( android.R.drawable.ic_dialog_info )
    .setCancelable(true)
    .setMessage( getDialogLicenseMessage(nDialogId, app) )
    .setPositiveButton( android.R.string.ok, null );

    // AlertDialog.Builder keeps one neutral button. When both billing and manual licensing apply,
    // the manual button, set second, replaces the billing one.
    addNeutralButtonBilling(builder, app);
    return addNeutralButtonManual(builder).create();
  }
  
  protected Dialog createAboutDialog(){
    
    TApplication app =  (TApplication) super.getApplication();

    // Inflate the about message contents
    View messageView = LayoutInflater.from(this).inflate(R.layout.commons_dlg_version, null);

    AlertDialog.Builder builder = new AlertDialog.Builder(this)
    .setTitle( TApplicationInfo.instance().getTitle()  )
    .setIcon( android.R.drawable.ic_dialog_info )
    .setCancelable(true) 
    .setView(messageView)
    .setCancelable(true) 
    .setNeutralButton( R.string.commons_version_btn_credits, new DialogInterface.OnClickListener(){
      @Override
      public void onClick(DialogInterface dialog, int which) {
        // Credits open as a separate dialog over the version dialog.
        showDialog(DLG_CREDITS);
      }
    } )
    .setPositiveButton( R.string.commons_button_close, null );

    // Set the application version
    String sText = getString(R.string.commons_version_text, app.getVersionExtended());
    TextView textView = (TextView)messageView.findViewById(R.id.commons_version_text);
    textView.setText(sText);

    // Set the copyright years text
    sText = getString(R.string.commons_version_copyright, getString(R.string.commons_version_years));
    textView = (TextView)messageView.findViewById(R.id.commons_version_copyright);
    textView.setText(sText);

    // Set the link as clickable hypertext
    textView = (TextView)messageView.findViewById(R.id.commons_version_link);
    textView.setMovementMethod( LinkMovementMethod.getInstance() );

    // done: create and return the created dialog
    return builder.create();
  }
  
  protected Dialog createCreditsDialog(){
    
    TApplication app =  (TApplication) super.getApplication();
    
    AssetWebView webView = new AssetWebView(this);
    // The application's language list chooses which localized credits asset is loaded.
    webView.loadFromAsset("credits.html", app.getAssetsLanguages());

    AlertDialog.Builder builder = new AlertDialog.Builder(this)
    .setTitle( getString(R.string.commons_credits_title)  )
    .setIcon( android.R.drawable.ic_dialog_info )
    .setCancelable(true) 
    .setView(webView)
    .setCancelable(true) 
    .setPositiveButton( R.string.commons_button_close, null );

    return builder.create();
  }

  /*---------------------------------------------------------------------------
   * Validation of the license
   *---------------------------------------------------------------------------*/
  
  // Member status to control license validation (as long as the handler has only 1 listener!)
  private ProgressDialog dlgLicenseValidation;
  
  /**
   * {@inheritDoc}
   * Implementation removes the dialog for license validation!
   */
  @Override
  public void onLicenseValidated(int licenseType, int result, String detail, Throwable cause) {

    // Reacts only while this instance's wait dialog is still up; results after a cancel or from
    // another caller's validation are ignored.
    if ( this.dlgLicenseValidation != null ){

      try {
        // Dismiss "busy" dialog!
        this.dlgLicenseValidation.dismiss();
        // Cleared before reentering showLicenseDialog, which may create a new wait dialog.
        this.dlgLicenseValidation = null;

        if ( result==0 ){
          // License Validation OK --> just re-enter the dialog!
          showLicenseDialog(false);  
        } else {
          // Something went wrong --> show the message for "invalid license"
          super.showDialog(DLG_LICENSE_NOT_VALIDATED);
        }
      } catch ( Throwable ex ){
        // Log errors while showing the result
        logger.error("Error while showing license validation result", ex);        
      }
    }    
  }
  
  private void reloadPreferences(String sFilePath) {
    
    final String sPrefix = "file://";
    if (sFilePath.startsWith(sPrefix)) {
      sFilePath = sFilePath.substring(sPrefix.length());
    }
    
    try {
      PreferencesAdmin.getInstance().loadPreferences(sFilePath);
      
      // Restarting with the same intent rebuilds the screen from the freshly loaded values.
      Intent intent = getIntent();
      finish();
      startActivity(intent);
      
      String sMsg = getString(R.string.commons_preferences_import_preferences_message, sFilePath);
      Toast.makeText(this, sMsg, Toast.LENGTH_LONG).show();
    } catch (PreferenceException e) {
      String sMsg = getString(R.string.commons_preferences_import_preferences_error, sFilePath, e.getLocalizedMessage());
      Toast.makeText(this, sMsg, Toast.LENGTH_LONG).show();
    }
  }
  
  /**
   * The target file comes from getFileExport(); the same path appears in the success and the error
   * toast.
   */
  private void exportPreferences() {
    PreferencesAdmin prefAdmin = PreferencesAdmin.getInstance();

    try {
      Intent intent = getIntent();
      finish();
      startActivity(intent);

      prefAdmin.savePreferences();
      String sMsg = getString(R.string.commons_preferences_export_preferences_message, prefAdmin.getFileExport());
      Toast.makeText(this, sMsg, Toast.LENGTH_LONG).show();
    } catch (PreferenceException e) {
      String sMsg = getString(R.string.commons_preferences_export_preferences_error, prefAdmin.getFileExport(), e.getLocalizedMessage());
      Toast.makeText(this, sMsg, Toast.LENGTH_LONG).show();
    }
  }
  
  private void changePassword() {
    Intent intent = new Intent(this, SettingsPasswordActivity.class);

    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    intent.putExtra(SettingsPasswordActivity.EXTRA_MODE, SettingsPasswordActivity.ViewMode.CHANGE_PASSWORD);

    startActivity(intent);
  }
  
  /**
   * Searches a preference by its key. If found, set the click and/or change listener.
   * @param ps      {@link PreferenceScreen}
   * @param sPrefName      {@link String}
   * @return {@link Preference} found, otherwise <code>null</code>
   */
  protected Preference registerPreference(PreferenceScreen ps, String sPrefName, boolean bSetOnClick, boolean bSetOnChange){
    // Always uses this activity as listener and requires the key to exist, so a missing key throws
    // NullPointerException.
    return registerPreference(ps, sPrefName, bSetOnClick, this, bSetOnChange, this, true);
  }

  /**
   * Searches a preference by its key. If found, set the click and/or change listener.
   * @param ps                    {@link PreferenceScreen}
   * @param sPrefName                    {@link String}
   * @param bSetOnClick              {@link boolean}
   * @param listenerOnClick            {@link Preference.OnPreferenceClickListener}
   * @param bSetOnChange              {@link boolean}
   * @param listenerOnChange            {@link Preference.OnPreferenceChangeListener}
   * @param bMustBeDefined            flag indicating if preference MUST be found or not!
   * @return {@link Preference} found, otherwise <code>null</code>
   */
  protected Preference 
    registerPreference( PreferenceScreen ps, 
                        String sPrefName, 
                        boolean bSetOnClick,  
                        Preference.OnPreferenceClickListener listenerOnClick, 
                        boolean bSetOnChange, 
                        Preference.OnPreferenceChangeListener listenerOnChange, 
                        boolean bMustBeDefined ){
    
    // With bMustBeDefined true, a missing key is logged as fatal and throws NullPointerException.
    // With false, it returns null and sets nothing.
    Preference preference = ps.findPreference(sPrefName);
    if ( preference == null ){
      if ( bMustBeDefined ) {
        String sMsg = "Cannot find preference '" + sPrefName + "'.";
        logger.fatal(sMsg);
        throw new NullPointerException(sMsg);
      }
    } else {
      if ( bSetOnClick ){
        preference.setOnPreferenceClickListener(listenerOnClick);
      }
      if ( bSetOnChange ){
        preference.setOnPreferenceChangeListener(listenerOnChange);
      }
    }
    return preference;
  }
}
