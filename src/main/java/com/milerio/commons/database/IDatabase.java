package com.milerio.commons.database;

/**
 * Simple database wrapper, used to abstract constructor and opening/creation process.
 */
public interface IDatabase {

	/**
	 * Creates a connection to database
	 * @return A connection to database
	 * @throws Exception on error
	 */
	public IConnection createConnection() throws Exception;
}
