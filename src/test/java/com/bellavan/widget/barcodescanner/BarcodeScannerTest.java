/*
 * Tests the scanner widget's parts under Robolectric, reusing ScannerExample's helpers. Each test
 * gets a fresh activity layout and a CameraSource whose trackers report to this class, and events
 * are collected in m_events, marked when they arrive off the main thread. The tests cover how the
 * preview's camera follows its surface and its start and stop state, how setRect lays out the
 * preview, the order of tracker events across frames, the snapshot hand-off, and what the overlay
 * draws.
 */
package com.bellavan.widget.barcodescanner;

import static com.bellavan.widget.barcodescanner.ScannerExample.deliver;
import static com.bellavan.widget.barcodescanner.ScannerExample.nv21;
import static com.bellavan.widget.barcodescanner.ScannerExample.surface;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Looper;
import android.view.View;
import android.widget.RelativeLayout;

import com.bellavan.stubs.ShadowSnapshotCamera;
import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.barcode.Barcode;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BarcodeScannerTest implements BarcodeTrackerFactory.Callbacks
{
    private RelativeLayout m_layout;
    private CameraSource m_source;
    /**
     * Counts camera-started callbacks; preview() passes a lambda that increments it.
     */
    private int m_started = 0;
    private final List<String> m_events = new ArrayList<>();

    @Before
    public void host() throws Exception
    {
        // The static can still hold a camera from an earlier test, so it is reset to make the
        // absence of a preview observable.
        ShadowSnapshotCamera.previewing = null;
        m_layout = ScannerExample.host();
        m_source = ScannerExample.source(m_layout, this);
    }

    private CameraSourcePreview preview()
    {
        CameraSourcePreview t_preview = new CameraSourcePreview(m_layout.getContext(), m_source, () -> m_started++);
        m_layout.addView(t_preview);
        return t_preview;
    }

    private void startPreview()
    {
        CameraSourcePreview t_preview = preview();
        t_preview.start();
        surface(t_preview, true);
    }

    private byte[] frame(boolean p_codes) throws Exception
    {
        // The frame has the camera's real preview size, as deliver() requires. The code image is
        // fitted into it, while the small transparent bitmap is scaled up to an all-white frame.
        Bitmap t_bitmap = p_codes ? BitmapFactory.decodeStream(new FileInputStream("src/example/two-codes.png"))
                : Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        return nv21(t_bitmap, m_source.getPreviewSize().getWidth(), m_source.getPreviewSize().getHeight());
    }

    @Test
    public void previewRunsTheCameraInStepWithItsSurface()
    {
        CameraSourcePreview t_preview = preview();
        t_preview.start();
        shadowOf(Looper.getMainLooper()).idle();
        // A preview started without a surface opens no camera, even after the main looper runs.
        assertNull(ShadowSnapshotCamera.previewing);

        surface(t_preview, true);
        ShadowSnapshotCamera t_first = ShadowSnapshotCamera.previewing;
        assertTrue(t_first.isPreviewing());
        assertEquals(1, m_started);

        surface(t_preview, false);
        // Destroying the surface releases that camera; creating it again opens a new camera and
        // fires the started callback a second time.
        assertTrue(t_first.isReleased());
        surface(t_preview, true);
        assertNotSame(t_first, ShadowSnapshotCamera.previewing);
        assertEquals(2, m_started);

        t_preview.stop();
        // After stop(), a new surface and a layout pass start nothing, and the second camera stays
        // released.
        surface(t_preview, true);
        t_preview.layout(0, 0, 320, 240);
        assertTrue(ShadowSnapshotCamera.previewing.isReleased());
        assertEquals(2, m_started);
    }

    @Test
    public void setRectPlacesThePreviewAndItsChildrenFillIt()
    {
        CameraSourcePreview t_preview = preview();
        // setRect takes left, top, right and bottom, so 10,20 to 330,260 is a 320x240 box, which
        // is checked after an exact 480x800 measure and layout.
        t_preview.setRect(10, 20, 330, 260);
        m_layout.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        m_layout.layout(0, 0, 480, 800);
        assertArrayEquals(new int[] { 10, 20, 320, 240 },
                new int[] { t_preview.getLeft(), t_preview.getTop(), t_preview.getWidth(), t_preview.getHeight() });
        // The surface child fills the preview, from 0,0 to 320,240 in the preview's own
        // coordinates.
        View t_surface = t_preview.getChildAt(0);
        assertArrayEquals(new int[] { 0, 0, 320, 240 },
                new int[] { t_surface.getLeft(), t_surface.getTop(), t_surface.getRight(), t_surface.getBottom() });
    }

    @Test
    public void trackersReportEachBarcodeOnTheMainThread() throws Exception
    {
        startPreview();
        deliver(frame(true));
        byte[] t_blank = frame(false);
        for (int t_i = 0; t_i < 3; t_i++)
            deliver(t_blank);
        // The code frame gives detected and then updated for IDs 1 and 2. The first two blank
        // frames each give hidden for both IDs, and the third gives done. An event off the main
        // thread would carry a prefix and fail the match.
        assertEquals(Arrays.asList("detected 1 ASSET-0001", "detected 2 ASSET-0002", "updated 1 ASSET-0001",
                "updated 2 ASSET-0002", "hidden 1", "hidden 2", "hidden 1", "hidden 2", "done 1", "done 2"), m_events);
    }

    @Test
    public void snapshotHandsOnAJpegWithItsIdAndCallback() throws Exception
    {
        startPreview();
        deliver(frame(true));
        new CameraSourceSnapshot((p_data, p_id, p_callback) -> {
            Bitmap t_picture = BitmapFactory.decodeByteArray(p_data, 0, p_data.length);
            m_events.add(t_picture.getWidth() + "x" + t_picture.getHeight() + " " + p_id + " " + p_callback);
        }).takeSnapshot(m_source, 7, "snapshotTaken");
        shadowOf(Looper.getMainLooper()).idle();
        // This uses contains rather than equals because m_events also holds the tracker events
        // from the delivered frame.
        assertTrue(m_events.contains("640x480 7 snapshotTaken"));
    }

    @Test
    public void overlayDrawsScaledBoxesLabelsAndTheGuide()
    {
        BarcodeOverlay t_overlay = new BarcodeOverlay(m_layout.getContext());
        Barcode t_barcode = new Barcode();
        t_barcode.rawValue = "A1";
        // A 100x50 box from 50,50 to 150,100 in frame coordinates; with the scale factor 2 it is
        // drawn from 100,100 to 300,200 on the 400x300 bitmap.
        t_barcode.cornerPoints = new Point[] { new Point(50, 50), new Point(150, 50), new Point(150, 100), new Point(50, 100) };
        t_overlay.add(1, t_barcode);
        t_overlay.setScaleFactor(2, 2);
        t_overlay.setOverlays(true, true, false);
        t_overlay.setColors(Color.GREEN, Color.BLUE);

        Bitmap t_drawn = draw(t_overlay);
        // The point 100,150 lies on the scaled box's left edge, so it has the box colour; 50,75
        // lies on the unscaled edge and stays transparent.
        assertEquals(Color.GREEN, t_drawn.getPixel(100, 150));
        assertEquals(Color.TRANSPARENT, t_drawn.getPixel(50, 75));
        // The label's blue pixels lie inside the box, centred on it.
        int t_left = 400, t_top = 300, t_right = 0, t_bottom = 0;
        for (int t_y = 0; t_y < 300; t_y++)
            for (int t_x = 0; t_x < 400; t_x++)
                if (t_drawn.getPixel(t_x, t_y) == Color.BLUE)
                {
                    t_left = Math.min(t_left, t_x);
                    t_top = Math.min(t_top, t_y);
                    t_right = Math.max(t_right, t_x);
                    t_bottom = Math.max(t_bottom, t_y);
                }
        // Centred means that left + right is within 4 of 2 × 200 and top + bottom is within 4 of 2
        // × 150, the middle of the scaled box.
        assertTrue(t_left > 100 && t_right < 300 && Math.abs(t_left + t_right - 400) <= 4);
        assertTrue(t_top > 100 && t_bottom < 200 && Math.abs(t_top + t_bottom - 300) <= 4);

        t_overlay.setOverlays(true, true, true);
        // Turning the guide on before any guide rectangle is set leaves the box drawn as before.
        assertEquals(Color.GREEN, draw(t_overlay).getPixel(100, 150));
        t_overlay.setGuideRect(0, 0, 200, 300);
        t_drawn = draw(t_overlay);
        // With the guide at 0,0 to 200,300, the box interior is white inside the guide and
        // transparent outside it, and the guide area below the box is red at alpha 100.
        assertEquals(Color.WHITE, t_drawn.getPixel(150, 150));
        assertEquals(Color.TRANSPARENT, t_drawn.getPixel(250, 150));
        assertEquals(Color.argb(100, 255, 0, 0), t_drawn.getPixel(50, 250));

        t_overlay.setOverlays(true, false, false);
        t_overlay.remove(1);
        // Once the box is removed, its edge pixel is transparent again, and clear() below empties
        // the overlay in the same way.
        assertEquals(Color.TRANSPARENT, draw(t_overlay).getPixel(100, 150));
        t_overlay.add(1, t_barcode);
        t_overlay.clear();
        assertEquals(Color.TRANSPARENT, draw(t_overlay).getPixel(100, 150));
    }

    /**
     * Each draw goes onto a fresh transparent bitmap, so earlier draws never show through.
     */
    private static Bitmap draw(BarcodeOverlay p_overlay)
    {
        Bitmap t_bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        p_overlay.draw(new Canvas(t_bitmap));
        return t_bitmap;
    }

    private void heard(String p_event)
    {
        // Events that arrive off the main thread are stored with a prefix rather than thrown, so
        // the ordering assertion shows them in its failure message.
        m_events.add(Looper.myLooper() == Looper.getMainLooper() ? p_event : "off the main thread: " + p_event);
    }

    public void OnBarcodeDetected(BarcodeTrackerFactory.BarcodeTracker p_tracker, Barcode p_barcode)
    {
        heard("detected " + p_tracker.getID() + " " + p_barcode.rawValue);
    }

    public void OnBarcodeUpdated(BarcodeTrackerFactory.BarcodeTracker p_tracker, Barcode p_barcode)
    {
        heard("updated " + p_tracker.getID() + " " + p_barcode.rawValue);
    }

    public void OnBarcodeHidden(BarcodeTrackerFactory.BarcodeTracker p_tracker)
    {
        heard("hidden " + p_tracker.getID());
    }

    public void OnBarcodeDone(BarcodeTrackerFactory.BarcodeTracker p_tracker)
    {
        heard("done " + p_tracker.getID());
    }
}
