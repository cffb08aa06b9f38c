/*
 * Combines a GData spreadsheet client with one raw REST call to create, find and shape
 * spreadsheets, worksheets, header cells and rows. The token given to the constructor serves both
 * paths: the GData service uses it for feed reads, inserts and updates, and createSpreadsheet
 * passes it to GSheetsRestUtil to create the file, then finds that file by title in the
 * spreadsheet feed. Worksheet sizing goes through doSetWorksheetProperties, which widens the
 * column count to fit the header names before setColumnNames writes them into row 1. Row
 * operations go through a worksheet's list feed or act directly on the entry.
 */
package com.milerio.google.gdata;

import com.google.gdata.client.spreadsheet.SpreadsheetService;
import com.google.gdata.data.PlainTextConstruct;
import com.google.gdata.data.spreadsheet.CellEntry;
import com.google.gdata.data.spreadsheet.CellFeed;
import com.google.gdata.data.spreadsheet.ListEntry;
import com.google.gdata.data.spreadsheet.SpreadsheetEntry;
import com.google.gdata.data.spreadsheet.SpreadsheetFeed;
import com.google.gdata.data.spreadsheet.WorksheetEntry;
import com.google.gdata.data.spreadsheet.WorksheetFeed;
import com.google.gdata.util.ServiceException;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;

import org.json.JSONException;

@SuppressWarnings("nls")
public class GSheetsService {
	
	/**
	 * Space-separated scopes after an oauth2: prefix, covering both the Drive file creation and
	 * the spreadsheet feeds used below.
	 */
	public final static String AUTH_SCOPE = "oauth2:https://www.googleapis.com/auth/drive https://spreadsheets.google.com/feeds";
	
	/**
	 * The class name serves as the application name passed to SpreadsheetService.
	 */
	private static final String SPREADSHEET_SERVICE_NAME = GSheetsService.class.getName();
	private static final String SPREADSHEET_FEED_URL = "https://spreadsheets.google.com/feeds/spreadsheets/private/full";
	
	protected SpreadsheetService service = null;
	protected String authToken;
		
	public GSheetsService(String authToken) {
		// save token
		this.authToken = authToken;
		// create a new spreadsheet service
		service = new SpreadsheetService(SPREADSHEET_SERVICE_NAME);
		// Version 3 of the spreadsheet protocol is set before any feed is requested.
		service.setProtocolVersion(SpreadsheetService.Versions.V3);
		service.setAuthSubToken(authToken);
	}
	
	public ListEntry addRow(WorksheetEntry worksheet, ListEntry row) throws IOException, ServiceException {
		// Get the list feed URL for the worksheet.
		URL listFeedUrl = worksheet.getListFeedUrl();
		// Returns the server's copy of the inserted row, not the entry passed in.
		return service.insert(listFeedUrl, row);
	}

	public WorksheetEntry addWorksheet(SpreadsheetEntry spreadsheet, String name, int rowCount, int minColCount, String[] columnNames) throws IOException, ServiceException {

		WorksheetEntry worksheet = new WorksheetEntry();
		// Sizing is applied before insert so the worksheet is created with room for the headers;
		// with null columnNames the sizes are used as given.
		doSetWorksheetProperties(worksheet, name, rowCount, minColCount, columnNames == null ? null : Integer.valueOf(columnNames.length));

		// Get the worksheet feed URL for the spreadsheet.
		URL worksheetFeedUrl = spreadsheet.getWorksheetFeedUrl();
		
		// Send the new worksheet to the service.
		WorksheetEntry createdWorksheet = service.insert(worksheetFeedUrl, worksheet);
		
		// Headers are written only after insert, because the cell feed URL comes from the created
		// entry.
		if (columnNames != null) {
			setColumnNames(createdWorksheet, columnNames);
		}
		
		return createdWorksheet;
	}

