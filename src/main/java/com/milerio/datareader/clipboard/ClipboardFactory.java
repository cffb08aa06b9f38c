package com.milerio.datareader.clipboard;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;

import com.milerio.datareader.DatasourceException;

/**
 * Abstract factory, helps deciding the best clipboard implementation to use
 * depending on the underlying SDK version
 * 
 */
@SuppressLint("NewApi")
public abstract class ClipboardFactory {

	/**
	 * Facade of the underlying {@link ClipboardManager}
	 */
	public interface ClipboardHelper {

		/**
		 * @see InputStream#read(byte[], int, int) for parameters description
		 */
		int read(byte[] buff, int offset, int len) throws DatasourceException;

		boolean write(byte[] buff, int offset, int len) throws DatasourceException;
	}

	/**
	 * Factory's singleton
	 */
	public static ClipboardFactory INSTANCE;
	static {
		try {
			// HONEYCOMB is API 11, the first level with android.content.ClipboardManager and
			// ClipData. Older devices get the text-only API 1 factory.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				INSTANCE = new ClipboardFactoryV11();
			} else {
				INSTANCE = new ClipboardFactoryV1();
			}
		} catch (Throwable ex) {
			// Any error while loading or creating the API 11 class falls back to the API 1
			// factory, so INSTANCE is set whenever that fallback can be built.
			INSTANCE = new ClipboardFactoryV1();
		}
	}

	/**
	 * Factory method
	 * 
	 * @param context
	 *            the application context
	 * @param displayName
	 *            the display name of the clipboard
	 * @return a new {@link ClipboardHelper} instance
	 */
	public abstract ClipboardFactory.ClipboardHelper createInstance(Context context, String displayName);
}
