package com.milerio.commons.logger;

/**
 * Interface for the logging wrapper.
 * 
 */
public interface ILogger {

	/**
	 * The six levels are consecutive shorts, 0 for trace up to 5 for fatal, and setLevel documents
	 * exactly this range. Keep the order when adding a level, since a higher number stands for a
	 * more severe message.
	 */
	public static final short LEVEL_TRACE = 0;

	/**
	 * Every level has two log overloads. A call like debug("x", ex) with a Throwable binds to the
	 * Throwable overload, because it is the more specific variable-arity match.
	 */
	public static final short LEVEL_DEBUG = 1;

	/**
	 * A bare null in second position, as in info("x", null), binds to the Object... overload as a
	 * null argument array, not to the Throwable overload. Cast it to Throwable when a missing
	 * throwable is meant.
	 */
	public static final short LEVEL_INFO = 2;

	public static final short LEVEL_WARN = 3;

	public static final short LEVEL_ERROR = 4;

	/**
	 * SimpleLogger ignores setLevel and reports every level as enabled, so these values take
	 * effect only in providers that honour setLevel.
	 */
	public static final short LEVEL_FATAL = 5;

	/**
	 * Sets the level for the logger.
	 * 
	 * @param level
	 *              {@link #LEVEL_TRACE} to {@link #LEVEL_FATAL}.
	 */
	public void setLevel(short level);

	/**
	 * Logs a message with trace level.
	 * 
	 * @param msg
	 *             Message text, to format.
	 * @param args
	 *             Optional variable arguments for formatting.
	 */
	public void trace(String msg, Object... args);

	/**
	 * Checks for {@link #LEVEL_TRACE}.
	 * 
	 * @return True, if logging with <code>trace()</code> will generate any
	 *         output.
	 */
	public boolean isTraceEnabled();

	/**
	 * Logs a message with trace level.
	 * 
	 * @param msg
	 *             Message text, to format.
	 * @param ex
	 *             Optional throwable, which is logged with the message.
	 * @param args
	 *             Optional variable arguments for formatting.
	 */
	public void trace(String msg, Throwable ex, Object... args);

	/**
	 * Logs a message with debug level.
	 * 
	 * @param msg
	 *             Message text, to format.
	 * @param args
	 *             Optional variable arguments for formatting.
	 */
	public void debug(String msg, Object... args);

	/**
	 * Checks for {@link #LEVEL_DEBUG}.
	 * 
	 * @return True, if logging with <code>debug()</code> will generate any
	 *         output.
	 */
	public boolean isDebugEnabled();

	/**
	 * Logs a message with debug level.
	 * 
	 * @param msg
	 *             Message text, to format.
	 * @param ex
	 *             Optional throwable, which is logged with the message.
	 * @param args
	 *             Optional variable arguments for formatting.
	 */
	public void debug(String msg, Throwable ex, Object... args);

	/**
	 * Logs a message with info level.
	 * 
	 * @param msg
	 *             Message text, to format.
	 * @param args
	 *             Optional variable arguments for formatting.
	 */
	public void info(String msg, Object... args);

	/**
	 * Checks for {@link #LEVEL_INFO}.
	 * 
	 * @return True, if logging with <code>info()</code> will generate any
	 *         output.
	 */
	public boolean isInfoEnabled();

	/**
	 * Logs a message with info level.
	 * 
	 * @param msg
	 *             Message text, to format.
	 * @param ex
	 *             Optional throwable, which is logged with the message.
	 * @param args
	 *             Optional variable arguments for formatting.
	 */
	public void info(String msg, Throwable ex, Object... args);

	/**
	 * Logs a message with warn level.
	 * 
	 * @param msg
	 *             Message text, to format.
	 * @param args
	 *             Optional variable arguments for formatting.
	 */
	public void warn(String msg, Object... args);

	/**
	 * Checks for {@link #LEVEL_WARN}.
	 * 
	 * @return True, if logging with <code>warn()</code> will generate any
	 *         output.
	 */
	public boolean isWarnEnabled();

	/**
	 * Logs a message with warn level.
	 * 
	 * @param msg
	 *             Message text, to format.
	 * @param ex
	 *             Optional throwable, which is logged with the message.
	 * @param args
	 *             Optional variable arguments for formatting.
	 */
	public void warn(String msg, Throwable ex, Object... args);

	/**
	 * Logs a message with error level.
	 * 
	 * @param msg
	 *             Message text, to format.
	 * @param args
	 *             Optional variable arguments for formatting.
	 */
	public void error(String msg, Object... args);

	/**
	 * Checks for {@link #LEVEL_ERROR}.
	 * 
	 * @return True, if logging with <code>error()</code> will generate any
	 *         output.
	 */
	public boolean isErrorEnabled();

	/**
	 * Logs a message with error level.
	 * 
	 * @param msg
	 *             Message text, to format.
	 * @param ex
	 *             Optional throwable, which is logged with the message.
	 * @param args
	 *             Optional variable arguments for formatting.
	 */
	public void error(String msg, Throwable ex, Object... args);

	/**
	 * Logs a message with fatal level.
	 * 
	 * @param msg
	 *             Message text, to format.
	 * @param args
	 *             Optional variable arguments for formatting.
	 */
	public void fatal(String msg, Object... args);

	/**
	 * Checks for {@link #LEVEL_FATAL}.
	 * 
	 * @return True, if logging with <code>fatal()</code> will generate any
	 *         output.
	 */
	public boolean isFatalEnabled();

	/**
	 * Logs a message with fatal level.
	 * 
	 * @param msg
	 *             Message text, to format.
	 * @param ex
	 *             Optional throwable, which is logged with the message.
	 * @param args
	 *             Optional variable arguments for formatting.
	 */
	public void fatal(String msg, Throwable ex, Object... args);

}
