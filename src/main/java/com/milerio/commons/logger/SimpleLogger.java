package com.milerio.commons.logger;

import java.io.PrintStream;

/**
 * Simple ILogger implementation
 * 
 */
public class SimpleLogger implements ILogger, LoggerFactory.IProvider {

	/**
	 * Always System.out, so every level and every logger from this provider write to the same
	 * stream.
	 */
	private PrintStream out;

	public SimpleLogger() {
		this.out = System.out;
	}

	/**
	 * @see com.milerio.commons.logger.ILogger#setLevel(short)
	 */
	public void setLevel(short level) {
	}

	/**
	 * @see com.milerio.commons.logger.ILogger#trace(java.lang.String,
	 *      java.lang.Object[])
	 */
	public void trace(String msg, Object... args) {
		// Passes the args array on unchanged, so a null or empty array also means no formatting.
		trace(msg, (Throwable) null, args);
	}

	/**
	 * @see com.milerio.commons.logger.ILogger#trace(java.lang.String,
	 *      java.lang.Throwable, java.lang.Object[])
	 */
	public void trace(String msg, Throwable ex, Object... args) {
		this.log(msg, ex, "TRC", args);
	}

	/**
	 * @see com.milerio.commons.logger.ILogger#isTraceEnabled()
	 */
	public boolean isTraceEnabled() {
		// All is...Enabled checks return true because setLevel does nothing, so guarded calls
		// always format and print.
		return true;
	}

	/**
	 * @see com.milerio.commons.logger.ILogger#debug(java.lang.String,
	 *      java.lang.Object[])
	 */
	public void debug(String msg, Object... args) {
		debug(msg, (Throwable) null, args);
	}

	/**
	 * @see com.milerio.commons.logger.ILogger#debug(java.lang.String,
	 *      java.lang.Throwable, java.lang.Object[])
	 */
	public void debug(String msg, Throwable ex, Object... args) {
		this.log(msg, ex, "DBG", args);
	}

	/**
	 * @see com.milerio.commons.logger.ILogger#isDebugEnabled()
	 */
	public boolean isDebugEnabled() {
		return true;
	}

	/**
	 * @see com.milerio.commons.logger.ILogger#info(java.lang.String,
	 *      java.lang.Object[])
	 */
	public void info(String msg, Object... args) {
		info(msg, (Throwable) null, args);
	}

	/**
	 * @see com.milerio.commons.logger.ILogger#info(java.lang.String,
	 *      java.lang.Throwable, java.lang.Object[])
	 */
	public void info(String msg, Throwable ex, Object... args) {
		this.log(msg, ex, "INF", args);
	}

	/**
	 * @see com.milerio.commons.logger.ILogger#isInfoEnabled()
	 */
	public boolean isInfoEnabled() {
		return true;
	}

	/**
	 * @see com.milerio.commons.logger.ILogger#warn(java.lang.String,
	 *      java.lang.Object[])
	 */
	public void warn(String msg, Object... args) {
		warn(msg, (Throwable) null, args);
	}

	/**
	 * @see com.milerio.commons.logger.ILogger#warn(java.lang.String,
	 *      java.lang.Throwable, java.lang.Object[])
	 */
	public void warn(String msg, Throwable ex, Object... args) {
		this.log(msg, ex, "WRN", args);
	}

	/**
	 * @see com.milerio.commons.logger.ILogger#isWarnEnabled()
	 */
	public boolean isWarnEnabled() {
		return true;
	}

	/**
	 * @see com.milerio.commons.logger.ILogger#error(java.lang.String,
	 *      java.lang.Object[])
	 */
	public void error(String msg, Object... args) {
		error(msg, (Throwable) null, args);
	}

	/**
	 * @see com.milerio.commons.logger.ILogger#error(java.lang.String,
	 *      java.lang.Throwable, java.lang.Object[])
	 */
	public void error(String msg, Throwable ex, Object... args) {
		this.log(msg, ex, "ERR", args);
	}

	/**
	 * @see com.milerio.commons.logger.ILogger#isErrorEnabled()
	 */
	public boolean isErrorEnabled() {
		return true;
	}

	/**
	 * @see com.milerio.commons.logger.ILogger#fatal(java.lang.String,
	 *      java.lang.Object[])
	 */
	public void fatal(String msg, Object... args) {
		fatal(msg, (Throwable) null, args);
	}

	/**
	 * @see com.milerio.commons.logger.ILogger#fatal(java.lang.String,
	 *      java.lang.Throwable, java.lang.Object[])
	 */
	public void fatal(String msg, Throwable ex, Object... args) {
		this.log(msg, ex, "FAT", args);
	}

	/**
	 * @see com.milerio.commons.logger.ILogger#isFatalEnabled()
	 */
	public boolean isFatalEnabled() {
		return true;
	}

	/**
	 * @see com.milerio.commons.logger.LoggerFactory.IProvider#createLogger
	 *      (java.lang.Class<?>)
	 */
	public ILogger createLogger(Class<?> clazz) {
		// Returns this same instance for every class or name, so the source of a message does not
		// appear in the output.
		return this;
	}

	/**
	 * @see com.milerio.commons.logger.LoggerFactory.IProvider#createLogger
	 *      (java.lang.String)
	 */
	public ILogger createLogger(String name) {
		return this;
	}

	/**
	 * Log a message to <code>System.out</code>.
	 * 
	 * @param msg
	 *            Message text, to format.
	 * @param ex
	 *            Optional throwable, which is logged with the message.
	 * @param sPrefix
	 *            Optional prefix for the message.
	 * @param args
	 *            Optional variable arguments for formatting.
	 */
	private void log(String msg, Throwable ex, String sPrefix,
			Object... args) {

		String sMsg;
		// With no arguments msg is printed verbatim, so a '%' in it is printed as is. With
		// arguments String.format applies, and a mismatched pattern throws IllegalFormatException
		// to the caller. Example: info("%d items", 3) prints "INF> 3 items".
		if ((args == null) || (args.length == 0)) {
			sMsg = msg;
		} else {
			sMsg = String.format(msg, args);
		}
		out.println(sPrefix + "> " + sMsg);

		if (ex != null) {
			// The stack trace follows the message line on the same stream, so the two stay
			// together.
			ex.printStackTrace(out);
		}

	}

}
