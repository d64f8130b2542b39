/*
 * Draws a paragraph's number followed by a dot in its leading margin, and indents every line the
 * span covers by a fixed margin. The number's text layout is built on the first draw and reused
 * for later draws.
 */
package com.lorlatia.materialcue.ui.common;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.text.Layout;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.style.LeadingMarginSpan;

/**
 * A span that resembles a numbered ordered list
 */
public final class ParagraphNumberSpan implements LeadingMarginSpan {

    private final int margin;

    private final int number;

    private Layout numberLayout;

    private static Path sharedPath = null;


    public ParagraphNumberSpan(int margin, int number) {
        this.margin = margin;
        this.number = number;
    }

    @Override
    public final int getLeadingMargin(boolean first) {
        return margin;
    }

    @Override
    public final void drawLeadingMargin(Canvas c, Paint p, int x, int dir, int top, int baseline, int bottom,
                                        CharSequence text, int start, int end, boolean first, Layout layout) {
        Spanned spanned = (Spanned) text;
        // The framework calls this once per line, so only the line where the span starts draws the
        // number; wrapped lines get the indent alone.
        boolean isFirstInstance = spanned.getSpanStart(this) == start;
        if (isFirstInstance) {
            if (numberLayout == null) {
                // The layout is as wide as the margin, so a label such as "12." wraps inside the
                // indent; its spacing and paint are copied from the host layout.
                numberLayout = new StaticLayout(
                        String.valueOf(number) + ".", layout.getPaint(), margin, Layout.Alignment.ALIGN_NORMAL,
                        layout.getSpacingMultiplier(), layout.getSpacingAdd(), false);
            }
            c.save();
            c.translate(x, top);
            numberLayout.draw(c);
            c.restore();
        }
    }
}
