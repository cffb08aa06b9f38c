package com.milerio.android.util;

import android.content.Context;

import com.milerio.android.TApplication;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Helper methods for accessing assets.
 *
 */
@SuppressWarnings( "nls" )
public class AssetUtil
{
	// Get base URL for all assets
	public static String getBaseDirectory()
	{
		return "file:///android_asset/"; //$NON-NLS-1$
	}

	// Returns whether an asset exists
	public static boolean assetExists( Context context, String relPath )
	{
		boolean bAssetOk = false;
		try
		{
			// Opening the asset is the existence test. The stream is closed right away, and any
			// IOException counts as not existing.
			InputStream stream = context.getAssets().open( relPath );
			// Exists
			stream.close();
			bAssetOk = true;
		}
		catch ( IOException e )
		{
			// Not found or cannot be read
		}
		return bAssetOk;
	}

	public static String getRelativeHtmlDirectoryFor( Context context, String sFile )
	{
		return getRelativeDirectoryFor( context, "html", sFile ); //$NON-NLS-1$
	}

	// Returns the first directory (localized, generic, English) containing the file, else the generic one
	public static String getRelativeDirectoryFor( Context context, String type, String sFile )
	{
		List<String> relPaths = new ArrayList<String>();

		String sLanguage = TApplication.getLanguageCode();
		// Candidates are checked in this order: localized, generic, English. For type "html" and
		// language "de" that is "html-de/", "html/", then "html-en/".
		relPaths.add( type + "-" + sLanguage + "/" );
		relPaths.add( type + "/" );
		relPaths.add( type + "-en/" );

		for ( String s : relPaths )
		{
			if ( assetExists( context, s + sFile ) )
			{
				return s;
			}
		}

		// If no candidate holds the file, the generic directory is returned anyway.
		return type + "/";
	}

}
