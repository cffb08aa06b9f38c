package com.milerio.commons.xml;

/**
 * Error while reading or writing an XML file.
 */
public class XMLFileException extends Exception {
	private static final long serialVersionUID = 1L;

	public XMLFileException(String message) {
		super(message);
	}

	public XMLFileException(String message, Throwable cause) {
		super(message, cause);
	}
}
