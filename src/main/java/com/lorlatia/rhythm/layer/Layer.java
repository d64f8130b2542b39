package com.lorlatia.rhythm.layer;

import android.graphics.Canvas;
import android.graphics.RectF;

/**
 * One line of an overlay config, ready to draw.
 */
public interface Layer {

    /**
     * Draws the layer into bounds. The canvas may be clipped further by an enclosing inset.
     */
    void draw(Canvas canvas, RectF bounds);
}
