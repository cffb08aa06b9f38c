package com.milerio.license.moas;

/**
 * Exception thrown in case of a failed MOAS operation
 */
public class MOASException extends Exception {

	private static final long serialVersionUID = 1L;

	/** MOAS server response in case an MOAS server is the error cause */
	private String serverResponse;

	/**
	 * @param detailMessage
	 * @param throwable
	 */
	public MOASException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	/**
	 * @param detailMessage
	 */
	public MOASException(String detailMessage) {
		super(detailMessage);
	}

	/**
	 * @param detailMessage
	 * @param serverResponse
	 */
	public MOASException(String detailMessage, String serverResponse) {
		super(detailMessage);
		// Only this constructor sets serverResponse; with the other constructors
		// getServerResponse() returns null.
		this.serverResponse = serverResponse;
	}

	/**
	 * Returns the detail message String. If {@link #serverResponse} is set, the {@link #serverResponse} will be returned. If
	 * serverResponse is not set, the message set at construction time is returned.
	 * 
	 * @return the detail message String of this {@code Throwable} or {@link #serverResponse} (if set)
	 */
	public String getMessage(boolean serverResponseAtFirst) {
		// Returns serverResponse whenever it is set, whatever the argument; otherwise returns the
		// construction message.
		return this.serverResponse == null ? super.getMessage() : this.serverResponse;
	}

	/**
	 * Return the server response or null if there is none
	 * 
	 * @return the server response
	 */
	public String getServerResponse() {
		return serverResponse;
	}

}
