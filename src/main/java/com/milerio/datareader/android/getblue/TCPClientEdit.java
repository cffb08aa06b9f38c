/*
 * Builds and reads the form for a TCP connection that works either as a client or as a server.
 * createFormView inflates the layout and fills it from an existing TCPClientTO. updateDataFromUI
 * builds a new TCPClientTO from the fields, names it and validates it. Changing the mode spinner
 * calls onServerModeChanged, which switches the hostname field between user entry and the local
 * address and fills a default port if the field is empty.
 */
package com.milerio.datareader.android.getblue;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.milerio.android.commons.MessageBox;
import com.milerio.android.commons.Utils;
import com.milerio.datareader.android.to.TCPClientTO;
import com.milerio.datareader.android.widget.FormCheckBox;
import com.milerio.datareader.android.widget.FormComboBox;
import com.milerio.datareader.android.widget.FormEditText;

import java.net.InetAddress;

/**
 * Activity to be used to edit a TCP client configuration.
 */
public class TCPClientEdit extends DatasourceEdit<TCPClientTO> {

	/**
	 * Spinner positions of the two modes, used both to select the mode and to read it back.
	 */
	private static final int IDX_CLIENT = 0;
	private static final int IDX_SERVER = 1;
	
	private FormEditText fldHostname;
	private FormEditText fldPort;
	private FormComboBox cbMode;
	private TextView lbModeNote;
	private FormCheckBox cbxHexadecimalOutput;
	/**
	 * Found on the first switch to server mode and cached for later switches.
	 */
	private InetAddress localAddress;
	
	@Override
	protected View createFormView(LayoutInflater li, TCPClientTO to) {
		//Get the view and bind
		View res = li.inflate(R.layout.tcpclient_edit, null, true);
		
		fldHostname = (FormEditText) res.findViewById(R.id.tcpclient_edit_hostname);
		fldPort     = (FormEditText) res.findViewById(R.id.tcpclient_edit_port);
		cbMode 		= (FormComboBox) res.findViewById(R.id.tcpclient_edit_mode);
		// The listener is attached before setSelection below, so the mode chosen from the data
		// also goes through onServerModeChanged.
		cbMode.setOnItemSelectedListener(new ServerModeListener());
		
		lbModeNote  = (TextView) res.findViewById(R.id.tcpclient_edit_mode_note);
		cbxHexadecimalOutput = (FormCheckBox) res.findViewById(R.id.tcpclient_edit_hexadecimal_output);
		// Hexadecimal output is not offered when the form edits an input datasource.
		if (super.isInputDatasource()) {
			//The hexadecimal check must to be hidden
			cbxHexadecimalOutput.setVisibility(View.GONE);
		}
		
		//Update the GUI from the TCPClient data
		if (to != null) {
			boolean serverMode = to.isServerMode();
			fldHostname.setText(to.getHostname());
			// In server mode the hostname is fixed to the local address, so the field is disabled.
			fldHostname.setEnabled(!serverMode);
			
			cbMode.setSelection(serverMode ? IDX_SERVER : IDX_CLIENT);
			
			fldPort.setText(String.valueOf(to.getPort()));
			
			cbxHexadecimalOutput.setChecked(to.isHexadecimalOutput());
		}
		return res;
	}

	@Override
	protected TCPClientTO updateDataFromUI() {
		TCPClientTO to = new TCPClientTO();
		to.setHexadecimalOutput(cbxHexadecimalOutput.isChecked());
		to.setHostname(fldHostname.getText().toString());
		// -1 is passed as getInteger's fallback.
		to.setPort(fldPort.getInteger(-1));
		if (cbMode.getSelectedItemPosition() == IDX_SERVER) {
			//The server mode
			to.setServerMode(true);
			to.setName(to.getHostname() + ":"+to.getPort() + " (server)");
			
		} else {
			//The client mode
			to.setServerMode(false);
			to.setName(to.getHostname() + ":"+to.getPort());
		}

		// On failure the user sees an alert and null is returned instead of the rejected object.
		if (!to.validate()) {
			MessageBox.createAlert(this, getString(R.string.tcpclient_edit_msg_error)).show();
			to = null;
		}
		return to;
	}
	
	private void onServerModeChanged(boolean serverMode) {
		//Update the GUI (enable/disable fields and set default values)
		int resId;
		if (serverMode) {
			//** Server
			//Load the local address
			if (localAddress == null) {
				localAddress = Utils.getLocalInetAddress();
			}
			
			//Set the hostname
			fldHostname.setText(localAddress == null ? "localhost" : localAddress.getHostAddress());
			fldHostname.setEnabled(false);
			
			//Set the text
			lbModeNote.setText(R.string.tcpclient_edit_mode_server_note);
			
			resId = R.string.tcpclient_edit_port_default_server;
			
		} else {
			//** Client
			//Enable the hostname
			fldHostname.setEnabled(true);
			
			//Set the text
			lbModeNote.setText(R.string.tcpclient_edit_mode_client_note);
			
			resId = R.string.tcpclient_edit_port_default_client;
		}
		
		//Set the default port
		if (fldPort.getText().length() == 0) {
			fldPort.setText(getString(resId));
		}
	}

	public class ServerModeListener implements AdapterView.OnItemSelectedListener {
		@Override
		public void onItemSelected(AdapterView< ?> lb, View v, int pos, long id) {
			// Only the server position enables server mode; every other position is treated as
			// client.
			onServerModeChanged(pos == IDX_SERVER);
		}

		@Override
		public void onNothingSelected(AdapterView< ?> lb) {}
	}
}
