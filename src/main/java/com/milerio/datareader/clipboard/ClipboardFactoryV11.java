/*
 * Wraps the ClipData-based clipboard as a write-only helper: each write decodes the byte range
 * into a plain-text clip labelled with the display name and sets it as the primary clip, while
 * read always throws.
 */
package com.milerio.datareader.clipboard;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import com.milerio.datareader.DatasourceException;

/**
 * ClipboardFactory implementation for API 11
 * 
 */
@SuppressLint("NewApi")
public class ClipboardFactoryV11 extends ClipboardFactory {

	@Override
	public ClipboardFactory.ClipboardHelper createInstance(final Context context, final String displayName) {
		return new ClipboardFactory.ClipboardHelper() {
			private ClipboardManager clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);

			public boolean write(byte[] buff, int offset, int len) throws DatasourceException {
				// If the clipboard service lookup returned null, write reports false instead of
				// throwing.
				if (clipboardManager == null) {
					return false;
				}
				// displayName becomes the clip's label; the bytes are decoded with the platform
				// default charset.
				ClipData clip = ClipData.newPlainText(displayName, new String(buff, offset, len));
				clipboardManager.setPrimaryClip(clip);
				return true;
			}

			public int read(byte[] buff, int offset, int len) throws DatasourceException {
				throw new DatasourceException(200, "Not supported");
			}
		};
	}
}
