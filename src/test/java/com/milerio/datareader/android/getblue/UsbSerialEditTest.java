/*
 * Runs the whole app under Robolectric (the DataReaderService plus the Main activity) and drives
 * the USB serial input's editor the way a user would. The UsbSerialSourceTest shadows stand in for
 * the USB chip and the permission request. The test adds devices through the UsbManager shadow,
 * picks the input in the editor, saves it and starts it. It then reads what was written to the
 * chip's control log, queues bytes on the chip's input and waits for them in the Output list. Each
 * step depends on the one before, so the order of the calls matters.
 */
package com.milerio.datareader.android.getblue;

import static com.milerio.datareader.android.getblue.AppRun.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.widget.Spinner;

import com.milerio.datareader.android.service.DataReaderService;
import com.milerio.datareader.usbserial.UsbSerial;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import zennotor.apps.usb2seriallib.UsbSerialSourceTest;

/** The USB serial input from the app's start: its editor, then an FTDI adapter played by the test. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { UsbSerialSourceTest.Chip.class, UsbSerialSourceTest.Request.class })
public class UsbSerialEditTest {
	private ServiceController<DataReaderService> service;
	private ActivityController<Main> controller;
	private Main main;
	private UsbManager manager;

	@Before
	public void start() {
		// UsbSerialSourceTest.control and UsbSerialSourceTest.in are static, so tests share them;
		// clear() runs before the service and activity start.
		UsbSerialSourceTest.clear();
		service = AppRun.service(null);
		controller = Robolectric.buildActivity(Main.class).setup();
		main = controller.get();
		manager = (UsbManager) main.getSystemService(Context.USB_SERVICE);
	}

	@After
	public void stop() {
		// Teardown runs in the reverse order of start(): the activity goes through its lifecycle
		// to destroy, then the service is destroyed.
		controller.pause().stop().destroy();
		service.destroy();
	}

	@Test
	public void ftdiBytesReachOutputWithTheChosenLineSettings() throws Exception {
		UsbDevice ftdi = UsbSerialSourceTest.adapter(0x0403, 0x6001);
		// The device is added without permission (false), and the refresh below still finds it;
		// permission is granted only after the chip check.
		shadowOf(manager).addOrUpdateUsbDevice(ftdi, false);
		EditorRun.choose(main, true, main.getString(R.string.datasourcelist_usb_serial));
		EditorRun.Editor<UsbSerialEdit> edit = EditorRun.editor(main, UsbSerialEdit.class);
		UsbSerialEdit editor = edit.get();
		editor.findViewById(R.id.usbserial_edit_search_refresh).performClick();
		// the only adapter is picked: its chip is known from its ids
		Spinner chip = (Spinner) editor.findViewById(R.id.usbserial_edit_chip);
		assertEquals(UsbSerial.Chip.FTDI.ordinal(), chip.getSelectedItemPosition());
		assertFalse(chip.isEnabled());
		// the user grants the permission asked for
		shadowOf(manager).addOrUpdateUsbDevice(ftdi, true);
		((Spinner) editor.findViewById(R.id.usbserial_edit_baudrate)).setSelection(UsbSerial.DataRate.BAUD_115200.ordinal());
		((Spinner) editor.findViewById(R.id.usbserial_edit_parity)).setSelection(UsbSerial.DataParity.EVEN.ordinal());
		// The editor is saved first, then the input is started, and only then are line settings
		// sent to the chip.
		edit.save();
		EditorRun.start(main);

		// The wait is on one control entry; the assertion after it expects the other entry to be
		// in the log already.
		until("the line settings", () -> UsbSerialSourceTest.control.contains("40 4 520"));
		// the baud rate divisor of 115200; 8 data bits, even parity, 1 stop bit
		assertTrue(UsbSerialSourceTest.control.contains("40 3 26"));
		// The two leading bytes and the line feed do not reach the Output list; it ends up with
		// the single entry ABC.
		UsbSerialSourceTest.in.add(new byte[] { 0x01, 0x60, 'A', 'B', 'C', '\n' });
		until("the bytes in the Output list", () -> AppRun.output(main).toString().equals("[ABC]"));
	}

	@Test
	public void aChipPickedByHandIsShownWhenTheInputIsEditedAgain() {
		// The editor maps these ids to no chip, so the chip spinner stays enabled for a choice by
		// hand; permission is granted from the start.
		shadowOf(manager).addOrUpdateUsbDevice(UsbSerialSourceTest.adapter(0x1234, 0x5678), true);
		EditorRun.choose(main, true, main.getString(R.string.datasourcelist_usb_serial));
		EditorRun.Editor<UsbSerialEdit> edit = EditorRun.editor(main, UsbSerialEdit.class);
		edit.get().findViewById(R.id.usbserial_edit_search_refresh).performClick();
		Spinner chip = (Spinner) edit.get().findViewById(R.id.usbserial_edit_chip);
		assertTrue(chip.isEnabled());
		chip.setSelection(UsbSerial.Chip.PROFILIC.ordinal());
		edit.save();

		// Choosing the input again opens a new editor, which must restore the chip saved from the
		// first editor.
		EditorRun.choose(main, true, main.getString(R.string.datasourcelist_usb_serial));
		chip = (Spinner) EditorRun.editor(main, UsbSerialEdit.class).get().findViewById(R.id.usbserial_edit_chip);
		assertEquals(UsbSerial.Chip.PROFILIC.ordinal(), chip.getSelectedItemPosition());
	}
}
