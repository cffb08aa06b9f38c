/*
 * Connects as a TCP client to one fixed host and port and exposes the socket streams through the
 * Datasource read and write calls. openConnection creates the socket and caches its input and
 * output streams, wrapping the output in a HexadecimalOutputStream when the flag is set. read and
 * write need that call first and fail with code 100 otherwise. closeConnection tears the socket
 * down and nulls all three fields, after which openConnection may connect again. The status is 210
 * from construction until dispose sets it to 0.
 */
package com.milerio.datareader.tcp;

import com.milerio.datareader.Datasource;
import com.milerio.datareader.DatasourceException;
import com.milerio.datareader.util.HexadecimalOutputStream;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * TCP client
 *
 */
public class TCPClient implements Datasource, Datasource.Info {

	/** Datasource type */
	public static final String TYPE = "TCP";

	/** Datasource name */
	private String name;

	/** Host */
	private String host;

	/** Port */
	private int port;

	/** Socket */
	private Socket socket;

	/** Socket In */
	private InputStream socketIn;

	/** Socket Out */
	private OutputStream socketOut;

	/** Datasource status */
	private int status;

    /** Hexadecimal output flag */
	private boolean hexadecimalOutput;

	
	/**
	 * Construct connection to ip hostname /port
	 * 
	 * @param name
	 *            the name of the datasource
	 * @param host
	 *            hostname of the destination
	 * @param port
	 *            port number of the destination
	 * @param hexadecimalOutput
	 *            the data write on this will hexadecial data?
	 */
	public TCPClient(String name, String host, int port, boolean hexadecimalOutput) {
		this.name = name;
		this.host = host;
		this.port = port;
		this.socket = null;
		this.socketIn = null;
		this.socketOut = null;
		this.hexadecimalOutput = hexadecimalOutput;
		// Only dispose changes this value.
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
	public void dispose() {
		// Failures while closing are printed rather than thrown, so dispose always completes and
		// sets the status to 0.
		if (socket != null) {
			try  {
				this.closeConnection();
			} catch (DatasourceException ex) {
				ex.printStackTrace();
			}
		}
		this.status = 0;
	}

	/**
	 * {@inheritDoc}
	 */
	public void closeConnection() throws DatasourceException {
		if (this.socket != null) {

			Throwable exception = null;

			// Each step runs in its own try so a failure in one still lets the later steps run.
			// Only the last failure recorded is thrown, as code 103, and an earlier one is printed
			// only when socket.close itself fails.
			try {
				this.socket.shutdownInput();
				this.socket.shutdownOutput();
			} catch (Throwable ignored) {
				exception = ignored;
			}

			try {
				this.socketIn.close();
				this.socketOut.close();
			} catch (Throwable ignored) {
				exception = ignored;
			}

			try {
				this.socket.close();
			} catch (Throwable ignored) {
				if (exception != null)
					exception.printStackTrace();

				exception = ignored;
			}

			// The fields are cleared even when an exception is about to be thrown, so isConnected
			// reports false afterwards.
			this.socket = null;
			this.socketIn = null;
			this.socketOut = null;

			if (exception != null)
				throw new DatasourceException(103,
						exception);
		}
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
		// Calling again while connected does nothing and keeps the existing socket.
		if (this.socket == null) {
			try {
				this.socket = new Socket(host, port);
				this.socketIn = socket.getInputStream();
				this.socketOut = socket.getOutputStream();
				if (this.hexadecimalOutput)
					this.socketOut = new HexadecimalOutputStream(socketOut);
			} catch (UnknownHostException ex) {
				// The Socket constructor threw before assignment, so the field is still null here.
				throw new DatasourceException(101,
						"Unknown host " + ex.getMessage());
			} catch (Throwable ex) {
				// Resetting the field lets isConnected report false and lets a later call try a
				// fresh connection.
				this.socket = null;
				throw new DatasourceException(101,
						ex);
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isConnected() throws DatasourceException {
		return (this.socket != null);
	}

	/**
	 * {@inheritDoc}
	 */
	public int read(byte[] buff, int offset, int len) throws DatasourceException {

		// Code 100 means openConnection has not run or the connection was closed; read failures
		// become 200 and write failures 201.
		if (this.socket == null)
			throw new DatasourceException(100);

		try {
			// Blocks until data arrives; -1 at end of stream is returned as is.
			return this.socketIn.read(buff, offset, len);
		} catch (Throwable ex) {
			throw new DatasourceException(200, ex);
		}

	}

	/**
	 * {@inheritDoc}
	 */
	public void write(byte[] buff, int offset, int len) throws DatasourceException {

		if (this.socket == null)
			throw new DatasourceException(100);

		try {
			this.socketOut.write(buff, offset, len);
			// Flushing after every write pushes the bytes through the output stream, or its
			// hexadecimal wrapper, to the socket at once.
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

		res.append("{TCP client ");
		res.append(this.name);
		res.append(": destination ");
		res.append(this.host);
		res.append(":");
		res.append(this.port);
		res.append("}");

		return res.toString();
	}

}
