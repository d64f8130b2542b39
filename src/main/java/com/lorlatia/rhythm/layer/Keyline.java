/*
 * Draws a single line parallel to one edge at a fixed pixel distance from it, with thickness and
 * color from the arguments or the spec's defaults. Edge.band turns distance, thickness and the
 * outside flag into the rectangle, which is reused across draws.
 */
package com.lorlatia.rhythm.layer;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import java.util.List;

/**
 * {@code keyline}: one line at a distance from an edge.
 */
public final class Keyline implements Layer {

    private final float distance;
    private final Edge from;
    private final float thickness;
    private final boolean outside;
    private final Paint paint = new Paint();
    private final RectF line = new RectF();

    Keyline(float distance, Edge from, float thickness, int color, boolean outside) {
        this.distance = distance;
        this.from = from;
        this.thickness = thickness;
        this.outside = outside;
        paint.setColor(color);
    }

    @Override
    public void draw(Canvas canvas, RectF bounds) {
        // No check against the bounds is made, so a distance past the far side places the
        // rectangle beyond them.
        from.band(bounds, distance, thickness, outside, line);
        canvas.drawRect(line, paint);
    }

    /**
     * Makes {@code keyline} layers.
     */
    public static final class Factory implements LayerFactory {

        @Override
        public Layer create(LayerArguments arguments, List<Layer> children) {
            // distance is required by the spec, so getFloat yields a value to unbox; from defaults
            // to the left edge.
            return new Keyline(arguments.getFloat("distance"), arguments.getEdge("from"),
                    arguments.getFloat("thickness"), arguments.getInt("color"),
                    arguments.has("outside"));
        }
    }
}
