/*
 * Tests DataReader with Bluetooth datasources built from BluetoothClientTO on Robolectric's
 * Bluetooth shadows. The Device and Radio shadows add each client and server socket the code opens
 * to static lists, so the test can reach the far end through Robolectric's socket streams. Before
 * each test the lists are emptied and one bonded device, PAIRED, is set up; FOUND is never bonded.
 * Each test builds a DataReader with a single connection attempt, then polls the Events lines or
 * data until the expected result appears or five seconds pass.
 */
package com.milerio.datareader.bt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;

import com.milerio.bluetooth.TBluetoothAdapter;
import com.milerio.bluetooth.android.AndroidBluetoothFactory;
import com.milerio.datareader.DataConfiguration;
import com.milerio.datareader.DataReader;
import com.milerio.datareader.DatasourceException;
import com.milerio.datareader.android.to.BluetoothClientTO;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;

/** Bluetooth sources over Robolectric's Bluetooth radio: client and server rules. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = { BluetoothSourceTest.Device.class, BluetoothSourceTest.Radio.class })
public class BluetoothSourceTest {
	// PAIRED is the one bonded device; FOUND is only looked up, which lets the client refusal and
	// the server's second client use an unbonded address.
	static final String PAIRED = "00:11:22:33:44:55", FOUND = "00:11:22:33:44:66";

	/** The sockets the code opens, so that the test can play the remote device (also the app-level BluetoothDevicesListTest's). */
	public static final List<BluetoothSocket> sockets = new CopyOnWriteArrayList<BluetoothSocket>();
	public static final List<BluetoothServerSocket> servers = new CopyOnWriteArrayList<BluetoothServerSocket>();

	// Delegates to Robolectric's socket creation and keeps each returned socket, so the test can
	// read what the client wrote.
	@Implements(BluetoothDevice.class)
	public static class Device extends ShadowBluetoothDevice {
		@Implementation
		protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
			BluetoothSocket res = super.createRfcommSocketToServiceRecord(uuid);
			sockets.add(res);
			return res;
		}
	}

	// Same as Device, for the listening sockets that server mode opens.
	@Implements(BluetoothAdapter.class)
	public static class Radio extends ShadowBluetoothAdapter {
		@Implementation
		protected BluetoothServerSocket listenUsingRfcommWithServiceRecord(String name, UUID uuid) throws IOException {
			BluetoothServerSocket res = super.listenUsingRfcommWithServiceRecord(name, uuid);
			servers.add(res);
			return res;
		}
	}

	/** What the data reader reports, one line per event, and the data it read. */
	static class Events implements DataReader.Listener {
		/**
		 * Both are types the test can read while the reader appends: lines holds connection
		 * results and data holds every byte read, as text.
		 */
		final List<String> lines = new CopyOnWriteArrayList<String>();
		final StringBuffer data = new StringBuffer();

		public void connecting(int attempt) {}
		public void connection(DatasourceException ex) { lines.add(ex == null ? "connected" : "error " + ex.getErrorCode()); }
		public void disconnected(DatasourceException ex) {}
		public void read(DatasourceException ex) {}
		public void read(byte[] buff, int offset, int len) { data.append(new String(buff, offset, len)); }
	}

	// A single attempt means a failed connection is reported once, without retries; the other
	// values are zero or null.
	static final DataConfiguration ONE_ATTEMPT = new DataConfiguration() {
		public long getRetriesTimeout() { return 0; }
		public int getRetriesAttempts() { return 1; }
		public long getDataTimeout() { return 0; }
		public int getDataPacketSize() { return 0; }
		public String getDataSeparator() { return null; }
		public boolean includeSeparator() { return false; }
	};

	private final Application app = RuntimeEnvironment.getApplication();
	private final BluetoothAdapter radio = BluetoothAdapter.getDefaultAdapter();
	private final Events events = new Events();
	private TBluetoothAdapter adapter;
	private DataReader reader;

	@Before
	public void radioOn() throws Exception {
		// The lists are static, so they are emptied before each test to keep sockets from an
		// earlier test out of sockets.get(0).
		sockets.clear();
		servers.clear();
		shadowOf(radio).setEnabled(true);
		BluetoothDevice paired = radio.getRemoteDevice(PAIRED);
		shadowOf(paired).setName("Paired scanner");
		shadowOf(paired).setBondState(BluetoothDevice.BOND_BONDED);
		// The bonded set makes PAIRED usable for a client; the adapter is fetched only after the
		// radio and bonding are set up.
		shadowOf(radio).setBondedDevices(Collections.singleton(paired));
		adapter = AndroidBluetoothFactory.getInstance(app).getBluetoothAdapter();
	}

	@After
	public void dispose() throws Exception {
		if (reader != null)
			reader.dispose();
	}

	// Polls every 10 ms and fails with "timed out waiting for ..." once five seconds have passed
	// without the condition holding.
	static void until(String what, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 5000;
		while (!condition.call()) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			Thread.sleep(10);
		}
	}

	// The reader is kept in a field so that dispose() can release it after the test.
	private void start(BluetoothClientTO to) {
		reader = new DataReader(to.createDatasource(adapter), ONE_ATTEMPT, events);
		reader.connect();
	}

	@Test
	public void clientWritesHexWhenAsked() throws Exception {
		BluetoothClientTO to = new BluetoothClientTO();
		to.setName("Paired scanner");
		to.setAddress(PAIRED);
		to.setClientMode();
		to.setHexadecimalOutput(true);
		start(to);
		until("the connection", () -> events.lines.contains("connected"));
		BluetoothSocket socket = sockets.get(0);
		// the work thread that writes starts just after the connection is reported
		until("the write", () -> reader.sendData("OK".getBytes(), 0, 2));
		byte[] sent = new byte[5];
		new DataInputStream(shadowOf(socket).getOutputStreamSink()).readFully(sent);
		// "OK" is 0x4F 0x4B, which becomes "4F 4B": two hex pairs and a space, which makes 5
		// bytes.
		assertEquals("4F 4B", new String(sent));
	}

	@Test
	public void clientRefusesADeviceThatIsNotPaired() throws Exception {
		BluetoothClientTO to = new BluetoothClientTO();
		to.setName("Found");
		to.setAddress(FOUND);
		to.setClientMode();
		start(to);
		until("the refusal", () -> events.lines.contains("error " + DatasourceException.ERR_DEVICE_NOT_USABLE));
		// The refusal comes before any RFCOMM socket is created.
		assertTrue(sockets.isEmpty());
	}

	@Test
	public void serverAcceptsOneClientAfterTheOther() throws Exception {
		BluetoothClientTO to = new BluetoothClientTO();
		to.setName("Local");
		to.setAddress(PAIRED);
		// In server mode the address is set but not connected to; the reader listens under the
		// given service name.
		to.setServerMode("GetBlue SPP");
		start(to);
		until("the server socket", () -> !servers.isEmpty());

		// A connected device is played by writing into the accepted socket's input feeder.
		OutputStream first = shadowOf(shadowOf(servers.get(0)).deviceConnected(radio.getRemoteDevice(PAIRED))).getInputStreamFeeder();
		first.write("first\n".getBytes());
		until("the first client's line", () -> events.data.toString().equals("first\n"));
		// Closing the feed ends the first client, so the server is free to accept the next one on
		// the same server socket.
		first.close();

		OutputStream second = shadowOf(shadowOf(servers.get(0)).deviceConnected(radio.getRemoteDevice(FOUND))).getInputStreamFeeder();
		second.write("second\n".getBytes());
		// Data from both clients goes to the same listener and accumulates in order.
		until("the second client's line", () -> events.data.toString().equals("first\nsecond\n"));
	}
}
