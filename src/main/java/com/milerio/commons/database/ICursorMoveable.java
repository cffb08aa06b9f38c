/*
 * Cursor that also offers a row count and absolute positioning, beyond forward next().
 */
package com.milerio.commons.database;

/**
 * Database moveable cursor
 */
public interface ICursorMoveable extends ICursor {

	public int getCount() throws Exception;
	public void moveToFist() throws Exception;
	public void moveToLast() throws Exception;
	public void moveToPosition(int position) throws Exception;
}
