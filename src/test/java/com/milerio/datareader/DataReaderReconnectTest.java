/*
 * Runs a DataReader over a TCPClient against a loopback ServerSocket that plays the peer. It
 * checks reconnection after the peer closes, a stop made during the disconnected callback, and a
 * restart after the reader gave up. It also checks a TCPServer reader stopped and started before
 * any client came. The shared listener counts connecting calls and gathers every received byte
 * into one buffer. It can hold the disconnected callback on a latch, so a test can act while the
 * reader's work thread is inside it. The reader uses DataReaderTcpTest.conf, which allows three
 * attempts 100 ms apart.
 */
package com.milerio.datareader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.milerio.datareader.tcp.TCPClient;
import com.milerio.datareader.tcp.TCPServer;

/** DataReader over a TCPClient: what follows when the peer closes the connection. */
public class DataReaderReconnectTest {

	private ServerSocket server;
	private DataReader reader;
	private final AtomicInteger attempts = new AtomicInteger();
	private final ByteArrayOutputStream data = new ByteArrayOutputStream();
	/**
	 * Counted down on entry to disconnected, so a test knows the work thread has reached that
	 * callback.
	 */
	private CountDownLatch inDisconnected = new CountDownLatch(1);
	/**
	 * A count of zero by default, so disconnected returns at once; a test replaces it with a count
	 * of one to keep the work thread waiting there until released, for 5 s at most.
	 */
	private CountDownLatch releaseDisconnected = new CountDownLatch(0);

	private final DataReader.Listener listener = new DataReader.Listener() {
		public void connecting(int attempt) { attempts.incrementAndGet(); }
		public void connection(DatasourceException ex) {}
		public void disconnected(DatasourceException ex) {
			inDisconnected.countDown();
			try {
				releaseDisconnected.await(5, TimeUnit.SECONDS);
			} catch (InterruptedException e) {}
		}
		public void read(DatasourceException ex) {}
		public void read(byte[] buff, int offset, int len) {
			synchronized (data) { data.write(buff, offset, len); }
		}
	};

	@Before
	public void setUp() throws Exception {
		server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		// Bounds each accept to 5 s, so a reader that never connects fails the test instead of
		// hanging it.
		server.setSoTimeout(5000);
		reader = new DataReader(new TCPClient("peer", "127.0.0.1", server.getLocalPort(), false),
				DataReaderTcpTest.conf("", 100), listener);
	}

	@After
	public void tearDown() throws Exception {
		reader.dispose();
		server.close();
	}

	/**
	 * Writes the text to the peer and polls until the gathered data ends with it, failing after 5
	 * s; checking the end works because each test sends distinct texts one after another.
	 */
	private void send(Socket peer, String text) throws Exception {
		peer.getOutputStream().write(text.getBytes());
		peer.getOutputStream().flush();
		long end = System.currentTimeMillis() + 5000;
		while (System.currentTimeMillis() < end) {
			synchronized (data) { if (data.toString().endsWith(text)) return; }
			Thread.sleep(10);
		}
		fail("not received: " + text);
	}

	@Test
	public void reconnectsAfterThePeerCloses() throws Exception {
		reader.connect();
		Socket first = server.accept();
		send(first, "one");
		// Closing the peer makes the reader see the end of its stream; it then has to connect
		// again by itself.
		first.close();

		// the reader comes back on its own and reads from the new connection
		Socket second = server.accept();
		send(second, "two");
		assertEquals("onetwo", data.toString());
		// Two connecting calls are expected, one for connect and one after the close, and status 1
		// once the second connection reads.
		assertEquals(2, attempts.get());
		assertEquals(1, reader.getStatus());
		second.close();
	}

	@Test
	public void aReaderStoppedWhileItsPeerClosesStaysStopped() throws Exception {
		releaseDisconnected = new CountDownLatch(1);
		reader.connect();
		Socket peer = server.accept();
		peer.close();
		// the work thread has seen the end of the stream and reports it; the user stops now
		assertTrue(inDisconnected.await(5, TimeUnit.SECONDS));
		// The stop happens while the work thread is still inside disconnected, and only then is
		// the callback released, so the test checks that the thread does not then start a new
		// attempt.
		reader.disconnect();
		releaseDisconnected.countDown();

		// The 500 ms accept timeout is the window in which a new connection would show up; the
		// timeout exception is the passing outcome.
		server.setSoTimeout(500);
		try {
			server.accept();
			fail("the stopped reader connected again");
		} catch (SocketTimeoutException expected) {
		}
		assertEquals(1, attempts.get());
		assertEquals(-1, reader.getStatus());
	}

	@Test
	public void aReaderThatGaveUpConnectsWhenStartedAgain() throws Exception {
		int port = server.getLocalPort();
		// With the server closed every attempt is refused; conf allows 3, so the reader is
		// expected to give up after 3 attempts and report -1.
		server.close();
		reader.connect();
		// three refused attempts, then the reader gives up
		awaitStatus(reader, -1);
		assertEquals(3, attempts.get());

		// Rebinding the same port lets the same TCPClient reach it again; connect has to start a
		// fresh round of attempts and return true.
		server = new ServerSocket(port, 5, InetAddress.getLoopbackAddress());
		server.setSoTimeout(5000);
		assertTrue(reader.connect());
		send(server.accept(), "one");
	}

	@Test
	public void aServerStoppedAndStartedBeforeAnyClientKeepsReadingItsClients() throws Exception {
		int port;
		// Binds and closes a socket on port 0 only to learn a free port for the TCPServer.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		DataReader server = new DataReader(new TCPServer("server", port, false), DataReaderTcpTest.conf("", 100), listener);
		try {
			server.connect();
			awaitStatus(server, 1);
			// the first work thread still waits for a client when the user stops and starts again
			server.disconnect();
			server.connect();
			awaitStatus(server, 1);
			for (String text : new String[] { "one", "two", "three" }) {
				try (Socket client = new Socket("127.0.0.1", port)) {
					send(client, text);
				}
			}
			assertEquals("onetwothree", data.toString());
			assertEquals(1, server.getStatus());
		} finally {
			server.dispose();
		}
	}

	/**
	 * Polls the status for up to 5 s, then sleeps 50 ms more; it never fails on timeout, leaving
	 * that to the caller's assertions.
	 */
	private static void awaitStatus(DataReader reader, int status) throws InterruptedException {
		long end = System.currentTimeMillis() + 5000;
		while (reader.getStatus() != status && System.currentTimeMillis() < end)
			Thread.sleep(10);
		Thread.sleep(50);
	}
}
