package com.bellavan.widget.barcodescanner;

import com.google.android.gms.vision.CameraSource;

/**
 * Handles taking snapshots of the camera source as JPEG images and posting the
 * OnSnapshotTaken event for them.
 */
class CameraSourceSnapshot
{
    public static final String TAG = "livecode.barcodescanner";

    public interface Callbacks
    {
        void OnSnapshotTaken(byte[] p_data, Integer p_id, String p_callback);
    }


    private Callbacks m_callbacks;


    public CameraSourceSnapshot(Callbacks p_callbacks)
    {
        m_callbacks = p_callbacks;
    }


    /**
     * Take a snapshot of the camera source.
     *
     * @throws SecurityException The user does not have permission to access the camera.
     */
    public void takeSnapshot(CameraSource p_camera_source, final int p_snapshot_id, final String p_callback)
    {
        // With no shutter callback, nothing runs at the moment of capture.
        p_camera_source.takePicture(null, new CameraSource.PictureCallback()
        {
            @Override
            public void onPictureTaken(byte[] bytes)
            {
                // The ID and callback name are passed through unchanged, so the receiver can match
                // each image to its request.
                m_callbacks.OnSnapshotTaken(bytes, p_snapshot_id, p_callback);
            }
        });
    }
}
