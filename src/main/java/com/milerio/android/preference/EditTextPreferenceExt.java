package com.milerio.android.preference;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

/**
 * The extended preference support hint and command button text. Anyhow when you
 * want to use this functionality you should implement the event handler by
 * yourself.
 * <p>
 * The hint text is shown as a normal {@link TextView} below the edit view.
 * </p>
 * <p>
 * The command button can be defined by setting a not null CommandText. A third
 * button is added to the dialog. When pressed on it, the listener
 * {@link #onDialogCommandClick BUTTON_NEUTRAL} is executed.
 * </p>
 * <p>
 * The attributes are available in the
 * http://schemas.android.com/apk/lib/com.milerio.android name space and exactly
 * these are:
 * </p>
 * <ul>
 * <li>dialogHint: defines the hint text as resource id or plain text</li>
 * <li>dialogCmdText: defines the command button text as resource id or plain
 * text</li>
 * </ul>
 * <p>
 * The command button will be not shown when the button text is not set means
 * NULL, default.
 * </p>
 * <p>
 * The example below shows an EditTextPreferenceExt with hint text set to
 * "@string/hint_type_text", command button text set to
 * "@string/btn_txt_command", dialog title set to "@string/title_type_text"
 * and the default value set to "@string/name_default_type_text". Such
 * resources should be accessible.
 * 
 * <pre>
 * &lt;com.milerio.android.preference.EditTextPreferenceExt 
 * 	android:key="preference_key_type_text" 
 * 	android:dialogMessage="@string/message_type_text" 
 * 	xmlns:milerio="http://schemas.android.com/apk/lib/com.milerio.android"
 * 	<b>milerio:dialogHint</b>="@string/hint_type_text" 
 * 	<b>milerio:dialogCmdText</b>="@string/btn_txt_command" 
 * 	android:dialogTitle="@string/title_type_text" 
 * 	android:defaultValue="@string/name_default_type_text" 
 * 	android:summary="@string/summary_type_text"
 * 	android:title="@string/title_type_text" /&gt;
 * </pre>
 */
public class EditTextPreferenceExt extends EditTextPreference {

	/**
	 * Both are null by default. A null hint adds no TextView, and a null command text adds no
	 * neutral button.
	 */
	private CharSequence m_sHint= null;
	private CharSequence m_sCmd= null;

	/**
	 * Constructor
	 * 
	 * @param context
	 *            The Context this is associated with.
	 */
	public EditTextPreferenceExt(Context context) {
		super(context);
	}

	/**
	 * Constructor
	 * 
	 * @param context
	 *            The Context this is associated with.
	 * @param attrs
	 *            The attributes of the XML tag that is inflating the
	 *            EditTextPreferenceExt.
	 */
	public EditTextPreferenceExt(Context context, AttributeSet attrs) {
		super(context, attrs);

		parseCustomAttributes(context, attrs);
	}

	/**
	 * Constructor
	 * 
	 * @param context
	 *            The Context this is associated with.
	 * @param attrs
	 *            The attributes of the XML tag that is inflating the
	 *            EditTextPreferenceExt.
	 * @param defStyle
	 *            An attribute in the current theme that contains a reference to
	 *            a style resource that supplies default values for the view.
	 *            Can be 0 to not look for defaults.
	 */
	public EditTextPreferenceExt(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		parseCustomAttributes(context, attrs);
	}

	/**
	 * Constructor
	 * 
	 * @param context
	 *            The Context this is associated with.
	 * @param attrs
	 *            The attributes of the XML tag that is inflating the
	 *            EditTextPreferenceExt.
	 * @param defStyleAttr
	 *            An attribute in the current theme that contains a reference to
	 *            a style resource that supplies default values for the view.
	 *            Can be 0 to not look for defaults.
	 * @param defStyleRes
	 *            A resource identifier of a style resource that supplies
	 *            default values for the view, used only if defStyleAttr is 0 or
	 *            can not be found in the theme. Can be 0 to not look for
	 *            defaults.
	 */
	@TargetApi(21)
	public EditTextPreferenceExt(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);

