/*
 * Drives a DataDispatcher directly, with no connection, by feeding byte chunks through its read
 * method and collecting each packet it hands to the listener in a shared list. The dispatcher
 * helper builds one from a separator pattern, an include flag, a packet size and a timeout. It
 * stores the result in a field so that feed and tearDown act on the latest one. Tests that build a
 * second dispatcher dispose the first and clear the list before building it. Packets flushed by a
 * timeout arrive while the test thread is sleeping, so the list is guarded by its own lock.
 */
package com.milerio.datareader;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;

/** The packet rules: separator (regular expression or telnet line ends), packet size and timeout. */
public class DataDispatcherPacketTest {

	private final List<String> packets = new ArrayList<String>();
	private DataDispatcher dispatcher;

	/**
	 * Only the data settings matter here; the connection settings give one attempt and a zero
	 * retry pause.
	 */
	private DataDispatcher dispatcher(final String separator, final boolean include, final int size, final long timeout) {
		dispatcher = new DataDispatcher(new DataReader.Listener() {
			public void connecting(int attempt) {}
			public void connection(DatasourceException ex) {}
			public void disconnected(DatasourceException ex) {}
			public void read(DatasourceException ex) {}
			public void read(byte[] buff, int offset, int len) {
				// Synchronized because packets flushed by a timeout are delivered while the test
				// thread sleeps, so they come from another thread.
				synchronized (packets) { packets.add(new String(buff, offset, len)); }
			}
		}, new DataConfiguration() {
			public long getRetriesTimeout() { return 0; }
			public int getRetriesAttempts() { return 1; }
			public long getDataTimeout() { return timeout; }
			public int getDataPacketSize() { return size; }
			public String getDataSeparator() { return separator; }
			public boolean includeSeparator() { return include; }
		});
		return dispatcher;
	}

	private void feed(String... chunks) {
		for (String chunk : chunks) {
			byte[] b = chunk.getBytes();
			dispatcher.read(b, 0, b.length);
		}
	}

	private List<String> packets() {
		// Returns a copy taken under the lock, so assertions compare a snapshot rather than a list
		// another thread may still be appending to.
		synchronized (packets) { return new ArrayList<String>(packets); }
	}

	@After
	public void tearDown() {
		dispatcher.dispose();
	}

	@Test
	public void aSeparatorEndsAPacketAndTheSizeCutsLongOnes() {
		// The separator is a regular expression, so ';|--' ends a packet at either ';' or '--'.
		// Trace: 'ab;' gives 'ab'; 'cdef' reaches size 4 and is cut; 'gh--' gives 'gh'; the
		// trailing 'x' is still held when the list is checked.
		dispatcher(";|--", false, 4, 0);
		feed("ab;cdef", "gh--", "x");
		assertEquals(List.of("ab", "cdef", "gh"), packets());

		dispatcher.dispose();
		packets.clear();
		// With include true the separator stays at the end of each packet, and a packet can span
		// reads: 'c' from one chunk and 'd;' from the next form 'cd;'.
		dispatcher(";", true, 100, 0);
		feed("ab;c", "d;");
		assertEquals(List.of("ab;", "cd;"), packets());
	}

	@Test
	public void telnetSeparatorsSplitAtEveryLineEnd() {
		// CR and LF are each a separator, so CRLF leaves an empty piece between them; the expected
		// list has no empty packet, and 'tw' plus 'o' from separate chunks join into 'two'.
		dispatcher("(\\r|\\n)", false, 100, 0);
		feed("one\r\ntw", "o\nthree\r");
		assertEquals(List.of("one", "two", "three"), packets());
	}

	@Test
	public void theTimeoutFlushesWhatNoSeparatorEnded() throws Exception {
		// A 300 ms timeout: 'a' comes out at once at its separator, while 'tail' has none and may
		// only appear after the timeout, hence the poll of up to 3 s.
		dispatcher(";", false, 100, 300);
		feed("a;tail");
		assertEquals(List.of("a"), packets());
		long end = System.currentTimeMillis() + 3000;
		while (packets().size() < 2 && System.currentTimeMillis() < end)
			Thread.sleep(10);
		assertEquals(List.of("a", "tail"), packets());

		// without a separator the size alone cuts, and the rest waits for the timeout
		dispatcher.dispose();
		packets.clear();
		// An empty separator leaves only the size rule: 3 cuts 'abcdefg' into 'abc' and 'def' at
		// once, and 'g' waits for the timeout.
		dispatcher("", false, 3, 300);
		feed("abcdefg");
		assertEquals(List.of("abc", "def"), packets());
		end = System.currentTimeMillis() + 3000;
		while (packets().size() < 3 && System.currentTimeMillis() < end)
			Thread.sleep(10);
		assertEquals(List.of("abc", "def", "g"), packets());
	}
}
