/*
 * Connects a DataReader to the USB serial datasource built by UsbSerialTO over Robolectric's
 * UsbManager. The shadows Chip and Request stand in for the adapter: bytes put on the static queue
 * in come back from bulk IN reads, bytes written by bulk OUT or by queued requests collect in out,
 * and control transfers are logged in control. These statics are shared by every test and are
 * emptied by clear() before each one. A test registers an adapter with or without permission,
 * starts the reader and then polls with until(), because the reader's events arrive
 * asynchronously.
 */
package zennotor.apps.usb2seriallib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.os.Looper;
import android.os.Parcelable;

import com.milerio.datareader.DataConfiguration;
import com.milerio.datareader.DataReader;
import com.milerio.datareader.DatasourceException;
import com.milerio.datareader.android.to.UsbSerialTO;
import com.milerio.datareader.usbserial.UsbSerial;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.shadows.ShadowUsbRequest;

/** USB serial sources over Robolectric's UsbManager, with a serial adapter chip played by the test. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = { UsbSerialSourceTest.Chip.class, UsbSerialSourceTest.Request.class })
public class UsbSerialSourceTest {

	/** What the chip sends on its bulk IN endpoint, what it got on bulk OUT, and the control transfers. */
	public static final BlockingQueue<byte[]> in = new LinkedBlockingQueue<byte[]>();
	// Both OUT paths write here, so a test sees what the driver sent whether it used bulkTransfer
	// or a queued UsbRequest.
	static final ByteArrayOutputStream out = new ByteArrayOutputStream();
	// Each entry is the request type in hex, then the request and value in decimal; for example,
	// type 0x40, request 1 and value 0 give "40 1 0".
	public static final List<String> control = new CopyOnWriteArrayList<String>();

	/** The device connection: bulk transfers by endpoint direction, control transfers recorded. */
	@Implements(UsbDeviceConnection.class)
	public static class Chip extends ShadowUsbDeviceConnection {
		/**
		 * Once close() has run, getFileDescriptor() gives -1; before that it gives 3, so the
		 * connection looks open.
		 */
		private boolean closed;

		@Implementation
		protected void close() {
			closed = true;
		}

		@Implementation
		protected int getFileDescriptor() {
			return closed ? -1 : 3;
		}

		@Implementation
		protected int controlTransfer(int type, int request, int value, int index, byte[] buffer, int length, int timeout) {
			control.add(Integer.toHexString(type) + " " + request + " " + value);
			// Returning the full length reports every control transfer as succeeding.
			return length;
		}

		/** A queued OUT request has completed once queue returns. */
		@Implementation
		protected UsbRequest requestWait() {
			// Gives back the most recently queued request, so a driver waiting on its OUT request
			// gets that request; it is null until something has been queued.
			return Request.queued;
		}

		@Implementation
		protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
			// The direction comes from bit 7 of the endpoint address, so 0x02 in adapter() is OUT
			// and 0x81 is IN.
			if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
				synchronized (out) {
					out.write(buffer, 0, length);
				}
				return length;
			}
			try {
				// Waits up to the driver's timeout for the test to supply data; when nothing
				// arrives it returns -1, as a failed or timed-out transfer would.
				byte[] data = in.poll(timeout, TimeUnit.MILLISECONDS);
				if (data == null)
					return -1;
				// A queued chunk is returned whole in one read: {'A','B','\n'} gives 3.
				System.arraycopy(data, 0, buffer, 0, data.length);
				return data.length;
			} catch (InterruptedException e) {
				return -1;
			}
		}
	}

	/** Asynchronous requests: the drivers queue their OUT data this way. */
	@Implements(UsbRequest.class)
	public static class Request extends ShadowUsbRequest {
		static UsbRequest queued;

		@RealObject
		private UsbRequest request;

		@Implementation
		protected boolean initialize(UsbDeviceConnection connection, UsbEndpoint endpoint) {
			// Only OUT endpoints accept an asynchronous request, so reads must go through
			// bulkTransfer.
			return endpoint.getDirection() == UsbConstants.USB_DIR_OUT;
		}

		@Implementation
		protected boolean queue(ByteBuffer buffer, int length) {
			// Copies length bytes from the buffer's current position, which advances that
			// position.
			byte[] data = new byte[length];
			buffer.get(data);
			synchronized (out) {
				out.write(data, 0, length);
			}
			// Remembered so that Chip.requestWait can hand this request back.
			queued = request;
			return true;
		}
	}

	// Allows a single connection attempt with no retry wait; the remaining settings are zero or
	// null.
	static final DataConfiguration ONE_ATTEMPT = new DataConfiguration() {
		public long getRetriesTimeout() { return 0; }
		public int getRetriesAttempts() { return 1; }
		public long getDataTimeout() { return 0; }
		public int getDataPacketSize() { return 0; }
		public String getDataSeparator() { return null; }
		public boolean includeSeparator() { return false; }
	};

	/** What the data reader reports, one line per event, and the data it read. */
	static class Events implements DataReader.Listener {
		/**
		 * Holds "connected" or "error <code>" per connection event; a concurrent list because the
		 * reader adds to it while until() reads it.
		 */
		final List<String> lines = new CopyOnWriteArrayList<String>();
		/**
		 * StringBuffer is synchronized, which matters for the same reason.
		 */
		final StringBuffer data = new StringBuffer();

		public void connecting(int attempt) {}
		public void connection(DatasourceException ex) { lines.add(ex == null ? "connected" : "error " + ex.getErrorCode()); }
		public void disconnected(DatasourceException ex) {}
		public void read(DatasourceException ex) {}
		/**
		 * Decodes with the platform charset, which is enough for the ASCII the tests send.
		 */
		public void read(byte[] buff, int offset, int len) { data.append(new String(buff, offset, len)); }
	}

	private final Application app = RuntimeEnvironment.getApplication();
	private final UsbManager manager = (UsbManager) app.getSystemService(Context.USB_SERVICE);
	private final Events events = new Events();
	private DataReader reader;

	@Before
	public void before() {
		// The static fields outlive each test instance, so leftovers from an earlier test must go.
		clear();
	}

	public static void clear() {
		in.clear();
		out.reset();
		control.clear();
	}

	@After
	public void dispose() throws Exception {
		// reader is still null if a test failed before start().
		if (reader != null)
			reader.dispose();
	}

	/** A USB serial adapter with one interface holding a bulk IN and a bulk OUT endpoint. */
	public static UsbDevice adapter(int vendorId, int productId) {
		// Endpoints hold 64-byte packets; the OUT one is endpoint 2 and the IN one is endpoint 1.
		UsbInterface serial = new UsbInterface(0, 0, null, 255, 0, 0);
		serial.setEndpoints(new Parcelable[] { new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
				new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0) });
		UsbConfiguration configuration = new UsbConfiguration(1, null, 0, 0);
		configuration.setInterfaces(new Parcelable[] { serial });
		return new UsbDevice.Builder("/dev/bus/usb/001/002", vendorId, productId, 0, 0, 0, null, null, "1.0",
				new UsbConfiguration[] { configuration }, null, false, false, false, false, false)
				.build(new IUsbSerialReader.Default());
	}

	static void until(String what, Callable<Boolean> condition) throws Exception {
		// Fails after 5 seconds and re-checks every 10 ms; the message names what was awaited.
		long end = System.currentTimeMillis() + 5000;
		while (!condition.call()) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			Thread.sleep(10);
		}
	}

	private void start(UsbSerial.Chip chip, int vendorId, int productId) {
		UsbSerialTO to = new UsbSerialTO();
		to.setName("adapter");
		// Must match the vendor and product ids of the device registered with the manager, or the
		// datasource will not find it.
		to.setDeviceId(vendorId, productId);
		to.setChip(chip);
		to.setDataRate(UsbSerial.DataRate.BAUD_115200);
		to.setDataParity(UsbSerial.DataParity.EVEN);
		reader = new DataReader(to.createDatasource(app), ONE_ATTEMPT, events);
		reader.connect();
	}

	@Test
	public void prolificBytesArriveWholeAndWritesGoOut() throws Exception {
		// true grants permission for the device.
		shadowOf(manager).addOrUpdateUsbDevice(adapter(0x067B, 0x2303), true);
		start(UsbSerial.Chip.PROFILIC, 0x067B, 0x2303);
		until("the connection", () -> events.lines.contains("connected"));
		// Returned by the next bulk IN read the driver makes.
		in.add(new byte[] { 'A', 'B', '\n' });
		until("the data", () -> events.data.toString().equals("AB\n"));
		assertTrue(reader.sendData("xy".getBytes(), 0, 2));
		// out holds only "xy", so the driver wrote nothing else on bulk OUT or in queued requests
		// during setup.
		assertEquals("xy", out.toString());
	}

	@Test
	public void adapterWithoutPermissionIsNotOpened() throws Exception {
		// Registered without permission.
		shadowOf(manager).addOrUpdateUsbDevice(adapter(0x0403, 0x6001), false);
		start(UsbSerial.Chip.FTDI, 0x0403, 0x6001);
		until("the refusal", () -> events.lines.contains("error " + DatasourceException.ERR_DEVICE_NOT_USABLE));
		// No control transfer was made, so the chip was never configured.
		assertTrue(control.isEmpty());
	}

	@Test
	public void detachedAdapterEndsTheConnection() throws Exception {
		UsbDevice device = adapter(0x0403, 0x6001);
		shadowOf(manager).addOrUpdateUsbDevice(device, true);
		start(UsbSerial.Chip.FTDI, 0x0403, 0x6001);
		until("the connection", () -> events.lines.contains("connected"));

		// The device is removed before the broadcast, so the reconnect that follows cannot find
		// it.
		shadowOf(manager).removeUsbDevice(device);
		app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
		// Runs the main looper so that receivers of the detach broadcast get it.
		shadowOf(Looper.getMainLooper()).idle();
		// the reader sees the connection closed and reconnects to a device that is gone
		until("the device gone", () -> events.lines.contains("error " + DatasourceException.ERR_DEVICE_NOT_FOUND));
	}
}
