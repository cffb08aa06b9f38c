package com.milerio.android.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.milerio.android.CommonConfiguration;
import com.milerio.android.TApplicationInfo;
import com.milerio.android.commons.R;
import com.milerio.android.util.IntentUtil;

/**
 * <p>
 * Entry point for the application Settings. Lets the user enter or change the password for the application settings.
 * </p>
 * 
 */
public class SettingsPasswordActivity extends Activity
{

	/** Define possible results of this activity */
	public enum RESULT
	{
		/**
		 * Result indicating that entered password was correct.
		 */
		PASSWORD_CORRECT,
		/**
		 * Result indicating that a new password was entered and saved.
		 */
		PASSWORD_CHANGED,
		/**
		 * Result indicating that password was cleared.
		 */
		PASSWORD_CLEARED;
	}

	/**
	 * Defines view modes of this activity
	 */
	public enum ViewMode
	{
		/**
		 * <p>
		 * Launches the activity in the "Change password" mode. From here, the password can be changed, cleared, or
		 * the dialog can be cancelled. The {@link RESULT#PASSWORD_CHANGED PASSWORD_CHANGED} or
		 * {@link RESULT#PASSWORD_CLEARED PASSWORD_CLEARED} broadcast is sent if the password was changed or cleared.
		 * </p>
		 * <p>
		 * These broadcasts can be filtered with {@link IntentUtil#enumToParameter(Enum) enumToParameter}.
		 * </p>
		 */
		CHANGE_PASSWORD,
		/**
		 * <p>
		 * Launches the activity in the "Enter password" mode. The {@link RESULT#PASSWORD_CORRECT PASSWORD_CORRECT}
		 * broadcast is sent if the proper password was entered.
		 * </p>
		 * <p>
		 * These broadcasts can be filtered with {@link IntentUtil#enumToParameter(Enum) enumToParameter}.
		 * </p>
		 */
		ENTER_PASSWORD;
	}

	/**
	 * Use this to specify the {@link ViewMode} of the dialog
	 */
	public static final String EXTRA_MODE = IntentUtil.genParameterName(SettingsPasswordActivity.class, "MODE");

	/**
	 * Bundle keys for the typed text that is kept across recreation. A key is written only when
	 * the matching field exists in the inflated layout.
	 */
	private static final String FIELD_PWD = "PWD";
	private static final String FIELD_PWD_CONFIRM = "PWD_CONFIRM";
	private static final String FIELD_PWD_NEW = "PWD_NEW";

	/** Listener for all interaction with the dialog */
	private DialogClickListener m_listener = null;
	/** Properties of the application */
	private TApplicationInfo m_appInfo = TApplicationInfo.instance();
	/** The displayed dialog */
	private AlertDialog m_dlg = null;

	// The following members are OPTIONAL to manage different dialog components:
	private TextView m_txtInvalidPwd;
	private TextView m_txtEmptyPwd;
	private TextView m_txtDifferentPwd;

	private EditText m_edPwd;
	private EditText m_edNewPwd;
	private EditText m_edConfirmPwd;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Sets visibility BEFORE creating the dialog
		// to avoid a blinking window
		setVisible(false);

		// Get all parameters
		final Bundle bdlExtras = getIntent().getExtras();
		// With no extras at all the mode defaults to ENTER_PASSWORD. Extras that lack EXTRA_MODE
		// give null and fail the check below.
		ViewMode eMode = ViewMode.ENTER_PASSWORD;
		if (bdlExtras != null)
		{
			eMode = (ViewMode) bdlExtras.getSerializable(EXTRA_MODE);
		}
		if (eMode == null)
		{
			throw new IllegalArgumentException("Internal Error: Illegal or missing argument for parameter MODE");
		}

		// Initialize dialog members
		m_listener = new DialogClickListener(eMode);

		// Open selected dialog
		switch (eMode)
		{
			case ENTER_PASSWORD:
				openEnterPasswordDialog(savedInstanceState);
				break;
			case CHANGE_PASSWORD:
				openChangePasswordDialog(savedInstanceState);
		}
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * Stores the current values of the input fields that exist in the displayed dialog.
	 * </p>
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (m_edPwd != null)
		{
			outState.putString(FIELD_PWD, m_edPwd.getText().toString());
		}

