/*
 * Draws repeated lines parallel to one edge, the first at offset and each next one step further
 * away. Drawing ends when limit lines are drawn or the next line would start past the far side.
 * Each line is a band from Edge.band filled with one color, built into a reused rectangle so
 * drawing allocates nothing.
 */
package com.lorlatia.rhythm.layer;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import java.util.List;

/**
 * {@code grid-lines}: lines every step from an edge, the first at offset, at most limit of them.
 */
public final class GridLines implements Layer {

    private final float step;
    private final Edge from;
    private final float thickness;
    private final float offset;
    private final int limit;
    private final boolean outside;
    private final Paint paint = new Paint();
    /**
     * Scratch rectangle, overwritten by each band call for every line of every draw.
     */
    private final RectF line = new RectF();

    GridLines(float step, Edge from, float thickness, int color, float offset, int limit, boolean outside) {
        this.step = step;
        this.from = from;
        this.thickness = thickness;
        this.offset = offset;
        this.limit = limit;
        this.outside = outside;
        paint.setColor(color);
    }

    @Override
    public void draw(Canvas canvas, RectF bounds) {
        float extent = from.extent(bounds);
        // With no limit argument, limit is Integer.MAX_VALUE, so the break below is what ends the
        // loop.
        for (int i = 0; i < limit; i++) {
            // Offset 4 and step 8 give lines at 4, 12, 20 and so on from the edge.
            float distance = offset + i * step;
            // Stop at the first line that starts beyond the far edge
            if ((outside ? distance - thickness : distance) >= extent) {
                // step is a POSITIVE_DIMENSION, so distances only grow and no later line could
                // start inside the bounds either.
                break;
            }
            from.band(bounds, distance, thickness, outside, line);
            canvas.drawRect(line, paint);
        }
    }

    /**
     * Makes {@code grid-lines} layers.
     */
    public static final class Factory implements LayerFactory {

        @Override
        public Layer create(LayerArguments arguments, List<Layer> children) {
            // Read on its own because limit has no default and is absent unless written; absent
            // means unbounded.
            Integer limit = arguments.getInt("limit");
            return new GridLines(arguments.getFloat("step"), arguments.getEdge("from"),
                    arguments.getFloat("thickness"), arguments.getInt("color"),
                    arguments.getFloat("offset"), limit == null ? Integer.MAX_VALUE : limit,
                    arguments.has("outside"));
        }
    }
}
