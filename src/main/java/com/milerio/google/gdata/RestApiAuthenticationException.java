/*
 * Signals a 401 from the REST call, so callers can catch it as a GData AuthenticationException.
 */
package com.milerio.google.gdata;

import com.google.gdata.util.AuthenticationException;

public class RestApiAuthenticationException extends AuthenticationException {

	private static final long serialVersionUID = 1L;

	public RestApiAuthenticationException(String message) {
		super(message);
	}
}
