/*
 * Creates AndroidLogger instances tagged with a class's simple name or a given name, all reading
 * and writing this factory's single level field.
 */
package com.milerio.android.logger;

import com.milerio.commons.logger.ILogger;
import com.milerio.commons.logger.LoggerFactory;

public class AndroidLoggerFactory implements LoggerFactory.IProvider
{
	//  0 = trace, 1 = debug, 2 = info, 3 = warn, 4 = error, 5 = fatal
	public short level=0;

	@Override
	public ILogger createLogger(Class<?> clazz)
	{
		return new AndroidLogger(this,clazz.getSimpleName());
	}

	@Override
	public ILogger createLogger(String name)
	{
		return new AndroidLogger(this,name);
	}
}
