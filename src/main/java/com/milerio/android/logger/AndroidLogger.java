/*
 * Forwards ILogger calls to android.util.Log under a fixed tag, filtering on the level field of
 * the factory that created the logger. Levels run from 0 (trace) to 5 (fatal), and a call is
 * written only when the factory level is at or below the call's own level. Because the level lives
 * in the shared factory, every logger from one factory filters alike. The same rule answers each
 * isXxxEnabled query, so callers can skip building costly messages.
 */
package com.milerio.android.logger;

import android.util.Log;

import com.milerio.commons.logger.ILogger;

public class AndroidLogger implements ILogger
{
	private String					taskLog;
	private AndroidLoggerFactory	provider;

	protected AndroidLogger(AndroidLoggerFactory provider,String taskLog)
	{
		this.taskLog = taskLog;
		this.provider = provider;
	}

	@Override
	public void debug(String msg,Object... args)
	{
		if(this.provider.level<=1)
		{			
			// String.format runs only when arguments are given, so a message with no arguments is
			// logged verbatim even if it contains '%'.
			Log.d(this.taskLog,(args.length!=0) ? String.format(msg,args) : msg);
		}
	}

	@Override
	public void debug(String msg,Throwable ex,Object... args)
	{
		if(this.provider.level<=1)
		{			
			Log.d(this.taskLog,(args.length!=0) ? String.format(msg,args) : msg,ex);
		}
	}

	@Override
	public boolean isDebugEnabled()
	{		
		return this.provider.level<=1;
	}

	@Override
	public void info(String msg,Object... args)
	{
		if(this.provider.level<=2)
		{			
			Log.i(this.taskLog,(args.length!=0) ? String.format(msg,args) : msg);
		}
	}

	@Override
	public void info(String msg,Throwable ex,Object... args)
	{
		if(this.provider.level<=2)
		{			
			Log.i(this.taskLog,(args.length!=0) ? String.format(msg,args) : msg,ex);
		}
	}

	@Override
	public boolean isInfoEnabled()
	{
		return this.provider.level<=2;
	}

	@Override
	public void error(String msg,Object... args)
	{
		if(this.provider.level<=4)
		{
			Log.e(this.taskLog,(args.length!=0) ? String.format(msg,args) : msg);
		}
	}

	@Override
	public void error(String msg,Throwable ex,Object... args)
	{
		if(this.provider.level<=4)
		{
			Log.e(this.taskLog,(args.length!=0) ? String.format(msg,args) : msg,ex);
		}
	}

	@Override
	public boolean isErrorEnabled()
	{
		return this.provider.level<=4;
	}

	@Override
	public void fatal(String msg,Object... args)
	{
		if(this.provider.level<=5)
		{			
			// Fatal messages have no own Log priority and are written at error priority.
			Log.e(this.taskLog,(args.length!=0) ? String.format(msg,args) : msg);
		}
	}

	@Override
	public void fatal(String msg,Throwable ex,Object... args)
	{
		if(this.provider.level<=5)
		{
			Log.e(this.taskLog,(args.length!=0) ? String.format(msg,args) : msg,ex);
		}
	}

	@Override
	public boolean isFatalEnabled()
	{
		return this.provider.level<=5;
	}

	@Override
	public void trace(String msg,Object... args)
	{
		// Trace needs level 0, the lowest, so it is written only when everything is enabled.
		if(this.provider.level<=0)
		{
			Log.v(this.taskLog,(args.length!=0) ? String.format(msg,args) : msg);
		}
	}

	@Override
	public void trace(String msg,Throwable ex,Object... args)
	{
		if(this.provider.level<=0)
		{
			Log.v(this.taskLog,(args.length!=0) ? String.format(msg,args) : msg,ex);
		}
	}

	@Override
	public boolean isTraceEnabled()
	{
		return this.provider.level<=0;
	}

	@Override
	public void warn(String msg,Object... args)
	{
		if(this.provider.level<=3)
		{			
			Log.w(this.taskLog,(args.length!=0) ? String.format(msg,args) : msg);
		}
	}

	@Override
	public void warn(String msg,Throwable ex,Object... args)
	{
		if(this.provider.level<=3)
		{
			Log.w(this.taskLog,(args.length!=0) ? String.format(msg,args) : msg,ex);
		}
	}
	
	@Override
	public boolean isWarnEnabled()
	{
		return this.provider.level<=3;
	}

	@Override
	public void setLevel(short level)
	{
		// This writes the factory's field, so it changes the level of all loggers sharing that
		// factory, not just this one.
		this.provider.level = level;
	}
}
