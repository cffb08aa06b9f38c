/*
 * Writes two records with CSVWriter in the MS Excel separator mode and reads them back with
 * CSVReader, then feeds the reader broken input. The reader keeps the token count of the first
 * line, so a later line with fewer tokens fails with a CSVException that carries the line number.
 * A bad quote fails the same way and also reports its column.
 */
package com.milerio.commons.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;

/** CSV: what CSVWriter writes, CSVReader reads back; broken quoting is reported with its place. */
public class CSVTest {

	@Test
	public void writtenLinesReadBack() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		CSVWriter writer = new CSVWriter(out, CSVReader.SEPARATOR_MSEXCEL);
		// addLine() opens a record; the tokens added after it belong to that record until the next
		// addLine().
		writer.addLine();
		// Quotes, a semicolon and a line break must all survive quoting and come back unchanged.
		writer.addToken("say \"hi\"; twice");
		writer.addToken("two\nlines");
		writer.addToken((Object) 42L);
		writer.addToken((Object) Boolean.TRUE);
		writer.addLine();
		// A null string and a null integer are both read back as empty tokens.
		writer.addToken((String) null);
		writer.addToken("x");
		writer.addIntegerToken(null);
		writer.addToken((Object) 2.5);
		writer.close();

		CSVReader reader = new CSVReader(new ByteArrayInputStream(out.toByteArray()), CSVReader.SEPARATOR_MSEXCEL);
		assertTrue(reader.nextLine());
		assertArrayEquals(new String[] { "say \"hi\"; twice", "two\nlines", "42", "true" }, reader.getTokens());
		assertTrue(reader.nextLine());
		assertArrayEquals(new String[] { "", "x", "", "2.5" }, reader.getTokens());
		// Two records have been read; the line break inside the first does not add to the count.
		assertEquals(2, reader.getLineNumber());
		assertFalse(reader.nextLine());
	}

	@Test
	public void badQuotingAndTokenCountAreErrors() throws Exception {
		CSVReader reader = new CSVReader(new ByteArrayInputStream("a,\"b\"x,c\n".getBytes("UTF-8")));
		try {
			reader.nextLine();
			fail("quote inside a quoted token accepted");
		} catch (CSVException ex) {
			assertEquals(1, ex.getLineNumber());
			assertEquals(5, ex.getColumnNumber());
		}

		// The first line has three tokens, so the two-token second line is refused.
		reader = new CSVReader(new ByteArrayInputStream("a,b,c\n1,2\n".getBytes("UTF-8")));
		assertTrue(reader.nextLine());
		try {
			reader.nextLine();
			fail("short line accepted");
		} catch (CSVException ex) {
			assertEquals(2, ex.getLineNumber());
		}
	}
}
