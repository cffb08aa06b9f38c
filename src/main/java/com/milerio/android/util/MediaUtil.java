package com.milerio.android.util;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import com.milerio.android.TApplication;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Class to handle media files (e.g. camera access)
 */
public class MediaUtil
{
	/**
	 * Constants
	 */

	/** Media type: image */
	public static final int MEDIA_TYPE_IMAGE = 1;
	/** Media type: video */
	public static final int MEDIA_TYPE_VIDEO = 2;

	/*
	 * Internal classes
	 */

	/** Class for the MediaScanner */
	private static class MediaScannerNotifier implements MediaScannerConnection.MediaScannerConnectionClient
	{
		private MediaScannerConnection mConnection;
		private String mPath;
		private String mMimeType;

		public MediaScannerNotifier(Context context, String path, String mimeType)
		{
			mPath = path;
			mMimeType = mimeType;
			mConnection = new MediaScannerConnection(context, this);
			mConnection.connect();
		}

		public void onMediaScannerConnected()
		{
			mConnection.scanFile(mPath, mMimeType);
		}

		public void onScanCompleted(String path, Uri uri)
		{
			mConnection.disconnect();
		}
	}

	/*
	 * Static helper methods
	 */
	
	/**
	 * Create a file Uri for saving an image or video
	 */
	public static Uri getOutputMediaFileUri(int type, String storageDir) throws IOException
	{
		return Uri.fromFile(getOutputMediaFile(type, storageDir));
	}

 /**
   * Create a File for saving an image or video
   */
	@SuppressLint("NewApi")
	public static File getOutputMediaFile(int type, String storageDir) throws IOException
	{
		// To be safe, you should check that the SDCard is mounted
		// using Environment.getExternalStorageState() before doing this.

		// Try external storage - Test for SDK version
		File mediaStorageDir;
		if (android.os.Build.VERSION.SDK_INT < 8)
			mediaStorageDir = new File(Environment.getExternalStorageDirectory(), storageDir);
		else
			mediaStorageDir = new File(
							Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
							storageDir);

		// Create the storage directory if it does not exist
		if (!mediaStorageDir.exists() && !mediaStorageDir.mkdirs())
			throw new IOException("failed to create directory '" + mediaStorageDir.getPath() + "'");

		// Create a media file name
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
		
		File mediaFile;
		if (type == MEDIA_TYPE_IMAGE)
			mediaFile = new File(mediaStorageDir.getPath() + File.separator + "IMG_"+ timeStamp + ".jpg");
		else if (type == MEDIA_TYPE_VIDEO)
			mediaFile = new File(mediaStorageDir.getPath() + File.separator + "VID_" + timeStamp + ".mp4");
		else
			mediaFile = null;
		return mediaFile;
	}
	
	/** Add an image (photo) to the media library */
	public static void addImageToMediaLibrary(Context context, Uri imageUri)
	{
		// Tell the media scanner about the new file so that it is immediately available to the user.
		Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		mediaScanIntent.setData(imageUri);
		context.sendBroadcast(mediaScanIntent);
	}

	/** Adds an image (photo) to the media library.
	 * @return The URI to the image library 
	 */
	public static Uri addImageToMediaLibrary_getUri(Context context, Uri imageUri)
	{
		// Save the file path of the image in a ContentValues map.  
		String filePath = imageUri.getPath();
		final int NUM = 1;
	  ContentValues content = new ContentValues(NUM);
	  content.put(MediaStore.Images.Media.DATA, filePath);
	  Uri contentUri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, content);
	  
	  // Add image to library
	  addImageToMediaLibrary(context, imageUri);

	  return contentUri;
	}

	/** Get the image content Uri from a image file.
	 * If the uri does not exists in the library, the uri will be added. Then returns the content Uri as saved in the 
	 * library.
	 */
	public static Uri getImageContentUri(Context context, Uri imageFileUri)
	{
	  String filePath = imageFileUri.getPath();
	  Cursor cursor = context.getContentResolver().query(
	  		MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
	  		new String[] { MediaStore.Images.Media._ID },
	          MediaStore.Images.Media.DATA + "=? ",
	          new String[] { filePath }, null);
	  final Uri contentUri;
	  if (cursor != null && cursor.moveToFirst())
	  {
	    int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
	    contentUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "" + id);
	    cursor.close();
	  }
	  else
	  {
	    if (cursor != null)
	      cursor.close();
	    contentUri = addImageToMediaLibrary_getUri(context, imageFileUri);
	  }
	  return contentUri;
	}

	/** Get the image thumbnail as bitmap */
	@SuppressLint("NewApi")
	public static Bitmap getImageThumbnail(Context context, Uri imageUri, boolean largeThumbnail)
	{
		if (imageUri == null || android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.ECLAIR)
			return null;
	 
	  Bitmap clThumbnail = null;
	  if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.KITKAT)
	  {
	  	// API level smaller than 19: Using MediaStore.Images.Thumbnails
	  	long imageId = 0L;
	  	Cursor cursor = null;
	  	try
	  	{
	  		// Try querying the media to gather all required uris
	  		String[] proj = { MediaStore.Images.Media._ID };
	  		cursor = context.getContentResolver().query(imageUri, proj, null, null, null);
	  		if (cursor != null)
	  		{
	  			int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
	  			if (cursor.moveToFirst())
	  			imageId = cursor.getLong(column_index);
	  		}
	  	}
	  	finally
	  	{
	  		if (cursor != null)
	  			cursor.close();
	  	}
	    if (imageId != 0)
	    {
	    	int nKind = largeThumbnail ? MediaStore.Images.Thumbnails.MINI_KIND : MediaStore.Images.Thumbnails.MICRO_KIND;
	    	clThumbnail = MediaStore.Images.Thumbnails.getThumbnail(context.getContentResolver(),
	    			imageId, nKind, null);
	    }
	  }
	  // KitKat or higher API level 19
	  else
	  {
	  	// Select a thumbnail size
	  	final Point ptSize;
	  	if (largeThumbnail)
	  		ptSize = new Point(512, 384);
	  	else
	  		ptSize = new Point(96, 96);
	  	try
	  	{
	  		clThumbnail = DocumentsContract.getDocumentThumbnail(context.getContentResolver(),
		  			imageUri, ptSize, null);
	  	}
	  	catch (Throwable ex)
	  	{
	  		TApplication.error("Error while getting document thumbnail", ex);
	  	}
	  }
	  return clThumbnail;
	}
	
	/** Use MediaScannerConnection to scan the file */
	public static void scanFile(Context ctx, String sFileName)
	{
		MediaScannerConnection.scanFile(ctx, new String[] { sFileName }, null, null); 
    }
	
	/** Use MediaScannerConnection to scan a list of files */
	public static void scanFiles(Context ctx, String[] asFileNames)
	{
		MediaScannerConnection.scanFile(ctx, asFileNames, null, null); 
    }
}
