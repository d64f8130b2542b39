package com.lorlatia.aligned;

import android.graphics.Paint;

/**
 * A facade class that takes care of adjusting a TextView's font padding and line spacing
 */
public final class FontMetricsHelper {

    /**
     * Apply line metrics to the TextView by manipulating its padding and line spacing values and disabling font padding
     *
     * @param textView      TextView object to modify the line metrics for
     * @param paddingTop    Distance from the top of the view to the first baseline
     * @param leading       Leading: the distance between the baselines of subsequent lines in text
     * @param paddingBottom Distance from the last baseline to the bottom of the view
     */
    public static void applyLineMetrics(android.widget.TextView textView, int paddingTop, int leading, int paddingBottom) {
        // Font padding must be off so the padding set below is measured from the baselines alone.
        textView.setIncludeFontPadding(false);
        Paint.FontMetricsInt fontMetrics = textView.getPaint().getFontMetricsInt();
        // For example, leading 20 with a font 19 px tall adds 1 px; the result is negative when
        // leading is less than the font height.
        float spacing = leading - (fontMetrics.descent - fontMetrics.ascent);
        textView.setLineSpacing(spacing, 1);
        // Ascent is negative, so paddingTop 16 with ascent -15 leaves 1 px of actual padding.
        int adjustedPaddingTop = paddingTop + fontMetrics.ascent;
        int adjustedPaddingBottom = paddingBottom - fontMetrics.descent;
        textView.setPadding(textView.getPaddingLeft(), adjustedPaddingTop, textView.getPaddingRight(), adjustedPaddingBottom);
    }
}
