/*
 * Runs an Android activity that edits a Bluetooth datasource in one of two modes: server mode,
 * which uses this device's own adapter, or client mode, where the user types or discovers a remote
 * device's name and address. createFormView gets the adapter, builds the form and fills it from
 * the saved datasource. A discovery scan is driven by changeDiscoveryStatus; MyListener posts each
 * found device and the scan end through the handler, and ListData drops repeated addresses.
 * Picking a device fills the form fields, and updateDataFromUI builds a validated transfer object.
 * When Bluetooth is off, onStart offers a restart, and ready() re-enables the controls afterwards.
 */
package com.milerio.datareader.android.getblue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.milerio.android.commons.MessageBox;
import com.milerio.bluetooth.TBluetoothAdapter;
import com.milerio.bluetooth.TBluetoothDevice;
import com.milerio.bluetooth.TBluetoothDiscoveryListener;
import com.milerio.bluetooth.TBluetoothException;
import com.milerio.bluetooth.TBluetoothFactory;
import com.milerio.bluetooth.android.AndroidBluetoothAdapter;
import com.milerio.bluetooth.android.AndroidBluetoothFactory;
import com.milerio.datareader.android.to.BluetoothClientTO;
import com.milerio.datareader.android.widget.FormCheckBox;
import com.milerio.datareader.android.widget.FormEditText;

import java.util.HashMap;

