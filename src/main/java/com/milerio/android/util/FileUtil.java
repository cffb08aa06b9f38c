package com.milerio.android.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import com.milerio.android.TApplication;
import com.milerio.android.commons.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * Class to handle files
 */
public class FileUtil 
{
	/*
	 * Constants
	 */
	
	/** The Google Play site to download the file exlporer */
	private static final String URL_APP_FILEMANAGER = "https://play.google.com/store/apps/details?id=com.rhmsoft.fm&hl=en";
	/** The Samsung file exlporer */
	private static final String ACTION_SAMSUNG_PICKDATA = "com.sec.android.app.myfiles.PICK_DATA";
	
	/*
	 * Static
	 */
	
	private static class ExternalStorage
	{
		private String m_sDirRoot;
		private String m_sDirDownload;
		
		private static ExternalStorage s_externalStorage;
		
		private ExternalStorage()
		{
			m_sDirRoot = Environment.getExternalStorageDirectory()
					.getAbsolutePath();
			m_sDirDownload = m_sDirRoot + "/Download";
		}
		
		File getDownloadFile(String fileName)
		{
			return new File(m_sDirDownload, fileName);
		}

		File getFile(String fileName)
		{
			return new File(m_sDirRoot, fileName);
		}
		
		@SuppressLint("NewApi")
		static ExternalStorage getExternalStrorage()
		{
			if (s_externalStorage == null)
			{
				try
				{
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO)
						s_externalStorage = new ExternalStorage();
					else
						s_externalStorage = new ExternalStorageV8();
				}
				catch (Throwable e)
				{
					// Fallback...
					s_externalStorage = new ExternalStorage();
				}
			}
			return s_externalStorage;
		}
	}
	
	@SuppressLint("NewApi")
	private static class ExternalStorageV8 extends ExternalStorage
	{
		private ExternalStorageV8()
		{
			File dir = Environment
					.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
			if (dir.exists() && !dir.getAbsolutePath().equals(super.m_sDirDownload))
				super.m_sDirDownload = dir.getAbsolutePath();
		}
	}
	
	/*
	 * Public helper methods
	 */
	
	/** 
	 * Copy the file fileSrc to fileDes
	 */
	public static void copyFile(File fileSrc, File fileDest) throws IOException
	{
		InputStream is = null;
		OutputStream os = null;
		try
		{
			byte[] buffer = new byte[1024];
			is = new FileInputStream(fileSrc);
			os = new FileOutputStream(fileDest);
			while (true)
			{
				final int nLen = is.read(buffer);
				if (nLen <= 0)
					break;
				os.write(buffer, 0, nLen);
			}
		}
		finally
		{
			// Close in, out
			if (is != null)
			{
				try
				{
					is.close();
				}
				catch (IOException e)
				{ /* Dont handle this error */
				}
			}
			if (os != null)
			{
				try
				{
					os.close();
				}
				catch (IOException e)
				{ /* Dont handle this error */
				}
			}
		}
	}
	
	/** 
	 * Copy the file sFileSrc to sFileDest
	 */
	public static void copyFile(String sFileSrc, String sFileDest) throws IOException
	{
		copyFile(new File(sFileSrc), new File(sFileDest));
	}

	/**
	 * Copies a file in the "Download" folder to an internal file (APP folder).
	 */
	public static void copyFromDownloadToInternal(Context ctx, String sFileName) throws IOException
	{
		copyFile(FileUtil.getDownloadFile(sFileName), FileUtil.getInternalFile(ctx, sFileName));
	}

	/**
	 * Copies a internal file (APP folder) to a file in the "Download" folder.
	 */
	public static void copyFromInternalToDownload(Context ctx, String sFileName) throws IOException
	{
		copyFile(FileUtil.getInternalFile(ctx, sFileName), FileUtil.getDownloadFile(sFileName));
	}

	/**
	 * Move the File fileSrc to fileDest
	 * Will try to use method fileSrc.rename first. If does'nt work will use copyFile.
	 */
	public static void moveFile(File fileSrc, File fileDest) throws IOException
	{
		if (!fileSrc.renameTo(fileDest))
		{
			// If rename does'nt work, copy file
			copyFile(fileSrc, fileDest);
			if (!fileSrc.delete())
			{
				// If cannot remove the source, remove the dest
				fileDest.delete();
				throw new IOException("Cannot remove the file '" + fileSrc.getAbsolutePath() + "'");
			}
		}
	}

	/** 
	 * Move the file sFileSrc to sFileDes
	 * Will try to use method fileSrc.rename first. If does'nt work will use copyFile.
	 */
	public static void moveFile(String sFileSrc, String sFileDest) throws IOException
	{
		moveFile(new File(sFileSrc), new File(sFileDest));
	}
	

	/** Creates a path */
	public static void createPath(String sFileName, boolean bCreateFile) throws IOException
	{
		File file = new File(sFileName);
		
		File fDir = file.getParentFile();
		if (fDir != null)
		{
			// Create directory structure if needed
			fDir.mkdirs();
			if (!fDir.isDirectory())
				throw new IOException("Cannot create directory '" + fDir.getAbsolutePath() + "'.");
		}

		if (bCreateFile)
		{
			// Creating file
			if (!file.createNewFile() && !file.isFile())
				throw new IOException("Cannot create file '" + file.getAbsolutePath() + "'.");
		}
	}

	/** Returns a file in the download folder of the external storage */
	public static File getDownloadFile(String fileName)
	{
		return ExternalStorage.getExternalStrorage().getDownloadFile(fileName);
	}

	/** Returns a file in the root directory of the external storage */
	public static File getExternalFile(String fileName)
	{
		return ExternalStorage.getExternalStrorage().getFile(fileName);
	}
	
	/** Returns a file in the private directory of this APP */
	public static File getInternalFile(Context ctx, String sFileName)
	{
		return new File(ctx.getFilesDir(), sFileName);
	}

	/** Returns the APP folder (external folder: productFolderName).
	 * OBS: Creates the folder if does not exists. */
	public static File getApplicationFolder(TApplication app)  throws IOException
    {
		File fDir = ExternalStorage.getExternalStrorage().getFile(app.getProductFolderName());
    	fDir.mkdirs();
    	if (!fDir.isDirectory())
    	{
    		throw new IOException(app.getString(R.string.commons_message_fileutil_cannot_create_dir, app.getProductFolderName()));
    	}
    	return fDir;
    }

	/** Returns a file in the APP folder (external folder: productFolderName).
	 * @see #getApplicationFolder(TApplication)
	 */
	public static File getApplicationFolderFile(TApplication app, String sFile)  throws IOException
	{
		File fDir = getApplicationFolder(app);
		return new File(fDir, sFile);
    }

	/**
	 * Return the path of a specified Uri object.
	 *
	 * @param context
	 * @param uri
	 * The Uri object
	 */
	public static String getPathFromUri(Context context, Uri uri)
	{
		// Get the scheme
		String sScheme = null;
		if (uri != null)
			sScheme = uri.getScheme();
		String sPath = null;
		if (sScheme != null)
		{
			if (sScheme.equalsIgnoreCase("content"))
			{
				try
				{
					String sColName = MediaStore.Images.Media.DATA;
					Cursor cursor = context.getContentResolver().query(uri, new String[] { sColName },
							null, null, null);
					if (cursor != null)
					{
						try
						{
							// Returns the position of the data column
							int column_index = cursor.getColumnIndexOrThrow(sColName);
							
							if(cursor.moveToFirst()) 
								sPath =  cursor.getString(column_index);
						}
						finally
						{
							// Close cursor
							cursor.close();
						}
					}
				}
				catch (Exception e)
				{
					// Ignore exception
				}
			}
			else if (sScheme.equalsIgnoreCase("file"))
				sPath = uri.getPath();
			else
			{
				sPath = uri.getPath();
				if (sPath == null)
					sPath = uri.toString();
			}
		}
		return sPath;
	}


	/** Gets the path of the parent folder. If it is a folder and bUseAlwaysParent is false,
	 * returns the directory itself.
	 */
	public static File getPathFromFile(File file, boolean bUseAlwaysParent)
	{
		File filePath = null;
		if (file != null)
	    {
	    	if (!bUseAlwaysParent && file.isDirectory())
	    		filePath = file;
	    	else
	        	// get the parent
	    		filePath = file.getParentFile();
	    }
		return filePath;
	}

	/** Gets the path of the parent folder. If it is a folder and bUseAlwaysParent is false,
	 * returns the directory itself.
	 */
	public static String getPathFromFileName(String sFileName, boolean bUseAlwaysParent)
    {
		String sFileNameResult = null;
		if (sFileName != null && !sFileName.isEmpty())
	    {
			File file = new File(sFileName);
	    	final File filePath;
	    	if (!bUseAlwaysParent && file.isDirectory())
	    		filePath = file;
	    	else
	        	// get the parent
	    		filePath = file.getParentFile();
	    	if (filePath != null)
	    		sFileNameResult = filePath.getAbsolutePath();
	    }
        return sFileNameResult; 
    }

	/** Get the mime extension for the media type */
	public static String getExtensionForMimeType(String sMimeType)
	{
		String sExtension = null;
		if (sMimeType != null)
		{
			MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
			String sExt = mimeTypeMap.getExtensionFromMimeType(sMimeType);
			if (sExt != null)
				sExtension = "." + sExt;
		}
		return sExtension;
	}

	/** 
	 * Add the mime extension to the file name.
	 * If the filename already terminates with the correct extension, does nothing.
	 * 
	 * @param sFileName the file name
	 * 
	 * @param sMimeType the mime type
	 */
	public static String addExtensionForMimeType(String sFileName, String sMimeType)
	{
		String sFileResult = sFileName;
		String sExtension = null;
		if (sMimeType != null)
		{
			MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
			sExtension = mimeTypeMap.getExtensionFromMimeType(sMimeType);
		}
		if (sExtension != null && !sFileResult.endsWith(sExtension))
			sFileResult = sFileResult + "." + sExtension;
		return sFileResult;
	}

	/*
	 * Function to open a file manager app
	 */

	/**
	 * Opens a file manager application using {@link Intent}
	 * android.intent.action.GET_CONTENT
	 * If no file manager is installed on the device a dialog-box will be shown.
	 * In the dialog-box the user will be asked if he want to install "File Explorer".
	 * 
	 * @see Intent#ACTION_GET_CONTENT
	 */
	public static void openFileManagerApp(final Activity activity, int nRequestCode)
	{
		// Start file-manager app
		try
		{
			// Try Samsung File Manager
			Intent intent = createFileManagerIntent_Samsung(activity);
			if (intent == null)
				intent = createFileManagerIntent(activity);
			if (intent == null)
				throw new ActivityNotFoundException();
			// Start file manager activity
			activity.startActivityForResult(intent, nRequestCode);
		}
		catch (ActivityNotFoundException e)
		{
			// Asks the user if he wants to install file explorer
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);

			alertDialogBuilder.setTitle(R.string.commons_preferences_import_preferences_no_file_explorer_dialog_title);

			// set dialog message
			alertDialogBuilder.setMessage(R.string.commons_preferences_import_preferences_no_file_explorer_dialog_message)
					.setPositiveButton(R.string.commons_preferences_import_preferences_no_file_explorer_dialog_yes,
							new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int id)
						{
							// If yes, it will go to the Google Play page and download
							// the application File Explorer
							Intent i = new Intent(Intent.ACTION_VIEW);
							i.setData(Uri.parse(URL_APP_FILEMANAGER));
							activity.startActivity(i);
						}
					}).setNegativeButton(R.string.commons_preferences_import_preferences_no_file_explorer_dialog_no,
							new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int id)
						{
							// If no, just close alert-dialog box
							dialog.cancel();
						}
					});
			// create alert dialog
			AlertDialog alertDialog = alertDialogBuilder.create();
			// show it
			alertDialog.show();

		}
	}
	
	/** Creates an intent for the Samsung file manager */
	private static Intent createFileManagerIntent_Samsung(Activity activity)
	{
		Intent intentResult = null;
		Intent intent = new Intent(ACTION_SAMSUNG_PICKDATA);
		intent.putExtra("CONTENT_TYPE", "*/*");
		List<ResolveInfo> lst = activity.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		if (lst.size() > 0)
			intentResult = intent;
		return intentResult;
	}

	/** Creates an intent for a standard file manager */
	private static Intent createFileManagerIntent(Activity activity)
	{
		Intent intentResult = null;
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("file/*");
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		
		List<ResolveInfo> lst = activity.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		if (lst.size() > 0)
			intentResult = intent;
		return intentResult;
	}
}
