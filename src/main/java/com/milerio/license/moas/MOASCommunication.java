/*
 * Sends MOAS requests as HTTP GETs and turns the replies into MOASResponse objects. The
 * constructor creates an ApacheHttpClient named after the product, an XmlPullParserFactory and a
 * MOASRequestBuilder given a SHA1 digest, and turns any failure there into a MOASException.
 * execute joins the server path and the request text with a slash and requires status 200. It then
 * passes the entity's content type and stream to MOASResponseBuilder.parse, and executeAsync does
 * the same on a new thread and reports to an OnResponseListener. main is a command-line driver
 * that builds an ITApplication from its options, sends one request and validates any license key
 * returned; after dispose, execute fails with a MOASException.
 */
package com.milerio.license.moas;

import com.milerio.commons.app.ITApplication;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Communication with MOAS server
 */
public class MOASCommunication {

	// /////////////////////////////////////////////////////////////////////////////////////////////
	// STATIC
	// /////////////////////////////////////////////////////////////////////////////////////////////

	public static void main(String[] args) {
		try {
			String serverURL = "http://203.0.113.10:8080";
			String activationKey = null;
			String email = "user@mail.example";
			Integer activations = null;
			String systemId = "20014289e7036a4e";
			String certificateFile = "certificate.p7";
			int productId = 5000;

			// Each option takes the following argument as its value by pre-incrementing j; unknown
			// arguments are ignored, and an option given last without a value throws an index
			// exception that the outer catch prints.
			for (int j = 0; j < args.length; j++) {
				switch (args[j]) {
				case "-u":
					serverURL = args[++j];
					break;
				case "-k":
					activationKey = args[++j];
					break;
				case "-n":
					// Only matters together with -k, where it switches to an activation-generation
					// request.
					activations = Integer.parseInt(args[++j]);
					break;
				case "-s":
					systemId = args[++j];
					break;
				case "-p":
					productId = Integer.parseInt(args[++j]);
					break;
				case "-c":
					certificateFile = args[++j];
					break;
				case "-h":
					System.out.println("Usage:");
					System.out.println("  -u server-url");
					System.out.println("  -k activationKey");
					System.out.println("  -n activations");
					System.out.println("  -s systemId");
					System.out.println("  -p productId");
					System.out.println("  -c certificateFile");
					System.out.println("  -h");
					System.exit(0);
					break;
				}
			}
			// Anonymous ITApplication with fixed product details; init copies the options into its
			// own fields and loads the certificate file, so it must run before the object is used.
			final ITApplication appl = new ITApplication() {

				private X509Certificate certificate;

				private int productId;

				private String systemId;

				@Override
				public String getSystemId() {
					return systemId;
				}

				@Override
				public String getDeviceId_2() {
					return systemId;
				}

				@Override
				public String getSerialNumber() {
					return "";
				}

				@Override
				public String getImeiNumber() {
					return "";
				}

				@Override
				public String getProductVersion() {
					return "0.0.1";
				}

				@Override
				public String getProductName() {
					return "TOASTest";
				}

				@Override
				public String getProductFolderName() {
					return "TOAS Test";
				}

				@Override
				public int getProductKind() {
					return 1;
				}

				@Override
				public int getProductId() {
					return productId;
				}

				@Override
				public X509Certificate getCertificate() {
					return certificate;
				}

				public ITApplication init(int productId, String systemId, String certificateFile) throws Exception {
					this.systemId = systemId;
					this.productId = productId;
					this.certificate = MOASLicenseValidator.loadCertificate(new FileInputStream(certificateFile));
					return this;
				}
			}.init(productId, systemId, certificateFile);

			final MOASCommunication test = new MOASCommunication(appl);
			final MOASLicenseValidator validator = new MOASLicenseValidator(appl, null);
			final MOASRequestBuilder builder = test.getRequestBuilder();
			final MOASRequestBuilder.MOASRequest request;
			// Without -k a temporary request is sent; -k together with -n sends a generation
			// request, and -k alone sends an activation request.
			if (activationKey == null) {
				System.out.println("Creating temporary request...");
				request = builder.getTemporaryRequest(email, "No Android");
			} else if (activations != null) {
				System.out.println("Creating activation request generation...");
				request = builder.getActivationGenRequest(activationKey, activations, email);
			} else {
				System.out.println("Creating request for " + activationKey + "...");
				request = builder.getActivationRequest(activationKey, email, "Example Org", "Austria", "Sampletown", "0000");
			}
			System.out.println("Sending the request " + request + " ...");
			// Blocks until the server answers; any failure arrives as a MOASException and is
			// printed by the outer catch.
			final MOASResponse response = test.execute(serverURL, request);
			System.out.println("Server response: " + response);
			// Only license responses are validated; result responses are just printed.
			if (response instanceof MOASResponseLicense) {
				final String licenseKey = ((MOASResponseLicense) response).getLicenseKey();
				System.out.println("Validation=" + validator.validate(licenseKey));
			}
		} catch (Throwable ex) {
			ex.printStackTrace();
		}
	}

	// /////////////////////////////////////////////////////////////////////////////////////////////
	// INSTANCE
	// /////////////////////////////////////////////////////////////////////////////////////////////

