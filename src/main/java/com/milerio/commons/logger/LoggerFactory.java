package com.milerio.commons.logger;

/**
 * LoggerFactory class find a ILogger implementation and extracts it.
 * 
 */
public class LoggerFactory {

	/**
	 * Providers are loaded by class name, so this package compiles without them. The Android one
	 * is tried only when android.util.Log can be loaded.
	 */
	private static final String CLASSNAME_ANDROID = "com.milerio.android.logger.AndroidLoggerFactory";

	private static final String CLASSNAME_JSE = "com.milerio.jse.logger.JSELoggerFactory";

	/**
	 * Created during class initialisation, so the provider is chosen once and shared by every
	 * getLogger call.
	 */
	private static LoggerFactory instance = new LoggerFactory();

	/**
	 * Provider interface. LoggerFactory will try to find provider of type
	 * <code>com.milerio.commons.logger.LoggerFactory.IProvider</code>.
	 */
	public interface IProvider {

		/**
		 * Creates a logger with a class name.
		 * 
		 * @param clazz
		 *            Class for which the logger is created
		 * @return Logger.
		 */
		public ILogger createLogger(Class<?> clazz);

		/**
		 * Creates a logger with a class name.
		 * 
		 * @param name
		 *            Class name of the logger
		 * @return Logger.
		 */
		public ILogger createLogger(String name);

	}

	private IProvider provider;

	private LoggerFactory() {

		String providerClassName = CLASSNAME_JSE;

		// check for Android
		if (this.getClassByName("android.util.Log") != null) {
			providerClassName = CLASSNAME_ANDROID;
		}

		// try to find provider of correct type
		this.provider = this.createLoggerFactoryProvider(providerClassName);

		// create default provider
		if (this.provider == null) {
			this.provider = new SimpleLogger();
		}

	}

	private IProvider createLoggerFactoryProvider(String className) {
		IProvider provider;
		try {
			provider = (IProvider) Class
					.forName(className).newInstance();
		} catch (Throwable ex) {
			// Also reached when the class exists but does not implement IProvider, since the
			// ClassCastException is caught too. The trace goes to System.err.
			ex.printStackTrace();
			provider = null;
		}
		return provider;
	}

	private Class<?> getClassByName(String name) {
		Class c = null;
		try {
			c = Class.forName(name);
		} catch (Throwable e) {
		}
		return c;
	}

	/**
	 * Create a new logger from a class.
	 * 
	 * @param clazz
	 *            Class for which the logger is created
	 * @return Logger.
	 */
	public static ILogger getLogger(Class<?> clazz) {
		return instance.provider.createLogger(clazz);
	}

	/**
	 * Create a new logger with a name.
	 * 
	 * @param name
	 *            Name of the logger
	 * @return Logger.
	 */
	public static ILogger getLogger(String name) {
		return instance.provider.createLogger(name);
	}

}
