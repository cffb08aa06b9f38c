package com.milerio.android.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.milerio.android.TApplication;
import com.milerio.android.license.LicenseInfo;
import com.milerio.android.license.LicenseValidationHandler;
import com.milerio.commons.logger.ILogger;
import com.milerio.commons.logger.LoggerFactory;
import com.milerio.license.ILicense;

/**
 * An activity that acquires a license, including the acquisition process
 * itself. In particular:
 * <ul>
 * <li>Acquires a license from the license server(s).</li>
 * <li>Shows a progress message over the whole screen.</li>
 * <li>Disables user interaction with the underlying UI.</li>
 * <li>Shows a result dialog, if license validation succeeds / fails.</li>
 * <li>Store all user data across screen rotations.</li>
 * </ul>
 * <p>
 * The actual design is done via overriding the following methods:
 * <ul>
 * <li>{@link #onCreate(Bundle)}</li>
 * <li>{@link #getDialogMessage(int, int, String, Throwable)}</li>
 * </ul>
 */
public abstract class AbstractLicenseAcquisition extends Activity implements
    LicenseValidationHandler.OnLicenseValidatedListener
{
  /** Activity request ID used by activation request */
  public static final int ACTIVATION_REQUEST = 1;
  
  /** Detailed messages for activation result */
  protected static final String ACTIVITION_DETAIL = "licenseDetail";

  private static final int DLG_RESULT = 1;

  protected static final String PARAM_PROGRESS = "progressStarted";

  protected static final String PARAM_DLG_MSG = "dlgMsg";

  protected static final String PARAM_DLG_SUCCESS = "dlgSuccess";

  protected static ILogger logger = LoggerFactory
      .getLogger ("LicenseAcquisition");

  /**
   * The handler receiving the validation callback
   */
  protected static final LicenseValidationHandler handler =
      new LicenseValidationHandler ();

  private String activationDetail;

  /*-*************************************************************************************
   * User data
   *-*************************************************************************************/

  /** When validation was started. */
  private long progressStarted;

  /** The result dialog's (error) message. */
  private String dlgResultMessage;

  /** The dialog's success status. */
  private boolean dlgResultSuccess;

  /*-*************************************************************************************
   * UI data
   *-*************************************************************************************/

  /** The view to show, if the user is interacting with UI */
  private View userView;

  /** The view to show, if the server is executing the validation */
  private View progressView;

  /*-*************************************************************************************
   * Constructor
   *-*************************************************************************************/

  protected void onCreateFinished (Bundle savedInstanceState, View aUserView,
      View aProgressView)
  {
    // Views
    userView = aUserView;
    progressView = aProgressView;

    // -- Start license acquisition process
    final boolean inProgress = getIntent ().getBooleanExtra (PARAM_PROGRESS, false);
    if (savedInstanceState == null && inProgress)
    {
      startLicenseAcquisition (null);
    }

    // -- Load data or initialize state
    else
    {
      loadSavedInstance (savedInstanceState);
    }
  }

  /*-*************************************************************************************
   * Abstract method.
   *-*************************************************************************************/

  /**
   * Get the dialog message for the given validation result parameter. Please
   * note that both <code>errorText</code> and <code>e</code> may be
   * <code>null</code>, but not both.
   * <p>
   * &nbsp;
   * 
   * @param licenseType The license type.
   * @param result The validation result.
   * @param errorText The error text or <code>null</code>.
   * @param e The Exception or <code>null</code>.
   * @return the dialog message.
   */
  protected abstract String getDialogMessage (int licenseType, int result, String errorText,
      Throwable e);

  /*-*************************************************************************************
   * Actions
   *-*************************************************************************************/

  /**
   * Start the license validation.
   * <p>
   * &nbsp;
   * 
   * @param activationKey the activation key
   * @return <code>true</code> if the validation was started, otherwise
   *         <code>false</code>.
   */
  protected boolean startLicenseAcquisition (String activationKey)
  {
    final int licenseType = 79;
    updateTaskUI (true);

    boolean res;
    try
    {
      // log the incident
      logger.debug ("validating license...");

      // On error: finish the acquisition explicitly.
      final TApplication app = (TApplication)super.getApplication ();
      final LicenseInfo license = app.getLicenseInfo ();
      res = executeLicenseValidation (license, activationKey, handler);
      if (!res)
      {
        this.finishLicenseAcquisition (licenseType, 1,
            "Service not available", null);
      }
    }

    // -- handle internal error
    catch (Throwable ex)
    {
      this.finishLicenseAcquisition (licenseType, 1,
          "Internal error", ex);
      res = false;
    }

    // Return
    return res;
  }

  /**
   * Perform the validation process. When the validation completes, the registered validation handler will be notified (@see {@link #handler}.
   * 
   * @param license the license info
   * @param activationKey the activation key
   * @param handler the handler to receive the validation callback
   *          
   * @return true of the validation was started, otherwise: false
   *           
   * @throws Exception internal errors
   */
  protected boolean executeLicenseValidation (LicenseInfo license, String activationKey, ILicense.ValidationListener handler) throws Exception
  {
    license.setValidationListener(handler);
    return license.validateAndSetLicenseData(activationKey);
  }

  /**
   * Update the (user) UI for a license validation task of the given status. The
   * method is used for starting as well as stopping an validation task.
   * 
   * @param running The current task state.
   */
  protected void updateTaskUI (boolean running)
  {
    // Update task time
    if (!running)
    {
      progressStarted = 0L;
    }
    else if (progressStarted <= 0L)
    {
      progressStarted = System.currentTimeMillis ();
    }

    // Update UI
    userView.setVisibility (running ? View.GONE : View.VISIBLE);
    progressView.setVisibility (running ? View.VISIBLE : View.GONE);
  }

  /**
   * @return <code>true</code> if the license acquisition is running (if UI is
   *         locked), otherwise <code>false</code>.
   */
  public boolean isAcquisitionRunning ()
  {
    return progressStarted > 0L;
  }

  /*-*************************************************************************************
   * Registration as license hander.
   *-*************************************************************************************/

  /**
   * When the activity is displayed (again), register it to be used to handle
   * the license callback.
   * 
   * @see LicenseValidationHandler#setOnLicenseValidatedListener(LicenseValidationHandler.OnLicenseValidatedListener)
   * @see LicenseValidationHandler
   */
  @Override
  protected void onResume ()
  {
    // Continue
    super.onResume ();

    // Hook activity as license handler
    handler.setOnLicenseValidatedListener (this);
  }

  /**
   * When the view is paused, unregister the view from license handler.
   * 
   * @see LicenseValidationHandler#setOnLicenseValidatedListener(LicenseValidationHandler.OnLicenseValidatedListener)
   * @see LicenseValidationHandler
   */
  @Override
  protected void onPause ()
  {
    // Continue
    super.onPause ();

    // Unhook activity from license handler
    handler.setOnLicenseValidatedListener (null);
  }

  /*-*************************************************************************************
   * Handle dialog window.
   *-*************************************************************************************/

  /**
   * Creates the result dialog:
   * <ul>
   * <li><code>DLG_RESULT</code>: The result dialog</li>
   * </ul>
   */
  @SuppressWarnings ("deprecation")
  @Override
  protected Dialog onCreateDialog (final int id)
  {
    Dialog dlg;

    final TApplication app = (TApplication)super.getApplication ();
    switch (id)
    {
      case DLG_RESULT:
      {
        // Create the result dialog
        dlg =
            new AlertDialog.Builder (this)
                .setTitle (app.getTitle ())
                .setIcon (
                    dlgResultSuccess ? android.R.drawable.ic_dialog_info
                                     : android.R.drawable.ic_dialog_alert)
                .setCancelable (true)
                .setMessage (dlgResultMessage)
                .setPositiveButton (android.R.string.ok,
                    new DialogInterface.OnClickListener ()
                    {
                      @Override
                      public void onClick (DialogInterface dialog, int which)
                      {
                        Intent returnPayload = new Intent();
                        returnPayload.putExtra(ACTIVITION_DETAIL, activationDetail);
                        
                        // Return the activation detail to the caller
                        setResult(Activity.RESULT_OK, returnPayload);
                        finish ();
                      }
                    }).create ();
        break;
      }

      // -- Other dialogs
      default:
      {
        dlg = super.onCreateDialog (id);
      }
    }
    return dlg;
  }

  /*-*************************************************************************************
   * Validation callback
   *-*************************************************************************************/

  /**
   * From callback (inherited) <code>OnLicenseValidatedListener</code>.
   */
  @Override
  public void onLicenseValidated (int licenseType, int result,
      String detail, Throwable ex)
  {
    this.finishLicenseAcquisition (licenseType, result, detail, ex);
  }

  /**
   * On the validation was finished: hide the progress indicator and display the
   * result dialog.
   * 
   * @param licenseType The license type.
   * @param result The validation result.
   * @param detail The validation detail.
   * @param ex The error exception.
   */
  protected void finishLicenseAcquisition (int licenseType, int result,
      String detail, Throwable ex)
  {
    // -- Save relevant back and update UI
    dlgResultSuccess = result == 0;
    dlgResultMessage = getDialogMessage (licenseType, result, detail, ex);
    
    if (dlgResultSuccess) {
      this.activationDetail = detail;
    }
    
    updateTaskUI (false);
    // -- Show result dialog (made anew: a kept one would show the previous message)
    removeDialog (DLG_RESULT);
    showDialog (DLG_RESULT);

    // -- Log failure
    if (!dlgResultSuccess)
    {
      logger.error ("License validation failed: " + detail, ex);
    }
  }

  /*-*************************************************************************************
   * Saving and restoring shared user data
   *-*************************************************************************************/

  /**
   * Save relevant data across orientations
   */
  @Override
  protected void onSaveInstanceState (Bundle outState)
  {
    // Call superclass
    super.onSaveInstanceState (outState);

    // Handle acquisition running state:
    // - Start time
    outState.putLong (PARAM_PROGRESS, progressStarted);
    // - Dialog success data
    outState.putString (PARAM_DLG_MSG, dlgResultMessage);
    outState.putBoolean (PARAM_DLG_SUCCESS, dlgResultSuccess);

  }

  /**
   * Restore saved instance
   */
  @Override
  protected void onRestoreInstanceState (Bundle savedInstanceState)
  {
    // Restore only the used data
    super.onRestoreInstanceState (savedInstanceState);
    loadSavedInstance (savedInstanceState);
  }

  private boolean loadSavedInstance (Bundle state)
  {
    // No state to load
    boolean res = false;
    if (state != null)
    {
      // Handle acquisition running state:
      // - Start time
      progressStarted = state.getLong (PARAM_PROGRESS);
      // - Dialog success data
      dlgResultMessage = state.getString (PARAM_DLG_MSG);
      dlgResultSuccess = state.getBoolean (PARAM_DLG_SUCCESS, false);

      // Update UI
      res = progressStarted > 0;
      updateTaskUI (res);
      res = true;
    }
    return res;
  }
}
