/*
 * Reports whether the device has any camera, a front-facing camera or a rear-facing camera. Each
 * public method chooses an implementation by API level. V21 queries CameraManager from Lollipop
 * on. V9 uses the legacy Camera class from Gingerbread up to Lollipop. Below Gingerbread the
 * method returns true without checking anything. Keeping each API's calls inside its own nested
 * class, marked with TargetApi, means the newer calls are only reached on levels that pass the
 * version check.
 */
package com.milerio.android.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Build;

public class CameraUtils
{
	@TargetApi( Build.VERSION_CODES.LOLLIPOP )
	private static class V21
	{
		@TargetApi( Build.VERSION_CODES.LOLLIPOP )
		static boolean isCameraAvailable( Context ctx )
		{
			boolean bAvailable;
			try
			{
				CameraManager manager = (CameraManager) ctx.getSystemService( Context.CAMERA_SERVICE );
				// True when at least one camera id is listed; a CameraAccessException is treated
				// as no camera.
				bAvailable = manager.getCameraIdList().length > 0;
			}
			catch ( CameraAccessException e )
			{
				bAvailable = false;
			}
			return bAvailable;
		}

		@TargetApi( Build.VERSION_CODES.LOLLIPOP )
		static boolean isFrontFacingCameraAvailable( Context ctx )
		{
			return isFeatureAvailable( ctx, CameraCharacteristics.LENS_FACING,
					Integer.valueOf( CameraCharacteristics.LENS_FACING_FRONT ) );
		}

		@TargetApi( Build.VERSION_CODES.LOLLIPOP )
		private static boolean isRearFacingCameraAvailable( Context ctx )
		{
			return isFeatureAvailable( ctx, CameraCharacteristics.LENS_FACING,
					Integer.valueOf( CameraCharacteristics.LENS_FACING_BACK ) );
		}

		// Returns whether any camera reports the given value for the given characteristic
		@TargetApi( Build.VERSION_CODES.LOLLIPOP )
		static <T> boolean isFeatureAvailable( Context ctx, CameraCharacteristics.Key<T> keyFeature, T valFeature )
		{
			boolean bAvailable = false;
			try
			{
				CameraManager manager = (CameraManager) ctx.getSystemService( Context.CAMERA_SERVICE );
				String[] asIds = manager.getCameraIdList();
				// An empty id list skips the loop and leaves false; otherwise the loop breaks on
				// the first camera whose comparison succeeds, and after a full pass without a
				// break the last result, false, stands.
				for ( String sId : asIds )
				{
					CameraCharacteristics characteristic = manager.getCameraCharacteristics( sId );
					bAvailable = characteristic.get( keyFeature ) == valFeature;
					if ( bAvailable )
					{
						break;
					}
				}
			}
			catch ( CameraAccessException e )
			{
				bAvailable = false;
			}
			return bAvailable;
		}

	}

	@TargetApi( Build.VERSION_CODES.GINGERBREAD )
	private static class V9
	{
		@TargetApi( Build.VERSION_CODES.GINGERBREAD )
		static boolean isCameraAvailable()
		{
			return Camera.getNumberOfCameras() > 0;
		}

		@TargetApi( Build.VERSION_CODES.GINGERBREAD )
		static boolean isFrontFacingCameraAvailable()
		{
			boolean bAvailable = false;
			// The !bAvailable condition ends the loop at the first front camera found; with zero
			// cameras the body never runs and false is returned.
			for ( int i = 0; !bAvailable && i < Camera.getNumberOfCameras(); i++ )
			{
				CameraInfo cameraInfo = new CameraInfo();
				Camera.getCameraInfo( i, cameraInfo );

				bAvailable = cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
			}
			return bAvailable;
		}

		@TargetApi( Build.VERSION_CODES.GINGERBREAD )
		static boolean isRearFacingCameraAvailable()
		{
			boolean bAvailable = false;
			// Same scan as the front-facing case, but it stops at the first back-facing camera.
			for ( int i = 0; !bAvailable && i < Camera.getNumberOfCameras(); i++ )
			{
				CameraInfo cameraInfo = new CameraInfo();
				Camera.getCameraInfo( i, cameraInfo );

				bAvailable = cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK;
			}
			return bAvailable;
		}
	}

	public static boolean isCameraAvailable( Context ctx )
	{
		boolean bAvailable;
		// Versions are checked from newest to oldest, so a Lollipop device never reaches the
		// legacy Camera path.
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP )
		{
			bAvailable = V21.isCameraAvailable( ctx );
		}
		else if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD )
		{
			bAvailable = V9.isCameraAvailable();
		}
		else
		{
			// The early return skips bAvailable, so devices below Gingerbread always report a
			// camera.
			return true;
		}
		return bAvailable;
	}

	public static boolean isFrontFacingCameraAvailable( Context ctx )
	{
		boolean bAvailable;
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP )
		{
			bAvailable = V21.isFrontFacingCameraAvailable( ctx );
		}
		else if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD )
		{
			bAvailable = V9.isFrontFacingCameraAvailable();
		}
		else
		{
			return true;
		}
		return bAvailable;
	}

	public static boolean isRearFacingCameraAvailable( Context ctx )
	{
		boolean bAvailable;
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP )
		{
			bAvailable = V21.isRearFacingCameraAvailable( ctx );
		}
		else if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD )
		{
			bAvailable = V9.isRearFacingCameraAvailable();
		}
		else
		{
			return true;
		}
		return bAvailable;
	}
}
