// Stand-in: the licence (MOAS) server, which can't be had here. An HTTP server on this machine
// (127.0.0.1 only) that refuses every request: each activation, trial or other request gets the
// XML error reply that MOASResponseBuilder reads as an error, so MOASLicense reports
// "Request rejected by server". It never hands out a licence key.
// Run: java -cp <class path> com.milerio.license.moas.server.RefusingLicenseServer [port]
package com.milerio.license.moas.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

/**
 * Licence server that always refuses.
 */
public class RefusingLicenseServer
{
	/** The port @string/commons_MOAS_server_url names. */
	public static final int DEFAULT_PORT = 18093;

	static final String REPLY = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<MILERIO_ActivationResponse><Error>"
			+ "<Description>Request refused: this licence server grants no licence</Description>"
			+ "</Error></MILERIO_ActivationResponse>\n";

	private final HttpServer server;

	private RefusingLicenseServer(HttpServer server)
	{
		this.server = server;
	}

	/**
	 * Starts the server on 127.0.0.1.
	 * 
	 * @param port the port, 0 for any free one
	 * @throws IOException if the port is taken
	 */
	public static RefusingLicenseServer start(int port) throws IOException
	{
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", new HttpHandler()
		{
			@Override
			public void handle(HttpExchange exchange) throws IOException
			{
				byte[] body = REPLY.getBytes("UTF-8");
				exchange.getResponseHeaders().set("Content-Type", "text/xml");
				exchange.sendResponseHeaders(200, body.length);
				OutputStream out = exchange.getResponseBody();
				out.write(body);
				out.close();
			}
		});
		server.start();
		return new RefusingLicenseServer(server);
	}

	/** @return the base URL of this server */
	public String getUrl()
	{
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop()
	{
		server.stop(0);
	}

	public static void main(String[] args) throws IOException
	{
		RefusingLicenseServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
		System.out.println("Refusing licence server on " + server.getUrl());
	}
}
