// Stand-in for the Google Play services barcode module, which decodes on a phone and is absent
// under Robolectric: this shadow of BarcodeDetector hands each frame to ZXing instead.
package com.bellavan.stubs;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.util.SparseArray;

import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.GenericMultipleBarcodeReader;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.HashMap;
import java.util.Map;

@Implements(BarcodeDetector.class)
public class ShadowBarcodeDetector {

    /** Each value keeps the key it first got, so that a tracker follows it from frame to frame. */
    private final Map<String, Integer> m_ids = new HashMap<String, Integer>();

    @Implementation
    protected boolean isOperational() {
        // This always returns true here, whereas a device's BarcodeDetector can return false until
        // its native decoder is available.
        return true;
    }

    @Implementation
    protected SparseArray<Barcode> detect(Frame p_frame) {
        SparseArray<Barcode> t_barcodes = new SparseArray<Barcode>();
        Result[] t_results;
        try {
            t_results = new GenericMultipleBarcodeReader(new MultiFormatReader())
                    .decodeMultiple(new BinaryBitmap(new HybridBinarizer(luminance(p_frame))));
        } catch (NotFoundException e) {
            return t_barcodes;
        }
        for (Result t_result : t_results) {
            float t_left = Float.MAX_VALUE, t_top = Float.MAX_VALUE, t_right = 0, t_bottom = 0;
            for (ResultPoint t_point : t_result.getResultPoints()) {
                t_left = Math.min(t_left, t_point.getX());
                t_top = Math.min(t_top, t_point.getY());
                t_right = Math.max(t_right, t_point.getX());
                t_bottom = Math.max(t_bottom, t_point.getY());
            }
            Barcode t_barcode = new Barcode();
            t_barcode.rawValue = t_result.getText();
            // The corners are the axis-aligned bounds of ZXing's result points rather than the
            // code's own corners as on a device, and only rawValue and cornerPoints are set,
            // whereas a device also fills fields such as format and displayValue.
            t_barcode.cornerPoints = new Point[] {
                    new Point((int) t_left, (int) t_top), new Point((int) t_right, (int) t_top),
                    new Point((int) t_right, (int) t_bottom), new Point((int) t_left, (int) t_bottom) };
            t_barcodes.put(m_ids.computeIfAbsent(t_barcode.rawValue, t_value -> m_ids.size() + 1), t_barcode);
        }
        return t_barcodes;
    }

    /** A frame holds a bitmap or, from the camera, image data whose first plane is grey. */
    private static LuminanceSource luminance(Frame p_frame) {
        Bitmap t_bitmap = p_frame.getBitmap();
        if (t_bitmap != null) {
            int t_width = t_bitmap.getWidth(), t_height = t_bitmap.getHeight();
            int[] t_pixels = new int[t_width * t_height];
            t_bitmap.getPixels(t_pixels, 0, t_width, 0, 0, t_width, t_height);
            return new RGBLuminanceSource(t_width, t_height, t_pixels);
        }
        int t_width = p_frame.getMetadata().getWidth(), t_height = p_frame.getMetadata().getHeight();
        byte[] t_grey = new byte[t_width * t_height];
        p_frame.getGrayscaleImageData().duplicate().rewind().get(t_grey);
        return new PlanarYUVLuminanceSource(t_grey, t_width, t_height, 0, 0, t_width, t_height, false);
    }
}
