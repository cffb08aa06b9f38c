package com.milerio.datareader.tcp;

import com.milerio.datareader.Datasource;
import com.milerio.datareader.DatasourceException;
import com.milerio.datareader.util.HexadecimalOutputStream;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * This implements a simple TCP network server. To avoid exceptions, it is
 * recommended to call method {@link #openConnection()} before using any of
 * the read or write methods.
 * 
 *
 */
public class TCPServer implements Datasource, Datasource.Info {

	/** Datasource type */
	public static final String TYPE = "TCP-Server";

	/** Datasource name */
	private String name;

	/** Port */
	private int port;

	/** Server Socket */
	private ServerSocket serverSocket;

	/** Client Socket */
	private Socket clientSocket;

	/** Socket In */
	private InputStream socketIn;

	/** Socket Out */
	private OutputStream socketOut;

	/** Datasource status */
	private int status;

	/** Hexadecimal output flag */
	private boolean hexadecimalOutput;

	/**
	 * Construct a server listening on a port
	 * 
	 * @param name
	 *            the name of the datasource
	 * @param port
	 *            port number to listen on
	 * @param hexadecimalOutput
	 *            the data write on this will hexadecial data?
	 */
	public TCPServer(String name, int port, boolean hexadecimalOutput) {
		this.name = name;
		this.port = port;
		this.serverSocket = null;
		this.clientSocket = null;
		this.socketIn = null;
		this.socketOut = null;
		this.hexadecimalOutput = hexadecimalOutput;
		this.status = 210;
	}

	//
	// LISTENER (Datasource.Info)
	//

	public Datasource.Info getInfo() {
		return this;
	}

	/**
	 * {@inheritDoc}
	 */
	public String getName() {
		return name;
	}

	/**
	 * {@inheritDoc}
	 */
	public String getType() {
		return TYPE;
	}

	//
	// DATASOURCE
	//

	/**
	 * {@inheritDoc}
	 */
	public void dispose() throws DatasourceException {

		Throwable exception = null;

		// The client is closed before the server socket; if both fail, the first error is printed
		// and the second is thrown.
		if (this.clientSocket != null) {
			try {
				this.closeConnection();
			} catch (DatasourceException ignored) {
				exception = ignored;
			}
		}

		if (this.serverSocket != null) {
			try {
				this.serverSocket.close();
			} catch (Throwable ignored) {
				if (exception != null)
					exception.printStackTrace();

				exception = ignored;
			}
		}

		this.serverSocket = null;
		this.status = 0;

		if (exception != null)
			throw new DatasourceException(103,
					exception);
	}

	/**
	 * {@inheritDoc}
	 */
	public void closeConnection() throws DatasourceException {

		Throwable exception = null;

		if (this.clientSocket != null) {

			try {
				this.socketIn.close();
				this.socketOut.close();
			} catch (Throwable ignored) {
				exception = ignored;
			}

			try {
				this.clientSocket.close();
			} catch (Throwable ignored) {
				if (exception != null)
					exception.printStackTrace();

				exception = ignored;
			}
		}

		// These are cleared even after a failed close, so the next read accepts a fresh client.
		this.clientSocket = null;
		this.socketIn = null;
		this.socketOut = null;

		if (exception != null)
			throw new DatasourceException(103,
					exception);
	}

	/**
	 * {@inheritDoc}
	 */
	public int getStatus() {
		return this.status;
	}

	/**
	 * {@inheritDoc}
	 */
	public void openConnection() throws DatasourceException {
		try {
			if (this.serverSocket == null) {
				// This only binds the port; clients are accepted lazily in read, and calling it
				// again while listening does nothing.
				this.serverSocket = new ServerSocket(this.port);
				this.clientSocket = null;
				this.socketIn = null;
				this.socketOut = null;
			}
		} catch (Exception ex) {
			throw new DatasourceException(101,
					"Unknown host " + ex.getMessage());
		} catch (Throwable ex) {
			throw new DatasourceException(101, ex);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isConnected() throws DatasourceException {
		// Connected means listening, not that a client is attached.
		return (this.serverSocket != null);
	}

	/**
	 * {@inheritDoc}
	 */
	public int read(byte[] buff, int offset, int len) throws DatasourceException {

		if (this.serverSocket == null)
			throw new DatasourceException(100);

		int res;

		try {

			// Only one client is served at a time. accept blocks until one connects, and when it
			// disconnects the loop waits for the next, so read never returns -1.
			while (true) {

				if (this.clientSocket == null) {

					// waits for client connection
					this.clientSocket = this.serverSocket.accept();

					this.socketIn = clientSocket.getInputStream();
					this.socketOut = clientSocket.getOutputStream();
					if (this.hexadecimalOutput)
						this.socketOut = new HexadecimalOutputStream(socketOut);
				}

				// reads the data from the client
				res = this.socketIn.read(buff, offset, len);

				// 0 is returned unchanged, which the stream does only for a zero length.
				if (res != -1)
					return res;

				// client disconnects
				this.socketIn.close();
				this.socketIn = null;
				this.socketOut.close();
				this.socketOut = null;
				this.clientSocket.close();
				this.clientSocket = null;

			}

		} catch (Throwable ex) {
			throw new DatasourceException(200, ex);
		}

	}

	/**
	 * {@inheritDoc}
	 */
	public void write(byte[] buff, int offset, int len) throws DatasourceException {

		if (this.serverSocket == null)
			throw new DatasourceException(100);
		// Writing needs a client accepted by an earlier read, and output goes to the client
		// currently being served.
		if (this.clientSocket == null)
			throw new DatasourceException(201,
					"No client connected");

		try {
			this.socketOut.write(buff, offset, len);
			this.socketOut.flush();
		} catch (Throwable ex) {
			throw new DatasourceException(
					201, ex);
		}

	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString() {

		StringBuffer res = new StringBuffer();

		res.append("{TCP Server ");
		res.append(this.name);
		res.append(" ");
		res.append(this.port);
		res.append("}");

		return res.toString();
	}

}
