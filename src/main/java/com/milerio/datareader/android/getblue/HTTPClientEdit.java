/*
 * Edits an HTTP client data source: createFormView binds the URI, the GET/POST choice, the
 * parameter names, the credentials and the hexadecimal option, prefilling them from an existing
 * HTTPClientTO. updateDataFromUI copies them into a new HTTPClientTO and validates it. A null
 * result means validation failed and an alert was shown. For input sources the data and timestamp
 * parameter fields and the hexadecimal option are hidden, but their values are still read back.
 */
package com.milerio.datareader.android.getblue;

import android.view.LayoutInflater;
import android.view.View;

import com.milerio.android.commons.MessageBox;
import com.milerio.datareader.android.to.HTTPClientTO;
import com.milerio.datareader.android.widget.FormCheckBox;
import com.milerio.datareader.android.widget.FormComboBox;
import com.milerio.datareader.android.widget.FormEditText;

public class HTTPClientEdit extends DatasourceEdit<HTTPClientTO> {

	private FormEditText fldURI;

	private FormComboBox cbxHttpRequestType;

	private FormEditText fldParamData;

	private FormEditText fldParamTimestamp;

	private FormEditText fldCredentialUserName;

	private FormEditText fldCredentialUserPassword;

	private FormCheckBox cbxHexadecimalOutput;

	@Override
	protected View createFormView(LayoutInflater li, HTTPClientTO to) {

		View res = li.inflate(R.layout.httpclient_edit, null, true);

		this.fldURI = (FormEditText) res.findViewById(R.id.httpclient_edit_uri);
		this.cbxHttpRequestType = (FormComboBox) res.findViewById(R.id.httpclient_edit_use_method);
		this.fldParamData = (FormEditText) res.findViewById(R.id.httpclient_edit_param_data);
		this.fldParamTimestamp = (FormEditText) res.findViewById(R.id.httpclient_edit_param_timestamp);
		this.fldCredentialUserName = (FormEditText) res.findViewById(R.id.httpclient_edit_credential_username);
		this.fldCredentialUserPassword = (FormEditText) res.findViewById(R.id.httpclient_edit_credential_password);
		this.cbxHexadecimalOutput = (FormCheckBox) res.findViewById(R.id.httpclient_edit_hexadecimal_output);

		// These fields apply only to sending data, so they are hidden for input sources.
		if (super.isInputDatasource()) {
			this.cbxHexadecimalOutput.setVisibility(View.GONE);
			this.fldParamData.setVisibility(View.GONE);
			this.fldParamTimestamp.setVisibility(View.GONE);
		}

		if (to != null) {
			this.fldURI.setText(to.getURI());
			// position 1 is POST, position 0 is GET
			this.cbxHttpRequestType.setSelection(to.usePostMethod() ? 1 : 0);
			this.fldParamData.setText(to.getParamData());
			this.fldParamTimestamp.setText(to.getParamTimestamp());
			this.fldCredentialUserName.setText(to.getCredentialUserName());
			this.fldCredentialUserPassword.setText(to.getCredentialUserPassword());
			this.cbxHexadecimalOutput.setChecked(to.isHexadecimalOutput());
		}

		return res;
	}

	@Override
	protected HTTPClientTO updateDataFromUI() {
		HTTPClientTO to = new HTTPClientTO();
		to.setURI(this.fldURI.getText().toString());
		// Position 1 maps to POST and any other position to GET, matching the selection made in
		// createFormView; reordering the combo entries would swap the method.
		to.setUsePostMethod(this.cbxHttpRequestType.getSelectedItemPosition() == 1);
		to.setParamData(this.fldParamData.getText().toString());
		to.setParamTimestamp(this.fldParamTimestamp.getText().toString());
		to.setCredentialUserName(this.fldCredentialUserName.getText().toString());
		to.setCredentialUserPassword(this.fldCredentialUserPassword.getText().toString());
		to.setHexadecimalOutput(this.cbxHexadecimalOutput.isChecked());
		// The display name is the URI plus the method, for example the URI followed by " (POST)"
		// when position 1 is selected.
		to.setName(to.getURI() + (to.usePostMethod() ? " (POST)" : " (GET)"));

		if (!to.validate()) {
			// The alert is shown here, so callers only need to check for null.
			MessageBox.createAlert(this, getString(R.string.httpclient_edit_msg_error)).show();
			to = null;
		}

		return to;
	}
}
