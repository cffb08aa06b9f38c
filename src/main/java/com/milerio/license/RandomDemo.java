package com.milerio.license;

import java.util.Random;

/**
 * INTERNAL USE ONLY
 * -----------------
 * Decides at random intervals whether a demo resource is shown.
 */
public class RandomDemo {

  /** Random value generator. */
  private static final Random RANDOM = new Random();

  /** Min value. */
  private int min;

  /** Demo value number. */
  private int value;

  /** Demo data index. */
  private int demoDataIndex;

  /** Expire date. */
  private long expirationDate;

  /** Reject or not an expired license. */
  private boolean rejectExpiredDate;

  /**
   * Constructor.
   * 
   * @param min startup data index
   * @param max max random number.
   * @param nStartValue nStartValue
   * @param expirationDate license end date
   * 
   * @throw IllegalArgumentException if values are not valid
   */
  protected RandomDemo(int min, int max, int nStartValue, long expirationDate, boolean rejectExpiredDate) throws IllegalArgumentException {
    if (min < 0 || min > max) {
      throw new IllegalArgumentException();
    }

    this.min = min;

    // Builds the demo value.
    this.value = max - min;
    // A negative start value picks a random first index.
    this.demoDataIndex = nStartValue < 0 ? calculateNext() : nStartValue;
    this.expirationDate = expirationDate;
    this.rejectExpiredDate = rejectExpiredDate;
  }

  /**
   * Constructor.
   * 
   * @param min
   *          startup data index
   * @param max
   *          max random number.
   * @param expirationDate
   *          license end date
   */
  public RandomDemo(int min, int max, long expirationDate, boolean rejectExpiredDate) throws IllegalArgumentException {
    this(min, max, -1, expirationDate, rejectExpiredDate);
  }

  /**
   * Constructor.
   * 
   * @param min
   *          startup data index
   * @param max
   *          max random number.
   * @param expirationDate
   *          license end date
   */
  public RandomDemo(int min, int max, long expirationDate) throws IllegalArgumentException {
    this(min, max, -1, expirationDate, false);
  }

  /**
   * Constructor.
   * 
   * @param min
   *          startup data index
   * @param max
   *          max random number.
   */
  public RandomDemo(int min, int max) throws IllegalArgumentException {
    this(min, max, -1, ILicense.LICENSE_WRONG, false);
  }

  /**
   * Copy constructor.
   * 
   * @param demo
   */
  public RandomDemo(RandomDemo demo) {
    this.min = demo.min;
    this.value = demo.value;
    this.demoDataIndex = demo.demoDataIndex;
    this.expirationDate = demo.expirationDate;
    this.rejectExpiredDate = demo.rejectExpiredDate;
  }

  /**
   * Constructor.
   * <p>
   * INTERNAL USE ONLY
   * <p>
   * Always show data on the first call.
   * 
   * @param min
   *          min value to return after startup
   * @param max
   *          max value to return after startup
   * @param nStartValue
   *          startup value to return the first time next is called
   * 
   * @throws IllegalArgumentException
   *           if some data is not correct
   */
  public static RandomDemo createShowOnFirstCall(int min, int max, int nStartValue) {
    return new RandomDemo(min, max, nStartValue, ILicense.LICENSE_WRONG, false);
  }

  /**
   * Sets/updates next expiration date.
   * 
   * @param expirationDate
   *          the expiration date
   */
  public void setExpirationDate(final long expirationDate) {
    this.expirationDate = expirationDate;
  }

  /**
   * Calculate the next index.
   * 
   * @return the new value index
   */
  private int calculateNext() {
    // Result lies in [min, max - 1].
    return min + RANDOM.nextInt(this.value);
  }

  /**
   * Performs startup calculations.
   * 
   * @return is the resource currently licensed
   */
  public boolean next() {
    boolean result = true;
    // expirationDate < 5000L is used for special values like LICENSE_NOT_VALIDATE (= -1) or LICENSE_WRONG (= -2)
    if (this.expirationDate < 5000L || (this.rejectExpiredDate && this.expirationDate < System.currentTimeMillis())) {
      // Go to next activation.
      demoDataIndex--;
      if (demoDataIndex < 0) {
        result = false;
        demoDataIndex = calculateNext();
      }
    }

    return result;
  }

}
