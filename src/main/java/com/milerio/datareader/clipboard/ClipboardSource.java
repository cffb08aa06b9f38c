/*
 * Exposes the system clipboard as a write-only Datasource: the constructor asks the factory
 * singleton for a helper, and each read or write is forwarded to that helper. The connection
 * methods do nothing, so callers can write without opening a connection first.
 */
package com.milerio.datareader.clipboard;

import android.annotation.SuppressLint;
import android.content.Context;

import com.milerio.datareader.Datasource;
import com.milerio.datareader.DatasourceException;

/**
 * Datasource implementation
 * 
 */
@SuppressLint("NewApi")
public class ClipboardSource implements Datasource, Datasource.Info {

	public static final String TYPE = "CLIPBOARD";

	private ClipboardFactory.ClipboardHelper clipboard;
	private String name;

	public ClipboardSource(Context context, String name) {
		// ClipboardFactory.INSTANCE is set in a static initializer to the V11 or V1 factory
		// depending on the SDK version.
		clipboard = ClipboardFactory.INSTANCE.createInstance(context, name);
		this.name = name;
	}

	@Override
	public Datasource.Info getInfo() {
		return this;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getType() {
		return TYPE;
	}

	@Override
	public int getStatus() {
		// Reports 210 whenever a helper was created, even when the helper found no clipboard
		// service.
		return clipboard != null ? 210 : 0;
	}

	@Override
	public void dispose() {
		// Nothing to dispose
	}

	@Override
	public void openConnection() throws DatasourceException {
		// Nothing to do
	}

	@Override
	public void closeConnection() throws DatasourceException {
		// Nothing to do
	}

	@Override
	public boolean isConnected() {
		// Always connected
		return true;
	}

	@Override
	public int read(byte[] buff, int offset, int len) throws DatasourceException {
		return clipboard.read(buff, offset, len);
	}

	@Override
	public void write(byte[] buff, int offset, int len) throws DatasourceException {
		// The helper's boolean result is dropped, so a V11 write that finds no clipboard service
		// still returns normally.
		clipboard.write(buff, offset, len);
	}
}
