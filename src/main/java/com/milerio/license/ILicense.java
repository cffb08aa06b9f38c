package com.milerio.license;

/**
 * This interface defines a license.
 * 
 * @param <T>
 */
public interface ILicense<T> {

  /**
   * <b>Validating</b> status. Indicates that the license is still set to licensed but the validation has not done yet.
   */
  public final static long LICENSE_VALIDATING = 0;

  /**
   * <b>Not validated</b> status. Indicates that it was not possible to validate the license.
   */
  public final static long LICENSE_NOT_VALIDATE = -1;

  /**
   * A <b>invalid</b> license status. Indicates that the currently data does not match the expected one.
   */
  public final static long LICENSE_WRONG = -2;
  
  /**
   * <b>Upgrade</b> required. Indicates that the current license is valid but needs to be updated due to an old license format.
   */
  public final static long LICENSE_TO_UPDATE = -3;
  
  /**
   * Default logging topic.
   */
  public static final String TASK_LOG = "Acme License";

  /**
   * Serial number (smartcard). Dongles are supported as well.
   */
  public static final int TYPE_SETUP          = 0x53; // S
  
  /**
   * Other stuffs like file license.
   */
  public static final int TYPE_FILE = 0x46;
  
  /**
   * All resources are demo ones.
   */
  public static final int TYPE_DEMO = 0x44;         
  
  /**
   * Android market.
   */
  public static final int TYPE_ANDROID_MARKET = 0x4F;
  
  /**
   * In App billing.
   */
  public static final int TYPE_BILLING        = 0x42;

  /**
   * Manual input.
   */
  public static final int TYPE_MANUAL         = 0x4D;         // M
  
  
  /**
   * Callback for validate actions.
   */
  public static interface ValidationListener {
    
    /**
     * Called at the end of the validation.
     *  
     * @param license license to validate
     * @param message for i18n
     * @param cause error cause
     */
    void onValidation(ILicense<?> license, String message, Throwable cause);
  }
  
  /**
   * Validates the license and reports the result to the listener.
   * 
   * @param listener
   * @return true iff the listener is notified
   */
  boolean validate(ValidationListener listener);
  
  /**
   * Sets license data.
   * 
   * @param data
   */
  void set(T data) throws Exception;

  /**
   * Returns license data. Data is kind of license.
   * 
   * @return specific license data
   */
  T get();
  
  /**
   * Type of data in this license.
   * 
   * @return one of the TYPE_XXX constants
   */
  int getType();

  /**
   * Returns the expire date. It could be a special status meaning the no license is available.
   * 
   * @return  expiration date or a negative number
   */
  long getExpirationDate();
  
  /**
   * Disposes the license.
   */
  void dispose();

}
