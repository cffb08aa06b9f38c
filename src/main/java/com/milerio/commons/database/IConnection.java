package com.milerio.commons.database;

/**
 * Database statements factory and manager
 */
public interface IConnection {

	/**
	 * Closes connection
	 * @throws Exception On close error
	 */
	public void close() throws Exception;
	
	/**
	 * Executes raw SQL statement
	 * @param sql Raw SQL statement
	 * @throws Exception On execute error
	 */
	public void execute(String sql) throws Exception;

	/**
	 * Executes raw SQL statement
	 * @param sql Raw SQL statement
	 * @throws Exception On execute error
	 * @return Executed update record count
	 */
	public int executeUpdate(String sql) throws Exception;

	/**
	 * Executes raw SQL statement
	 * @param sql Raw SQL statement
	 * @return Executed insert ID
	 * @throws Exception On execute error
	 */
	public long executeInsert(String sql) throws Exception;
	
	/**
	 * Executes raw SQL query statement
	 * @param sql Raw SQL statement
	 * @return Resultset cursor
	 * @throws Exception On execute error
	 */
	public ICursor executeQuery(String sql) throws Exception;
	
	/**
	 * Creates a prepared statement
	 * @param sql Raw SQL statement to be prepared
	 * @param returnGeneratedKeys Generated keys option
	 * @return Prepared statement
	 * @throws Exception If statement creation fails
	 */
	public IStatement createStatement(String sql, int returnGeneratedKeys) throws Exception;
	
	/**
	 * Commits transaction changes
	 * @throws Exception On commit error
	 */
	public void commit() throws Exception;

	/**
	 * Rollbacks transaction changes
	 * @throws Exception On rollback error
	 */
	public void rollback() throws Exception;
}
