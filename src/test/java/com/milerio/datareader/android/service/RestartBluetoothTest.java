/*
 * Starts DataReaderService with Robolectric's service controller and binds to it directly with the
 * service's own binder. The listener records only the two Bluetooth callbacks, into a
 * CopyOnWriteArrayList. The test asks the service to restart Bluetooth, then plays the radio's
 * state broadcasts by hand. It checks that clients hear "stopping" at once and "started" only
 * after the radio reports it is on.
 */
package com.milerio.datareader.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.milerio.datareader.DatasourceException;
import com.milerio.datareader.android.getblue.ServiceManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** The service turns the Bluetooth radio off and on again, and tells its clients. */
@RunWith(RobolectricTestRunner.class)
public class RestartBluetoothTest {

	/**
	 * The main looper is idled after the broadcast so that receivers registered by the service run
	 * before the caller's assertions.
	 */
	private static void radioReports(Application app, int state) {
		app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void restartReportsStoppingThenStarted() throws Exception {
		final List<String> events = new CopyOnWriteArrayList<String>();
		Application app = RuntimeEnvironment.getApplication();
		BluetoothAdapter radio = BluetoothAdapter.getDefaultAdapter();
		shadowOf(radio).setEnabled(true);
		// Only create is called on the controller; binding goes through
		// setComponentNameAndServiceForBindService with the service's own binder.
		ServiceController<DataReaderService> service = Robolectric.buildService(DataReaderService.class).create();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DataReaderService.class),
				service.get().onBind(null));
		DataReaderServiceBinding bind = ServiceManager.launch(app, new DataReaderService.Listener() {
			public void connecting(long id, int attempt) {}
			public void connection(long id, DatasourceException e) {}
			public void disconnected(long id, DatasourceException e) {}
			public void read(long id, byte[] buff, int offset, int len) {}
			public void read(long id, DatasourceException e) {}
			public void redirection(long id, int queueId, int queueSize, DatasourceException e) {}
			public void bluetoothStopping() { events.add("stopping"); }
			public void bluetoothStarted(DatasourceException e) { events.add("started " + e); }
			public void licenseValidated(long expiration, String detail) {}
		}, null);
		// The bind is delivered on the main looper, so after idling, the binding is checked once
		// instead of polled.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(bind.isActive());

		assertTrue(bind.restartBluetooth());
		// Only "stopping" is reported at this point; "started" waits for the radio's ON report.
		assertEquals(List.of("stopping"), events);
		// the radio goes off, the service turns it on again, and the radio reports it on
		radioReports(app, BluetoothAdapter.STATE_OFF);
		// The shadow radio is enabled again after the OFF report.
		assertTrue(radio.isEnabled());
		radioReports(app, BluetoothAdapter.STATE_ON);
		// Success is reported with a null exception, so the line reads "started null".
		assertEquals(List.of("stopping", "started null"), events);
		bind.close(false);
		service.destroy();
	}
}