	/**
	 * Example: "1st Name.X" lowercases to "1st name.x", the leading "1" and the space are removed,
	 * giving "stname.x"; Locale.ENGLISH keeps lowercasing independent of the default locale.
	 */
	public String convertToGSX(String columnName) {
		// Lowercased, with leading non-letters and all characters except a-z, 0-9, - and . removed
		return columnName.toLowerCase(Locale.ENGLISH).replaceAll("^[^a-z]+|[^a-z0-9\\-\\.]", "");
	}

	public SpreadsheetEntry createSpreadsheet(String fileName, String worksheetName, int rowCount, int minColCount, String[] columnNames) throws IOException, JSONException, ServiceException {
		// The file is created by a REST POST; the GData service is used only afterwards to locate
		// and configure it.
		GDataHttpResponse response = GSheetsRestUtil.executeJsonRequest(this.authToken, "POST", GSheetsRestUtil.JsonRequestFactory.newEmptySheet(fileName));
		SpreadsheetEntry spreadsheet = null;
		if (response.Code() == 200) {
			// sheet successfully created, now set the worksheet name
			spreadsheet = findSpreadsheet(fileName);
			if (spreadsheet != null) {
				WorksheetFeed worksheetFeed = service.getFeed(spreadsheet.getWorksheetFeedUrl(), WorksheetFeed.class);
				// The first worksheet of the new spreadsheet is the one renamed, resized and given
				// headers.
				WorksheetEntry worksheet = (WorksheetEntry) worksheetFeed.getEntries().get(0);
				setWorksheetProperties(worksheet, worksheetName, rowCount, minColCount, columnNames);				
			}
		} else {
			// error occured
			String message = GSheetsRestUtil.getJsonErrorMessage(response.Text());
			// A 401 becomes RestApiAuthenticationException, catchable as an
			// AuthenticationException; every other non-200 code becomes a plain ServiceException
			// carrying the extracted message.
			if (response.Code() == 401) {
				throw new RestApiAuthenticationException("HTTP error " + response.Code() + ": " + message);
			} else {
				throw new ServiceException("HTTP error " + response.Code() + ": " + message);
			}
		}
		return spreadsheet;
	}

	public void deleteRow(ListEntry row) throws IOException, ServiceException {
		row.delete();
	}

	public GDataHttpResponse deleteSpreadsheet(String fileName) {
		return null;
	}

	/**
	 * Reads the whole spreadsheet feed and returns the first entry whose plain-text title equals
	 * name exactly and case-sensitively, or null when none matches.
	 */
	public SpreadsheetEntry findSpreadsheet(String name) throws IOException, ServiceException {
		SpreadsheetEntry res = null;
		// Send request and read
		URL speadsheetFeedUrl = new URL(SPREADSHEET_FEED_URL);
		SpreadsheetFeed feed = service.getFeed(speadsheetFeedUrl, SpreadsheetFeed.class);
		// Find the first matching sheet...
		List<SpreadsheetEntry> spreadsheets = feed.getEntries();
		ListIterator<SpreadsheetEntry> it = spreadsheets.listIterator();
		// The res == null test stops the loop at the first match, so later entries with the same
		// title are ignored.
		while (res == null && it.hasNext()) {
			SpreadsheetEntry spreadsheet = it.next();
			if (spreadsheet.getTitle().getPlainText().equals(name)) {
				res = spreadsheet;
			}
		}
		return res;
	}

	/**
	 * Same first-exact-title search as findSpreadsheet, over the given spreadsheet's worksheets;
	 * null when no title matches.
	 */
	public WorksheetEntry findWorksheet(SpreadsheetEntry spreadsheet, String name) throws IOException, ServiceException {
		WorksheetEntry res = null;
		WorksheetFeed worksheetFeed = service.getFeed(spreadsheet.getWorksheetFeedUrl(), WorksheetFeed.class);
		List<WorksheetEntry> worksheets = worksheetFeed.getEntries();
		ListIterator<WorksheetEntry> it = worksheets.listIterator();
		while (res == null && it.hasNext()) {
			WorksheetEntry worksheet = it.next();
			if (worksheet.getTitle().getPlainText().equals(name)) {
				res = worksheet;
			}			
		}
		return res;
	}