	public interface MOASResponse {

	}

	public interface MOASResponseLicense extends MOASResponse {

		public String getLicenseKey();

		public String getLicensee();

		public String getSettings();
	}

	public interface MOASResponseResult extends MOASResponse {

		public boolean isError();

		public String getMessage();

	}

	public interface OnResponseListener {

		public void onResponse(MOASResponse response);

		public void onError(String sMsg, Throwable ex);

		public void onTerminate();
	}

	/**
	 * Set to null by dispose, after which requests can no longer be sent.
	 */
	private ApacheHttpClient httpClient;

	private XmlPullParserFactory factory;

	private MOASRequestBuilder requestBuilder;

	public MOASCommunication(final ITApplication application) throws MOASException {
		try {
			httpClient = new ApacheHttpClient(application.getProductName());
			factory = XmlPullParserFactory.newInstance();
			// The SHA1 digest is created here so that a missing algorithm also ends in the "System
			// resources insufficient" exception.
			requestBuilder = new MOASRequestBuilder(application, MessageDigest.getInstance("SHA1"));
		} catch (Throwable ex) {
			throw new MOASException("System resources insufficient", ex);
		}
	}

	/**
	 * @return the requestBuilder
	 */
	public MOASRequestBuilder getRequestBuilder() {
		return requestBuilder;
	}

	/**
	 * Dispose this instance
	 */
	public void dispose() {
		if (httpClient != null) {
			httpClient.dispose();
			httpClient = null;
		}
	}

	/**
	 * Asynchrony execute the given request
	 * 
	 * @param sServerPath the server path
	 * @param request the request execute
	 * @param listener the response listener
	 */
	public void executeAsync(String sServerPath, MOASRequestBuilder.MOASRequest request, OnResponseListener listener) {
		// The request's toString supplies the path segment appended to the server path.
		executeAsync(sServerPath, request.toString(), listener);
	}

	/**
	 * Asynchronus execute the given request
	 * 
	 * @param sServerPath the server path
	 * @param sRequest the request to execute
	 * @param listener the response listener
	 */
	public void executeAsync(String sServerPath, String sRequest, OnResponseListener listener) {
		// Example: server path "S" and request "R" produce the URI "S/R".
		final String uri = sServerPath + "/" + sRequest;
		// Each call starts its own thread, so the listener callbacks run on that thread rather
		// than the caller's.
		new MyThread(uri, listener).start();

	}

	/**
	 * Execute the given request
	 * 
	 * @param sServerPath the server path
	 * @param request the request to execute
	 */
	public MOASResponse execute(String sServerPath, MOASRequestBuilder.MOASRequest request) throws MOASException {
		return execute(sServerPath + "/" + request);
	}

	/**
	 * Send request to the server
	 * 
	 * @param sUri the URI
	 * @return the server response
	 * @throws MOASException
	 */
	public MOASResponse execute(String sUri) throws MOASException {
		HttpGet request = null;
		MOASResponse res = null;
		try {
			request = new HttpGet(sUri);

			HttpResponse response = httpClient.execute(request);

			// Any status other than 200 is thrown as a plain Exception and then wrapped by the
			// Throwable catch as "Communication error".
			if (response.getStatusLine().getStatusCode() != 200) {
				throw new Exception("HTTP error " + response.getStatusLine().getStatusCode()); //$NON-NLS-1$
			}

			HttpEntity entity = response.getEntity();
			if (entity != null) {
				// Clearing request after a successful parse keeps the finally block from aborting
				// the connection; on any failure, or when there is no entity, request is still set
				// and gets aborted.
				res = MOASResponseBuilder.parse(entity.getContentType().getValue(), entity.getContent(), factory);
				request = null;
			}
		} catch (IOException ex) {
			throw new MOASException("Communication with server failed", ex);
		} catch (Throwable ex) {
			throw new MOASException("Communication error", ex);
		} finally {
			if (request != null) {
				request.abort();
			}
		}
		// Reached with a null result when the response had no entity or the parser returned null.
		if (res == null) {
			throw new MOASException("Missing response from server");
		}
		return res;
	}

	/**
	 * Reads the whole entity body into memory and decodes it with the platform default charset.
	 */
	protected String saveResponse(HttpEntity entity) throws Exception {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		InputStream in = entity.getContent();
		byte[] buff = new byte[4096];
		int size;
		while ((size = in.read(buff)) != -1) {
			bos.write(buff, 0, size);
		}
		return new String(bos.toByteArray());
	}

	// /////////////////////////////////////////////////////////////////////////////////////////////
	// PRIVTE
	// /////////////////////////////////////////////////////////////////////////////////////////////

	private class MyThread extends Thread {

		private OnResponseListener listener;

		private String uri;

		public MyThread(String uri, OnResponseListener listener) {
			this.listener = listener;
			this.uri = uri;
		}

		/**
		 * onTerminate runs after onResponse or onError in every case; if onResponse itself throws
		 * an Exception, onError is called as well.
		 */
		public void run() {
			try {
				MOASResponse response = execute(uri);
				listener.onResponse(response);
			} catch (Exception ex) {
				listener.onError(ex.getMessage(), ex);
			} finally {
				listener.onTerminate();
			}
		}
	}

}
