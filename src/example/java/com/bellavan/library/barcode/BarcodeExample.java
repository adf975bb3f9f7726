/*
 * Detects the barcodes in one image file and prints them: the detector is wrapped in
 * BarcodeDetectorHelper, the file from the image property is decoded into a bitmap Frame, and the
 * helper's count and indexed results drive the output.
 */
package com.bellavan.library.barcode;

import android.graphics.BitmapFactory;

import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileInputStream;

/**
 * Does the LiveCode script's part: detects the barcodes in the image file named by -Dimage and
 * prints each by index.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BarcodeExample
{
    @Test
    public void detect() throws Exception
    {
        BarcodeDetector t_detector = new BarcodeDetector.Builder(RuntimeEnvironment.getApplication()).build();
        BarcodeDetectorHelper t_helper = new BarcodeDetectorHelper(t_detector);

        Frame t_frame = new Frame.Builder().setBitmap(BitmapFactory.decodeStream(new FileInputStream(System.getProperty("image")))).build();
        int t_count = t_helper.detect(t_frame);
        System.out.println(t_count + " barcode(s)");
        // Indexes start at 1, as the helper expects, so the loop runs up to the count inclusive; a
        // count of 0 prints only the header line.
        for (int t_index = 1; t_index <= t_count; t_index++)
        {
            Barcode t_barcode = t_helper.getBarcodeAtIndex(t_index);
            System.out.println(t_index + ": " + t_barcode.rawValue + " at " + t_barcode.getBoundingBox().toShortString());
        }
    }
}
