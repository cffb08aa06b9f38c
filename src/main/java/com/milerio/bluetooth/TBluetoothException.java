/*
 * Checked Bluetooth exception whose message also carries its cause's message.
 */
package com.milerio.bluetooth;

/**
 * Generated when something goes wrong in the Bluetooth connection.
 * 
 * 
 */
public class TBluetoothException extends Exception {

	private static final long serialVersionUID = 1L;

	public TBluetoothException(String detailMessage) {
		super(detailMessage);
	}

	public TBluetoothException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	@Override
	public String getMessage() {
		
		String details = null;
		if (super.getCause() != null) {
			details = super.getCause().getMessage();
		}
			
		// "open failed" with a cause saying "timeout" gives "open failed caused by timeout"; no
		// cause or cause message leaves the plain message.
		return (details != null) ? super.getMessage() + " caused by " + details : super.getMessage();
	}
}