	public String[] getColumnNames(WorksheetEntry worksheet) throws IOException, ServiceException, URISyntaxException {
		// get column names
		URL cellFeedUrl = new URI(worksheet.getCellFeedUrl().toString() + "?min-row=1&max-row=1").toURL();
		CellFeed cellFeed = service.getFeed(cellFeedUrl, CellFeed.class);
		// getColCount is only an initial capacity; the list holds one name per cell the feed
		// returns.
		ArrayList<String> columnNames = new ArrayList<String>(cellFeed.getColCount());
		for (CellEntry cellEntry: cellFeed.getEntries()) {
			columnNames.add(cellEntry.getCell().getValue());
		}		
		String[] res = new String[columnNames.size()];
		columnNames.toArray(res);
		return res;
	}
	
	/**
	 * Writes name j into row 1, column j + 1, so index 0 lands in column 1; callers widen the
	 * worksheet to fit first via doSetWorksheetProperties.
	 */
	public void setColumnNames(WorksheetEntry worksheet, String[] columnNames) throws IOException, ServiceException {
		URL cellFeedUrl = worksheet.getCellFeedUrl();
		CellFeed cellFeed = service.getFeed(cellFeedUrl, CellFeed.class);
		for (int j=0; j < columnNames.length; j++) {
			CellEntry cellEntry = new CellEntry(1, j + 1, columnNames[j]);
			// Each cell is its own insert request, so n names cost n requests after the single
			// feed read.
			cellFeed.insert(cellEntry);
		}
	}
	
	/**
	 * The title and size are pushed with update before the headers are inserted, so the widened
	 * column count already exists when row 1 cells are written.
	 */
	public void setWorksheetProperties(WorksheetEntry worksheet, String name, int rowCount, int colCount, String[] columnNames) throws IOException, ServiceException {
		doSetWorksheetProperties(worksheet, name, rowCount, colCount, columnNames == null ? null : Integer.valueOf(columnNames.length));
		worksheet.update();
		if (columnNames != null) {
			setColumnNames(worksheet, columnNames);
		}
	}
	
	/**
	 * Changes the entry in memory only; callers persist it with insert or update, and -1 keeps the
	 * current row or column count. With 3 headers: colCount -1 on a 20-column sheet stays -1 and
	 * keeps 20, on a 2-column sheet becomes 3; an explicit colCount of 5 with 8 headers becomes 8.
	 */
	private void doSetWorksheetProperties(WorksheetEntry worksheet, String name, int rowCount, int colCount, Integer fieldsCount) throws IOException, ServiceException {
		if (name != null) {
			worksheet.setTitle(new PlainTextConstruct(name));
		}
		if (fieldsCount != null) {
			if (colCount == -1) {
				int worksheetColCount = worksheet.getColCount();
				if (worksheetColCount < fieldsCount.intValue()) {
					colCount = fieldsCount.intValue();
				}			
			} else {
				if (colCount < fieldsCount.intValue()) {
					colCount = fieldsCount.intValue();
				}
			}
		}
		if (rowCount != -1) {
			worksheet.setRowCount(rowCount);
		}
		if (colCount != -1) {
			worksheet.setColCount(colCount);
		}		
	}
	
	public void updateRow(ListEntry row) throws IOException, ServiceException {
		// Sends the locally edited entry back through its own update call.
		row.update();
	}

	/**
	 * Immutable cell coordinates with an R<row>C<col> id; row 2, column 3 gives "R2C3".
	 */
	protected static class CellAddress {
		public final int row;
		public final int col;
		public final String idString;

		public CellAddress(int row, int col) {
			this.row = row;
			this.col = col;
			this.idString = String.format("R%sC%s", row, col);
		}
	}
}
