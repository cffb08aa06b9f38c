package com.milerio.android.activity;

import android.content.Context;
import android.preference.Preference;

import com.milerio.android.commons.R;

/**
 * Preference validator for mandatory values.
 */
public class MandatoryPreferenceValidator extends AbstractPreferenceValidator {

    /** Error message. */
    private String errorMessage;

    /**
     * @param ctx Application context. Cannot be <code>null</code>.
     */
    public MandatoryPreferenceValidator(Context ctx) {
        this(ctx, R.string.commons_preferences_validator_mandatory);
    }

    /**
     * @param ctx Application context. Cannot be <code>null</code>.
     * @param resMsgId Error message, for display in the view
     */
    public MandatoryPreferenceValidator(Context ctx, int resMsgId) {
        super(ctx, false);
        // The message is resolved once, at construction.
        errorMessage = ctx.getString(resMsgId);
    }

    @Override
    public String validate(Preference preference, Object newValue) {
        // Returns null when valid. A null value, or one whose toString() is empty, yields the
        // message. Whitespace such as " " passes.
        return (newValue != null && newValue.toString().length() > 0) ? null : errorMessage;
    }
}
