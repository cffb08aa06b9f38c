/*
 * Wraps the legacy text clipboard as a write-only helper: each write decodes the byte range with
 * the platform default charset and replaces the clipboard text, while read always throws a
 * DatasourceException.
 */
package com.milerio.datareader.clipboard;

import android.content.Context;
import android.text.ClipboardManager;

import com.milerio.datareader.DatasourceException;

/**
 * ClipboardFactory implementation for API 1
 * 
 */
public class ClipboardFactoryV1 extends ClipboardFactory {

	@Override
	public ClipboardFactory.ClipboardHelper createInstance(final Context context, String displayName) {
		return new ClipboardFactory.ClipboardHelper() {
			private ClipboardManager clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);

			public boolean write(byte[] buff, int offset, int len) throws DatasourceException {
				clipboardManager.setText(new String(buff, offset, len));
				return true;
			}

			public int read(byte[] buff, int offset, int len) throws DatasourceException {
				// Reading is not offered, so every read through ClipboardSource fails here.
				throw new DatasourceException(200, "Not supported");
			}
		};
	}
}
