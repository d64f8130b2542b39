/*
 * Draws count equally wide rectangles of one color side by side across the given bounds, with
 * gutter between neighbours and none at the outer edges. The factory reads count, gutter and color
 * from the parsed arguments; the spec holds count at 1 or more and defaults gutter to 0.
 */
package com.lorlatia.rhythm.layer;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import java.util.List;

/**
 * {@code columns}: count equal columns across the bounds, gutter apart, each filled with a color.
 */
public final class Columns implements Layer {

    private final int count;
    private final float gutter;
    private final Paint paint = new Paint();

    Columns(int count, float gutter, int color) {
        this.count = count;
        this.gutter = gutter;
        paint.setColor(color);
    }

    @Override
    public void draw(Canvas canvas, RectF bounds) {
        // The columns share the width left after count - 1 gutters; e.g. 300 wide, 3 columns and
        // gutter 30 give (300 - 60) / 3 = 80.
        float columnWidth = (bounds.width() - gutter * (count - 1)) / count;
        // When the gutters fill or exceed the width, nothing is drawn rather than rectangles of
        // zero or negative width.
        if (columnWidth <= 0) {
            return;
        }
        for (int i = 0; i < count; i++) {
            // Column i starts after i columns and i gutters; with the numbers above, the lefts are
            // 0, 110 and 220 from bounds.left.
            float left = bounds.left + i * (columnWidth + gutter);
            canvas.drawRect(left, bounds.top, left + columnWidth, bounds.bottom, paint);
        }
    }

    /**
     * Makes {@code columns} layers.
     */
    public static final class Factory implements LayerFactory {

        @Override
        public Layer create(LayerArguments arguments, List<Layer> children) {
            return new Columns(arguments.getInt("count"), arguments.getFloat("gutter"),
                    arguments.getInt("color"));
        }
    }
}
