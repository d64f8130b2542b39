/*
 * Extends the platform TextView so that line spacing and top and bottom padding are set from
 * baseline distances instead of font boxes. The constructors read three pixel values from XML
 * attributes, styles and the theme; any nonzero value raises adjustMetrics. While that flag is up,
 * onMeasure reapplies the paint's current font metrics before each measurement. Each setter stores
 * its value, recomputes the flag, applies the metrics at once and invalidates.
 */
package com.lorlatia.aligned;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.lorlatia.aligned.StyleableIds.Styleable;

/**
 * Adds leading, first-line leading and last-line descent to {@link android.widget.TextView} class
 */
public class TextView extends android.widget.TextView {

    /**
     * Pixel sizes where zero means not set. firstLineLeading is measured from the view top to the
     * first baseline, and lastLineDescent from the last baseline to the view bottom.
     */
    private int leading, firstLineLeading, lastLineDescent;

    /**
     * True while any of the three distances is nonzero; onMeasure and the setters only call
     * applyFontMetrics when it is set.
     */
    private boolean adjustMetrics = false;

    @TargetApi(21)
    public TextView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        readAttributes(context, attrs, defStyleAttr, defStyleRes);
    }

    public TextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(context, attrs, defStyleAttr, 0);
    }

    public TextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs, 0, 0);
    }

    public TextView(Context context) {
        super(context);
        // This constructor reads no attributes, so adjustMetrics stays false until a setter stores
        // a nonzero value.
        leading = firstLineLeading = lastLineDescent = 0;
    }

    private void readAttributes(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        Resources.Theme theme = context.getTheme();
        TypedArray array = theme.obtainStyledAttributes(attrs, Styleable.TextView, defStyleAttr, defStyleRes);
        try {
            leading = array.getDimensionPixelSize(Styleable.TextView_leading, 0);
            // The first-line leading falls back to the leading. With only leading=20 set,
            // firstLineLeading also becomes 20, so the branch below turns off font padding.
            firstLineLeading = array.getDimensionPixelSize(Styleable.TextView_firstLineLeading, leading);
            lastLineDescent = array.getDimensionPixelSize(Styleable.TextView_lastLineDescent, 0);
        } finally {
            // Recycling in finally releases the TypedArray even if a lookup throws.
            array.recycle();
        }
        // Font padding is switched off only when top or bottom padding comes from baselines; with
        // leading alone, the font's own padding stays.
        if (firstLineLeading != 0 || lastLineDescent != 0) {
            setIncludeFontPadding(false);
            adjustMetrics = true;
        } else if (leading != 0) {
            adjustMetrics = true;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (adjustMetrics) {
            // Applied before super.onMeasure so that the padding and spacing match the paint's
            // metrics at the moment the view is measured, for example after a text size change.
            applyFontMetrics();
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public int getLeading() {
        return leading;
    }

    public void setLeading(int leading) {
        // Setting the same value does nothing, so there is no reapply and no invalidate.
        if (this.leading != leading) {
            this.leading = leading;
            updateAdjustFlag();
            if (adjustMetrics) {
                applyFontMetrics();
            }
            // applyFontMetrics skips line spacing when leading is zero, so without this call the
            // earlier extra spacing would remain.
            if (leading == 0) {
                // Back to the font's own line spacing
                setLineSpacing(0, 1);
            }
            invalidate();
        }
    }

    public int getFirstLineLeading() {
        return firstLineLeading;
    }

    public void setFirstLineLeading(int firstLineLeading) {
        // Changing leading later does not update this value. Setting it to zero keeps the current
        // top padding as it is.
        if (this.firstLineLeading != firstLineLeading) {
            this.firstLineLeading = firstLineLeading;
            updateAdjustFlag();
            if (adjustMetrics) {
                applyFontMetrics();
            }
            invalidate();
        }
    }

    public int getLastLineDescent() {
        return lastLineDescent;
    }

    public void setLastLineDescent(int lastLineDescent) {
        if (this.lastLineDescent != lastLineDescent) {
            this.lastLineDescent = lastLineDescent;
            updateAdjustFlag();
            if (adjustMetrics) {
                applyFontMetrics();
            }
            invalidate();
        }
    }

    /**
     * Recomputes the flag, and switches font padding off once the top or bottom padding is derived
     * from baselines, as readAttributes does.
     */
    private void updateAdjustFlag() {
        // The flag follows the fields, but font padding that has been turned off is never turned
        // back on here.
        adjustMetrics = leading != 0 || lastLineDescent != 0 || firstLineLeading != 0;
        if (firstLineLeading != 0 || lastLineDescent != 0) {
            setIncludeFontPadding(false);
        }
    }

    private void applyFontMetrics() {
        Paint.FontMetricsInt fontMetrics = getPaint().getFontMetricsInt();
        if (leading != 0) {
            // With leading 24, ascent -15 and descent 4, the font's line height is 19, so 5 extra
            // pixels are added and the multiplier 1 keeps the font height.
            float spacing = leading - (fontMetrics.descent - fontMetrics.ascent);
            setLineSpacing(spacing, 1);
        }
        // Ascent is negative. With firstLineLeading 20 and ascent -15, the top padding is 5, which
        // puts the first baseline 20px down. With lastLineDescent 8 and descent 4, the bottom
        // padding is 4.
        int paddingTop = firstLineLeading != 0 ? firstLineLeading + fontMetrics.ascent : getPaddingTop();
        int paddingBottom = lastLineDescent != 0 ? lastLineDescent - fontMetrics.descent : getPaddingBottom();
        setPadding(getPaddingLeft(), paddingTop, getPaddingRight(), paddingBottom);
    }
}
