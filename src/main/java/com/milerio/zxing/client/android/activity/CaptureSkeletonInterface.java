package com.milerio.zxing.client.android.activity;

import android.graphics.Bitmap;
import android.view.SurfaceView;

import com.google.zxing.Result;
import com.google.zxing.client.android.ViewfinderView;

/**
 * This interface allow to use the ZXing camera functions.
 *
 * @see CaptureSkeletonDelegate
 */
public interface CaptureSkeletonInterface {
    /**
     * This method is called from the {@link CaptureSkeletonDelegate}, to request the {@link ViewfinderView} associated
     * to the call-back.
     *
     * @return The associated {@link ViewfinderView}.
     */
    ViewfinderView findViewfinderView();

    /**
     * This method is called from the {@link CaptureSkeletonDelegate}, to request the {@link SurfaceView} associated to
     * the call-back. This surface will be used to simulate the digital viewfinder.
     *
     * @return The associated {@link SurfaceView}.
     * @see ViewfinderView.
     */
    SurfaceView findSurfaceView();

    /**
     * Called when the scanner has been restarted.
     */
    void onScannerRestarted();

    /**
     * Called when the scanner has read a barcode.
     *
     * @param rawResult
     *            The barcode result.
     * @param barcode
     *            The associated barcode as bitmap. Maybe a cropped icon of the origin, depending of the image source.
     */
    void onScannerRead(Result rawResult, Bitmap barcode);
}