public class BluetoothDevicesList extends DatasourceEdit<BluetoothClientTO>
		implements View.OnClickListener, AdapterView.OnItemClickListener, TBluetoothAdapter.RestartListener {
	private static final String TASK_LOG = BluetoothDevicesList.class.getSimpleName();

	/**
	 * Options-menu item that leaves the device list and returns to typing the name and address by
	 * hand.
	 */
	private static final int MENU_USER_INPUT = Menu.FIRST + 499;

	/**
	 * Dialog ids passed to showDialog and resolved in onCreateDialog.
	 */
	private static final int DLG_BLUETOOTH_UNSUPPORTED = 101;
	private static final int DLG_BLUETOOTH_START = 102;
	private static final int DLG_OPERATION_MODE = 104;

	/**
	 * Message codes that MyListener sends and MessageHandler dispatches.
	 */
	private static final int MESSAGE_FOUND_DEVICE = 2;
	private static final int MESSAGE_SCAN_END = 3;

	/**
	 * Row position of server mode in the mode dialog; any other row (the dialog has two) means
	 * client mode.
	 */
	private static final int IDX_SERVER = 0;

	private TextView mode;
	private Button btnModeChoose;

	private View serverPanel;

	private View clientPanel;
	private FormEditText fldFormName;
	private FormEditText fldFormAddress;
	private FormCheckBox cbxHexadecimalOutput;
	private FormCheckBox btnInsecureConnection;

	private ListView clientListView;
	private ArrayAdapter<TBluetoothDevice> devices;
	private Button btnDiscovery;

	/**
	 * Stays null if the factory lookup throws, which onStart then reports with the unsupported
	 * dialog.
	 */
	private AndroidBluetoothAdapter adapter;
	/**
	 * Created lazily on the first scan start; once non-null, changeDiscoveryStatus cancels and
	 * clears before each new scan.
	 */
	private MyListener listener;
	/**
	 * Written only by changeDiscoveryStatus; it drives the discovery button toggle and which
	 * layout updateUI shows.
	 */
	private boolean discoveryRunning;

	/**
	 * Built with the activity, so messages from MyListener are handled on the activity's looper,
	 * where views may be touched.
	 */
	final Handler handler = new MessageHandler();

	// ---------------------------------------------------------------------
	// User interface creation
	// ---------------------------------------------------------------------
	@Override
	protected View createFormView(LayoutInflater li, BluetoothClientTO datasource) {
		View res = li.inflate(R.layout.bluetooth_devices_list, null, true);

		try {
			TBluetoothFactory factory = AndroidBluetoothFactory.getInstance(this);
			// Cast to the Android implementation for the pause/resume hooks and the insecure and
			// server-mode support checks.
			adapter = (AndroidBluetoothAdapter) factory.getBluetoothAdapter();
		} catch (TBluetoothException ex) {
			Log.e(TASK_LOG, "Error while getting BT adapter", ex);
		}

		// Device list that keeps one row per address.
		devices = new ListData(this);
		// Reset so the next scan start is treated as the first one.
		listener = null;

		// Operating mode
		mode = (TextView) res.findViewById(R.id.bluetooth_devices_list_mode);
		btnModeChoose = (Button) res.findViewById(R.id.bluetooth_devices_list_mode_choose);
		btnModeChoose.setOnClickListener(this);

		serverPanel = res.findViewById(R.id.bluetooth_devices_list_server_note);

		// Client mode
		clientPanel = res.findViewById(R.id.bluetooth_devices_form);
		fldFormName = (FormEditText) res.findViewById(R.id.bluetooth_devices_form_name);
		fldFormAddress = (FormEditText) res.findViewById(R.id.bluetooth_devices_form_address);
		cbxHexadecimalOutput = (FormCheckBox) res.findViewById(R.id.bluetooth_devices_form_hexadecimal_output);

		// Hexadecimal output is hidden for input datasources
		cbxHexadecimalOutput.setVisibility(isInputDatasource() ? View.GONE : View.VISIBLE);

		btnInsecureConnection = (FormCheckBox) res.findViewById(R.id.bluetooth_devices_form_insecure_connection);
		// The insecure option is hidden only when an adapter exists and reports no support; with a
		// null adapter it stays visible.
		if (adapter != null && !adapter.isInsecureConnectionSupported()) {
			btnInsecureConnection.setVisibility(View.GONE);
		}

		clientListView = (ListView) res.findViewById(R.id.bluetooth_devices_list);
		clientListView.setAdapter(devices);
		clientListView.setOnItemClickListener(this);
		clientListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		btnDiscovery = (Button) res.findViewById(R.id.bluetooth_devices_discovery);
		btnDiscovery.setOnClickListener(this);

		boolean isServerModeEnabled = false;

		// Null datasource gives an empty client form, a server-mode datasource gives empty fields
		// with server mode on, and otherwise the saved client fields and options are restored.
		if (datasource == null) {
			setBluetoothDevice(null, null);

		} else if (datasource.isServerMode()) {
			isServerModeEnabled = true;
			setBluetoothDevice(null, null);

		} else {
			setBluetoothDevice(datasource.getName(), datasource.getAddress());
			cbxHexadecimalOutput.setChecked(datasource.isHexadecimalOutput());
			btnInsecureConnection.setChecked(datasource.isInsecureEnabled());
		}

		// Passes false so that opening the screen never starts a scan by itself.
		onServerModeChanged(isServerModeEnabled, false);

		if (adapter != null && !adapter.isServerModeSupported()) {
			btnModeChoose.setVisibility(View.GONE);
		}

		return res;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, MENU_USER_INPUT, Menu.NONE, R.string.bluetooth_devices_list_form);
		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch (item.getItemId()) {
		case MENU_USER_INPUT:
			// Stops the scan first so discoveryRunning is false and updateUI shows the form, not
			// the list.
			changeDiscoveryStatus(false);
			updateUI(false);
			return true;
		}

		return super.onMenuItemSelected(featureId, item);

	}

	@Override
	protected void onPause() {
		super.onPause();

		// Forwards activity lifecycle to the adapter; skipped when no adapter was obtained.
		if (adapter != null) {
			adapter.onActivityPause();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (adapter != null) {
			adapter.onActivityResume();
		}
	}

	// ---------------------------------------------------------------------
	// User events
	// ---------------------------------------------------------------------
	public void onClick(View v) {
		int viewId = v.getId();
		// Mode button opens the mode dialog; the discovery button toggles scanning on and off.
		if (viewId == R.id.bluetooth_devices_list_mode_choose) {
			showDialog(DLG_OPERATION_MODE);

		} else if (viewId == R.id.bluetooth_devices_discovery) {
			changeDiscoveryStatus(!discoveryRunning);
		}
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		try {
			// A failed cancel is only logged so the selection below still completes.
			adapter.cancelDiscovery();
		} catch (TBluetoothException ex) {
			Log.e(TASK_LOG, "Error while canceling the discovery", ex);
		}

		TBluetoothDevice device = devices.getItem(position);
		clientListView.setItemChecked(position, true);

		// Only a null name gets the placeholder text; an empty name ends up as an empty field
		// through setBluetoothDevice.
		String deviceName = device.getFriendlyName();
		if (deviceName == null) {
			deviceName = getString(R.string.bluetooth_devices_list_client_noname);
		}
		setBluetoothDevice(deviceName, device.getAddress());

		// Order matters: clearing discoveryRunning before updateUI(false) makes it pick the form
		// layout showing the chosen device.
		changeDiscoveryStatus(false);
		updateUI(false);
	}

	private void setBluetoothDevice(String name, String address) {
		// Null and empty both become "", so passing nulls clears both fields.
		fldFormName.setText((name == null || name.length() == 0) ? "" : name);
		fldFormAddress.setText((address == null || address.length() == 0) ? "" : address);
	}

	// ---------------------------------------------------------------------
	// User interface update
	// ---------------------------------------------------------------------
	private void updateUI(boolean isServerModeEnabled) {
		// Three layouts: server shows only the note; client while scanning shows the list and
		// button; client otherwise shows the form and button. The discovery button is GONE only in
		// server mode, which isServerModeEnabled relies on.
		if (isServerModeEnabled) {
			serverPanel.setVisibility(View.VISIBLE);
			clientPanel.setVisibility(View.GONE);
			clientListView.setVisibility(View.INVISIBLE);
			btnDiscovery.setVisibility(View.GONE);
		} else {
			if (discoveryRunning) {
				serverPanel.setVisibility(View.GONE);
				clientPanel.setVisibility(View.GONE);
				clientListView.setVisibility(View.VISIBLE);
				btnDiscovery.setVisibility(View.VISIBLE);
				btnDiscovery.setEnabled(true);
			} else {
				serverPanel.setVisibility(View.GONE);
				clientPanel.setVisibility(View.VISIBLE);
				clientListView.setVisibility(View.INVISIBLE);
				btnDiscovery.setEnabled(true);
				btnDiscovery.setVisibility(View.VISIBLE);
			}
		}
	}

	private boolean isServerModeEnabled() {
		// Mode is not stored anywhere; it is read back from the button visibility that updateUI
		// sets, so any new layout must keep the button GONE only in server mode.
		return btnDiscovery.getVisibility() != View.VISIBLE;
	}

	/**
	 * Sets the mode label, then starts a scan only for client mode with startDiscovery true;
	 * server mode or false stops any scan.
	 */
	private void onServerModeChanged(boolean isServerModeEnabled, boolean startDiscovery) {
		if (isServerModeEnabled) {
			mode.setText(R.string.bluetooth_devices_list_mode_server_name);
		} else {
			mode.setText(R.string.bluetooth_devices_list_mode_client_name);
		}

		// Runs before updateUI because updateUI reads discoveryRunning to choose the client
		// layout.
		changeDiscoveryStatus(!isServerModeEnabled && startDiscovery);
		updateUI(isServerModeEnabled);
	}

	// ---------------------------------------------------------------------
	// Datasource data control
	// ---------------------------------------------------------------------
	@Override
	protected BluetoothClientTO updateDataFromUI() {
		BluetoothClientTO res = new BluetoothClientTO();

		// Hexadecimal output is copied in both modes.
		res.setHexadecimalOutput(cbxHexadecimalOutput.isChecked());

		if (isServerModeEnabled()) {
			// Server mode describes this device's own adapter plus a fixed service name from
			// resources.
			res.setName(adapter.getFriendlyName());
			res.setAddress(adapter.getAddress());
			res.setServerMode(getString(R.string.bluetooth_server_name));

		} else {
			res.setName(fldFormName.getText().toString());
			res.setAddress(fldFormAddress.getText().toString());
			res.setClientMode();
			res.setInsecureEnabled(btnInsecureConnection.isChecked());
		}

		// A failed validation returns null so no partial datasource is produced.
		if (!res.validate()) {
			res = null;
		}

		return res;
	}

	// ---------------------------------------------------------------------
	// Activity state
	// ---------------------------------------------------------------------
	@Override
	protected void onStart() {
		super.onStart();

		// Checked each time the activity becomes visible; the unsupported dialog ends the activity
		// and the start dialog offers a restart.
		if (adapter == null) {
			showDialog(DLG_BLUETOOTH_UNSUPPORTED);
		} else if (!adapter.isEnabled()) {
			showDialog(DLG_BLUETOOTH_START);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Stops scanning whenever the activity is no longer visible.
		changeDiscoveryStatus(false);
	}

	// ---------------------------------------------------------------------
	// Dialog management
	// ---------------------------------------------------------------------
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog res;

		// Android calls this once per id passed to showDialog and reuses the dialog after that.
		switch (id) {
		case DLG_BLUETOOTH_UNSUPPORTED: {
			AlertDialog.Builder builder = new AlertDialog.Builder(this)//
					.setTitle(MessageBox.getTitle(this))//
					.setIcon(android.R.drawable.ic_dialog_alert)//
					.setMessage(R.string.bluetooth_devices_list_not_supported)//
					.setCancelable(false)//
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							BluetoothDevicesList.this.finish();
						}
					});
			res = builder.create();
			break;
		}

		case DLG_OPERATION_MODE: {
			// Fixed two-row list: position 0 is server and 1 is client; item and id are just the
			// position.
			BaseAdapter data = new BaseAdapter() {
				public View getView(int position, View convertView, ViewGroup parent) {
					if (convertView == null) {
						convertView = getLayoutInflater().inflate(R.layout.bluetooth_devices_list_mode, parent, false);
					}

					int resNameId;
					int resNoteId;
					if (position == IDX_SERVER) {
						resNameId = R.string.bluetooth_devices_list_mode_server_name;
						resNoteId = R.string.bluetooth_devices_list_mode_server_note;
					} else {
						resNameId = R.string.bluetooth_devices_list_mode_client_name;
						resNoteId = R.string.bluetooth_devices_list_mode_client_note;
					}

					((TextView) convertView.findViewById(R.id.bluetooth_devices_list_mode_name)).setText(resNameId);
					((TextView) convertView.findViewById(R.id.bluetooth_devices_list_mode_note)).setText(resNoteId);

					return convertView;
				}

				public long getItemId(int position) {
					return position;
				}

				public Object getItem(int position) {
					return position;
				}

				public int getCount() {
					return 2;
				}
			};

			AlertDialog.Builder builder = new AlertDialog.Builder(this)//
					.setTitle(MessageBox.getTitle(this))//
					.setIcon(android.R.drawable.ic_dialog_info)//
					.setAdapter(data, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Passing true means choosing client mode starts a scan at once.
							onServerModeChanged(which == IDX_SERVER, true);
						}
					})//
					.setCancelable(true);

			res = builder.create();
			break;
		}

		case DLG_BLUETOOTH_START: {
			AlertDialog.Builder builder = new AlertDialog.Builder(this)//
					.setTitle(MessageBox.getTitle(this))//
					.setIcon(android.R.drawable.ic_dialog_alert)//
					.setMessage(R.string.bluetooth_devices_list_service_disable)//
					.setCancelable(false)//
					.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							try {
								// Controls stay disabled while the restart is pending; the spinner
								// runs until the ready() callback. On failure the discovery button
								// is re-enabled and the unsupported dialog, which finishes the
								// activity, is shown.
								btnDiscovery.setEnabled(false);

								adapter.restart(BluetoothDevicesList.this);

								setProgressBarIndeterminateVisibility(true);
								btnDiscovery.setEnabled(false);
								btnModeChoose.setEnabled(false);

							} catch (Exception ex) {
								Log.e(TASK_LOG, "Error while starting Bluetooth service", ex);
								btnDiscovery.setEnabled(true);
								showDialog(DLG_BLUETOOTH_UNSUPPORTED);
							}
						}
					}) //
					.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Declining to start Bluetooth closes the screen.
							BluetoothDevicesList.this.finish();
						}
					});

			res = builder.create();
			break;
		}

		default:
			res = super.onCreateDialog(id);
		}

		return res;
	}

	// ---------------------------------------------------------------------
	// Scan management
	// ---------------------------------------------------------------------
	private void changeDiscoveryStatus(boolean start) {

		// Starting cancels any running scan and empties the list, except on the first start, when
		// the list is still empty. Stopping cancels even if nothing runs, since onStop calls it
		// unconditionally.
		try {
			if (start) {
				boolean firstTime = false;
				if (listener == null) {
					listener = new MyListener();
					firstTime = true;
				} else {
					adapter.cancelDiscovery();
					devices.clear();
				}

				// A false result disables the button only on the first attempt; a later failed
				// start leaves the previous state unchanged.
				boolean res = adapter.startDiscovery(listener);
				if (res) {
					setProgressBarIndeterminateVisibility(true);
					discoveryRunning = true;
					btnDiscovery.setText(getString(R.string.bluetooth_devices_list_btn_stop));
					// Clears the form so an earlier selection is not kept while the new list
					// fills.
					setBluetoothDevice(null, null);
					updateUI(false);

				} else if (firstTime) {
					discoveryRunning = false;
					btnDiscovery.setEnabled(false);
				}

			} else {

				// With no adapter, stopping does nothing.
				if (adapter != null) {
					adapter.cancelDiscovery();

					setProgressBarIndeterminateVisibility(false);
					discoveryRunning = false;
					btnDiscovery.setText(getString(R.string.bluetooth_devices_list_btn_start));
				}
			}

		} catch (Exception ex) {
			// Any failure is logged and shown as a toast; flags set before the exception keep
			// their values.
			Log.e(TASK_LOG, "Unexcepted error", ex);
			Toast.makeText(this, "Unexcepted error", Toast.LENGTH_LONG).show();
		}
	}

	// ---------------------------------------------------------------------
	// Dispose
	// ---------------------------------------------------------------------
	@Override
	public void onDestroy() {
		super.onDestroy();

		if (adapter != null) {
			// adapter is set to null only when dispose succeeds.
			try {
				adapter.dispose();
				adapter = null;
			} catch (TBluetoothException ex) {
				Log.e(TASK_LOG, "onDestroy", ex);
			}
		}
	}

	/**
	 * 
	 * The list of discovered devices
	 */
	private class ListData extends ArrayAdapter<TBluetoothDevice> {
		private LayoutInflater layoutInflater;
		/**
		 * Mirrors the list contents by address: add ignores a device whose address is already
		 * present, so repeated deviceFound calls for one device give a single row.
		 */
		private HashMap<String, TBluetoothDevice> items;

		public ListData(Context context) {
			// The layout id goes to the superclass, but getView below inflates rows itself.
			super(context, R.layout.bluetooth_devices_list_item);

			layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			items = new HashMap<String, TBluetoothDevice>();
		}

		@Override
		public void add(TBluetoothDevice object) {
			String address = object.getAddress();
			TBluetoothDevice value = items.get(address);
			if (value == null) {
				items.put(address, object);
				super.add(object);
			}
		}

		@Override
		public void clear() {
			// Both the map and the list are cleared so a new scan can re-add the same addresses.
			items.clear();
			super.clear();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TBluetoothDevice item = super.getItem(position);

			if (convertView == null) {
				convertView = layoutInflater.inflate(R.layout.bluetooth_devices_list_item, parent, false);
			}

			String deviceName = item.getFriendlyName();
			String deviceAddress = item.getAddress();
			// Without a name, the address is shown on the name line and the address line is left
			// blank.
			if (deviceName == null || deviceName.length() == 0) {
				deviceName = deviceAddress;
				deviceAddress = "";
			}
			TextView value = (TextView) convertView.findViewById(R.id.bluetooth_devices_list_item_name);
			value.setText(deviceName);

			value = (TextView) convertView.findViewById(R.id.bluetooth_devices_list_item_address);
			value.setText(deviceAddress);

			return convertView;
		}
	}

	// ---------------------------------------------------------------------
	// Bluetooth
	// ---------------------------------------------------------------------
	/**
	 * 
	 * Handler used to update the list of discovered devices
	 */
	private class MessageHandler extends Handler {

		// --------------------------------------------------------------
		// Handler
		// --------------------------------------------------------------
		@Override
		public void handleMessage(Message msg) {
			// Runs on the activity's looper, so changing the list adapter and views here is
			// allowed.
			switch (msg.what) {
			case MESSAGE_FOUND_DEVICE:
				devices.add((TBluetoothDevice) msg.obj);
				break;

			case MESSAGE_SCAN_END:
				// arg1 carries the device count that scanCompleted reported, formatted into the
				// message.
				String text = getString(R.string.bluetooth_devices_list_discovery_end, msg.arg1);
				Toast.makeText(BluetoothDevicesList.this, text, Toast.LENGTH_SHORT).show();

				// Only resets the scan state and button text; updateUI is not called, so the list
				// stays on screen.
				changeDiscoveryStatus(false);
				break;

			default:
				break;
			}
		}
	};

	/**
	 * 
	 * Listener used to find nearby devices
	 */
	private class MyListener implements TBluetoothDiscoveryListener {

		// --------------------------------------------------------------
		// Listener
		// --------------------------------------------------------------
		public void deviceFound(TBluetoothDevice device) {
			Log.i(TASK_LOG, "deviceFound " + device.toString());

			// The message is bound to the activity handler, and sendToTarget queues it for
			// handleMessage.
			Message msg = BluetoothDevicesList.this.handler.obtainMessage(MESSAGE_FOUND_DEVICE);
			msg.obj = device;
			msg.sendToTarget();
		}

		public void scanCompleted(int result) {
			Log.i(TASK_LOG, "scanCompleted: " + result + " devices found");

			Message msg = BluetoothDevicesList.this.handler.obtainMessage(MESSAGE_SCAN_END);
			msg.arg1 = result;
			msg.sendToTarget();
		}

		public void scanStarted() {
			// Only logs; the scanning state is already set by changeDiscoveryStatus when
			// startDiscovery succeeds.
			Log.i(TASK_LOG, "scanStarted");
		}
	}

	@Override
	public void ready() {
		// Callback passed to adapter.restart: re-enables the mode button, switches to client mode
		// without scanning (updateUI also re-enables the discovery button) and hides the spinner.
		btnModeChoose.setEnabled(true);

		onServerModeChanged(false, false);
		setProgressBarIndeterminateVisibility(false);
	}
}
