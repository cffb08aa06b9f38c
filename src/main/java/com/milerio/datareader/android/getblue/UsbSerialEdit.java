/*
 * Edits a USB serial datasource in two panels: a search list of attached USB devices and a form
 * for name, chip, baud rate, data bits, parity, stop bits and hexadecimal output. createFormView
 * inflates the layout and connects the inner adapter to the device list and the refresh button. It
 * then either restores a saved transfer object or shows the list with default settings. Picking a
 * device stores its vendor and product IDs in the adapter, switches to the form through
 * showSearchPanel and asks the user for USB permission. updateDataFromUI builds a transfer object
 * from the form by reading each spinner position as the ordinal of the matching enum, so spinner
 * item order must match enum order.
 */
package com.milerio.datareader.android.getblue;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.milerio.android.commons.MessageBox;
import com.milerio.datareader.android.to.UsbSerialTO;
import com.milerio.datareader.usbserial.UsbSerial;

import java.util.HashMap;

@SuppressLint("NewApi")
public class UsbSerialEdit extends DatasourceEdit<UsbSerialTO> implements View.OnClickListener {
    private Spinner chip;
    private TextView tipView;
    private Spinner dataRateBoud;
    private Spinner dataBits;
    private Spinner dataParity;
    private Spinner dataStop;
    private EditText name;
    private ToggleButton cbxHexadecimalOutput;
    private View searchView;
    private View formView;
    private UsbDeviceAdapter adapter;

    /**
     * {@inheritDoc}
     * 
     * @see com.milerio.datareader.android.getblue.DatasourceEdit#createFormView(android.view.LayoutInflater,
     *      com.milerio.datareader.android.to.DatasourceTO)
     */
    @Override
    protected View createFormView(LayoutInflater li, UsbSerialTO to) {
        View res = li.inflate(R.layout.usbserial_edit, null, true);
        // Initialize search view
        searchView = res.findViewById(R.id.usbserial_edit_search_view);
        formView = res.findViewById(R.id.usbserial_edit_form);
        // Initialize configuration view
        this.tipView = (TextView) res.findViewById(R.id.usbserial_edit_tip);
        this.name = (EditText) res.findViewById(R.id.usbserial_edit_name);
        this.chip = (Spinner) res.findViewById(R.id.usbserial_edit_chip);
        this.dataRateBoud = (Spinner) res.findViewById(R.id.usbserial_edit_baudrate);
        this.dataBits = (Spinner) res.findViewById(R.id.usbserial_edit_databits);
        this.dataParity = (Spinner) res.findViewById(R.id.usbserial_edit_parity);
        this.dataStop = (Spinner) res.findViewById(R.id.usbserial_edit_stop);
        this.cbxHexadecimalOutput = (ToggleButton) res.findViewById(R.id.usbserial_edit_hexadecimal_output);
        // Initialize device adapter
        this.adapter = new UsbDeviceAdapter();
        ListView deviceList = (ListView) res.findViewById(R.id.usbserial_edit_search_list);
        deviceList.setAdapter(this.adapter);
        deviceList.setOnItemClickListener(this.adapter);
        Button btnRefresh = (Button) res.findViewById(R.id.usbserial_edit_search_refresh);
        btnRefresh.setOnClickListener(this);
        // Configure UI
        if (super.isInputDatasource()) {
            // The hexadecimal output option is hidden when this datasource is used as input.
            res.findViewById(R.id.usbserial_edit_hexadecimal_view).setVisibility(View.GONE);
        }
        // Init the UI with the datasource TO
        if (to != null) {
            // Spinner positions are enum ordinals, and updateDataFromUI reads them back the same
            // way, so reordering an enum or its spinner entries shifts the saved values.
            this.dataRateBoud.setSelection(to.getBaudRate().ordinal());
            this.dataBits.setSelection(to.getDataBits().ordinal());
            this.dataParity.setSelection(to.getPartiyOptions().ordinal());
            this.dataStop.setSelection(to.getStopBits().ordinal());
            this.cbxHexadecimalOutput.setChecked(to.isHexadecimalOutput());
            // Search selected device
            UsbDevice device = this.adapter.setSelected(to.getVendorId(), to.getProductId());
            this.adapter.requestUserPermission(device);
            // Load form
            showSearchPanel(to.getName(), to.getVendorId(), to.getProductId());
            // A chip the IDs do not tell was picked by hand and saved
            if (this.chip.isEnabled()) {
                // This must come after showSearchPanel, which resets the chip spinner to the chip
                // derived from the IDs.
                this.chip.setSelection(to.getChip().ordinal());
            }
        } else {
            this.dataRateBoud.setSelection(UsbSerial.DataRate.BAUD_9600.ordinal());
            this.dataBits.setSelection(UsbSerial.DataBits.DATA_8_BIT.ordinal());
            this.dataParity.setSelection(UsbSerial.DataParity.NONE.ordinal());
            this.dataStop.setSelection(UsbSerial.DataStop.STOP_1_BIT.ordinal());
            this.cbxHexadecimalOutput.setChecked(false);
            // Show search panel
            showSearchPanel(null, -1, -1);
        }
        return res;
    }