		if (m_edNewPwd != null)
		{
			outState.putString(FIELD_PWD_NEW, m_edNewPwd.getText().toString());
		}

		if (m_edConfirmPwd != null)
		{
			outState.putString(FIELD_PWD_CONFIRM, m_edConfirmPwd.getText().toString());
		}
	}

	@Override
	protected void onDestroy()
	{
		if (m_dlg != null)
		{
			m_dlg.dismiss();
			m_dlg = null;
		}
		super.onDestroy();
	}

	/**
	 * Looks up every known widget in the given view. Ids missing from this layout leave the field
	 * null, which is how the other methods tell the two layouts apart. Error labels start hidden.
	 */
	private void initWidgets(View view)
	{
		// Obtain widgets of dialog_enter_password
		m_txtInvalidPwd = (TextView) view.findViewById(R.id.commons_pwdDialog_txtInvalidPwd);
		if (m_txtInvalidPwd != null)
		{
			m_txtInvalidPwd.setVisibility(View.GONE);
		}

		// Obtain widgets of dialog_change_password
		m_txtEmptyPwd = (TextView) view.findViewById(R.id.commons_pwdDialog_txtEmptyPwd);
		if (m_txtEmptyPwd != null)
		{
			m_txtEmptyPwd.setVisibility(View.GONE);
		}
		m_txtDifferentPwd = (TextView) view.findViewById(R.id.commons_pwdDialog_txtDifferentPwd);
		if (m_txtDifferentPwd != null)
		{
			m_txtDifferentPwd.setVisibility(View.GONE);
		}

		// Obtain widgets for dialog_change_password / dialog_enter_password
		m_edPwd = (EditText) view.findViewById(R.id.commons_pwdDialog_edPwd);

		m_edNewPwd = (EditText) view.findViewById(R.id.commons_pwdDialog_edNewPwd);

		m_edConfirmPwd = (EditText) view.findViewById(R.id.commons_pwdDialog_edConfirmPwd);
	}

	@SuppressLint("InflateParams")
	private void openChangePasswordDialog(Bundle savedInstanceState)
	{
		LayoutInflater inflater = getLayoutInflater();

		final View view = inflater.inflate(R.layout.commons_dialog_change_password, null);

		// Widgets must be bound before the saved state is restored. Otherwise loadInstanceState
		// sees null fields and the typed input is lost.
		initWidgets(view);
		loadInstanceState(savedInstanceState);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Buttons get null listeners here. The real handlers are attached in onShow, once the
		// buttons exist. They replace the default click handling, so a failed check no longer
		// closes the dialog.
		builder.setView(view).setTitle(m_appInfo.getTitle()).setPositiveButton(R.string.commons_pwdDialog_btChangePassword, null).setNeutralButton(R.string.commons_pwdDialog_btClearPassword, null)
				.setNegativeButton(android.R.string.cancel, null);

		// Show the dialog
		m_dlg = builder.create();
		m_dlg.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				finish();
			}
		});
		m_dlg.setOnShowListener(m_listener);
		m_dlg.show();
	}

	@SuppressLint("InflateParams")
	private void openEnterPasswordDialog(Bundle savedInstanceState)
	{
		LayoutInflater inflater = getLayoutInflater();

		final View view = inflater.inflate(R.layout.commons_dialog_enter_password, null);

		initWidgets(view);
		loadInstanceState(savedInstanceState);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(view).setTitle(m_appInfo.getTitle()).setPositiveButton(R.string.commons_pwdDialog_btUnlockSettings, null).setNegativeButton(android.R.string.cancel, null);

		// Show the dialog
		m_dlg = builder.create();
		m_dlg.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				finish();
			}
		});
		m_dlg.setOnShowListener(m_listener);
		m_dlg.show();
	}

	private void loadInstanceState(Bundle savedInstanceState)
	{
		// Check for stored instance, and restore previously stored user input
		if (savedInstanceState != null)
		{
			if (m_edPwd != null)
			{
				m_edPwd.setText(savedInstanceState.getString(FIELD_PWD));
			}

			if (m_edNewPwd != null)
			{
				m_edNewPwd.setText(savedInstanceState.getString(FIELD_PWD_NEW));
			}

			if (m_edConfirmPwd != null)
			{
				m_edConfirmPwd.setText(savedInstanceState.getString(FIELD_PWD_CONFIRM));
			}
		}
	}

	/**
	 * Handles button presses for both modes, and m_eMode picks the handler. A handler that returns
	 * true dismisses the dialog and finishes the activity. Returning false keeps the dialog open
	 * for another try.
	 */
	private class DialogClickListener implements DialogInterface.OnShowListener, View.OnClickListener
	{

		/**
		 * Mode of this dialog
		 */
		private ViewMode m_eMode;

		/**
		 * Constructor.
		 * 
		 * @param eMode
		 *            Defines which dialog (mode) should be displayed
		 */
		DialogClickListener(ViewMode eMode)
		{
			m_eMode = eMode;
		}

		/**
		 * {@inheritDoc}
		 * <p>
		 * Assigns this listener to all buttons.
		 * </p>
		 */
		@Override
		public void onShow(DialogInterface dialog)
		{
			// Only the current dialog is handled, and m_dlg is null after dismissal. Only the
			// change layout adds a neutral button, hence the null check.
			if (dialog == m_dlg)
			{
				// Assign listener to all buttons
				Button btPos = m_dlg.getButton(DialogInterface.BUTTON_POSITIVE);
				btPos.setOnClickListener(this);
				Button btNeg = m_dlg.getButton(DialogInterface.BUTTON_NEGATIVE);
				btNeg.setOnClickListener(this);
				Button btNeutral = m_dlg.getButton(DialogInterface.BUTTON_NEUTRAL);
				if (btNeutral != null)
				{
					btNeutral.setOnClickListener(this);
				}
			}
		}

		@Override
		public void onClick(View v)
		{
			// Get all buttons of the dialog
			Button btPos = m_dlg.getButton(DialogInterface.BUTTON_POSITIVE);
			Button btNeg = m_dlg.getButton(DialogInterface.BUTTON_NEGATIVE);
			Button btNeutral = m_dlg.getButton(DialogInterface.BUTTON_NEUTRAL);

			// Get id of pushed button
			int nButton = 0;
			// A view that matches no button leaves nButton at 0, which both handlers treat as not
			// done.
			if (btPos == v)
			{
				nButton = DialogInterface.BUTTON_POSITIVE;
			}
			else if (btNeg == v)
			{
				nButton = DialogInterface.BUTTON_NEGATIVE;
			}
			else if (btNeutral == v)
			{
				nButton = DialogInterface.BUTTON_NEUTRAL;
			}

			// Handle button press (close dialog / invoke activity)
			boolean bDone = false;
			switch (m_eMode)
			{
				case ENTER_PASSWORD:
					bDone = onResult_EnterPwd(nButton);
					break;
				case CHANGE_PASSWORD:
					bDone = onResult_ChangePwd(nButton);
					break;
			}

			// Close dialog if button press was successful
			if (bDone)
			{
				m_dlg.dismiss();
				// Once m_dlg is cleared, onShow ignores the dismissed dialog.
				m_dlg = null;
				finish();
			}
		}

		private boolean onResult_ChangePwd(int nButton)
		{
			boolean bDone;
			// Both labels are reset to GONE on every press. At most one is shown, and Clear or
			// Cancel hides an earlier error.
			int nStatusEmptyPwd = View.GONE;
			int nStatusDifferentPwd = View.GONE;

			switch (nButton)
			{
				case DialogInterface.BUTTON_NEUTRAL:
				{
					CommonConfiguration config = CommonConfiguration.getInstance(SettingsPasswordActivity.this);
					config.clearPassword();
					Toast.makeText(SettingsPasswordActivity.this, R.string.commons_pwdDialog_toast_protectionSuspended, Toast.LENGTH_LONG).show();
					sendBroadcast(RESULT.PASSWORD_CLEARED);
					bDone = true;
					break;
				}
				case DialogInterface.BUTTON_NEGATIVE:
				{
					// Cancel was pressed -> Do nothing
					bDone = true;
					break;
				}
				case DialogInterface.BUTTON_POSITIVE:
				{
					// Check the retyped password
					final String sPwdNew = m_edNewPwd.getText().toString();
					final String sPwdConfirm = m_edConfirmPwd.getText().toString();

					// Emptiness is tested before the match so that an empty entry shows the
					// empty-password label, not the mismatch label.
					if (isPasswordEmpty(sPwdNew))
					{
						nStatusEmptyPwd = View.VISIBLE;
						bDone = false;
					}
					else if (!doesPwdMatch(sPwdNew, sPwdConfirm))
					{
						nStatusDifferentPwd = View.VISIBLE;
						bDone = false;
					}
					else
					{
						// Password is OK, store it:
						CommonConfiguration config = CommonConfiguration.getInstance(SettingsPasswordActivity.this);
						config.setPasswordDecoded(sPwdNew);
						// Notify user
						Toast.makeText(SettingsPasswordActivity.this, R.string.commons_pwdDialog_toast_settingsProtected, Toast.LENGTH_LONG).show();
						sendBroadcast(RESULT.PASSWORD_CHANGED);

						bDone = true;
					}
					break;
				}
				default:
					bDone = false;
			}

			// The change layout must provide both labels, because they are used without a null
			// check.
			m_txtEmptyPwd.setVisibility(nStatusEmptyPwd);
			m_txtDifferentPwd.setVisibility(nStatusDifferentPwd);

			return bDone;
		}

		private boolean onResult_EnterPwd(int nButton)
		{
			boolean bDone;

			switch (nButton)
			{
				case DialogInterface.BUTTON_POSITIVE:
				{
					// The enter layout must provide m_edPwd and m_txtInvalidPwd, because both are
					// used without a null check.
					final String sPwd = m_edPwd.getText().toString();

					if (isPasswordOk(sPwd))
					{
						// Password is OK -> send broadcast
						sendBroadcast(RESULT.PASSWORD_CORRECT);
						bDone = true;
						m_txtInvalidPwd.setVisibility(View.GONE);
					}
					else
					{
						// Password is wrong -> show warning
						m_txtInvalidPwd.setVisibility(View.VISIBLE);
						bDone = false;
					}

					break;
				}
				case DialogInterface.BUTTON_NEGATIVE:
				{
					// Cancel was pressed -> Do nothing
					bDone = true;
					break;
				}
				default:
					bDone = false;
			}

			return bDone;
		}
	}

	private boolean isPasswordOk(String sPwdInput)
	{
		final CommonConfiguration config = CommonConfiguration.getInstance(this);
		final String sPwd = config.getPasswordDecoded();
		// EditText text is never null here. If no password is stored, equals(null) is false and
		// every input is rejected.
		return sPwdInput != null && sPwdInput.equals(sPwd);
	}

	private boolean isPasswordEmpty(String sPwdInput)
	{
		return sPwdInput == null || sPwdInput.isEmpty();
	}

	/**
	 * @param sPwd
	 *            New password
	 * @param sPwdConfirm
	 *            Retyped new password
	 * @return <code>true</code> if the new password is not empty and matches the retyped one
	 */
	private boolean doesPwdMatch(String sPwd, String sPwdConfirm)
	{
		return sPwd != null && sPwdConfirm != null //
				&& !sPwd.isEmpty() //
				&& sPwd.equals(sPwdConfirm);
	}

	/**
	 * Sends out a broadcast indicating the specified result. The broadcast is constructed with information from
	 * {@link IntentUtil}.
	 */
	private void sendBroadcast(RESULT eResult)
	{
		// The action string comes from IntentUtil.enumToParameter, one per RESULT value.
		Intent intent = new Intent(IntentUtil.enumToParameter(eResult));
		sendBroadcast(intent);
	}

	/**
	 * Filter to be used for receiving password broadcasts.
	 */
	public static class PasswordIntentFilter extends IntentFilter
	{
		/** Adds the actions to handle password broadcasts. */
		public PasswordIntentFilter()
		{
			// Actions must use the same enumToParameter mapping as sendBroadcast, or receivers
			// will not match. All three results are covered.
			super(IntentUtil.enumToParameter(RESULT.PASSWORD_CHANGED));
			addAction(IntentUtil.enumToParameter(RESULT.PASSWORD_CLEARED));
			addAction(IntentUtil.enumToParameter(RESULT.PASSWORD_CORRECT));
		}
	}
}
