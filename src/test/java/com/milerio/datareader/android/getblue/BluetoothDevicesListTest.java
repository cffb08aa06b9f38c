/*
 * Runs the Bluetooth input under Robolectric, starting from Main's input chooser. It covers the
 * BluetoothDevicesList editor, a discovery scan played as broadcasts, client and server modes,
 * turning the radio on, and an address typed by hand. Shadow classes from BluetoothSourceTest
 * stand in for the devices and the radio. They record the sockets and server sockets the app opens
 * in the static lists sockets and servers, which start clears before each test. Setup turns the
 * radio on with one paired device, creates the service through AppRun so that Main's bindService
 * reaches it, then builds Main. Data written into a fake socket's input is expected as a row in
 * Main's Output list.
 */
package com.milerio.datareader.android.getblue;

import static com.milerio.datareader.android.getblue.AppRun.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.milerio.datareader.bt.BluetoothSourceTest.servers;
import static com.milerio.datareader.bt.BluetoothSourceTest.sockets;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.milerio.datareader.DatasourceException;
import com.milerio.datareader.bt.BluetoothSourceTest;
import com.milerio.datareader.android.service.DataReaderService;

import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The Bluetooth input from the app's start: its editor, then client or server mode with Robolectric's radio as the device. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { BluetoothSourceTest.Device.class, BluetoothSourceTest.Radio.class })
public class BluetoothDevicesListTest {
	// Two device addresses: the first is bonded at setup, the second is only seen during
	// discovery.
	static final String PAIRED = "00:11:22:33:44:55", FOUND = "00:11:22:33:44:66";

	private final BluetoothAdapter radio = BluetoothAdapter.getDefaultAdapter();
	private ServiceController<DataReaderService> service;
	private ActivityController<Main> controller;
	private Main main;

	@Before
	public void start() {
		sockets.clear();
		servers.clear();
		shadowOf(radio).setEnabled(true);
		radio.setName("Phone");
		shadowOf(radio).setAddress("00:AA:BB:CC:DD:EE");
		BluetoothDevice paired = radio.getRemoteDevice(PAIRED);
		shadowOf(paired).setName("Paired scanner");
		shadowOf(paired).setBondState(BluetoothDevice.BOND_BONDED);
		// The bonded set holds only the paired device, which the editor is expected to list first.
		shadowOf(radio).setBondedDevices(Collections.singleton(paired));
		// Created before Main is built, so Main's bind during setup finds the service's binder.
		service = AppRun.service(null);
		controller = Robolectric.buildActivity(Main.class).setup();
		main = controller.get();
	}

	@After
	public void stop() {
		// Main is torn down before the service it is bound to.
		controller.pause().stop().destroy();
		service.destroy();
	}

	/** Main's input chooser with Bluetooth picked: the editor it starts. */
	private EditorRun.Editor<BluetoothDevicesList> openEditor() {
		// Picks the Bluetooth entry by its label in the input chooser, which opens the editor.
		EditorRun.choose(main, true, main.getString(R.string.datasourcelist_bluetooth));
		return EditorRun.editor(main, BluetoothDevicesList.class);
	}

	/** Save on the editor, then the start slider. */
	private void saveAndStart(EditorRun.Editor<BluetoothDevicesList> editor) {
		editor.save();
		EditorRun.start(main);
	}

	/** What the radio reports during a scan, as broadcasts. */
	private void radio(String action, String address) {
		// Sends the broadcasts the editor listens for; a null address gives an intent with no
		// device extra, as for the start and end of discovery.
		Intent intent = new Intent(action);
		if (address != null)
			intent.putExtra(BluetoothDevice.EXTRA_DEVICE, radio.getRemoteDevice(address));
		main.getApplication().sendBroadcast(intent);
	}

