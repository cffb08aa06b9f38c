package com.milerio.license;

/**
 * Negative license.
 * <p>
 * Always invalid and for unlicensed modules.
 */
public class NegativeLicense implements ILicense<String> {

  private int type;

  /**
   * Constructs a new negative license.
   * 
   * @param type type of license
   */
  public NegativeLicense(int type) {
    this.type = type;
  }

  /** {@inheritDoc} */
  public boolean validate(ValidationListener listener) {
    listener.onValidation(this, "No license (type " + this.type + ")", null);
    return true;
  }

  /** {@inheritDoc} */
  public int getType() {
    return this.type;
  }

  /** {@inheritDoc} */
  public long getExpirationDate() {
    return LICENSE_WRONG;
  }

  /** {@inheritDoc} */
  public void set(String ignoredText) {}

  /**
   * Returns always <code>null</code>.
   */
  public String get() {
    return null;
  }

  /**
   * Default implementation does nothing.
   */
  public void dispose() {
  }
  
}
