/*
 * Connects a DataReader through a TCPClient to a loopback ServerSocket, writes one text from the
 * server side and checks what reaches a Collector listener. In packet mode a DataDispatcher sits
 * between the reader and the collector and splits at ';'. In raw mode the collector is the
 * reader's listener itself. The static conf helper is shared with DataReaderReconnectTest.
 */
package com.milerio.datareader;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import com.milerio.datareader.tcp.TCPClient;

/** The core data path: a DataReader over a TCPClient connected to a local server. */
public class DataReaderTcpTest {

	/**
	 * Records each read call as its own entry in packets and also appends all bytes to one buffer;
	 * read and all are synchronized because reads come from the reader's thread while the test
	 * thread polls.
	 */
	static class Collector implements DataReader.Listener {
		final List<String> packets = new ArrayList<String>();
		final ByteArrayOutputStream all = new ByteArrayOutputStream();
		final CountDownLatch connected = new CountDownLatch(1);

		public void connecting(int attempt) {}
		/**
		 * Only a connection report without an exception opens the latch.
		 */
		public void connection(DatasourceException ex) { if (ex == null) connected.countDown(); }
		public void disconnected(DatasourceException ex) {}
		public void read(DatasourceException ex) {}
		public synchronized void read(byte[] buff, int offset, int len) {
			packets.add(new String(buff, offset, len));
			all.write(buff, offset, len);
		}
		synchronized String all() { return all.toString(); }
	}

	/**
	 * Gives 3 attempts 100 ms apart, a 5 s data timeout, and the given separator and packet size;
	 * the separator is left out of packets.
	 */
	static DataConfiguration conf(final String separator, final int size) {
		return new DataConfiguration() {
			public long getRetriesTimeout() { return 100; }
			public int getRetriesAttempts() { return 3; }
			public long getDataTimeout() { return 5000; }
			public int getDataPacketSize() { return size; }
			public String getDataSeparator() { return separator; }
			public boolean includeSeparator() { return false; }
		};
	}

	private Collector run(boolean packetMode, String text) throws Exception {
		// A backlog of 1 is enough for the single client connection.
		ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		Collector collector = new Collector();
		DataConfiguration conf = conf(";", 100);
		DataReader.Listener listener = packetMode ? new DataDispatcher(collector, conf) : collector;
		DataReader reader = new DataReader(new TCPClient("peer", "127.0.0.1", server.getLocalPort(), false), conf, listener);
		try {
			reader.connect();
			Socket peer = server.accept();
			// Waits for the connection report before writing; the result of await is not checked.
			collector.connected.await(5, TimeUnit.SECONDS);
			OutputStream out = peer.getOutputStream();
			out.write(text.getBytes());
			out.flush();
			long end = System.currentTimeMillis() + 5000;
			// Packet mode drops the separators, so 'alpha;beta;gamma;' is awaited as 14 characters
			// instead of 17.
			int expected = packetMode ? text.replace(";", "").length() : text.length();
			while (System.currentTimeMillis() < end && collector.all().length() < expected)
				Thread.sleep(20);
			// The extra 200 ms lets any further delivery arrive before the socket is closed and
			// the reader disposed.
			Thread.sleep(200);
			peer.close();
		} finally {
			reader.dispose();
			server.close();
		}
		return collector;
	}

	@Test
	public void packetModeSplitsAtTheSeparator() throws Exception {
		Collector c = run(true, "alpha;beta;gamma;");
		assertEquals(List.of("alpha", "beta", "gamma"), c.packets);
	}

	@Test
	public void rawModeDeliversTheBytesWhole() throws Exception {
		Collector c = run(false, "alpha;beta;");
		assertEquals("alpha;beta;", c.all());
	}
}
