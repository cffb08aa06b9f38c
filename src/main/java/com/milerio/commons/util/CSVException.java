package com.milerio.commons.util;

/**
 * Exception for CSV format errors
 * 
 */
public class CSVException extends Exception {
	/**
	 * Generated serial id
	 */
	private static final long serialVersionUID = 1L;

	private int line;
	private int column;
	private int token;

	/**
	 * Creates an exception.
	 * 
	 * @param message
	 *            Text of the exception
	 * @param token
	 *            token number
	 * @param line
	 *            line where the exception was founded
	 * @param column
	 *            column where the execption was founded
	 */
	public CSVException(String message, int token, int line, int column) {
		// The message is prefixed with line and column, e.g. "At 3,7: Invalid character";
		// CSVReader passes a 1-based line and column.
		super("At " + line + "," + column + ": " + message);
		this.line = line;
		this.column = column;
		this.token = token;
	}

	public int getLineNumber() {
		return this.line;
	}

	public int getColumnNumber() {
		return this.column;
	}

	public int getTokenNumber() {
		return this.token;
	}

}
