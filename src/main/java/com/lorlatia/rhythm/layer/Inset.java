/*
 * Computes a smaller rectangle inside its parent's bounds from optional edge offsets and sizes,
 * then draws its nested layers between a canvas save and restore, clipped to that rectangle unless
 * told otherwise. Each axis is resolved on its own by start and end from the same three optional
 * values, so horizontal and vertical placement follow one rule. Only this layer type receives
 * children, and one rectangle is reused across draws.
 */
package com.lorlatia.rhythm.layer;

import android.graphics.Canvas;
import android.graphics.RectF;

import java.util.List;

/**
 * {@code inset}: gives its nested layers a smaller rectangle. Across, with a width it is placed at
 * left, else at right from the right edge, else at 0; without a width it spans from left to right
 * from the right edge (both 0 when left out). Down, the same with top, bottom and height.
 * Children are clipped to the rectangle unless no-clip; with clip-only they keep the parent's
 * rectangle and are only clipped to the inset's.
 */
public final class Inset implements Layer {

    /**
     * Each of these is null when its argument was left out; where width or height is given, a null
     * left or top differs from 0, because a null one lets right or bottom decide.
     */
    private final Float left;
    private final Float top;
    private final Float right;
    private final Float bottom;
    private final Float width;
    private final Float height;
    private final boolean clip;
    private final boolean clipOnly;
    private final List<Layer> children;
    private final RectF rect = new RectF();

    Inset(Float left, Float top, Float right, Float bottom, Float width, Float height,
            boolean clip, boolean clipOnly, List<Layer> children) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
        this.width = width;
        this.height = height;
        this.clip = clip;
        this.clipOnly = clipOnly;
        this.children = children;
    }

    @Override
    public void draw(Canvas canvas, RectF bounds) {
        rect.left = start(bounds.left, bounds.right, left, right, width);
        rect.right = end(bounds.left, bounds.right, left, right, width);
        rect.top = start(bounds.top, bounds.bottom, top, bottom, height);
        rect.bottom = end(bounds.top, bounds.bottom, top, bottom, height);

        // save and restore bracket the clip, so it ends with this inset and does not narrow later
        // sibling layers.
        canvas.save();
        if (clip) {
            canvas.clipRect(rect);
        }
        // With clip-only, the children measure from the parent's bounds: a keyline 16 from the
        // left sits 16 from the parent's left, yet it shows only inside the inset.
        RectF childBounds = clipOnly ? bounds : rect;
        for (Layer child : children) {
            child.draw(canvas, childBounds);
        }
        canvas.restore();
    }

    /**
     * Where the inset starts along one axis of the parent, which runs from low to high.
     */
    private static float start(float low, float high, Float fromLow, Float fromHigh, Float size) {
        // Without a size, the start is fromLow in from the low side; fromHigh then matters only to
        // end.
        if (size == null) {
            return low + (fromLow == null ? 0 : fromLow);
        } else if (fromLow != null) {
            return low + fromLow;
        } else if (fromHigh != null) {
            // Placed against the high side: high 400, right 16 and width 100 give start 284 and
            // end 384.
            return high - fromHigh - size;
        }
        return low;
    }

    /**
     * Where the inset ends along one axis: without a size it is fromHigh in from the high side,
     * otherwise start plus size, so both ends follow one placement.
     */
    private static float end(float low, float high, Float fromLow, Float fromHigh, Float size) {
        if (size == null) {
            return high - (fromHigh == null ? 0 : fromHigh);
        }
        return start(low, high, fromLow, fromHigh, size) + size;
    }

    /**
     * Makes {@code inset} layers.
     */
    public static final class Factory implements LayerFactory {

        @Override
        public Layer create(LayerArguments arguments, List<Layer> children) {
            // no-clip is a flag, so clipping is on unless the word appears; clip-only together
            // with no-clip gives the children the parent's bounds and no clip at all.
            return new Inset(arguments.getFloat("left"), arguments.getFloat("top"),
                    arguments.getFloat("right"), arguments.getFloat("bottom"),
                    arguments.getFloat("width"), arguments.getFloat("height"),
                    !arguments.has("no-clip"), arguments.has("clip-only"), children);
        }
    }
}
