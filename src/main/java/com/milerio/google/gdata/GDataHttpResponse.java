/*
 * Holds an HTTP status code and the body text read for it, exposed through two getters.
 */
package com.milerio.google.gdata;

public class GDataHttpResponse {
	private int code;
	private String text;
	
	public GDataHttpResponse(int code, String text) {
		this.code = code;
		this.text = text;
	}

	public int Code() {
		return code;
	}
	
	public String Text() {
		return text;
	}
	
}
