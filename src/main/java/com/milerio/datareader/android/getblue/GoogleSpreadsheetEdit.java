/*
 * Edits a Google Sheets data source and obtains an auth token before saving. createFormView fills
 * the account, spreadsheet, worksheet, column and hexadecimal fields, and updateDataFromUI builds
 * and validates a GoogleSpreadsheetTO that carries the current authToken. Saving goes through
 * closeSaving, which starts runAuthTask; only onAuthSuccess stores the token and calls the parent
 * closeSaving, so a failed authentication keeps the form open. The authToken field is cleared
 * whenever the account changes or authentication fails.
 */
package com.milerio.datareader.android.getblue;

import android.view.LayoutInflater;
import android.view.View;

import com.milerio.android.auth.widget.FormEditAccount;
import com.milerio.android.commons.MessageBox;
import com.milerio.android.google.auth.AuthUtil;
import com.milerio.datareader.android.to.GoogleSpreadsheetTO;
import com.milerio.datareader.android.widget.FormCheckBox;
import com.milerio.datareader.android.widget.FormEditText;

public class GoogleSpreadsheetEdit extends DatasourceEdit<GoogleSpreadsheetTO> {
	/**
	 * Token from the last successful authentication; null means none yet for the account shown.
	 */
	private String authToken;

	private FormEditAccount fldAccount;

	private FormEditText fldSpreadsheet;

	private FormEditText fldWorksheet;

	private FormEditText fldColumnDataName;

	private FormEditText fldColumnTimeName;

	private FormCheckBox cbxHexadecimalOutput;

	@Override
	protected View createFormView(LayoutInflater li, GoogleSpreadsheetTO to) {
		View res = li.inflate(R.layout.gdataspreadsheet_edit, null, true);

		this.fldAccount = (FormEditAccount) res.findViewById(R.id.gdataspreadsheet_edit_account);
		this.fldSpreadsheet = (FormEditText) res.findViewById(R.id.gdataspreadsheet_edit_spreadsheet);
		this.fldWorksheet = (FormEditText) res.findViewById(R.id.gdataspreadsheet_edit_worksheet);
		this.fldColumnDataName = (FormEditText) res.findViewById(R.id.gdataspreadsheet_edit_column_data);
		this.fldColumnTimeName = (FormEditText) res.findViewById(R.id.gdataspreadsheet_edit_column_time);
		this.cbxHexadecimalOutput = (FormCheckBox) res.findViewById(R.id.gdataspreadsheet_edit_hexadecimal_output);

		// Tapping the account field opens the account chooser; the choice comes back through
		// onAccountChanged.
		this.fldAccount.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				chooseAccount();
			}
		});

		if (super.isInputDatasource())
			this.cbxHexadecimalOutput.setVisibility(View.GONE);

		if (to != null) {
			this.fldAccount.setText(to.getUser());
			// A token is not reused from the stored source; a new one is fetched on save.
			this.authToken = null;
			this.fldSpreadsheet.setText(to.getSpreadsheetName());
			this.fldWorksheet.setText(to.getWorksheetName());
			this.fldColumnDataName.setText(to.getColumnDataName());
			this.fldColumnTimeName.setText(to.getColumnTimeName());
			this.cbxHexadecimalOutput.setChecked(to.isHexadecimalOutput());
		} else {
			// For a new source, the field is prefilled with the device's primary account when one
			// exists.
			String account = AuthUtil.getPrimaryAccount(this);
			if (account != null)
				this.fldAccount.setText(account);
		}

		return res;
	}

	@Override
	protected GoogleSpreadsheetTO updateDataFromUI() {
		GoogleSpreadsheetTO to = new GoogleSpreadsheetTO();
		to.setApplication(MessageBox.getTitle(this));
		to.setUser(this.fldAccount.getText().toString());
		to.setAuthToken(this.authToken);
		to.setSpreadsheetName(this.fldSpreadsheet.getText().toString());
		to.setWorksheetName(this.fldWorksheet.getText().toString());
		to.setColumnDataName(this.fldColumnDataName.getText().toString());
		to.setColumnTimeName(this.fldColumnTimeName.getText().toString());
		to.setHexadecimalOutput(this.cbxHexadecimalOutput.isChecked());
		// The display name comes from the spreadsheet name, so "Budget" becomes "Google Sheets
		// Budget".
		to.setName("Google Sheets " + to.getSpreadsheetName());

		if (!to.validate()) {
			MessageBox.createAlert(this, getString(R.string.gdataspreadsheet_edit_msg_error)).show();
			to = null;
		}

		return to;
	}

	@Override
	protected void closeSaving() {
		// Saving waits for authentication to finish; the actual close happens in onAuthSuccess.
		runAuthTask();
	}

	@Override
	public String AccountName() {
		return this.fldAccount.getText().toString();
	}

	@Override
	public String AuthScope() {
		// OAuth2 scope string that asks for both Drive access and spreadsheet feed access for the
		// chosen account.
		return "oauth2:https://www.googleapis.com/auth/drive https://spreadsheets.google.com/feeds";
	}

	@Override
	public void onAccountChanged(String accountName) {
		// A new account makes any earlier token useless, so it is dropped.
		this.authToken = null;
		this.fldAccount.setText(accountName);
	}

	@Override
	public void onAuthError(String message) {
		super.onAuthError(message);
		this.authToken = null;
		MessageBox.createAlert(this, message).show();
	}

	@Override
	public void onAuthSuccess(String authToken) {
		super.onAuthSuccess(authToken);
		this.authToken = authToken;
		// The parent closeSaving runs only here, after the token field has been set.
		super.closeSaving();
	}
}
