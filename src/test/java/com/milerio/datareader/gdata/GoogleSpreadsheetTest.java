package com.milerio.datareader.gdata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.milerio.datareader.DatasourceException;

import standin.sheets.SheetsStandIn;

/** GoogleSpreadsheet against the local stand-in of the Sheets and Drive servers (hosts file and trust store from the pom's argLine). */
public class GoogleSpreadsheetTest {
	/**
	 * Static and shared by both tests; whatever one test creates stays until stop().
	 */
	static SheetsStandIn server;

	@BeforeClass
	public static void start() throws Exception {
		// The trust store path comes from the javax.net.ssl.trustStore property and is passed on
		// as a File.
		server = new SheetsStandIn(new InetSocketAddress("127.0.0.1", 443), new File(System.getProperty("javax.net.ssl.trustStore")), 60000);
	}

	@AfterClass
	public static void stop() {
		server.stop();
	}

	/**
	 * The user and token are fixed; only the spreadsheet, worksheet and the two column names vary,
	 * and the output is plain text, not hex.
	 */
	static GoogleSpreadsheet sheet(final String spreadsheet, final String worksheet, final String time, final String data) {
		return new GoogleSpreadsheet(new GoogleSpreadsheet.Configuration() {
			public String getUser() { return "user@example.com"; }
			public String getAuthToken() { return "token"; }
			public String getSpreadsheetName() { return spreadsheet; }
			public String getWorksheetName() { return worksheet; }
			public String getColumnTimeName() { return time; }
			public String getColumnDataName() { return data; }
			public boolean isHexadecimalOutput() { return false; }
			public String getApplication() { return "test"; }
			public String getName() { return "sheet"; }
		});
	}

	@Test
	public void missingWorksheetIsAddedWithItsHeaderRow() throws Exception {
		// Opening on Week 1 first means Week 2 is added beside it, and the titles list must show
		// both in that order.
		sheet("Orders", "Week 1", "Time", "Item Code").openConnection();
		GoogleSpreadsheet second = sheet("Orders", "Week 2", "Time", "Item Code");
		second.openConnection();
		second.write("A-17".getBytes(), 0, 4);
		assertEquals(Arrays.asList("Week 1", "Week 2"), server.worksheetTitles("Orders"));
		List<List<String>> rows = server.rows("Orders", "Week 2");
		assertEquals(Arrays.asList("Time", "Item Code"), rows.get(0));
		assertEquals(2, rows.size());
		// Row 0 is the header; the written text lands in the second column (index 1), under "Item
		// Code".
		assertEquals("A-17", rows.get(1).get(1));
	}

	@Test
	public void existingWorksheetWithoutTheColumnsIsRefused() throws Exception {
		// The first open creates Shelf with the columns Time and Data, so the second open's column
		// Code is missing from it.
		sheet("Stock", "Shelf", "Time", "Data").openConnection();
		try {
			sheet("Stock", "Shelf", "Time", "Code").openConnection();
			fail();
		} catch (DatasourceException ex) {
			assertEquals("Missing column(s): Code", ex.getMessage());
		}
	}
}
