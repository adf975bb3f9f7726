package com.bellavan.widget.barcodescanner;

import android.view.View;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.barcode.Barcode;

/**
 * Factory for creating a tracker to be associated with a new barcode.  The
 * multi-processor uses this factory to create barcode trackers as needed -- one for each individual
 * barcode.
 */
class BarcodeTrackerFactory
        implements MultiProcessor.Factory<Barcode>
{
    public static final String TAG = "livecode.barcodescanner";

    /**
     * Every callback is posted to m_view's UI thread, so it runs there in the order the tracker
     * events arrived.
     */
    public interface Callbacks
    {
        void OnBarcodeDetected(BarcodeTracker p_tracker, Barcode p_detected_barcode);
        void OnBarcodeUpdated(BarcodeTracker p_tracker, Barcode p_detected_barcode);
        void OnBarcodeHidden(BarcodeTracker p_tracker);
        void OnBarcodeDone(BarcodeTracker p_tracker);
    }

    private Callbacks m_callbacks;
    private View m_view;


    public BarcodeTrackerFactory(Callbacks p_callbacks, View p_view)
    {
        m_callbacks = p_callbacks;
        m_view = p_view;
    }


    @Override
    public Tracker<Barcode> create(Barcode barcode)
    {
        return new BarcodeTracker(barcode);
    }


    /**
     * Barcode tracker class.
     */
    class BarcodeTracker extends Tracker<Barcode>
    {
        /**
         * Stays 0 until onNewItem has run.
         */
        private int m_id;


        public BarcodeTracker(Barcode barcode)
        {

        }


        public int getID()
        {
            return m_id;
        }


        @Override
        public void onNewItem(int id, final Barcode barcode)
        {
            // Save the ID and trigger the 'new barcode detected' callback.
            m_id = id;

            // Captured because inside the Runnable, this refers to the Runnable, not the tracker.
            final BarcodeTracker t_tracker = this;

            m_view.post(new Runnable()
            {
                @Override
                public void run() {
                    m_callbacks.OnBarcodeDetected(t_tracker, barcode);
                }
            });
        }


        @Override
        public void onUpdate(Detector.Detections<Barcode> detections, final Barcode barcode)
        {
            // This callback gets called each frame, but only if a barcode has already been detected.
            // Trigger the 'barcode is updated' callback.

            final BarcodeTracker t_tracker = this;

            m_view.post(new Runnable()
            {
                @Override
                public void run() {
                    m_callbacks.OnBarcodeUpdated(t_tracker, barcode);
                }
            });
        }


        /**
         * Consider a barcode as missing.
         */
        @Override
        public void onMissing(Detector.Detections<Barcode> detections)
        {
            // This gets called for each detection frame that the barcode is not in.

            final BarcodeTracker t_tracker = this;

            // Posted once for every frame the barcode is absent, so the receiver may get many
            // hidden events in a row.
            m_view.post(new Runnable()
            {
                @Override
                public void run() {
                    m_callbacks.OnBarcodeHidden(t_tracker);
                }
            });
        }


        /**
         * Barcode is gone!
         */
        @Override
        public void onDone()
        {
            // Trigger the 'barcode is done' callback.

            final BarcodeTracker t_tracker = this;

            // After this, the tracker gets no more events. Its ID can then be dropped from any
            // overlay or map.
            m_view.post(new Runnable()
            {
                @Override
                public void run() {
                    m_callbacks.OnBarcodeDone(t_tracker);
                }
            });
        }
    }
}
