/*
 * Base activity that hands each lifecycle step to a CaptureSkeletonDelegate created with this
 * activity as both host and listener, so subclasses only provide the views and callbacks of
 * CaptureSkeletonInterface. The delegate runs after the framework on create, configuration change
 * and resume, but before it on pause and destroy, so the camera is released while the activity is
 * still fully valid.
 */
package com.milerio.zxing.client.android.activity;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;

/**
 * Activity that forwards its lifecycle to a {@link CaptureSkeletonDelegate}.
 */
public abstract class CaptureSkeletonActivity extends Activity implements CaptureSkeletonInterface {
    private CaptureSkeletonDelegate m_delegate = new CaptureSkeletonDelegate(this, this);

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        m_delegate.onCreate();
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        m_delegate.onConfigurationChanged(config);
    }

    @Override
    public void onResume() {
        super.onResume();
        m_delegate.onResume();
    }

    @Override
    public void onPause() {
        m_delegate.onPause();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        m_delegate.onDestroy();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The delegate consumes the focus and camera keys; any other key falls through to the
        // default activity handling.
        return m_delegate.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
    }

    /**
     * Return the related {@link CaptureSkeletonDelegate} manager.
     *
     * @return The {@link CaptureSkeletonDelegate} manager.
     */
    protected CaptureSkeletonDelegate getCaptureSkeletonDelegate() {
        return m_delegate;
    }
}
