/*
 * Fills the whole bounds it is given with one solid color, read from the color argument that the
 * spec defaults; the single Paint is set up once at construction.
 */
package com.lorlatia.rhythm.layer;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import java.util.List;

/**
 * {@code fill}: fills its bounds with a color.
 */
public final class Fill implements Layer {

    private final Paint paint = new Paint();

    Fill(int color) {
        paint.setColor(color);
    }

    @Override
    public void draw(Canvas canvas, RectF bounds) {
        // bounds may be an enclosing inset's rectangle, with the canvas clipped to it.
        canvas.drawRect(bounds, paint);
    }

    /**
     * Makes {@code fill} layers.
     */
    public static final class Factory implements LayerFactory {

        @Override
        public Layer create(LayerArguments arguments, List<Layer> children) {
            return new Fill(arguments.getInt("color"));
        }
    }
}
