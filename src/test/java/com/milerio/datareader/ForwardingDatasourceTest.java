/*
 * Feeds packets into a ForwardingDatasource whose sink is a TCPClient to a loopback ServerSocket.
 * Through the redirection listener and the bytes the server side reads, it checks that packets are
 * handed on in order. It also checks that packets written while the sink is closed are dropped yet
 * still reported, and that a disposed queue refuses writes. Each forwarding instance gets the demo
 * text 'DEMO;'. Each redirection call records its id and any exception in copy-on-write lists,
 * which the queue's thread appends to while the test reads them. A last test runs the class's main
 * against a local HTTP server.
 */
package com.milerio.datareader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import com.milerio.datareader.tcp.TCPClient;

/** The forwarding queue: packets written to a sink are handed on, in order, by the queue's own thread. */
public class ForwardingDatasourceTest {

	private final List<Integer> ids = new CopyOnWriteArrayList<Integer>();
	private final List<DatasourceException> errors = new CopyOnWriteArrayList<DatasourceException>();

	private ForwardingDatasource forwarding(Datasource sink) {
		ForwardingDatasource fwd = new ForwardingDatasource(null, sink, new ForwardingDatasource.Listener() {
			public void redirection(int id, int countTotal, DatasourceException e) {
				ids.add(id);
				if (e != null)
					errors.add(e);
			}
		});
		fwd.setDemoText("DEMO;");
		return fwd;
	}

	/**
	 * Polls until count redirection reports have arrived or 5 s pass; it never fails by itself.
	 */
	private void awaitIds(int count) throws InterruptedException {
		long end = System.currentTimeMillis() + 5000;
		while (ids.size() < count && System.currentTimeMillis() < end)
			Thread.sleep(10);
	}

	@Test
	public void packetsReachThePeerInOrderAndUnlicensedSomeAreDemoText() throws Exception {
		ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		ForwardingDatasource fwd = forwarding(new TCPClient("peer", "127.0.0.1", server.getLocalPort(), false));
		try {
			fwd.openConnection();
			Socket peer = server.accept();
			for (int i = 1; i <= 20; i++) {
				byte[] b = ("p" + i + ";").getBytes();
				fwd.write(b, 0, b.length);
			}
			awaitIds(20);
			// Closing the sink after all 20 reports ends the peer's stream, so the read loop below
			// stops at -1.
			fwd.closeConnection();
			InputStream in = peer.getInputStream();
			StringBuilder received = new StringBuilder();
			for (int c; (c = in.read()) >= 0;)
				received.append((char) c);
			peer.close();

			// Splitting at ';' gives one entry per forwarded packet, whether it is the original or
			// the demo text.
			List<String> packets = Arrays.asList(received.toString().split(";"));
			assertEquals(20, packets.size());
			// the random demo lets at least the first 8 packets pass, then replaces one in every 9 to 15
			for (int i = 1; i <= 8; i++)
				assertEquals("p" + i, packets.get(i - 1));
			assertTrue(packets.toString(), packets.contains("DEMO"));
			List<String> passed = new ArrayList<String>(packets);
			passed.removeAll(List.of("DEMO"));
			// With the demo entries removed, the remaining numbers must rise strictly, so order is
			// kept even where packets were replaced.
			for (int i = 1; i < passed.size(); i++)
				assertTrue(passed.toString(), Integer.parseInt(passed.get(i).substring(1)) > Integer.parseInt(passed.get(i - 1).substring(1)));
			assertEquals(20, ids.size());
			// The 20th report carries id 20, matching ids counted from 1 as in the next test.
			assertEquals(Integer.valueOf(20), ids.get(19));
			assertTrue(errors.isEmpty());
		} finally {
			fwd.dispose();
			server.close();
		}
	}

	@Test
	public void whileTheSinkIsClosedPacketsAreDroppedAndStillReported() throws Exception {
		ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		ForwardingDatasource fwd = forwarding(new TCPClient("peer", "127.0.0.1", server.getLocalPort(), false));
		try {
			// Written before openConnection, so the packet cannot reach the peer; it is still
			// reported, as id 1.
			fwd.write("lost".getBytes(), 0, 4);
			awaitIds(1);
			assertEquals(List.of(1), ids);
			assertFalse(fwd.isConnected());

			fwd.openConnection();
			Socket peer = server.accept();
			fwd.write("kept".getBytes(), 0, 4);
			awaitIds(2);
			byte[] buff = new byte[16];
			// Only 'kept' is expected on this connection, so the earlier 'lost' never reached the
			// peer.
			int n = peer.getInputStream().read(buff);
			assertEquals("kept", new String(buff, 0, n));
			peer.close();
		} finally {
			fwd.dispose();
			server.close();
		}
		// a disposed queue refuses further data
		try {
			fwd.write("x".getBytes(), 0, 1);
			fail("write after dispose");
		} catch (DatasourceException ex) {
			assertEquals(85, ex.getErrorCode());
		}
	}

	/** The console tool forwards its standard input to the HTTP server named by its argument. */
	@Test
	public void consoleToolSendsStandardInputToTheServer() throws Exception {
		final List<String> queries = new CopyOnWriteArrayList<String>();
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// Keeps the raw query of each request and answers 200 with no body.
		server.createContext("/", exchange -> {
			queries.add(exchange.getRequestURI().getRawQuery());
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
		InputStream stdin = System.in;
		try {
			// Standard input is replaced with two lines and restored in finally, so later tests
			// read the real stream.
			System.setIn(new ByteArrayInputStream("a\nb\n".getBytes()));
			ForwardingDatasource.main(new String[] { "http://127.0.0.1:" + server.getAddress().getPort() + "/x" });
		} finally {
			System.setIn(stdin);
			server.stop(0);
		}
		assertEquals(1, queries.size());
		// Both lines arrive in a single request, URL-encoded with newlines as %0A, as the data
		// parameter followed by a timestamp parameter.
		assertTrue(queries.get(0), queries.get(0).startsWith("data=a%0Ab%0A&timestamp="));
	}
}
