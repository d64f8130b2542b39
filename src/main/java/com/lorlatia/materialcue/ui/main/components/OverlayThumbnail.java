/*
 * Draws a rhythm overlay as a tile thumbnail, clipped to a rounded rectangle and framed by a thin
 * white outline. onLayout recomputes the shapes and bounds that onDraw reads, so they follow the
 * view's size. setRhythmOverlay swaps what is drawn and requests a redraw. The outline is drawn
 * even when no overlay is set.
 */
package com.lorlatia.materialcue.ui.main.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.lorlatia.rhythm.RhythmOverlay;

public class OverlayThumbnail extends View {

    private Path clipPath = new Path();

    /**
     * Covers the whole view in local coordinates; setRhythmOverlay invalidates this area.
     */
    private Rect viewBounds = new Rect();
    /**
     * Bounds handed to the overlay: always 320dp wide and as tall as the view, so the overlay lays
     * out as on that width and the clip crops whatever extends past the view.
     */
    private Rect previewBounds = new Rect();
    private RectF overlayRect = new RectF();

    private float density;
    private Paint strokePaint;
    private float halfStrokeWidth;
    private float cornerRadius;

    private RhythmOverlay rhythmOverlay;

    public OverlayThumbnail(Context context) {
        super(context);
        initPaint(context.getResources().getDisplayMetrics().density);
    }

    public OverlayThumbnail(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint(context.getResources().getDisplayMetrics().density);
    }

    public OverlayThumbnail(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaint(context.getResources().getDisplayMetrics().density);
    }

    private void initPaint(float density) {
        strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint.setStyle(Paint.Style.STROKE);
        this.density = density;
        strokePaint.setStrokeWidth(density); // 1dp stroke
        halfStrokeWidth = density / 2f;
        strokePaint.setColor(Color.WHITE);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (changed) {
            viewBounds.set(0, 0, right - left, bottom - top);
            previewBounds.set(0, 0, (int) (320 * density), bottom - top);
            overlayRect.set(viewBounds);
            // Insetting by half the stroke keeps the centered stroke wholly inside the view. With
            // density 2 the stroke is 2px, so a 200x100 view gets overlayRect (1,1,199,99) and an
            // 8px corner radius.
            overlayRect.inset(halfStrokeWidth, halfStrokeWidth);

            // Rewind empties the path before the new rectangle is added, so shapes from earlier
            // sizes do not pile up.
            clipPath.rewind();
            cornerRadius = 4f * density;
            clipPath.addRoundRect(overlayRect, cornerRadius, cornerRadius, Path.Direction.CW);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (rhythmOverlay != null) {
            // save/restore confines the clip to the overlay, so the outline drawn afterwards is
            // not clipped.
            canvas.save();
            canvas.clipPath(clipPath);
            rhythmOverlay.draw(canvas, previewBounds);
            canvas.restore();
        }
        canvas.drawRoundRect(overlayRect, cornerRadius, cornerRadius, strokePaint);
    }

    /**
     * Set rhythm overlay used for drawing.
     *
     * @param rhythmOverlay Rhythm overlay to draw, null value means nothing to draw.
     */
    public void setRhythmOverlay(RhythmOverlay rhythmOverlay) {
        this.rhythmOverlay = rhythmOverlay;
        invalidate(viewBounds);
    }
}
