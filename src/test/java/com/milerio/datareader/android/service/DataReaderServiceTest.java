/*
 * Tests DataReaderService through the DataReaderServiceBinding that ServiceManager.launch returns,
 * as its clients use it. Each test starts the service, binds with an Events listener and waits
 * until the binding is active. It then registers TCP client sources that point at Peer endpoints
 * on 127.0.0.1. The listener turns each callback into a text line, and the tests poll for exact
 * lines, so a change to a line's format breaks the matching awaitEvent strings. One Peer acts as
 * the input and the other as the forwarding output; the tests check ids, soft and hard close,
 * forwarding, the back channel, calls marshalled through a wrapped binder, and the unlicensed demo
 * text.
 */
package com.milerio.datareader.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.milerio.datareader.DatasourceException;
import com.milerio.datareader.android.getblue.AppRun;
import com.milerio.datareader.android.getblue.AppRun.Peer;
import com.milerio.datareader.android.getblue.Configuration;
import com.milerio.datareader.android.getblue.ServiceManager;
import com.milerio.datareader.android.to.KeyboardTO;
import com.milerio.datareader.android.to.TCPClientTO;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** The service's rules, through the binding its clients use. */
@RunWith(RobolectricTestRunner.class)
public class DataReaderServiceTest {

	/**
	 * One listener serves every test in the class; in and out are the remote ends that the
	 * registered TCP sources connect to.
	 */
	private final Context app = RuntimeEnvironment.getApplication();
	private final Events events = new Events();
	private ServiceController<DataReaderService> service;
	private DataReaderServiceBinding bind;
	private Peer in, out;

	/** What the service reports, one line per event. */
	static class Events implements DataReaderService.Listener {
		/**
		 * Every access goes through a synchronized method, so the test thread's polling and the
		 * callbacks' adds do not interleave on this list.
		 */
		private final List<String> lines = new ArrayList<String>();

		synchronized void add(String line) {
			lines.add(line);
		}

		synchronized boolean has(String line) {
			return lines.contains(line);
		}

		/**
		 * Returns a new list of the matching lines in arrival order, so the caller can count them
		 * while callbacks go on adding.
		 */
		synchronized List<String> all(String prefix) {
			List<String> res = new ArrayList<String>();
			for (String line : lines)
				if (line.startsWith(prefix))
					res.add(line);
			return res;
		}

		public void connecting(long id, int attempt) {
			add("connecting " + id);
		}

		public void connection(long id, DatasourceException e) {
			// A successful connection gives "connection 3"; a failure appends the error code, e.g.
			// "connection 3 5", which no longer equals the success line.
			add("connection " + id + (e == null ? "" : " " + e.getErrorCode()));
		}

		public void disconnected(long id, DatasourceException e) {
			add("disconnected " + id);
		}

		public void read(long id, byte[] buff, int offset, int len) {
			// The bytes become text with the platform charset, so the tests write plain ASCII and
			// compare it as text.
			add("read " + id + " " + new String(buff, offset, len));
		}

		public void read(long id, DatasourceException e) {
			add("read error " + id);
		}

		public void redirection(long id, int queueId, int queueSize, DatasourceException e) {
			add("redirection " + id + " #" + queueId + " queued " + queueSize);
		}

		public void bluetoothStopping() {
		}

		public void bluetoothStarted(DatasourceException e) {
		}

		public void licenseValidated(long expiration, String detail) {
			// Only the expiration is kept; the unlicensed test parses it back from after the
			// 8-character "license " prefix.
			add("license " + expiration);
		}
	}

	@Before
	public void bind() throws Exception {
		// The service is created before the binding is launched, and the test proceeds only once
		// the binding reports active.
		service = AppRun.service(null);
		bind = ServiceManager.launch(app, events, null);
		AppRun.until("the binding", () -> bind.isActive());
		in = new Peer();
		out = new Peer();
	}

	@After
	public void unbind() throws Exception {
		// The binding is closed before the service is destroyed; the Peers are closed last.
		bind.close(false);
		service.destroy();
		in.close();
		out.close();
	}

	private DatasourceTO register(Peer peer, boolean forwarding, DataReaderConfigurationTO conf) {
		// The name only tells the two sources apart; the port comes from the Peer, so the source
		// connects to that Peer's listening socket.
		TCPClientTO to = new TCPClientTO().setName(forwarding ? "out" : "in").setHostname("127.0.0.1").setPort(peer.port());
		to.setForwarding(forwarding);
		return bind.register(to, conf);
	}

	/** The settings' configuration for an input (each read is one packet) or an output. */
	private DataReaderConfigurationTO conf(boolean forwarding, boolean bidirectional) {
		// A new Configuration is built on each call; packet mode is set to zeros so that each read
		// becomes one packet, and the result is copied into a new TO for the input or output side.
		Configuration configuration = new Configuration(app);
		configuration.setPacketMode(0, 0, "", false);
		configuration.setBidirectionalModeEnabled(bidirectional);
		DataReaderConfigurationTO conf = new DataReaderConfigurationTO();
		configuration.updateDataReaderConfigurationTO(conf, forwarding);
		return conf;
	}

	private void awaitEvent(final String line) throws Exception {
		// Matches whole lines only, so the id and any error code must be exactly as Events formats
		// them.
		AppRun.until(line, () -> events.has(line));
	}

