/*
 * Keeps a snapshot of one file's size and last-modified time in a private SharedPreferences store,
 * so that it survives across runs. The constructor opens the store, named from the package name
 * and the state id. read() loads the stored flag, size and time into fields. write() takes fresh
 * values from the file and saves them. The getters return whatever the last read() or write()
 * left. With a null context no store is opened: read() then changes nothing and write() only
 * updates the fields.
 */
package com.milerio.android.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.milerio.commons.logger.ILogger;

import java.io.File;

public class CachedFileState
{
	private static final String STATE_INIT = "init";
	private static final String STATE_SIZE = "size";
	private static final String STATE_LAST_MODIFIED = "lastModified";

	private SharedPreferences m_state;
	private File m_file;
	private ILogger m_logger = null;

	// Read
	private boolean m_bInit = false;
	private long m_lSize = 0;
	private long m_lLastModified = 0;

	public CachedFileState( Context ctx, String sStateId, File file, ILogger logger )
	{
		setLogger( logger );
		setFile( file );

		if ( ctx == null )
		{
			m_state = null;
		}
		else
		{
			// Example: package "a.b" with state id "x" gives the store "a.b.x", so each state id
			// gets its own store. The logger must be non-null here because debug is called on it.
			String sFile = ctx.getPackageName() + "." + sStateId;
			m_logger.debug( "CachedFileState: state file name='%s'", sFile );
			m_state = ctx.getSharedPreferences( sFile, Context.MODE_PRIVATE );
		}
	}

	public void read()
	{
		if ( m_state != null )
		{
			// Read data
			m_bInit = m_state.getBoolean( STATE_INIT, false );
			m_lSize = m_state.getLong( STATE_SIZE, 0 );
			m_lLastModified = m_state.getLong( STATE_LAST_MODIFIED, 0 );

			m_logger.debug( "CachedFileState.read: initialized='%b'", Boolean.valueOf( m_bInit ) );
			m_logger.debug( "CachedFileState.read: file size='%d'", Long.valueOf( m_lSize ) );
			m_logger.debug( "CachedFileState.read: last modified='%d'", Long.valueOf( m_lLastModified ) );
		}
	}

	public void write()
	{
		// The flag is set before the store check, so isInitialized() turns true even when no store
		// exists; m_file must be non-null for the next two lines.
		m_bInit = true;
		m_lSize = m_file.length();
		m_lLastModified = m_file.lastModified();

		if ( m_state != null )
		{
			Editor editor = m_state.edit();

			// Write data
			editor.putBoolean( STATE_INIT, m_bInit );
			editor.putLong( STATE_SIZE, m_lSize );
			editor.putLong( STATE_LAST_MODIFIED, m_lLastModified );
			// apply() saves asynchronously and returns no result, so a failed disk write goes
			// unreported here.
			editor.apply();

			m_logger.debug( "CachedFileState.read: initialized='%b'", Boolean.valueOf( m_bInit ) );
			m_logger.debug( "CachedFileState.read: file size='%d'", Long.valueOf( m_lSize ) );
			m_logger.debug( "CachedFileState.read: last modified='%d'", Long.valueOf( m_lLastModified ) );
		}
	}

	public boolean isInitialized()
	{
		return m_bInit;
	}

	public long getSize()
	{
		return m_lSize;
	}

	public long getLastModified()
	{
		return m_lLastModified;
	}

	public void setLogger( ILogger logger )
	{
		m_logger = logger;
	}

	public void setFile( File file )
	{
		m_file = file;
	}

}
