package com.milerio.android.activity;

import android.content.Context;
import android.preference.Preference;
import android.widget.Toast;

/**
 * An <code>AbstractPreferenceValidator</code> is used for validating a shared
 * preference value in the given Context.
 * <p>
 * To implement a specific validation, override the
 * {@link #validate(Preference, Object)} method.
 * <p>
 * If the validation fails, the error message is raised via a toast message.
 */
public abstract class AbstractPreferenceValidator implements
    Preference.OnPreferenceChangeListener
{
  /*-*************************************************************************
   * Members.
   *-************************************************************************/

  /**
   * Whether the value is saved although the validation failed.
   */
  protected boolean saveValueOnError;

  /**
   * The validator context.
   */
  private Context ctx;

  /*-*************************************************************************
   * Constructor.
   *-************************************************************************/

  /**
   * Create.
   */
  public AbstractPreferenceValidator ()
  {
    super ();
  }

  /**
   * @param context The validation context.
   * @param saveValueOnError the {@link #saveValueOnError}
   */
  public AbstractPreferenceValidator (Context context, boolean saveValueOnError)
  {
    super ();
    init (context, saveValueOnError);
  }

  public AbstractPreferenceValidator init (Context context, boolean saveValueOnError)
  {

    ctx = context;
    this.saveValueOnError = false;
    return this;
  }

  /*-*************************************************************************
   * Actions
   *-*************************************************************************/

  /**
   * Validate the given preference value and return an error messages (to be
   * shown in a Toast), if the validation failed.
   * <p>
   * &nbsp;
   * 
   * @param pref The preference to validate.
   * @param value The preference value to validate.
   * @return an error message (to be shown in a toast), or <code>null</code> if
   *         validation passed.
   */
  protected abstract String validate (Preference pref, Object value);

  /**
   * Validate the given preference value; return true to update the state of the
   * Preference with the new value. If failed, a toast is shown with the error
   * message.
   * <p>
   * &nbsp;
   * 
   * @param pref The preference to change.
   * @param value The value to apply.
   * @return <code>true</code> to change the preference value, or
   *         <code>false</code> if the validation failed to prevent the
   *         preference changes.
   */
  public boolean onPreferenceChange (Preference pref, Object value)
  {
    saveValueOnError = false;

    boolean res;
    final String ackMsg = validate (pref, value);
    if (ackMsg == null)
    {
      res = true;
    }
    else
    {
      Toast.makeText (ctx, ackMsg, Toast.LENGTH_SHORT).show ();
      res = saveValueOnError;
    }
    return res;
  }
}