	/** Reaches the service only through transact, as a binder from another process does. */
	private static IBinder remote(final IBinder local) {
		// No interface is attached to this Binder, so a client sees only transact; every call and
		// callback must cross as a Parcel to reach the real binder.
		return new Binder() {
			@Override
			protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
				return local.transact(code, data, reply, flags);
			}
		};
	}

	@Test
	public void callsCrossAsParcels() throws Exception {
		// Binding to DataReaderService now yields the wrapper instead of the service's own binder.
		shadowOf((Application) app).setComponentNameAndServiceForBindService(new ComponentName(app, DataReaderService.class),
				remote(service.get().onBind(null)));
		final Events remoteEvents = new Events();
		final DataReaderServiceBinding remoteBind = ServiceManager.launch(app, remoteEvents, null);
		AppRun.until("the binding", () -> remoteBind.isActive());
		TCPClientTO to = new TCPClientTO().setName("in").setHostname("127.0.0.1").setPort(in.port());
		// The id comes from the TO that register returns, while open below is given the original
		// TO.
		final long id = remoteBind.register(to, conf(false, false)).getId();
		assertTrue(remoteBind.open(to));
		in.accept();
		in.write("over");
		AppRun.until("read", () -> remoteEvents.has("read " + id + " over"));
		// After crossing as parcels, the registered TO is another object that is equal to the one
		// sent and carries the assigned id.
		DatasourceTO[] tos = remoteBind.getRegistered();
		assertEquals(1, tos.length);
		assertNotSame(to, tos[0]);
		assertEquals(to, tos[0]);
		assertEquals(id, tos[0].getId());
		remoteBind.close(false);
	}

	@Test
	public void idsAndSoftOrHardClose() throws Exception {
		// The first source is the input and the second is the forwarding output; their ids must be
		// distinct and not negative.
		DatasourceTO a = register(in, false, conf(false, false));
		DatasourceTO b = register(out, true, conf(true, false));
		assertTrue(a.getId() >= 0);
		assertNotEquals(a.getId(), b.getId());
		// a datasource that can't be built gets no id
		assertNull(bind.register(new KeyboardTO(app), conf(true, false)));

		assertTrue(bind.open(a));
		in.accept();
		awaitEvent("connection " + a.getId());
		// Status 1 means connected; after the soft close below it reads -1.
		AppRun.until("status connected", () -> bind.getConnectionStatus(a) == 1);

		// soft: disconnected but still registered, and it opens again
		assertTrue(bind.close(a, false));
		awaitEvent("disconnected " + a.getId());
		assertEquals(-1, bind.getConnectionStatus(a));
		assertEquals(2, bind.getRegistered().length);
		assertTrue(bind.open(a));

		// hard: gone
		assertTrue(bind.close(a, true));
		DatasourceTO[] left = bind.getRegistered();
		assertEquals(1, left.length);
		assertEquals(b.getId(), left[0].getId());
		assertTrue(left[0].isForwarding());
		// Once a source is removed, close and open report false instead of acting on it.
		assertFalse(bind.close(a, false));
		assertFalse(bind.open(a));
	}

	@Test
	public void forwardingAndBackChannel() throws Exception {
		DatasourceTO a = register(in, false, conf(false, false));
		DatasourceTO b = register(out, true, conf(true, true));
		// Both sources are opened, and the Peers accept in the same order; the awaited lines are
		// stored, so the order of the two awaits does not matter.
		bind.open(a);
		bind.open(b);
		in.accept();
		out.accept();
		awaitEvent("connection " + b.getId());
		awaitEvent("connection " + a.getId());

		in.write("one");
		awaitEvent("read " + a.getId() + " one");
		// received() accumulates, so later checks compare the whole text so far, such as "onetwo".
		AppRun.until("forwarded data", () -> out.received().equals("one"));
		// the redirection carries the forwarding queue's size
		awaitEvent("redirection " + b.getId() + " #1 queued 0");

		// bidirectional: what the output reads comes back under its id and goes to the input
		out.write("back");
		awaitEvent("read " + b.getId() + " back");
		AppRun.until("data sent back", () -> in.received().equals("back"));

		// one-way: reported, but not sent back
		assertTrue(bind.configure(b, conf(true, false)));
		out.write("again");
		awaitEvent("read " + b.getId() + " again");
		in.write("two");
		AppRun.until("forwarded data", () -> out.received().equals("onetwo"));
		// "again" was read before "two" was written, and this is checked only after "two" reached
		// the output.
		assertEquals("back", in.received());
	}

	@Test
	public void unlicensedReportOnRegisterAndDemoText() throws Exception {
		// the licence state came when the callback registered
		final int reports = events.all("license ").size();
		// Registering the callback already produced at least one licence report; the count is the
		// baseline for the key's result.
		assertTrue(reports > 0);
		// a key is validated in the service and the (refused) result goes to the callbacks
		bind.setLicenseKey("ABCD-EFGH-1234");
		// The loop checks every report, including the earlier ones: each expiration must be zero
		// or negative, e.g. "license -1" parses to -1.
		AppRun.until("the key's validation", () -> events.all("license ").size() > reports);
		for (String license : events.all("license "))
			assertTrue(license, Long.parseLong(license.substring(8)) <= 0);

		DatasourceTO a = register(in, false, conf(false, false));
		DatasourceTO b = register(out, true, conf(true, false));
		bind.open(a);
		bind.open(b);
		in.accept();
		out.accept();
		awaitEvent("connection " + b.getId());
		awaitEvent("connection " + a.getId());
		// 8 to 15 packets pass, then one is replaced by the settings' demo text
		for (int i = 0; i < 16; i++) {
			// Each write waits for its own redirection before the next, so the 16 packets are
			// counted #1 to #16 and never queue up.
			in.write("[" + i + "]");
			awaitEvent("redirection " + b.getId() + " #" + (i + 1) + " queued 0");
		}
		String demo = app.getString(com.milerio.datareader.android.getblue.R.string.forwarding_demo_text);
		// The output received everything concatenated, and the demo text must appear in it
		// somewhere.
		assertTrue(out.received(), out.received().contains(demo));
	}
}
