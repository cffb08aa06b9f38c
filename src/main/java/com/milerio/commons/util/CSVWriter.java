package com.milerio.commons.util;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Date;

/**
 * This utility calss is useful for creating CSV streams. It contains methods
 * for the most common types. You can open the stream, add lines with addLine()
 * and add tokens with the addToken() method. Tokens are automatically divided
 * by the separator, so no separators are needed. It embeds the tokens in " and
 * escapes the " inside the tokens. For write lines and token, you call
 * addLine() that increase the line counter and reset the token counter, so if
 * you create a new token, it increass the token counter.
 * 
 */
public class CSVWriter {

	private PrintStream out;
	private int line;
	private int token;
	private char separator;

	/**
	 * Creates an instance with comma ',' token separator.
	 * @param out PrintStream for exporting the data.
	 */
	public CSVWriter(PrintStream out) {
		this(out, CSVReader.SEPARATOR_COMMA);
	}

	/**
	 * Creates an instance. 
	 * @param out PrintStream for exporting the data.
	 * @param separator Token separator to use. CSVReader.SEPARATOR_COMMA is 
	 * default for technical applications, CSVReader.SEPARATOR_MSEXCEL is 
	 * default for MsExcel export.
	 */
	public CSVWriter(PrintStream out, char separator) {
		this.out = out;
		this.line = 0;
		this.token = 0;
		this.separator = separator;
	}

	/**
	 * Creates an instance with comma ',' token separator.
	 * @param out OutputStream for exporting the data.
	 */
	public CSVWriter(OutputStream out) {
		this(new PrintStream(out));
	}

	/**
	 * Creates an instance. 
	 * @param out OutputStream for exporting the data.
	 * @param separator Token separator to use. CSVReader.SEPARATOR_COMMA is 
	 * default for technical applications, CSVReader.SEPARATOR_MSEXCEL is 
	 * default for MsExcel export.
	 */
	public CSVWriter(OutputStream out, char separator) {
		this(new PrintStream(out), separator);
	}

	/**
	 * Close this stream.
	 */
	public void close() throws Exception {
		out.close();
	}

	/**
	 * Get line counnter.
	 */
	public int getLineNumber() {
		return line;
	}

	/**
	 * Add a new line. Resets token counter.
	 */
	public int addLine() throws Exception {
		// The first addLine writes nothing, and later ones end the previous line, so the last line
		// is left without a line break.
		if (line > 0) { 
			out.println();
			out.flush();
		}
		this.token = 0;
		return ++this.line;
	}

	/**
	 * Add a string token. 
	 */
	public int addToken(String text) {
		char chr;

		addSeparator();
		out.print("\"");
		// A null text writes an empty quoted token "".
		for (int j = 0; (text != null) && (j < text.length()); j++) {
			chr = text.charAt(j);
			switch (chr) {
				default: 
					out.print(chr);
					break;
				// Quotes are doubled and CR/LF written as \r and \n, which keeps each record on
				// one physical line; CSVReader reads both forms back. Example: a"b becomes "a""b".
				case '"':
					out.print("\"\"");
					break;
				case '\r':
					out.print("\\r");
					break;
				case '\n':
					out.print("\\n");
					break;
			}
		}
		out.print("\"");
		return token;
	}

	/**
	 * Add an Integer token.
	 */
	public int addIntegerToken(Long value) {
		// Numbers, booleans and timestamps are written unquoted, and null leaves an empty field.
		// Each add method returns the 1-based index of the token on its line.
		addSeparator();
		if (value != null) {
			out.print(value);
		}
		return token;
	}

	/**
	 * Add a Decimal token. 
	 */
	public int addDecimalToken(Double value) {
		addSeparator();
		if (value != null) {
			out.print(value);
		}
		return token;
	}

	/**
	 * Add a boolean token in Technical format.
	 */
	public int addBooleanToken(Boolean value) {
		addSeparator();
		if (value != null) {
			out.print(value);
		}
		return token;
	}

	/**
	 * Add a timestamp token. 
	 */
	public int addTimestampToken(Date value) {
		addSeparator();
		if (value != null) {
			// Formatted in the JVM default time zone, as ISO_TIMESTAMP sets none.
			out.print(Converter.ISO_TIMESTAMP.format(value));
		}
		return token;
	}

	/**
	 * Add a token of any type. 
	 */
	public int addToken(Object value) {
		if (value == null) {
			addSeparator();
		} else if (value instanceof Number) {
			addSeparator();
			out.print(value);
		} else if (value instanceof Date) {
			addTimestampToken((Date) value);
		} else if (value instanceof Boolean) {
			addSeparator();
			out.print(value);
		} else {
			addToken(value.toString());
		}
		return token;
	}

	private void addSeparator() {
		if (line == 0) line = 1;

		if (token > 0) {
			out.print(separator);
		}
		token++;
	}


}
