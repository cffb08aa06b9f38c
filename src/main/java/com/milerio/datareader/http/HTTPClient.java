package com.milerio.datareader.http;

import com.milerio.android.commons.ProducerStream;
import com.milerio.datareader.Datasource;
import com.milerio.datareader.DatasourceException;
import com.milerio.datareader.tcp.ApacheHttpRequest;

import java.io.ByteArrayInputStream;
import java.util.List;
import java.util.Properties;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;

/**
 * HTTP client
 *
 */
public class HTTPClient implements Datasource, Datasource.Info, ApacheHttpRequest.ProcessResponse {

	/** Datasource type */
	public static final String TYPE = "HTTP";

	/** Datasource name */
	private String name;

	/** Apache HTTP request */
	private ApacheHttpRequest apacheHttpRequest;

	/** HTTP response */
	private ProducerStream responseData;
	
	/** Datasource status */
	private int status;

    /** Hexadecimal output flag */
	private boolean hexadecimalOutput;
	
	
	/**
	 * Main function for tests
	 * 
	 * @param args
	 * @throws Exception
	 */
	public static void main(String[] args) throws Exception {

		// Positional arguments are URI, user name and password, and any that are missing fall back
		// to the defaults.
		int index = 0;
		String URI = (args.length > index) ? args[index++] : "http://www.vendor.example";
		String userName;
		String password;
		
		userName = (args.length > index) ? args[index++] : null;
		password = (args.length > index) ? args[index++] : null;

		final Datasource ds = new HTTPClient("Test", URI, userName, password, false);

		try {

			ds.openConnection();

			new Thread(
				new Runnable() {
					
					@Override
					public void run() {
						
						byte[] buff = new byte[4096];
						int size;
						
						try {
							
							// The reader thread runs until read returns 0 or less, printing each
							// chunk as text.
							while ((size = ds.read(buff, 0, buff.length)) > 0)
								System.out.println(new String(buff, 0, size));
							
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				}
			).start();
			
			// A zero length sends one request without parameters, and the response reaches the
			// reader thread through the stream.
			ds.write(null, 0, 0);

			// This gives the reader thread time to print the response before the finally block
			// closes the connection.
			Thread.sleep(2000);
			
		} catch (Throwable ex) {
			ex.printStackTrace();
		} finally {
			ds.closeConnection();
		}
	}

	/**
	 * Construct connection to ip hostname /port / path
	 * 
	 * @param name
	 *            the name of the datasource
	 * @param hostname
	 *            the hostname of the destination
	 * @param port
	 *            port number of the destination
	 * @param path
	 *            the path
	 * @param hexadecimalOutput
	 *            the data write on this will hexadecial data?
	 */
	public HTTPClient(String name, String hostname, int port, String path, boolean hexadecimalOutput) {
		this(name, "http://" + hostname + ":" + port + path, null, null, hexadecimalOutput);
	}

	/**
	 * Construct connection to an HTTP resource
	 * 
	 * @param name
	 *            the name of the datasource
	 * @param URI
	 *            URI of HTTP resource
	 * @param hexadecimalOutput
	 *            the data write on this will hexadecial data?
	 */
	public HTTPClient(String name, String URI, boolean hexadecimalOutput) {
		this(name, URI, null, null, hexadecimalOutput);
	}

	/**
	 * Construct connection to an HTTP resource
	 * 
	 * @param name
	 *            the name of the datasource
	 * @param URI
	 *            URI of HTTP resource
	 * @param userName
	 * 			  user name for basic authentication
	 * @param password
	 * 			  passord for basic authentication
	 * @param hexadecimalOutput
	 *            the data write on this will hexadecial data?
	 */
	public HTTPClient(String name, String URI, String userName, String password, boolean hexadecimalOutput) {
		this.name = name;
		this.apacheHttpRequest = new ApacheHttpRequest(URI, userName, password);
		this.responseData = null;
		this.status = 210;
		this.hexadecimalOutput = hexadecimalOutput;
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

	/**
	 * Hexadecimal output flag
	 */
	public boolean isHexadecimalOutput() {
		return hexadecimalOutput;
	}

	
	//
	// DATASOURCE
	//

	/**
	 * {@inheritDoc}
	 */
	public void dispose() throws DatasourceException {
		// Closing first aborts any pending request before its client is disposed; after this the
		// request object is null, so write, usePostMethod and toString no longer work.
		this.closeConnection();
		if (this.apacheHttpRequest != null) {
			this.apacheHttpRequest.dispose();
			this.apacheHttpRequest = null;
		}
		this.status = 0;
	}

	/**
	 * {@inheritDoc}
	 */
	public void closeConnection() throws DatasourceException {

		if (this.responseData != null) {
			this.responseData.dispose();
			this.responseData = null;
		}

		// The stream is released before the request is aborted; an abort failure is rethrown as
		// code 103.
		if (this.apacheHttpRequest != null) {
			try {
				this.apacheHttpRequest.abort();
			} catch (Exception ex) {
				throw new DatasourceException(103, ex);
			}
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
		// This creates only the stream that responses are appended to; no network request happens
		// until write.
		this.responseData = new ProducerStream();
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isConnected() throws DatasourceException {
		// Connected here only means a response stream exists, not that a socket is open.
		return (this.responseData != null);
	}

	/**
	 * {@inheritDoc}
	 */
	public int read(byte[] buff, int offset, int len) throws DatasourceException {

		if (this.responseData == null)
			throw new DatasourceException(200, "connection closed");

		return this.responseData.read(buff, offset, len);
	}

	/**
	 * {@inheritDoc}
	 */
	public void write(byte[] buff, int offset, int len) throws DatasourceException {

		try {

			Properties params = null;

			// load data
			if (len > 0) {
				params = new Properties();
				params.load(new ByteArrayInputStream(buff, offset, len));
			}

			// The request id is always 1, and process ignores it.
			this.apacheHttpRequest.send (1, params, this);
			
		} catch (Exception ex) {
			throw new DatasourceException(201, ex);
		}

	}

	//
	// HTTP CLIENT
	//

	public void write(Properties params) throws DatasourceException {

		try {

			this.apacheHttpRequest.send (1, params, this);
			
		} catch (Exception ex) {
			throw new DatasourceException(201, ex);
		}

	}

	public void write(List<NameValuePair> params) throws DatasourceException {

		try {

			this.apacheHttpRequest.send (1, params, this);
			
		} catch (Exception ex) {
			throw new DatasourceException(201, ex);
		}

	}

	public void usePostMethod (boolean usePostMethod) {
		
		this.apacheHttpRequest.usePostMethod(usePostMethod);
	}
	
	//
	// RESPONSE PROCESSOR
	//
	
	public void process(int requestId, HttpEntity response) throws Exception {
		
		// Each response body is appended to the stream that read() drains. openConnection must
		// have run first; otherwise this throws, and send reports that as code 201.
		this.responseData.add (response.getContent ());
	}
	
	//
	// OTHER
	//
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString() {

		StringBuffer res = new StringBuffer();

		res.append("{HTTP client ");
		res.append(this.name);
		res.append(": ");
		res.append(this.apacheHttpRequest.getURI());
		res.append("}");

		return res.toString();
	}

}
