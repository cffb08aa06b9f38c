package com.milerio.commons.util;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * This class parses the lines and tokens of a csv stream. Handle different
 * separators and embedded commas
 * 
 */
public class CSVReader {

	/** Use ';' as token separator. Default in MsExcel */
	public static final char SEPARATOR_MSEXCEL = ';';
	/** Use ',' as token separator. Default in many technical files */
	public static final char SEPARATOR_COMMA = ',';
	/** Use '\t' as token separator */
	public static final char SEPARATOR_TABULATOR = '\t';

	private BufferedReader br;
	private int line;
	private ArrayList<String> tokens;
	private int tokensCount;

	// Character in used as separator
	private char separator;

	// Trim whitespace around the tokens
	private boolean trimEnabled;

	/**
	 * Reads line from the file given in the first parameter.
	 * 
	 * @param args
	 *            the command line arguments
	 */
	public static void main(String[] args) {
		try {
			CSVReader test = new CSVReader(new FileInputStream(args[0]),
					CSVReader.SEPARATOR_MSEXCEL);
			while (test.nextLine()) {
				System.out.print(test.getLineNumber() + " : ");
				for (int j = 0; j < test.getTokensCount(); j++) {
					System.out.print(test.getToken(j) + " | ");
				}
				System.out.println();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Creates an instance.
	 * 
	 * @param csvStream
	 *            The stream to parse.
	 */
	public CSVReader(InputStream csvStream) throws IOException {
		this(csvStream, SEPARATOR_COMMA);
	}

	/**
	 * Creates an instance. *
	 * 
	 * @param csvStream
	 *            The stream to parse.
	 * @param separator
	 *            SEPARATOR_MSEXCEL or SEPARATOR_COMMA
	 */
	public CSVReader(InputStream csvStream, char separator)
			throws IOException {
		// InputStreamReader decodes with the platform default charset.
		this.br = new BufferedReader(new InputStreamReader(csvStream));
		this.line = 0;
		this.tokens = new ArrayList<String>();
		this.tokensCount = 0;
		this.trimEnabled = true;
		this.separator = separator;
	}

	public boolean isTrimEnabled() {
		return trimEnabled;
	}

	public void setTrimEnabled(boolean trimEnabled) {
		this.trimEnabled = trimEnabled;
	}

	/**
	 * Close the stream In case of an error on the stream, it trows an
	 * exception.
	 */
	public void close() throws Exception {
		br.close();
	}

	/**
	 * Next line in the file.
	 * 
	 * @return True for OK, false for EOF.
	 */
	public boolean nextLine() throws Exception {
		String line;
		int res;

		res = 0;
		line = null;
		// parseLine returns 0 only for an empty line, so empty lines are skipped here but still
		// counted in the line number.
		while (res == 0) {
			line = this.br.readLine();
			if (line == null)
				return false;
			this.line++;
			res = parseLine(line);
		}

		// The first non-empty line fixes the expected token count, and every later line must match
		// it.
		if (tokensCount == 0) {
			tokensCount = res;
		} else if (tokensCount != res) {
			// A trailing separator yields no final empty token in parseLine. With 3 tokens
			// expected, "1;2;" parses as 2 and gets "" added here.
			if ((tokensCount == (res + 1))
					&& (separator == line.charAt(line.length() - 1))) {
				this.tokens.add("");
			} else {
				throw new CSVException("Waited " + tokensCount
						+ " tokens", res, this.line, line.length());
			}
		}
		return true;
	}

	/**
	 * Returns the tokens of the line
	 * 
	 * @return Token as string array. If there are no tokens, null is returned.
	 */
	public String[] getTokens() {
		String res[];
		int size = this.tokens.size();
		if (size == 0) {
			res = null;
		} else {
			res = new String[size];
			this.tokens.toArray(res);
		}
		return res;
	}

	public String getToken(int index) {
		return this.tokens.get(index);
	}

	/**
	 * Returns the token count on actual line
	 * 
	 * @return int
	 */
	public int getTokensCount() {
		return tokensCount;
	}

	/**
	 * Returns the number of actual line.
	 */
	public int getLineNumber() {
		return this.line;
	}


	/**
	 * Parses a line into tokens
	 * 
	 * @param text
	 *            string line to parse
	 * @return tokens count
	 */
	private int parseLine(String text) throws Exception {
		StringBuilder buff;
		int start, pos, len;
		char chr;
		boolean hasTextContainer, separatorFound;

		tokens.clear();
		buff = new StringBuilder();
		len = text.length();
		start = 0;

		while (start < len) {
			hasTextContainer = false;
			separatorFound = false;
			buff.delete(0, buff.length());
			pos = start;
			while ((!separatorFound) && (pos < len)) {
				chr = text.charAt(pos);
				switch (chr) {
					case '"':
						// A quote opens a quoted token only as the token's first character.
						// Elsewhere, including after leading blanks, it is kept literally.
						if (pos == start) {
							hasTextContainer = true;
						} else {
							if (hasTextContainer) {
								// Inside quotes, a quote ends the token only before a separator or
								// at line end, and pos++ skips that separator. "" gives one quote,
								// and anything else is an error with a 1-based column. A quoted
								// token never closed runs to line end.
								if ((pos == (len - 1)) || (separator == text.charAt(pos + 1))) {
									separatorFound = true;
									pos++;
								} else if (text.charAt(pos + 1) == '"') {
									buff.append(chr);
									pos++;
								} else {
									throw new CSVException("Invalid character", tokens.size(), line, pos + 1);
								}
							} else {
								buff.append(chr);
							}
						}
					break;
					case '\\':
						// Backslash escapes apply in and out of quotes: \t, \n and \r become
						// control characters, any other character is kept as is, and a backslash
						// at line end is kept.
						pos++;
						if (pos < len) {
							chr = text.charAt(pos);
							switch (chr) {
								case 't':
									chr = '\t';
								break;
								case 'n':
									chr = '\n';
								break;
								case 'r':
									chr = '\r';
								break;
							}
						}
						buff.append(chr);
					break;
					default:
					if (!hasTextContainer
							&& (separator == chr)) {
						separatorFound = true;
					} else {
						buff.append(chr);
					}
				}
				pos++;
			}
			// Trimming happens after unquoting, so blanks inside quotes are removed too.
			if (trimEnabled) {
				tokens.add(buff.toString().trim());
			} else {
				tokens.add(buff.toString());
			}
			start = pos;
		}

		return tokens.size();
	}

}
