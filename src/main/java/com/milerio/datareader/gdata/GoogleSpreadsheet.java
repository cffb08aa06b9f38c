package com.milerio.datareader.gdata;

import android.annotation.SuppressLint;

import com.google.gdata.data.spreadsheet.ListEntry;
import com.google.gdata.data.spreadsheet.SpreadsheetEntry;
import com.google.gdata.data.spreadsheet.WorksheetEntry;
import com.google.gdata.util.AuthenticationException;
import com.google.gdata.util.InvalidEntryException;
import com.google.gdata.util.ResourceNotFoundException;
import com.google.gdata.util.ServiceException;
import com.milerio.datareader.Datasource;
import com.milerio.datareader.DatasourceException;
import com.milerio.datareader.util.HexadecimalOutputStream;
import com.milerio.google.gdata.GSheetsService;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * This implementation is able to work with the datareader abstract library to
 * emit data to one's own google (docs) spreadsheet.
 * 
 * This library is also capable of adding new spreadsheet and new worksheets.
 * This will help to start using this library from scratch.
 * 
 */
@SuppressLint("NewApi")
public class GoogleSpreadsheet implements Datasource, Datasource.Info {

	public static final String TYPE = "GDATA_SPREADSHEET";

	private GSheetsService service;

	private String name;
	private String spreadsheetName;
	private String worksheetName;
	private String columnDataName;
	private String columnTimeName;

	private WorksheetEntry worksheet;
	private boolean hexadecimalOutput;
	private int status;

	/**
	 * Configuration of a Google spreadsheet data source
	 * 
	 */
	public interface Configuration {
		/**
		 * Returns the user
		 */
		String getUser();

		/**
		 * Returns the authentication token
		 */
		String getAuthToken();

		/**
		 * Returns the name of the spreadsheet's document. It might not exist
		 */
		String getSpreadsheetName();

		/**
		 * Returns the name of the worksheet. It might not exist
		 */
		String getWorksheetName();

		/**
		 * Returns the name of the column to be filled with date. If null, this
		 * field won't appear in the spreadsheet
		 */
		public String getColumnTimeName();

		/**
		 * Returns the name of the column to be filled with data. If null, this
		 * field won't appear in the spreadsheet
		 */
		public String getColumnDataName();

		/**
		 * Returns the data type (raw data, hex data)
		 */
		boolean isHexadecimalOutput();

		/**
		 * Returns the application
		 */
		String getApplication();

		/**
		 * Returns the access name for this configuration
		 */
		String getName();
	}

	/**
	 * @param configuration
	 *            the configuration of the spreadsheet, worksheet and columns
	 *            to use
	 */
	public GoogleSpreadsheet(Configuration configuration) {
		String authToken = configuration.getAuthToken();
		this.service = new GSheetsService(authToken);
		this.name = configuration.getName();
		// Null, empty or whitespace-only names become null, so later null checks also cover blank
		// configuration values.
		this.spreadsheetName = checkEmpty(configuration.getSpreadsheetName());
		this.worksheetName = checkEmpty(configuration.getWorksheetName());
		this.columnDataName = checkEmpty(configuration.getColumnDataName());
		this.columnTimeName = checkEmpty(configuration.getColumnTimeName());
		this.worksheet = null;
		// Status starts at 210 and drops to 0 only when openConnection finds the configuration
		// incomplete. Service errors leave it unchanged.
		this.status = 210;
		this.hexadecimalOutput = configuration.isHexadecimalOutput();
	}

	private String checkEmpty(String in) {
		return (in == null) || (in.trim().length() == 0) ? null : in;
	}

	/**
	 * @see com.milerio.datareader.Datasource#closeConnection()
	 */
	@Override
	public void closeConnection() throws DatasourceException {
		this.worksheet = null;
	}

	/**
	 * @see com.milerio.datareader.Datasource#dispose()
	 */
	@Override
	public void dispose() throws DatasourceException {
		// Nothing to do
	}

	/**
	 * @see com.milerio.datareader.Datasource#getInfo()
	 */
	@Override
	public Datasource.Info getInfo() {
		return this;
	}

	/**
	 * @see com.milerio.datareader.Datasource#getStatus()
	 */
	@Override
	public int getStatus() {
		return this.status;
	}

	/**
	 * @see com.milerio.datareader.Datasource#isConnected()
	 */
	@Override
	public boolean isConnected() throws DatasourceException {
		return this.worksheet != null;
	}

