package com.milerio.commons.database;

/**
 * Database statement wrapper
 */
public interface IStatement {

    /**
     * TYPE_* codes select the conversion in set(index, type, value). Callers pass them as plain
     * ints, so keep the values distinct and unchanged.
     */
    public static final int TYPE_TEXT = 1;
    public static final int TYPE_INTEGER = 2;
    public static final int TYPE_DECIMAL = 3;
    public static final int TYPE_DATE = 4;
    /**
     * TYPE_DATE and TYPE_TIME have no dedicated setter; only set() with these codes reaches them.
     */
    public static final int TYPE_TIME = 5;
    public static final int TYPE_TIMESTAMP = 6;
    /**
     * Setters take Object and leave conversion to the implementation; a value that cannot be
     * converted is reported as Exception.
     */
    public static final int TYPE_BOOLEAN = 7;
    /**
     * Byte arrays are bound through setBytes() or set() with this code.
     */
    public static final int TYPE_BYTES = 8;
    
    /**
	 * Closes current statement
	 * @throws Exception On close error
	 */
	public void close() throws Exception;

	/**
	 * Sets parameter at index with an object of unspecified type to be converted to the requested type
	 * @param index Query parameter index
	 * @param type Requested type (as in IStatement.TYPE_*)
	 * @param value Object value to be converted to type
	 * @throws Exception On parsing or stament error
	 */
	public void set(int index, int type, Object value) throws Exception;

    /**
	 * Sets parameter at index with a string value
	 * @param index Query parameter index
	 * @param value string value
	 * @throws Exception on parsing or stament error
	 */
    public void setText(int index, Object value) throws Exception;
    
    /**
	 * Sets parameter at index with an integer value
	 * @param index Query parameter index
	 * @param value integer value
	 * @throws Exception on parsing or stament error
	 */
    public void setInteger(int index, Object value) throws Exception;
    
    /**
     * Sets parameter at index with a decimal value
	 * @param index Query parameter index
	 * @param value decimal value
	 * @throws Exception on parsing or stament error
     */
    public void setDecimal(int index, Object value) throws Exception;

    /**
     * Sets parameter at index with a timestamp value
	 * @param index Query parameter index
	 * @param value timestamp value
	 * @throws Exception on parsing or stament error
     */
    public void setTimestamp(int index, Object value) throws Exception;
    
    /**
     * Sets parameter at index with a boolean value
	 * @param index Query parameter index
	 * @param value boolean value
	 * @throws Exception on parsing or stament error
     */
    public void setBoolean(int index, Object value) throws Exception;

    /**
     * Sets parameter at index with a byte array value
	 * @param index Query parameter index
	 * @param value byte array value
	 * @throws Exception on parsing or stament error
     */
    public void setBytes(int index, Object value) throws Exception;

    /**
	 * Executes the statement
	 * @throws Exception on error
	 */
	public void execute() throws Exception;

    /**
	 * Executes the statement and returns a cursor
	 * @return Resultset cursor
	 * @throws Exception on error
	 */
	public ICursor executeQuery() throws Exception;

	/**
	 * Executes the statement as update
	 * @return Updated record count
	 * @throws Exception on error
	 */
	public int executeUpdate() throws Exception;

	/**
	 * Executes the statement as insert
	 * @return Inserted ID
	 * @throws Exception on error
	 */
	public long executeInsert() throws Exception;
}
