/*
 * Starts a JDK HttpServer on loopback that records every request to /in and answers 401 with a
 * Basic challenge unless the Authorization header matches. It then sets up a TCP input and an HTTP
 * output through EditorRun and checks that a forwarded packet arrives as POST parameters and that
 * the reply appears in Main's output list. A second test checks that an empty URI or data
 * parameter name makes Save refuse with the editor's error message.
 */
package com.milerio.datareader.android.getblue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import com.milerio.datareader.android.getblue.AppRun.Peer;
import com.milerio.datareader.android.widget.FormComboBox;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** HTTP as output, from Main through HTTPClientEdit to a local HTTP server that asks for basic credentials. */
@RunWith(RobolectricTestRunner.class)
public class HttpSourceTest {

	@Test
	public void forwardedPacketsArriveAsTheNamedParametersAndTheResponseIsRead() throws Exception {
		// With this preference on, the server's reply shows in the output list, where the test
		// waits for it.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("GETBLUE.FORWARDING_SHOW_RESPONSE", true).commit();
		final List<String> requests = new ArrayList<String>();
		// The expected header is built from the same user and password that are typed into the
		// editor below.
		final String credentials = "Basic " + Base64.getEncoder().encodeToString("user:secret".getBytes());
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/in", exchange -> {
			String body = new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
			// The handler runs on the server's threads, so the list is guarded by its own lock
			// both here and in the assertions.
			synchronized (requests) {
				requests.add(exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("Authorization") + " " + body);
			}
			if (!credentials.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
				exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"data\"");
				// -1 sends the 401 without a body.
				exchange.sendResponseHeaders(401, -1);
			} else {
				byte[] reply = "stored\n".getBytes();
				// The length is the exact 7 bytes of "stored\n".
				exchange.sendResponseHeaders(200, reply.length);
				exchange.getResponseBody().write(reply);
			}
			exchange.close();
		});
		server.start();
		try (Peer in = new Peer()) {
			final Main main = EditorRun.main();
			EditorRun.choose(main, true, "TCP/IP");
			EditorRun.editor(main, TCPClientEdit.class)
					.set(R.id.tcpclient_edit_hostname, "127.0.0.1").set(R.id.tcpclient_edit_port, "" + in.port()).save();
			EditorRun.choose(main, false, "HTTP");
			EditorRun.Editor<HTTPClientEdit> sink = EditorRun.editor(main, HTTPClientEdit.class);
			sink.set(R.id.httpclient_edit_uri, "http://127.0.0.1:" + server.getAddress().getPort() + "/in")
					.set(R.id.httpclient_edit_param_data, "code").set(R.id.httpclient_edit_param_timestamp, "time")
					.set(R.id.httpclient_edit_credential_username, "user").set(R.id.httpclient_edit_credential_password, "secret");
			((FormComboBox) sink.get().findViewById(R.id.httpclient_edit_use_method)).setSelection(1);
			// The requests checked below must be POSTs, which follows from the method selected
			// above.
			sink.save();
			assertEquals("HTTP", AppRun.title(main, R.id.data_io_control_output));

			EditorRun.start(main);
			in.accept();
			// Taken before the write, so the timestamp parameter must lie between this moment and
			// the time of the check.
			long before = System.currentTimeMillis();
			in.write("AB\n");
			AppRun.until("the response in the Output list", () -> AppRun.output(main).contains("stored\n"));

			synchronized (requests) {
				// the first try meets the challenge, the second carries the credentials
				assertEquals(2, requests.size());
				// The first request carries no Authorization header, so getFirst gives null and
				// the record starts with "POST null ".
				assertTrue(requests.get(0), requests.get(0).startsWith("POST null "));
				// A limit of 4 gives method, "Basic", the encoded token and the whole body.
				String[] post = requests.get(1).split(" ", 4);
				assertEquals("POST", post[0]);
				assertEquals(credentials, post[1] + " " + post[2]);
				// The data parameter comes first and the timestamp second; substring(5) skips
				// "time=" to leave the milliseconds.
				String[] params = post[3].split("&");
				assertEquals("code=AB", URLDecoder.decode(params[0], "UTF-8"));
				assertTrue(params[1], params[1].startsWith("time="));
				long time = Long.parseLong(params[1].substring(5));
				assertTrue(time >= before && time <= System.currentTimeMillis());
			}
		} finally {
			// Runs even when an assertion fails, so the port is released.
			server.stop(0);
		}
	}

	@Test
	public void anEmptyUriOrParameterNameKeepsTheEditorOpen() throws Exception {
		Main main = EditorRun.main();
		EditorRun.choose(main, false, "HTTP");
		EditorRun.Editor<HTTPClientEdit> editor = EditorRun.editor(main, HTTPClientEdit.class);
		String message = main.getString(R.string.httpclient_edit_msg_error);
		assertEquals(message, editor.set(R.id.httpclient_edit_uri, "").refused());
		// The URI is made valid first, so this second refusal comes from the empty data parameter
		// name alone.
		assertEquals(message, editor.set(R.id.httpclient_edit_uri, "http://127.0.0.1/").set(R.id.httpclient_edit_param_data, "").refused());
	}
}