	@Test
	public void clientPickedByDiscoveryDeliversLinesToOutput() throws Exception {
		EditorRun.Editor<BluetoothDevicesList> edit = openEditor();
		BluetoothDevicesList editor = edit.get();
		// The discovery button starts a scan; the test then plays started, two found devices and
		// finished.
		editor.findViewById(R.id.bluetooth_devices_discovery).performClick();
		radio(BluetoothAdapter.ACTION_DISCOVERY_STARTED, null);
		radio(BluetoothDevice.ACTION_FOUND, FOUND);
		radio(BluetoothDevice.ACTION_FOUND, PAIRED);
		radio(BluetoothAdapter.ACTION_DISCOVERY_FINISHED, null);
		// Waits for the end-of-scan toast; its count of 2 matches the two list entries, since the
		// paired device found again is not added twice.
		until("the end of the scan", () -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(editor.getString(R.string.bluetooth_devices_list_discovery_end, 2), ShadowToast.getTextOfLatestToast());
		// paired devices first, then the ones found; a paired device found again is listed once
		ListView devices = (ListView) editor.findViewById(R.id.bluetooth_devices_list);
		assertEquals(2, devices.getAdapter().getCount());
		assertEquals("Paired scanner\n00:11:22:33:44:55\n", AppRun.texts(devices.getAdapter().getView(0, null, devices)));
		assertEquals("00:11:22:33:44:66\n", AppRun.texts(devices.getAdapter().getView(1, null, devices)));

		// Picking the first entry, the paired device, and then saving and starting makes the app
		// open a client socket to it.
		shadowOf(devices).performItemClick(0);
		saveAndStart(edit);
		until("the connection", () -> !sockets.isEmpty() && sockets.get(0).isConnected());
		// Bytes fed into the fake socket's input stream reach the app as if the device had sent
		// them; the newline ends the line, and the Output row shows the line without it.
		shadowOf(sockets.get(0)).getInputStreamFeeder().write("4006381333931\n".getBytes());
		until("the line in the Output list", () -> AppRun.output(main).toString().equals("[4006381333931]"));
		// The log names the device by its Bluetooth name when it registers.
		assertTrue(AppRun.logs(main).toString(), AppRun.logs(main).toString().contains("Paired scanner registered"));
	}

	@Test
	public void serverAcceptsAClient() throws Exception {
		EditorRun.Editor<BluetoothDevicesList> edit = openEditor();
		BluetoothDevicesList editor = edit.get();
		// Opens the mode chooser; item 0 is the server mode, whose name the mode label then shows.
		editor.findViewById(R.id.bluetooth_devices_list_mode_choose).performClick();
		AlertDialog modes = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		shadowOf(modes.getListView()).performItemClick(0);
		assertEquals(editor.getString(R.string.bluetooth_devices_list_mode_server_name),
				((TextView) editor.findViewById(R.id.bluetooth_devices_list_mode)).getText().toString());

		saveAndStart(edit);
		until("the server socket", () -> !servers.isEmpty());
		// The shadow server socket accepts a client from the found device and returns that
		// connection's socket, whose input the test then feeds.
		BluetoothSocket client = shadowOf(servers.get(0)).deviceConnected(radio.getRemoteDevice(FOUND));
		shadowOf(client).getInputStreamFeeder().write("hello\n".getBytes());
		until("the client's line in the Output list", () -> AppRun.output(main).toString().equals("[hello]"));
	}

	@Test
	public void bluetoothOffIsTurnedOnWhenTheUserAgrees() throws Exception {
		// With the radio off, opening the editor must first ask whether to turn it on.
		shadowOf(radio).setEnabled(false);
		EditorRun.Editor<BluetoothDevicesList> edit = openEditor();
		BluetoothDevicesList editor = edit.get();
		AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(editor.getString(R.string.bluetooth_devices_list_service_disable), shadowOf(ask).getMessage());
		// The positive button is expected to enable the radio; the state broadcast below is what
		// lets the editor enable its discovery and mode buttons.
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		until("the radio on", () -> radio.isEnabled());
		// the radio reports that it is on
		main.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
		until("the editor ready", () -> editor.findViewById(R.id.bluetooth_devices_discovery).isEnabled()
				&& editor.findViewById(R.id.bluetooth_devices_list_mode_choose).isEnabled());
	}

	@Test
	public void typedAddressIsCheckedBeforeSaving() throws Exception {
		EditorRun.Editor<BluetoothDevicesList> edit = openEditor();
		BluetoothDevicesList editor = edit.get();
		// while a scan runs the list replaces the form; the menu brings the form back
		editor.findViewById(R.id.bluetooth_devices_discovery).performClick();
		assertEquals(View.GONE, editor.findViewById(R.id.bluetooth_devices_form).getVisibility());
		// The options menu is built by hand, and the item titled with the form string is selected
		// to bring the form back.
		Menu menu = new RoboMenu(editor);
		editor.onCreateOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++)
			if (menu.getItem(i).getTitle().toString().equals(editor.getString(R.string.bluetooth_devices_list_form)))
				editor.onMenuItemSelected(0, menu.getItem(i));
		assertEquals(View.VISIBLE, editor.findViewById(R.id.bluetooth_devices_form).getVisibility());
		// A five-part address is refused on save; the six-part one below passes.
		edit.set(R.id.bluetooth_devices_form_name, "Counter scanner").set(R.id.bluetooth_devices_form_address, "00:11:22:33:44");
		edit.refused();

		edit.set(R.id.bluetooth_devices_form_address, "00:11:22:33:44:77");
		// The unpaired address saves and registers, but connecting is expected to fail with
		// ERR_DEVICE_NOT_USABLE, whose description appears in the log.
		saveAndStart(edit);
		// registered, but refused while the device is not paired
		until("the refusal in the Logs list", () -> AppRun.logs(main).toString().contains("Counter scanner registered")
				&& AppRun.logs(main).toString().contains(DatasourceException.getErrorDescription(DatasourceException.ERR_DEVICE_NOT_USABLE)));
	}
}
