package com.bellavan.widget.barcodescanner;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.View;

import com.google.android.gms.vision.barcode.Barcode;

import java.util.HashMap;

/**
 * A view which displays barcodes overlaid on the camera preview.
 */
class BarcodeOverlay
    extends View
{
    public static final String TAG = "livecode.barcodescanner";

    /**
     * Keyed by tracker ID, so adding an existing ID replaces that barcode in place. Guarded by
     * m_barcodes_lock because add, remove and clear can be called off the UI thread while onDraw
     * iterates.
     */
    private HashMap<Integer, Barcode>   m_barcodes = new HashMap<Integer, Barcode>();
    private final Object                m_barcodes_lock = new Object();

    private float m_scale_x = 1;
    private float m_scale_y = 1;

    private boolean m_show_rects  = false;
    private boolean m_show_labels = false;
    private boolean m_show_guide  = false;

    /**
     * Both colours default to transparent, so rects and labels are invisible until setColors is
     * called.
     */
    private int m_rect_color  = Color.TRANSPARENT;
    private int m_label_color = Color.TRANSPARENT;

    private Typeface m_label_typeface = null;
    private float m_label_text_size = 36;

    private RectF m_guide_rect;


    /**
     * Create a new BarcodeOverlay.
     *
     * @param p_context The context the barcode scanner belongs to.
     */
    public BarcodeOverlay(Context p_context)
    {
        super(p_context);
    }


    /**
     * Add a new barcode to the list of overlayed barcodes.
     *
     * @param p_id Barcode ID
     * @param p_barcode The barcode to add
     */
    public void add(int p_id, Barcode p_barcode)
    {
        synchronized (m_barcodes_lock)
        {
            m_barcodes.put(p_id, p_barcode);
        }
        
        // Called outside the lock. postInvalidate can be called from any thread, and the redraw
        // happens later on the UI thread.
        postInvalidate();
    }


    /**
     * Remove a barcode from the list of overlayed barcodes.
     *
     * @param p_id Barcode ID
     */
    public void remove(int p_id)
    {
        synchronized (m_barcodes_lock)
        {
            m_barcodes.remove(p_id);
        }

        postInvalidate();
    }


    /**
     * Clear the list of overlayed barcodes.
     */
    public void clear()
    {
        synchronized (m_barcodes_lock)
        {
            m_barcodes.clear();
        }

        postInvalidate();
    }


    /**
     * None of the setters below invalidate the view, so call this after changing them to see the
     * result.
     */
    public void refresh()
    {
        postInvalidate();
    }


    /**
     * Set the scaling factor. Barcode coordinates are supplied in the coordinate
     * space of the original video frames. Since we are rendering these barcodes on
     * camera previews of differing sizes, we must set a frame to preview scaling
     * factor and scale each frame's coordinates to preview coordinates during rendering.
     *
     * @param p_scale_x X scaling factor
     * @param p_scale_y Y scaling factor
     */
    public void setScaleFactor(float p_scale_x, float p_scale_y)
    {
        // Worked example: a 640-wide frame shown in a 1280-wide preview needs a scale of 2, so a
        // box edge at x=100 is drawn at x=200.
        m_scale_x = p_scale_x;
        m_scale_y = p_scale_y;
    }


    /**
     * Set the overlays that will be drawn on the barcodes preview.
     *
     * @param p_show_rects Whether to draw barcode rectangles
     * @param p_show_labels Whether to draw barcode labels
     * @param p_show_guide Whether to draw the guide
     */
    public void setOverlays(boolean p_show_rects, boolean p_show_labels, boolean p_show_guide)
    {
        m_show_rects  = p_show_rects;
        m_show_labels = p_show_labels;
        m_show_guide  = p_show_guide;
    }


    /**
     * Set the label typeface
     *
     * @param p_typeface Typeface object
     */
    public void setLabelTypeFace(Typeface p_typeface)
    {
        m_label_typeface = p_typeface;
    }


    /**
     * Set the label text size
     */
    public void setLabelTextSize(float p_size)
    {
        m_label_text_size = p_size;
    }


    public void setColors(int p_rect_color, int p_label_color)
    {
        m_rect_color  = p_rect_color;
        m_label_color = p_label_color;
    }


    /**
     * Held in view coordinates and never scaled, unlike barcode boxes, which are in frame
     * coordinates.
     */
    public void setGuideRect(float p_left, float p_top, float p_right, float p_bottom)
    {
        m_guide_rect = new RectF(p_left, p_top, p_right, p_bottom);
    }


    /**
     * Render the list of barcodes to the canvas.
     *
     * @param p_canvas Canvas to render to
     */
    @Override
    protected void onDraw(Canvas p_canvas)
    {
        super.onDraw(p_canvas);

        // The guide is drawn first so that barcodes paint over it. An alpha of 100 out of 255
        // leaves the preview visible through the red.
        if (m_show_guide && m_guide_rect != null)
        {
            Paint t_paint;
            t_paint = new Paint();
            t_paint.setColor(Color.RED);
            t_paint.setStyle(Paint.Style.FILL);
            t_paint.setAlpha(100);

            p_canvas.drawRoundRect(m_guide_rect, 5.0f, 5.0f, t_paint);
        }

        synchronized (m_barcodes_lock)
        {
            for (Barcode t_barcode : m_barcodes.values())
            {
                // Translate the bounding box to the current scale factor
                RectF t_bounding_rect = new RectF(t_barcode.getBoundingBox());
                t_bounding_rect.left   = t_bounding_rect.left * m_scale_x;
                t_bounding_rect.right  = t_bounding_rect.right * m_scale_x;
                t_bounding_rect.top    = t_bounding_rect.top * m_scale_y;
                t_bounding_rect.bottom = t_bounding_rect.bottom * m_scale_y;


                // With the guide shown, fill the part of the barcode inside the guide in white
                if (m_show_guide && m_guide_rect != null)
                {
                    // save/restore keeps the guide clip from carrying over to the next barcode.
                    p_canvas.save();
                    p_canvas.clipRect(m_guide_rect);
                    Paint t_paint;
                    t_paint = new Paint();
                    t_paint.setAntiAlias(true);
                    t_paint.setColor(Color.WHITE);
                    t_paint.setStyle(Paint.Style.FILL);
                    p_canvas.drawRect(t_bounding_rect, t_paint);
                    p_canvas.restore();
                }
                else
                {
                    // Draw the rectangle if the property is set
                    if (m_show_rects)
                    {
                        Paint t_paint;
                        t_paint = new Paint();
                        t_paint.setAntiAlias(true);
                        t_paint.setColor(m_rect_color);
                        t_paint.setStyle(Paint.Style.STROKE);
                        t_paint.setStrokeWidth(4.0f);
                        p_canvas.drawRect(t_bounding_rect, t_paint);
                    }

                    // Draw the text inside the rectangle if the property is set
                    if (m_show_labels)
                    {
                        Paint t_paint;
                        t_paint = new Paint();
                        t_paint.setAntiAlias(true);
                        t_paint.setColor(m_label_color);
                        t_paint.setTextSize(m_label_text_size);
                        t_paint.setTextAlign(Paint.Align.LEFT);
                        if (m_label_typeface != null)
                            t_paint.setTypeface(m_label_typeface);

                        Rect t_label_rect = new Rect();
                        t_paint.getTextBounds(t_barcode.rawValue, 0, t_barcode.rawValue.length(), t_label_rect);

                        // Centres the text horizontally. For example, left 100, width 200 and text
                        // width 60 give x = 100 + 100 - 30 = 170.
                        float t_x = t_bounding_rect.left + (t_bounding_rect.width() / 2.0f) - (t_label_rect.width() / 2.0f);
                        // drawText takes a baseline, so adding half the text height centres it
                        // vertically. For example, top 100, height 60 and text height 20 give a
                        // baseline of 140.
                        float t_y = t_bounding_rect.top + (t_bounding_rect.height() / 2.0f) + (t_label_rect.height() / 2.0f);
                        p_canvas.drawText(t_barcode.rawValue, t_x, t_y, t_paint);
                    }

                }
            }
        }
    }

}
