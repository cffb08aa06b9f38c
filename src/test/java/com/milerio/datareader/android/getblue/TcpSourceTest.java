/*
 * Sets up TCP inputs and outputs through Main's source chooser and TCPClientEdit, using EditorRun,
 * then starts Main and exchanges data with sockets on 127.0.0.1. The tests cover a client input
 * forwarded to a client output in hexadecimal, server mode listening on a free local port, and the
 * editor's refusal of an empty host or a bad port. Each test builds its own Main, and
 * try-with-resources closes the peers and the client socket.
 */
package com.milerio.datareader.android.getblue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;

import com.milerio.datareader.android.getblue.AppRun.Peer;
import com.milerio.datareader.android.widget.FormCheckBox;
import com.milerio.datareader.android.widget.FormComboBox;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** TCP as input and output, client and server, from Main through TCPClientEdit to peers on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class TcpSourceTest {

	@Test
	public void clientInputIsForwardedToAClientOutputAsHexadecimal() throws Exception {
		// With this flag on, the packet keeps its "\r" terminator, as the Output row "AB\r" and
		// the final 0D below show.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("GBLU_DEVICE.INCLUDE_SEPARATOR", true).commit();
		try (Peer in = new Peer(); Peer out = new Peer()) {
			final Main main = EditorRun.main();
			// true picks the input side and false the output side, as the two titles checked below
			// confirm.
			EditorRun.choose(main, true, "TCP/IP");
			EditorRun.editor(main, TCPClientEdit.class)
					.set(R.id.tcpclient_edit_hostname, "127.0.0.1").set(R.id.tcpclient_edit_port, "" + in.port()).save();
			EditorRun.choose(main, false, "TCP/IP");
			EditorRun.Editor<TCPClientEdit> sink = EditorRun.editor(main, TCPClientEdit.class);
			sink.set(R.id.tcpclient_edit_hostname, "127.0.0.1").set(R.id.tcpclient_edit_port, "" + out.port());
			((FormCheckBox) sink.get().findViewById(R.id.tcpclient_edit_hexadecimal_output)).setChecked(true);
			sink.save();
			assertEquals("TCP", AppRun.title(main, R.id.data_io_control_input));
			assertEquals("TCP", AppRun.title(main, R.id.data_io_control_output));

			EditorRun.start(main);
			in.accept();
			out.accept();
			in.write("AB\r");
			AppRun.until("the packet in the Output list", () -> AppRun.output(main).contains("AB\r"));
			AppRun.until("the hexadecimal packet at the output peer", () -> out.received().equals("41 42 0D"));
		}
	}

	@Test
	public void serverModeTakesTheLocalAddressAndReadsItsClient() throws Exception {
		final Main main = EditorRun.main();
		EditorRun.choose(main, true, "TCP/IP");
		EditorRun.Editor<TCPClientEdit> editor = EditorRun.editor(main, TCPClientEdit.class);
		((FormComboBox) editor.get().findViewById(R.id.tcpclient_edit_mode)).setSelection(1);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(editor.field(R.id.tcpclient_edit_hostname).isEnabled());
		assertFalse(editor.text(R.id.tcpclient_edit_hostname).isEmpty());
		int port;
		// Binding port 0 lets the system pick a free port; the socket is closed at once so the
		// service can bind that port.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		editor.set(R.id.tcpclient_edit_port, "" + port).save();
		assertEquals("TCP-Server", AppRun.title(main, R.id.data_io_control_input));

		EditorRun.start(main);
		// connect retries, because the service may not be listening yet when Start returns.
		try (Socket client = connect(port)) {
			client.getOutputStream().write("hello\n".getBytes());
			AppRun.until("the client's line in the Output list", () -> AppRun.output(main).contains("hello"));
		}
	}

	@Test
	public void anEmptyHostOrABadPortKeepsTheEditorOpen() throws Exception {
		Main main = EditorRun.main();
		EditorRun.choose(main, true, "TCP/IP");
		EditorRun.Editor<TCPClientEdit> editor = EditorRun.editor(main, TCPClientEdit.class);
		String message = main.getString(R.string.tcpclient_edit_msg_error);
		// Each refusal returns the same error message. The port is refused when it is 0 or not a
		// number, just as an empty host is refused.
		assertEquals(message, editor.set(R.id.tcpclient_edit_hostname, "").set(R.id.tcpclient_edit_port, "1234").refused());
		assertEquals(message, editor.set(R.id.tcpclient_edit_hostname, "127.0.0.1").set(R.id.tcpclient_edit_port, "0").refused());
		assertEquals(message, editor.set(R.id.tcpclient_edit_port, "port").refused());
	}

	/**
	 * Tries every 20 ms for up to five seconds; after the deadline the next failure ends the test
	 * with "the server does not listen".
	 */
	private static Socket connect(int port) throws Exception {
		long end = System.currentTimeMillis() + 5000;
		while (true) {
			try {
				return new Socket("127.0.0.1", port);
			} catch (IOException e) {
				assertTrue("the server does not listen", System.currentTimeMillis() < end);
				Thread.sleep(20);
			}
		}
	}
}
