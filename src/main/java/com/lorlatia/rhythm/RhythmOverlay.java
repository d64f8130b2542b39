/*
 * Holds the built layer list and draws it. The integer bounds are copied into one reused RectF,
 * the canvas is clipped to them, and each layer draws in list order.
 */
package com.lorlatia.rhythm;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;

import com.lorlatia.rhythm.layer.Layer;

import java.util.List;

/**
 * An inflated overlay config: its top-level layers, each drawn over the whole bounds in config
 * order. Made by {@link RhythmOverlayInflater}.
 */
public final class RhythmOverlay {

    private final List<Layer> layers;
    /**
     * Reused on every draw, so each draw overwrites the object the layers receive.
     */
    private final RectF layerBounds = new RectF();

    RhythmOverlay(List<Layer> layers) {
        this.layers = layers;
    }

    /**
     * Draws all layers into bounds; nothing is drawn outside it.
     */
    public void draw(Canvas canvas, Rect bounds) {
        layerBounds.set(bounds);
        // save and restore form a pair, so the clip does not affect later drawing on the same
        // canvas.
        canvas.save();
        canvas.clipRect(bounds);
        for (Layer layer : layers) {
            layer.draw(canvas, layerBounds);
        }
        canvas.restore();
    }
}
