// Stand-in for the camera device's picture: Robolectric's ShadowCamera leaves the four-argument
// takePicture, which CameraSource calls, without a picture; this one gives a JPEG of the last
// preview frame.
package com.bellavan.stubs;

import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

import javax.imageio.ImageIO;

@Implements(Camera.class)
public class ShadowSnapshotCamera extends ShadowCamera {

    /** The camera whose preview runs, for a test or example to deliver frames to. */
    public static ShadowSnapshotCamera previewing;

    @RealObject private Camera m_camera;
    private byte[] m_last_frame;

    @Implementation
    @Override
    protected void startPreview() {
        super.startPreview();
        previewing = this;
    }

    /** Delivers an NV21 preview frame and keeps it for the next picture. */
    @Override
    public void invokePreviewCallback(byte[] p_data) {
        m_last_frame = p_data.clone();
        super.invokePreviewCallback(p_data);
    }

    @Implementation
    protected void takePicture(Camera.ShutterCallback p_shutter, Camera.PictureCallback p_raw,
            Camera.PictureCallback p_postview, Camera.PictureCallback p_jpeg) {
        if (p_shutter != null)
            p_shutter.onShutter();
        if (p_jpeg == null || m_last_frame == null)
            return;
        Camera.Size t_size = getParameters().getPreviewSize();
        BufferedImage t_image = new BufferedImage(t_size.width, t_size.height, BufferedImage.TYPE_BYTE_GRAY);
        t_image.getRaster().setDataElements(0, 0, t_size.width, t_size.height, m_last_frame);
        ByteArrayOutputStream t_jpeg = new ByteArrayOutputStream();
        try {
            ImageIO.write(t_image, "jpg", t_jpeg);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        p_jpeg.onPictureTaken(t_jpeg.toByteArray(), m_camera);
    }
}
