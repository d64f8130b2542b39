/*
 * Places a line where a box of a given width-to-height ratio, spanning the full width or height of
 * the bounds, ends away from an edge; the ratio arrives as one Float W / H from ValueKind.RATIO.
 * The line is a band from Edge.band. When text is set, the same paint fills the box and the text
 * is centred in it with a second, anti-aliased paint. Both paints and the rectangle are set up
 * once, and the rectangle is reused for line and box.
 */
package com.lorlatia.rhythm.layer;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import java.util.List;

/**
 * {@code ratio-keyline}: the line that closes a W:H box at an edge, at {@code width*H/W} from the
 * top or bottom or {@code height*W/H} from the left or right. With text, the box between the edge
 * and the line is filled with the line's color and the text is written centred in it.
 */
public final class RatioKeyline implements Layer {

    /**
     * The text is this fraction of the box's smaller side high.
     */
    private static final float TEXT_SIZE_FRACTION = 0.25f;

    private final float widthOverHeight;
    private final Edge from;
    private final float thickness;
    private final boolean outside;
    private final String text;
    private final Paint paint = new Paint();
    /**
     * Anti-aliased, and set to centre alignment in the constructor so drawText's x is the middle
     * of the text.
     */
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();

    RatioKeyline(float widthOverHeight, Edge from, float thickness, int color, String text,
            int textColor, boolean outside) {
        this.widthOverHeight = widthOverHeight;
        this.from = from;
        this.thickness = thickness;
        this.outside = outside;
        this.text = text;
        paint.setColor(color);
        textPaint.setColor(textColor);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    @Override
    public void draw(Canvas canvas, RectF bounds) {
        // From the top or bottom the box spans the width, so its height is width * H / W: 16:9
        // over 1080 px gives 1080 / 1.7777778 ≈ 607.5. From the left or right the box spans the
        // height, and its width is height * W / H.
        float distance = from == Edge.TOP || from == Edge.BOTTOM
                ? bounds.width() / widthOverHeight
                : bounds.height() * widthOverHeight;
        from.band(bounds, distance, thickness, outside, rect);
        canvas.drawRect(rect, paint);

        if (text != null) {
            // The box ends where the line starts
            float boxSize = outside ? distance - thickness : distance;
            // A line at least as thick as its distance leaves no box, so neither the fill nor the
            // text is drawn.
            if (boxSize <= 0) {
                return;
            }
            // Overwrites rect, which held the line already drawn; the box runs from the edge
            // (distance 0) to boxSize deep.
            from.band(bounds, 0, boxSize, false, rect);
            canvas.drawRect(rect, paint);
            // A 1080 by 607.5 box gives text 607.5 * 0.25 ≈ 151.9 px high.
            textPaint.setTextSize(Math.min(rect.width(), rect.height()) * TEXT_SIZE_FRACTION);
            // ascent is negative and descent positive, so half their sum is the offset from the
            // baseline to the glyphs' middle; subtracting it centres the text on centerY.
            float baseline = rect.centerY() - (textPaint.ascent() + textPaint.descent()) / 2;
            canvas.drawText(text, rect.centerX(), baseline, textPaint);
        }
    }

    /**
     * Makes {@code ratio-keyline} layers.
     */
    public static final class Factory implements LayerFactory {

        @Override
        public Layer create(LayerArguments arguments, List<Layer> children) {
            return new RatioKeyline(arguments.getFloat("ratio"), arguments.getEdge("from"),
                    arguments.getFloat("thickness"), arguments.getInt("color"),
                    arguments.getText("text"), arguments.getInt("text-color"),
                    arguments.has("outside"));
        }
    }
}
