package com.milerio.commons.database;

import java.util.Date;

/**
 * Database resultset cursor wrapper
 */
public interface ICursor {

	/**
	 * Closes current cursor
	 * @throws Exception On close error
	 */
	public void close() throws Exception;
	
	/**
	 * @return Connection related with result set or null for disconnected cursors
	 */
	public IConnection getConnection();
	
	/**
	 * Moves to next record
	 * @return True if successful read moved, false otherwise
	 * @throws Exception On move next error
	 */
	public boolean next() throws Exception;

	/**
	 * @return Number of columns in cursor resultset
	 * @throws Exception On read error
	 */
	public int getColumnsCount() throws Exception;
	
	/**
	 * Reads a boolean from current cursor row, requested columnIndex
	 * @param columnIndex Requested column index
	 * @return Readed boolean
	 * @throws Exception On read error
	 */
	public Boolean getBoolean(int columnIndex) throws Exception;
	
	/**
	 * Reads an integer from current cursor row, requested columnIndex
	 * @param columnIndex Requested column index
	 * @return Readed integer
	 * @throws Exception On read error
	 */
	public Number getInteger(int columnIndex) throws Exception;
	
	/**
	 * Reads a decimal from current cursor row, requested columnIndex
	 * @param columnIndex Requested column index
	 * @return Readed decimal
	 * @throws Exception On read error
	 */
	public Number getDecimal(int columnIndex) throws Exception;
	
	/**
	 * Reads a date from current cursor row, requested columnIndex
	 * @param columnIndex Requested column index
	 * @return Readed date
	 * @throws Exception On read error
	 */
	public Date getDate(int columnIndex) throws Exception;

	/**
	 * Reads a string from current cursor row, requested columnIndex
	 * @param columnIndex Requested column index
	 * @return Readed string
	 * @throws Exception On read error
	 */
	public String getString(int columnIndex) throws Exception;

	/**
	 * Reads a byte array from current cursor row, requested columnIndex
	 * @param columnIndex Requested column index
	 * @return Readed bytes
	 * @throws Exception On read error
	 */
	public byte[] getBytes(int columnIndex) throws Exception;
}
