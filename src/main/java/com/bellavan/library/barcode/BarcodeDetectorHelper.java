/*
 * Runs a vision BarcodeDetector on one frame and keeps the results, so they can be read back one
 * at a time by a 1-based index; detect must come before getBarcodeAtIndex.
 */
package com.bellavan.library.barcode;

import android.util.SparseArray;

import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;

class BarcodeDetectorHelper
{
    public static final String TAG = "livecode.barcode";

    SparseArray<Barcode> m_detected_barcodes = null;
    BarcodeDetector m_detector;


    public BarcodeDetectorHelper(BarcodeDetector p_detector)
    {
        m_detector = p_detector;
    }


    public int detect(Frame p_frame)
    {
        m_detected_barcodes = m_detector.detect(p_frame);
        return m_detected_barcodes.size();
    }


    public Barcode getBarcodeAtIndex(int p_index)
    {
        // Index 1 reads valueAt(0); before any detect call, null is returned.
        if (m_detected_barcodes != null)
            return m_detected_barcodes.valueAt(p_index - 1);
        else
            return null;
    }
}
