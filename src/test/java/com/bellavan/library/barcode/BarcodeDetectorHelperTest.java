/*
 * Checks BarcodeDetectorHelper on an image with two codes: detect() returns the count,
 * getBarcodeAtIndex() reads results by a 1-based index, and each detect() replaces the previous
 * results. Values are compared as a set, so the order of the results does not matter.
 */
package com.bellavan.library.barcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileInputStream;
import java.util.Arrays;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BarcodeDetectorHelperTest
{
    /**
     * JUnit builds a new instance for each test method, so every test starts with a helper that
     * holds no results.
     */
    private final BarcodeDetectorHelper m_helper =
            new BarcodeDetectorHelper(new BarcodeDetector.Builder(RuntimeEnvironment.getApplication()).build());

    private static Frame frame(Bitmap p_bitmap)
    {
        return new Frame.Builder().setBitmap(p_bitmap).build();
    }

    @Test
    public void detectsEachBarcodeByOneBasedIndex() throws Exception
    {
        assertEquals(2, m_helper.detect(frame(BitmapFactory.decodeStream(new FileInputStream("src/example/two-codes.png")))));
        assertEquals(new HashSet<>(Arrays.asList("ASSET-0001", "ASSET-0002")),
                new HashSet<>(Arrays.asList(m_helper.getBarcodeAtIndex(1).rawValue, m_helper.getBarcodeAtIndex(2).rawValue)));
    }

    @Test
    public void eachDetectReplacesTheLastResults() throws Exception
    {
        assertNull(m_helper.getBarcodeAtIndex(1));
        Bitmap t_codes = BitmapFactory.decodeStream(new FileInputStream("src/example/two-codes.png"));
        m_helper.detect(frame(t_codes));
        // The top-left 320x320 crop keeps only ASSET-0001, so the count drops from 2 to 1 and
        // index 1 now holds that code.
        assertEquals(1, m_helper.detect(frame(Bitmap.createBitmap(t_codes, 0, 0, 320, 320))));
        assertEquals("ASSET-0001", m_helper.getBarcodeAtIndex(1).rawValue);
        Bitmap t_blank = Bitmap.createBitmap(320, 320, Bitmap.Config.ARGB_8888);
        t_blank.eraseColor(0xffffffff);
        assertEquals(0, m_helper.detect(frame(t_blank)));
        // After a detect that finds nothing, index 1 lies outside the empty results and throws;
        // before any detect, the same call gave null.
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> m_helper.getBarcodeAtIndex(1));
    }
}
