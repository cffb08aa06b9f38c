/*
 * Wraps one Apache HttpClient set up for a single URI. It sends name/value parameters either as a
 * GET query string or as a POST form, and hands the response body to a caller-supplied
 * ProcessResponse. The Properties overload of send only converts its input to a list and delegates
 * to the List overload, which builds the request, executes it, checks for status 200 and calls the
 * processor. The request in flight is kept in a field so abort() and dispose() can cancel it. send
 * clears that field once the processor has received the entity, and otherwise aborts the request
 * on exit.
 */
package com.milerio.datareader.tcp;

import com.milerio.datareader.DatasourceException;

import java.net.ConnectException;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class ApacheHttpRequest {

	/** Apache HTTP client */
	private DefaultHttpClient client;
	
	/** Apache HTTP request */
	private HttpRequestBase request = null;
	
	/** URI of HTTP resource */
	private String URI;

	/** Use POST method flag */
	private boolean usePostMethod;

	/**
	 * Response processor interface
	 */
	public interface ProcessResponse {

		/**
		 * Called synchronously from send with the id that was passed to send and the response
		 * entity; an exception thrown here reaches the caller of send as code 201.
		 */
		void process (int requestId, HttpEntity response) throws Exception;
		
	}


	public ApacheHttpRequest (String URI, String userName, String password) {

		// Both the connect and the read timeouts are 20000 ms, so a silent server makes send fail
		// after about 20 seconds rather than block.
		HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, 20000);
		HttpConnectionParams.setSoTimeout(params, 20000);
		HttpConnectionParams.setSocketBufferSize(params, 8192);
		HttpProtocolParams.setUserAgent(params, "Example webclient");
		// Create and initialize scheme registry 
		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
		 
        // The thread-safe manager serves the http and https schemes registered above; dispose
        // shuts it down.
        ClientConnectionManager manager = 
                new ThreadSafeClientConnManager(params, schemeRegistry);       

        this.client = new DefaultHttpClient(manager, params);

		// Credentials are registered only for a non-empty user name and apply to any host, port
		// and realm through AuthScope.ANY; a null or empty name leaves the client without
		// credentials.
		if (userName != null && userName.length() > 0) {
			Credentials credentials = new UsernamePasswordCredentials (userName, password);
			this.client.getCredentialsProvider ().setCredentials(AuthScope.ANY, credentials);
		}
			
		this.URI = URI;
		this.request = null;
	}

	public String getURI () {
		
		return this.URI;
	}
	
	public void dispose () throws DatasourceException {
		
		try {
			// The connection manager is shut down in the finally block even when aborting fails,
			// and the client is dropped, so this object cannot send again afterwards.
			abort ();
		} catch (DatasourceException ex) {
			throw new DatasourceException(103, ex);
		} finally {
			this.client.getConnectionManager().shutdown ();
			this.client = null;
		}
	}
	
	public void abort () throws DatasourceException {

		// Does nothing when no request is held, which is the case between sends and after a
		// response entity was handed to the processor.
		if (this.request != null) {
			try  {
				this.request.abort ();
				this.request = null;
			} catch (Exception ex) {
				throw new DatasourceException(103, ex);
			}
		}
		
	}

	
	public void usePostMethod (boolean usePostMethod) {
		
		this.usePostMethod = usePostMethod;
	}
	
	public void send (int requestId, Properties props, ProcessResponse pr) throws DatasourceException {
		
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// A null Properties yields an empty parameter list; each key goes through toString and its
		// value is read with getProperty.
		Iterator<Object> it = (props == null) ? null : props.keySet().iterator();
		String key;
		
		while (it != null && it.hasNext()) {
			key = it.next().toString();
			params.add(new BasicNameValuePair (key, props.getProperty(key)));
		}
		
		send (requestId, params, pr);
		
	}
	
	/** 
	 * Sends the parameters as GET query or POST form and passes the response to the processor.
	 * 
	 * @param requestId
	 * @param params
	 * @param pr
	 * @throws DatasourceException
	 */
	public void send (int requestId, List<NameValuePair> params, ProcessResponse pr) throws DatasourceException {

		final char startOfArgList = '?';
		final char endOfArg = '&';

		// The platform default charset name is used both to encode the parameters and in the POST
		// content-type header, so the body and its declared charset agree.
		String encoding = Charset.defaultCharset().displayName();
		DatasourceException httpError = null;
		
		try {

			// build the request
			if (this.usePostMethod) {
				HttpPost postRequest = new HttpPost (this.URI);
			    postRequest.setEntity (new UrlEncodedFormEntity(params, encoding));
	            this.request = postRequest;
			    this.request.setHeader ("content-type", "application/x-www-form-urlencoded; charset=" + encoding);
			} else {
				String encodedParams = URLEncodedUtils.format(params, encoding);
				this.request = new HttpGet(this.URI + (this.URI.lastIndexOf('?') >= 0 ? endOfArg : startOfArgList) + encodedParams);
			}

			// Set on the request's own parameters, after the GET or POST object has been chosen.
			this.request.getParams().setParameter(CoreProtocolPNames.USER_AGENT, "GetBlue Demo");
			
			// Execute the request
	        HttpResponse response = this.client.execute (this.request);
			
	        // Examine the response status
	        if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
	        	httpError = new DatasourceException(100, "HTTP error " + response.getStatusLine().getStatusCode());
	        	throw httpError;
	        }

	        // Get the response
	        HttpEntity responseEntity = response.getEntity ();
	        if (responseEntity != null) {

	        	pr.process(requestId, responseEntity);

	        	// Clearing the field keeps the finally block from aborting the request, since the
	        	// processor may still be reading the entity's content stream after it returns.
	        	this.request = null;
	        }
			
		} catch (UnknownHostException ex) {
			// Only unknown host and refused connection map to code 101; a non-200 status stays code
			// 100; everything else, processor failures included, becomes code 201.
			throw new DatasourceException(101, ex);
		} catch (ConnectException  ex) {
			throw new DatasourceException(101, ex);
		} catch (Throwable ex) {
			// The identity test lets the code-100 exception thrown above pass through unchanged
			// instead of being wrapped as 201.
			if (ex == httpError)
				throw httpError;
			throw new DatasourceException(201, ex);
		} finally {
			
			// Reached when building, executing or processing failed, or when the response had no
			// entity; the leftover request is cancelled and forgotten.
			if (this.request != null) {
				this.request.abort ();
				this.request = null;
			}
		}

	}

		
}
