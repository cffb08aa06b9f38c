package com.milerio.license;

/**
 * Fixed license. Data is set on creation.
 */
public class FixLicense implements ILicense<Object> {

  private int     type;
  private long    expirationDate;
  private Object  data;

  /**
   * Defines a fixed license.
   * 
   * @param type
   * @param expirationDate
   */
  public FixLicense(int type, long expirationDate) {
    this.type = type;
    this.expirationDate = expirationDate;
  }
  
  /**
   * Defines a fixed license.
   * 
   * @param type
   * @param data
   * @param expirationDate
   */
  public FixLicense(int type, long expirationDate, Object data) {
    this.type = type;
    this.data   = data;
    this.expirationDate = expirationDate;
  }

  /**
   * Copies type, expiration date and data of the given license.
   * 
   * @param license
   */
  public FixLicense(ILicense<?> license) {
    this.type = license.getType();
    this.expirationDate = license.getExpirationDate();
    this.data   = license.get();
  }

  /** {@inheritDoc} */
  public boolean validate(ValidationListener listener) {
    return false;
  }

  /** {@inheritDoc} */
  public void set(Object data) {
    this.data = data;
  }

  /** {@inheritDoc} */
  public Object get() {
    return this.data;
  }

  /** {@inheritDoc} */
  public int getType() {
    return this.type;
  }

  /** {@inheritDoc} */
  public long getExpirationDate() {
    return this.expirationDate;
  }

  /**
   * Returns a string representation of this license.
   */
  @Override
  public String toString() {
    return "Fix license (" + this.type + "," + this.expirationDate + "," + this.data + ")";
  }

  /** {@inheritDoc} */
  public void dispose() {
  }

}