    /**
     * {@inheritDoc}
     * 
     * @see com.milerio.datareader.android.getblue.DatasourceEdit#updateDataFromUI()
     */
    @Override
    protected UsbSerialTO updateDataFromUI() {
        // Returns null while the device list is still showing, because no device has been picked
        // yet. It also returns null when validate fails, after showing an alert.
        UsbSerialTO to = null;
        // Create new TO
        if (this.searchView.getVisibility() != View.VISIBLE) {
            to = new UsbSerialTO();
            to.setName(name.getText().toString());
            // These IDs come from the adapter: setSelected sets them for a loaded datasource and
            // onItemClick sets them for a tapped device.
            to.setDeviceId(this.adapter.selectedVendorId, this.adapter.selectedProductId);
            to.setChip(UsbSerial.Chip.values()[this.chip.getSelectedItemPosition()]);
            to.setDataRate(UsbSerial.DataRate.values()[this.dataRateBoud.getSelectedItemPosition()]);
            to.setDataBits(UsbSerial.DataBits.values()[this.dataBits.getSelectedItemPosition()]);
            to.setDataParity(UsbSerial.DataParity.values()[this.dataParity.getSelectedItemPosition()]);
            to.setDataStop(UsbSerial.DataStop.values()[this.dataStop.getSelectedItemPosition()]);
            to.setHexadecimalOutput(this.cbxHexadecimalOutput.isChecked());
            if (!to.validate()) {
                MessageBox.createAlert(this, getString(R.string.usbserial_edit_msg_error)).show();
                to = null;
            }
        }
        return to;
    }

    /**
     * Show the list of available devices
     * 
     * @param name
     *            Selected device name or <code>null</code>
     * @param vendorId
     *            Selected vendor Id
     * @param productId
     *            Selected product ID
     */
    private void showSearchPanel(String name, int vendorId, int productId) {
        // A null name means no device is chosen, so the list is shown and the form hidden; a
        // non-null name shows the form instead.
        boolean showSearchPanel = (name == null);
        // Get device info
        UsbSerial.Chip chip = UsbSerial.Chip.getChip(vendorId, productId);
        // Update form UI
        this.name.setText(name);
        this.chip.setSelection(chip.ordinal());
        // The chip can be changed by hand only when the IDs map to UNKNOWN; a recognised chip is
        // locked to the value the IDs give.
        this.chip.setEnabled(chip == UsbSerial.Chip.UNKNOWN);
        this.searchView.setVisibility(showSearchPanel ? View.VISIBLE : View.GONE);
        this.formView.setVisibility((showSearchPanel == false) ? View.VISIBLE : View.GONE);
    }

    /**
     * Reloads list of USBSerial devices
     * 
     * @return The number of available USBSerial devices
     */
    private int reloadUsbDevices() {
        // There are three outcomes. With no device attached, the detached tip and the list are
        // shown. With exactly one, it is selected as if position 0 were tapped, which opens the
        // form. With two or more, a toast shows the count and the list stays open for a choice.
        int res = this.adapter.refresh();
        if (res == 0) {
            // Show a tip if there are no devices
            this.tipView.setText(R.string.usbserial_edit_tip_device_detached);
            this.tipView.setVisibility(View.VISIBLE);
            // Show search panel instead form
            showSearchPanel(null, -1, -1);
        } else {
            if (res == 1) {
                // Select the only available device
                this.adapter.onItemClick(null, null, 0, 0);
            } else {
                Toast.makeText(this, getString(R.string.usbserial_edit_discovery_end, res), Toast.LENGTH_SHORT).show();
                // Hide the tip
                this.tipView.setVisibility(View.GONE);
                // Show search panel instead form
                showSearchPanel(null, -1, -1);
            }
        }
        return res;
    }

