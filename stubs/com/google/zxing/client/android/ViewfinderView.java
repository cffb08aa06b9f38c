/*
 * Stand-in for the ZXing Barcode Scanner app's ViewfinderView (not published as a library): a view
 * laid over the camera preview that dims the border, draws a red line across the middle and marks
 * the points the decoder reports.
 */
package com.google.zxing.client.android;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;

import com.google.zxing.ResultPoint;
import com.google.zxing.client.android.camera.CameraManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Unlike ZXing's ViewfinderView, which dims around the rectangle CameraManager computes and blinks
 * its red line, this stub dims a fixed border of an eighth of the shorter side, draws a steady
 * line and scales the points to the whole view.
 */
public final class ViewfinderView extends View {

	private static final int MASK_COLOR = 0x60000000;
	private static final int LINE_COLOR = 0xFFFF0000;
	private static final int POINT_COLOR = 0xC0FFFF00;
	private static final int MAX_POINTS = 20;

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final List<ResultPoint> points = new ArrayList<ResultPoint>();
	private CameraManager cameraManager;

	public ViewfinderView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setCameraManager(CameraManager cameraManager) {
		this.cameraManager = cameraManager;
	}

	public void addPossibleResultPoint(ResultPoint point) {
		synchronized (points) {
			points.add(point);
			if (points.size() > MAX_POINTS) {
				points.remove(0);
			}
		}
		postInvalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int width = getWidth();
		int height = getHeight();
		int border = Math.min(width, height) / 8;

		paint.setColor(MASK_COLOR);
		canvas.drawRect(0, 0, width, border, paint);
		canvas.drawRect(0, height - border, width, height, paint);
		canvas.drawRect(0, border, border, height - border, paint);
		canvas.drawRect(width - border, border, width, height - border, paint);

		paint.setColor(LINE_COLOR);
		canvas.drawRect(border, height / 2 - 1, width - border, height / 2 + 2, paint);

		Point frame = cameraManager == null ? null : cameraManager.getFrameSize();
		if (frame != null && frame.x > 0 && frame.y > 0) {
			paint.setColor(POINT_COLOR);
			float scaleX = width / (float) frame.x;
			float scaleY = height / (float) frame.y;
			synchronized (points) {
				for (ResultPoint p : points) {
					canvas.drawCircle(p.getX() * scaleX, p.getY() * scaleY, 6.0f, paint);
				}
			}
		}
	}
}