		parseCustomAttributes(context, attrs);
	}

	@Override
	protected void onAddEditTextToDialogView(View dialogView, EditText editText) {

		super.onAddEditTextToDialogView(dialogView, editText);

		// The hint goes into the EditText's own container, so it appears right after it. If the
		// EditText has no parent, no hint is shown.
		ViewGroup parent= (ViewGroup) editText.getParent();
		if (parent != null) {
			Context ctx= editText.getContext();
			// 4 dip in pixels, e.g. 8 px at density 2.0.
			final int defPad= dip2px(ctx, 4);

			if (m_sHint != null) {
				TextView tvHint= new TextView(ctx);
				tvHint.setText(m_sHint);
				tvHint.setPadding(defPad, 0, defPad, 0);

				// A new TextView is built each time the dialog view is assembled, so a changed
				// hint shows the next time the dialog opens.
				parent.addView(tvHint, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			}
		}
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		super.onPrepareDialogBuilder(builder);

		if (m_sCmd != null) {
			// The listener is null here because the button only gets its real handler in
			// showDialog, after the dialog exists.
			builder.setNeutralButton(m_sCmd, null);
		}
	}

	@Override
	protected void showDialog(Bundle state) {
		// The neutral button exists only once the dialog has been shown, so its listener must be
		// set after super.showDialog.
		super.showDialog(state);

		if (m_sCmd != null) {
			((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onDialogCommandClick(v);
				}
			});
		}
	}

	// -----
	// Methods to handle the dialog hint text
	// -----

	/**
	 * Sets the hint text for the EditText. This will be shown in a TextView
	 * placed below the EditText.
	 * 
	 * @param dialogHint
	 *            The hint text to set.
	 */
	public void setDialogHint(CharSequence dialogHint) {
		// Takes effect the next time the dialog is built; an open dialog is not updated.
		m_sHint= dialogHint;
	}

	/**
	 * Sets the hint text for the EditText. This will be shown in a TextView
	 * placed below the EditText.
	 * 
	 * @param dialogHintResId
	 *            The hint text as a resource.
	 */
	public void setDialogHint(int dialogHintResId) {
		// The resource is resolved to a string once, at call time.
		m_sHint= getContext().getString(dialogHintResId);
	}

	/**
	 * Returns the hint text used for the EditText.
	 * 
	 * @return The hint text, or null if the text has not been set.
	 */
	public CharSequence getDialogHint() {
		return m_sHint;
	}

	// -----
	// Methods to handle dialog command button text
	// -----
	/**
	 * Sets the text for the command button to show. When set, the command
	 * button listener {@link #onDialogCommandClick NEUTRAL_BUTTON} is installed
	 * and the button will displayed on the third position at dialog buttons
	 * row.
	 * 
	 * @param dialogCmdText
	 *            The command button text to set.
	 */
	public void setDialogCmdText(CharSequence dialogCmdText) {
		m_sCmd= dialogCmdText;
	}

	/**
	 * Sets the text for the command button to show.
	 * 
	 * @param dialogCmdTextResId
	 *            The command button text as a resource.
	 */
	public void setDialogCmdText(int dialogCmdTextResId) {
		// The resource is resolved once, at call time; a null text suppresses the button on the
		// next dialog build.
		m_sCmd= getContext().getString(dialogCmdTextResId);
	}

	/**
	 * Returns the text used for the command button.
	 * 
	 * @return The command button text, or null if the text has not been set.
	 */
	public CharSequence getDialogCmdText() {
		return m_sCmd;
	}

	// -----
	// Dialog event listener
	// -----
	/**
	 * Called when someone presses the command button.
	 * 
	 * @param v
	 *            The button that was clicked.
	 */
	protected void onDialogCommandClick(View v) {
		// EMPTY
	}

	// -----
	// Helper methods
	// -----
	private void parseCustomAttributes(Context context, AttributeSet attrs) {
		// We've defined the attribute in a namespace of
		// http://schemas.android.com/apk/lib/com.milerio.android
		// so we'll retrieve the attributes here should there be a resource ID
		// present for either attribute.

		// Retrieve the dialog hint text
		int nId= 0;

		// Resolve the hint text. Should any resource ID exist at the given
		// locations, return the strings they represent, otherwise return the
		// strings directly.
		nId= attrs.getAttributeResourceValue("http://schemas.android.com/apk/lib/com.milerio.android", "dialogHint", 0);
		// A resource reference takes precedence. Otherwise the raw attribute string is used, which
		// is null when the attribute is absent.
		if (nId != 0) {
			m_sHint= context.getString(nId);
		} else {
			m_sHint= attrs.getAttributeValue("http://schemas.android.com/apk/lib/com.milerio.android", "dialogHint");
		}

		// Retrieve the command button text
		nId= attrs.getAttributeResourceValue("http://schemas.android.com/apk/lib/com.milerio.android", "dialogCmdText", 0);
		if (nId != 0) {
			m_sCmd= context.getString(nId);
		} else {
			m_sCmd= attrs.getAttributeValue("http://schemas.android.com/apk/lib/com.milerio.android", "dialogCmdText");
		}
	}

	/**
	 * Converts a value in density independent pixels to real pixels according
	 * to the screen device.
	 * 
	 * @param ctx
	 *            The context to use
	 * @param pxValue
	 *            Value in dip to convert
	 * @return The converted value
	 */
	protected static final int dip2px(Context ctx, float pxValue) {
		// applyDimension returns fractional pixels, and the cast truncates them, e.g. 4 dip at
		// density 1.33 gives 5.32, so 5 px.
		final float scale= TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, pxValue, ctx.getResources().getDisplayMetrics());
		return (int) scale;
	}

	/**
	 * Replaces the selected text in the EditText by the according text param
	 * sText
	 * 
	 * @param sText
	 *            The text to replace selected text will be replaced by
	 */
	protected void replaceSelectedText(String sText) {

		EditText editText= getEditText();
		if (editText != null) {
			// The selection is -1 when there is none, so it is clamped to 0 and the text is
			// inserted at the start.
			final int selStart= Math.max(editText.getSelectionStart(), 0);
			final int selEnd= Math.max(editText.getSelectionEnd(), 0);
			// Start may be after end for a backward selection, so min and max order them. A
			// collapsed cursor replaces nothing and just inserts. sText must not be null.
			editText.getText().replace(Math.min(selStart, selEnd), Math.max(selStart, selEnd), sText, 0, sText.length());
		}
	}
}