	/**
	 * @see com.milerio.datareader.Datasource#openConnection()
	 */
	@Override
	public void openConnection() throws DatasourceException {
		// A non-null worksheet means the source is already open, so repeated calls do nothing.
		if (this.worksheet == null) {

			// The time column comes first and the data column second. New spreadsheets and
			// worksheets are created with the columns in this order.
			ArrayList<String> listColumnNames = new ArrayList<String>(2);
			String temp = checkEmpty(columnTimeName);
			if (temp != null) {
				listColumnNames.add(temp);
			}
			temp = checkEmpty(columnDataName);
			if (temp != null) {
				listColumnNames.add(temp);
			}
			String[] columnNames = new String[listColumnNames.size()];
			listColumnNames.toArray(columnNames);

			temp = null;
			// Configuration is checked before any service call. Only the first missing item is
			// reported, with code 101, and status drops to 0.
			if (spreadsheetName == null) {
				temp = "The spreadsheet name is empty";
			} else if (worksheetName == null) {
				temp = "The worksheet name is empty";
			} else if (columnNames.length == 0) {
				temp = "No columns defined";
			}
			if (temp != null) {
				status = 0;
				throw new DatasourceException(101, temp);
			}

			try {
				SpreadsheetEntry sheet = service.findSpreadsheet(spreadsheetName);
				if (sheet == null) {
					// Need to create a spreadsheet
					sheet = service.createSpreadsheet(spreadsheetName, worksheetName, 1, 0, columnNames);
					// createSpreadsheet yields the spreadsheet entry, so the worksheet is looked
					// up again by name.
					worksheet = service.findWorksheet(sheet, worksheetName);
				} else {
					worksheet = service.findWorksheet(sheet, worksheetName);
					if (worksheet == null) {
						// Need to create a worksheet
						worksheet = service.addWorksheet(sheet, worksheetName, 1, 0, columnNames);
					} else {
						// Make sure every column is present
						String[] colList = service.getColumnNames(worksheet);
						// The count starts at the number of configured columns and drops for each
						// one found. Example: configured {Time, Data} and sheet {Data, Other}
						// leave 1 missing, giving "Missing column(s): Time".
						int missingColumn = columnNames.length;
						// A null column list counts as an empty sheet, so every configured column
						// is reported missing.
						for (int i = 0; (colList != null) && (i < colList.length); i++) {
							// Remove known column from missing list
							for (int v = 0; v < columnNames.length; v++) {
								// Matching uses String.equals, so names must match exactly,
								// including case. A matched entry is nulled so it is counted only
								// once.
								if ((columnNames[v] != null) && colList[i].equals(columnNames[v])) {
									columnNames[v] = null;
									missingColumn--;
								}
							}
						}
						if (missingColumn > 0) {
							StringBuffer buff = new StringBuffer();
							for (int i = 0; i < columnNames.length; i++) {
								if (columnNames[i] != null) {
									buff.append((buff.length() == 0) ? "Missing column(s): " : ", ");
									buff.append(columnNames[i]);
								}
							}
							worksheet = null;
							throw new DatasourceException(101, buff.toString());
						}
					}
				}
				return;
			} catch (AuthenticationException aex) {
				throw new DatasourceException(101, aex.getMessage(), aex);
			} catch (ServiceException sex) {
				throw new DatasourceException(101, sex.getMessage(), sex);
			} catch (DatasourceException ex) {
				// Rethrown unchanged so the missing-column message is not replaced by the generic
				// message below.
				throw ex;
			} catch (Exception ex) {
				temp = "Error while accessing the document '" + this.spreadsheetName + "'";
				throw new DatasourceException(101, temp, ex);
			}
		}
	}

	/**
	 * @see com.milerio.datareader.Datasource#read(byte[], int, int)
	 */
	@Override
	public int read(byte[] buff, int offset, int len) throws DatasourceException {
		// Reading is not supported. The caller blocks until another thread notifies this object,
		// then receives -1. Interruption maps to code 200.
		synchronized (this) {
			try {
				wait();
				return -1;
			} catch (InterruptedException ex) {
				throw new DatasourceException(200, ex);
			}
		}
	}

	/**
	 * @see com.milerio.datareader.Datasource#write(byte[], int, int)
	 */
	@Override
	public void write(byte[] buff, int offset, int len) throws DatasourceException {
		try {
			ListEntry listEntry = new ListEntry();
			if (columnTimeName != null) {
				// Set current time
				Calendar date = GregorianCalendar.getInstance();
				// Calendar months are zero-based, hence the +1. For example, MONTH 0 is written as
				// 01. All fields use the device's local time zone.
				String strValue = String.format("%04d-%02d-%02dT%02d:%02d:%02d.%03d", date.get(Calendar.YEAR),
						date.get(Calendar.MONTH) + 1, date.get(Calendar.DAY_OF_MONTH), date.get(Calendar.HOUR_OF_DAY),
						date.get(Calendar.MINUTE), date.get(Calendar.SECOND), date.get(Calendar.MILLISECOND));
				listEntry.getCustomElements().setValueLocal(service.convertToGSX(columnTimeName), strValue);
			}
			if (columnDataName != null) {
				// Set received data
				String strValue = hexadecimalOutput ? HexadecimalOutputStream.toHexString(buff, offset, len) : new String(buff, offset, len);
				listEntry.getCustomElements().setValueLocal(service.convertToGSX(columnDataName), strValue);
			}
			// Each write appends exactly one row. Every failure maps to code 201 with a hint
			// chosen by exception type.
			service.addRow(worksheet, listEntry);
		} catch (AuthenticationException aex) {
			// Only the cause is passed on, which may be null, so the original exception's own
			// message is not kept.
			throw new DatasourceException(201, "Authentication problem. Please try reconnecting!", aex.getCause());
		} catch (ResourceNotFoundException rnfex) {
			throw new DatasourceException(201, "Was the spreadsheet \"" + spreadsheetName + "\" deleted?", rnfex.getCause());
		} catch (InvalidEntryException rnfex) {
			// The hint lists the configured columns, data column first, then time column.
			StringBuilder msg = new StringBuilder();
			msg.append("Are the columns ");
			if (columnDataName != null) {
				msg.append("\"" + columnDataName + "\" ");
			}
			if (columnTimeName != null) {
				msg.append("\"" + columnTimeName + "\" ");
			}
			msg.append("missing?");

			throw new DatasourceException(201, msg.toString(), rnfex.getCause());
		} catch (Throwable ex) {
			throw new DatasourceException(201, ex);
		}
	}
	
	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getType() {
		return TYPE;
	}

}