    /**
     * {@inheritDoc}
     * 
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View v) {
        // The refresh button is the only view given this listener, so every click rescans the
        // attached devices.
        reloadUsbDevices();
    }

    /**
     * USBSerial devices adapter
     */
    @SuppressLint("NewApi")
    private class UsbDeviceAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
        /**
         * Holds the devices from the last refresh, or null when none were attached; getCount
         * treats null as zero.
         */
        private UsbDevice devices[];
        private UsbManager manager;
        private LayoutInflater layoutInflater;
        /**
         * Holds the chosen device's IDs, which the outer class reads directly in updateDataFromUI.
         */
        private int selectedVendorId;
        private int selectedProductId;

        public UsbDeviceAdapter() {
            this.manager = (UsbManager) getSystemService(Context.USB_SERVICE);
            this.layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Keeps the given IDs even when no matching device is attached, so a saved datasource
         * keeps its IDs. It refreshes the list and returns the first attached device whose vendor
         * and product IDs both match, or null.
         */
        public UsbDevice setSelected(int vendorId, int productId) {
            UsbDevice res = null;
            this.selectedVendorId = vendorId;
            this.selectedProductId = productId;
            int size = refresh();
            for (int i = 0; i < size; i++) {
                res = devices[i];
                if ((res.getVendorId() == vendorId) && (res.getProductId() == productId)) {
                    return res;
                }
            }
            return null;
        }

        /**
         * Copies the manager's map values into the array in the map's iteration order, so list
         * positions can change between refreshes. notifyDataSetChanged makes the list view redraw
         * with the new array.
         */
        public int refresh() {
            HashMap<String, UsbDevice> device_map = this.manager.getDeviceList();
            int res = device_map.size();
            if (res == 0) {
                this.devices = null;
            } else {
                this.devices = new UsbDevice[device_map.size()];
                int i = 0;
                for (UsbDevice device : device_map.values()) {
                    this.devices[i++] = device;
                }
            }
            super.notifyDataSetChanged();
            return res;
        }

        @Override
        public int getCount() {
            return (this.devices == null) ? 0 : this.devices.length;
        }

        @Override
        public UsbDevice getItem(int position) {
            return this.devices[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView res;
            if (convertView == null) {
                // Reuses the recycled row when one is passed; each row is a one-line text view
                // that shows the device ID string.
                res = (TextView) this.layoutInflater.inflate(android.R.layout.simple_list_item_1, parent, false);
            } else {
                res = (TextView) convertView;
            }
            // Set device ID in the TextView content
            UsbDevice device = getItem(position);
            res.setText(UsbSerialTO.getDeviceId(device.getVendorId(), device.getProductId()));
            return res;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Save device ID
            UsbDevice device = getItem(position);
            // Besides list taps, reloadUsbDevices calls this directly with a null parent and view,
            // which this method does not use.
            this.selectedVendorId = device.getVendorId();
            this.selectedProductId = device.getProductId();
            // Show the configuration panel
            String name = UsbSerialTO.getDeviceId(this.selectedVendorId, this.selectedProductId);
            showSearchPanel(name, this.selectedVendorId, this.selectedProductId);
            requestUserPermission(device);
        }

        /**
         * Returns true only when a request was sent, that is, when the device is non-null and not
         * yet permitted. The user's answer comes back as a broadcast carrying the named action
         * through the pending intent.
         */
        private boolean requestUserPermission(UsbDevice device) {
            if ((device != null) && (!this.manager.hasPermission(device))) {
                PendingIntent permissionIntent = PendingIntent.getBroadcast(UsbSerialEdit.this, 0, new Intent(
                        "com.milerio.datareader.USB_PERMISSION"), 0);
                this.manager.requestPermission(device, permissionIntent);
                return true;
            }
            return false;
        }

    }
}
