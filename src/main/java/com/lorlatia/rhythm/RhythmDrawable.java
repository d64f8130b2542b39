/*
 * Adapts a RhythmOverlay to the Drawable API so a view can show it. setOverlay swaps the overlay,
 * and each draw renders it into the drawable's current bounds.
 */
package com.lorlatia.rhythm;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

/**
 * A drawable that draws a {@link RhythmOverlay} over its bounds, or nothing without one. The
 * overlay's colors carry their own alpha, so setAlpha and setColorFilter have no effect.
 */
public class RhythmDrawable extends Drawable {

    private RhythmOverlay overlay;

    /**
     * Sets the overlay to draw (null draws nothing) and invalidates the drawable.
     */
    public void setOverlay(RhythmOverlay overlay) {
        this.overlay = overlay;
        // invalidateSelf asks the drawable's callback, usually its view, to redraw, so the new
        // overlay shows without further calls.
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        if (overlay != null) {
            overlay.draw(canvas, getBounds());
        }
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
    }

    @Override
    public int getOpacity() {
        // Declared translucent because the overlay leaves pixels uncovered.
        return PixelFormat.TRANSLUCENT;
    }
}
