/*
 * Drives the barcode scanner widget end to end without a camera. host() gives a running activity's
 * layout, source() gives a CameraSource feeding BarcodeTrackerFactory trackers, surface() fakes
 * the preview's surface, and deliver() pushes nv21() frames through the shadow camera. The tracker
 * callbacks print each event and keep m_overlay in step, so the overlay drawn after the image
 * frames shows its boxes, and the blank frames that follow let the trackers report hidden and
 * done. BarcodeScannerTest reuses these helpers.
 */
package com.bellavan.widget.barcodescanner;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.RelativeLayout;

import com.bellavan.assetsphone.AppStart;
import com.bellavan.stubs.ShadowSnapshotCamera;
import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Does the widget code's part: shows the camera the image file named by -Dimage, then a blank
 * frame, printing each event, and writes target/snapshot.jpg and target/overlay.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScannerExample
    implements CameraSourcePreview.Callbacks, BarcodeTrackerFactory.Callbacks, CameraSourceSnapshot.Callbacks
{
    private BarcodeOverlay m_overlay;

    /**
     * Registers a back camera, launches the app's activity and gives it a RelativeLayout.
     */
    public static RelativeLayout host() throws Exception
    {
        // Robolectric lists no cameras until one is added; a new CameraInfo has facing 0,
        // CAMERA_FACING_BACK, so the camera source has a back camera to open.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        Activity t_activity = AppStart.launch();
        RelativeLayout t_layout = new RelativeLayout(t_activity);
        t_activity.setContentView(t_layout);
        return t_layout;
    }

    /**
     * A 640x480 camera source whose detector hands each barcode to a tracker with these callbacks.
     */
    public static CameraSource source(RelativeLayout p_layout, BarcodeTrackerFactory.Callbacks p_callbacks)
    {
        BarcodeDetector t_detector = new BarcodeDetector.Builder(p_layout.getContext()).build();
        t_detector.setProcessor(new MultiProcessor.Builder<Barcode>(new BarcodeTrackerFactory(p_callbacks, p_layout)).build());
        // This is only a requested size, so scan() reads getPreviewSize() once the camera has
        // opened rather than assuming 640x480.
        return new CameraSource.Builder(p_layout.getContext(), t_detector).setRequestedPreviewSize(640, 480).build();
    }

    /**
     * Tells the preview's surface holder callbacks that its surface was created or destroyed.
     */
    public static void surface(CameraSourcePreview p_preview, boolean p_created)
    {
        SurfaceView t_view = (SurfaceView) p_preview.getChildAt(0);
        SurfaceHolder t_holder = t_view.getHolder();
        // No surface is ever created under Robolectric, so the callbacks the preview registered on
        // the fake holder are called by hand; BarcodeScannerTest shows that the camera starts only
        // after surfaceCreated.
        for (SurfaceHolder.Callback t_callback : shadowOf(t_view).getFakeSurfaceHolder().getCallbacks())
        {
            if (p_created)
                t_callback.surfaceCreated(t_holder);
            else
                t_callback.surfaceDestroyed(t_holder);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * An NV21 camera frame of the bitmap, fitted and centred on white at the preview size: grey
     * plane, then neutral colour.
     */
    public static byte[] nv21(Bitmap p_bitmap, int p_width, int p_height)
    {
        Bitmap t_scaled = Bitmap.createBitmap(p_width, p_height, Bitmap.Config.ARGB_8888);
        t_scaled.eraseColor(Color.WHITE);
        // The smaller ratio fits the whole image: a 1000x500 image at 640x480 gives min(0.64,
        // 0.96) = 0.64, so it is drawn 640x320 with t_left 0 and t_top 80, and the margins stay
        // white.
        float t_scale = Math.min((float) p_width / p_bitmap.getWidth(), (float) p_height / p_bitmap.getHeight());
        float t_left = (p_width - p_bitmap.getWidth() * t_scale) / 2, t_top = (p_height - p_bitmap.getHeight() * t_scale) / 2;
        new Canvas(t_scaled).drawBitmap(p_bitmap, null, new RectF(t_left, t_top, p_width - t_left, p_height - t_top), null);
        // NV21 is a full Y plane followed by interleaved chroma at quarter resolution, so 640x480
        // needs 307200 + 153600 = 460800 bytes; the fill of 128 leaves the chroma neutral.
        byte[] t_frame = new byte[p_width * p_height * 3 / 2];
        java.util.Arrays.fill(t_frame, (byte) 128);
        for (int t_y = 0; t_y < p_height; t_y++)
            for (int t_x = 0; t_x < p_width; t_x++)
            {
                int t_pixel = t_scaled.getPixel(t_x, t_y);
                // The weights sum to 256, so white gives (255 * 256) >> 8 = 255 and black gives 0;
                // values above 127 are stored as negative bytes, which readers take as unsigned.
                t_frame[t_y * p_width + t_x] = (byte) ((Color.red(t_pixel) * 77 + Color.green(t_pixel) * 150 + Color.blue(t_pixel) * 29) >> 8);
            }
        return t_frame;
    }

    /**
     * Delivers one frame to the previewing camera, waits until the camera source has processed it,
     * then runs what that posted to the main looper.
     */
    public static void deliver(byte[] p_frame) throws InterruptedException
    {
        // This stays null until some camera has started its preview, so surface() must run first.
        ShadowSnapshotCamera t_camera = ShadowSnapshotCamera.previewing;
        int t_added = t_camera.getAddedCallbackBuffers().size();
        // The source hands each buffer back with addCallbackBuffer once it has finished with a
        // frame, so the newest buffer is the one free to fill; p_frame must be no longer than that
        // buffer.
        byte[] t_buffer = t_camera.getAddedCallbackBuffers().get(t_added - 1);
        System.arraycopy(p_frame, 0, t_buffer, 0, p_frame.length);
        t_camera.invokePreviewCallback(t_buffer);
        // Processing runs on the source's own thread. This loop polls until the buffer count
        // grows, which means the frame was handed back, and gives up without error after 500 tries
        // of 10 ms.
        for (int t_wait = 0; t_wait < 500 && t_camera.getAddedCallbackBuffers().size() == t_added; t_wait++)
            Thread.sleep(10);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void scan() throws Exception
    {
        RelativeLayout t_layout = host();
        CameraSource t_source = source(t_layout, this);

        CameraSourcePreview t_preview = new CameraSourcePreview(t_layout.getContext(), t_source, this);
        t_layout.addView(t_preview);
        t_preview.setRect(0, 0, 480, 360);
        m_overlay = new BarcodeOverlay(t_layout.getContext());
        t_layout.addView(m_overlay, new RelativeLayout.LayoutParams(480, 360));
        m_overlay.setOverlays(true, true, false);
        m_overlay.setColors(Color.GREEN, Color.YELLOW);
        t_preview.start();
        surface(t_preview, true);

        int t_width = t_source.getPreviewSize().getWidth(), t_height = t_source.getPreviewSize().getHeight();
        // Maps preview coordinates onto the 480x360 view; at 640x480 both factors are 0.75.
        m_overlay.setScaleFactor(480f / t_width, 360f / t_height);
        byte[] t_image = nv21(BitmapFactory.decodeStream(new FileInputStream(System.getProperty("image"))), t_width, t_height);
        for (int t_i = 0; t_i < 3; t_i++)
            deliver(t_image);

        // Id 1 and the callback name come back unchanged in OnSnapshotTaken, together with a JPEG
        // of the last delivered frame.
        new CameraSourceSnapshot(this).takeSnapshot(t_source, 1, "snapshotTaken");
        shadowOf(Looper.getMainLooper()).idle();
        Bitmap t_drawn = Bitmap.createBitmap(480, 360, Bitmap.Config.ARGB_8888);
        t_drawn.eraseColor(Color.DKGRAY);
        m_overlay.draw(new Canvas(t_drawn));
        try (FileOutputStream t_png = new FileOutputStream("target/overlay.png"))
        {
            t_drawn.compress(Bitmap.CompressFormat.PNG, 100, t_png);
        }

        // A new ARGB_8888 bitmap is transparent, so over nv21's white background it gives an
        // all-white frame with no codes.
        byte[] t_blank = nv21(Bitmap.createBitmap(t_width, t_height, Bitmap.Config.ARGB_8888), t_width, t_height);
        for (int t_i = 0; t_i < 5; t_i++)
            deliver(t_blank);
        t_preview.stop();
        t_source.release();
    }

    public void OnCameraSourceStarted()
    {
        System.out.println("camera started");
    }

    public void OnBarcodeDetected(BarcodeTrackerFactory.BarcodeTracker p_tracker, Barcode p_barcode)
    {
        System.out.println("detected " + p_tracker.getID() + ": " + p_barcode.rawValue);
        // Detected and updated both store the barcode under the tracker ID, the same key that
        // hidden and done remove, so a box leaves the overlay as soon as its code is hidden.
        m_overlay.add(p_tracker.getID(), p_barcode);
    }

    public void OnBarcodeUpdated(BarcodeTrackerFactory.BarcodeTracker p_tracker, Barcode p_barcode)
    {
        System.out.println("updated " + p_tracker.getID() + ": " + p_barcode.rawValue);
        m_overlay.add(p_tracker.getID(), p_barcode);
    }

    public void OnBarcodeHidden(BarcodeTrackerFactory.BarcodeTracker p_tracker)
    {
        System.out.println("hidden " + p_tracker.getID());
        m_overlay.remove(p_tracker.getID());
    }

    public void OnBarcodeDone(BarcodeTrackerFactory.BarcodeTracker p_tracker)
    {
        System.out.println("done " + p_tracker.getID());
        m_overlay.remove(p_tracker.getID());
    }

    public void OnSnapshotTaken(byte[] p_data, Integer p_id, String p_callback)
    {
        System.out.println("snapshot " + p_id + " for " + p_callback + ": " + p_data.length + " bytes");
        try
        {
            Files.write(Paths.get("target/snapshot.jpg"), p_data);
        }
        catch (java.io.IOException e)
        {
            throw new RuntimeException(e);
        }
    }
}
