package com.bellavan.widget.barcodescanner;

import android.content.Context;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.google.android.gms.vision.CameraSource;

import java.io.IOException;

/**
 * Camera preview class that displays camera frames to the screen.
 */
class CameraSourcePreview
        extends ViewGroup
{
    public static final String TAG = "livecode.barcodescanner";

    public interface Callbacks
    {
        void OnCameraSourceStarted();
    }


    /**
     * The source starts only when all three flags agree: surface ready, start requested, and not
     * running. m_running prevents a second start.
     */
    private CameraSource  m_camera_source;
    private Callbacks     m_callbacks;
    private SurfaceView   m_surface_view;

    // Whether the surface has been created
    private boolean m_surface_ready = false;
    // Whether the source has be requested to start
    private boolean m_start_requested = false;
    // Whether the source has been successfully started
    private boolean m_running = false;


    public CameraSourcePreview(Context p_context, CameraSource p_camera_source, Callbacks p_callbacks)
    {
        super(p_context);

        m_camera_source = p_camera_source;
        m_callbacks = p_callbacks;

        m_surface_view = new SurfaceView(p_context);
        m_surface_view.getHolder().addCallback(new SurfaceCallback());
        addView(m_surface_view);
    }


    /**
     * Request the camera source is started. The camera source is only started when the
     * surface is ready.
     *
     * @throws SecurityException The user does not have permission to access the camera.
     */
    public void start()
    {
        m_start_requested = true;

        startIfReady();
    }


    /**
     * Stop the camera source.
     */
    public void stop()
    {
        // Clears the request, so later surface or layout events won't restart the source. pause
        // below keeps it, so resume can restart.
        if (m_running)
        {
            m_camera_source.stop();
            m_running = false;
        }

        m_start_requested = false;
    }


    /**
     * Pause the camera source.
     */
    public void pause()
    {
        if (m_running)
        {
            m_camera_source.stop();
            m_running = false;
        }
    }


    /**
     * Resume the camera source.
     *
     * @throws SecurityException The user does not have permission to access the camera.
     */
    public void resume()
    {
        startIfReady();
    }


    /**
     * Start the camera source if the surface is ready and start has been requested.
     *
     * @throws SecurityException The user does not have permission to access the camera.
     */
    private void startIfReady()
    {
        if (m_surface_ready && m_start_requested && !m_running)
        {
            try
            {
                // m_running is set only after start returns. If it throws IOException, the flag
                // stays false and a later call retries. SecurityException propagates to the
                // caller.
                m_camera_source.start(m_surface_view.getHolder());
                // Posted, so the callback runs on the UI thread after this call returns.
                post(new Runnable()
                {
                    @Override
                    public void run() {
                        m_callbacks.OnCameraSourceStarted();
                    }
                });
                m_running = true;
            }
            catch (IOException e)
            {
                Log.e(TAG, "Could not start camera source.", e);
            }
        }
    }


    /**
     * Lay out the child views to the given bounds and start the source if ready.
     */
    @Override
    protected void onLayout(boolean p_changed, int p_left, int p_top, int p_right, int p_bottom)
    {
        // Every child fills the preview, in the preview's own coordinates.
        for (int t_i = 0; t_i < getChildCount(); ++t_i)
            getChildAt(t_i).layout(0, 0, p_right - p_left, p_bottom - p_top);

        // Layout may complete after start() was requested, so try again here.
        startIfReady();
    }


    /**
     * Set the surface size.
     */
    public void setRect(int p_left, int p_top, int p_right, int p_bottom)
    {
        // Assumes the parent is a RelativeLayout. For example, left 10, top 20, right 110, bottom
        // 220 give a 100x200 view offset by 10,20.
        RelativeLayout.LayoutParams t_params = new RelativeLayout.LayoutParams(p_right - p_left, p_bottom - p_top);
        t_params.leftMargin = p_left;
        t_params.topMargin = p_top;
        t_params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        t_params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        setLayoutParams(t_params);
    }


    /**
     * Implementation of the SurfaceHolder.Callback interface. This just sets
     * the surface ready flag and either starts or pauses the camera source.
     */
    private class SurfaceCallback
            implements SurfaceHolder.Callback
    {
        private boolean m_change_called = false;

        @Override
        public void surfaceCreated(SurfaceHolder surface)
        {
            m_surface_ready = true;

            startIfReady();
        }


        @Override
        public void surfaceDestroyed(SurfaceHolder holder)
        {
            // Pauses rather than stops, so the request survives and a recreated surface starts the
            // source again.
            m_surface_ready = false;

            pause();
        }


        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
        {
            // The first change follows surfaceCreated, which has already started the source. Later
            // changes restart it on the changed surface.
            if (m_change_called)
            {
                pause();
                resume();
            }

            // If surfaceChanged triggers on first change, subsequent calls should
            // trigger pause / start
            m_change_called = true;
        }
    }
}
