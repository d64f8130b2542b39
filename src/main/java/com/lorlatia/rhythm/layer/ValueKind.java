/*
 * Parses argument text into the object each kind stands for, and reports bad input as an
 * IllegalArgumentException whose message names the fault. parse is the single path: accepts calls
 * it without display metrics just to check text, while inflating passes metrics so dimensions come
 * back in pixels. Flags are handled first because they alone must have no value; every other kind
 * needs a non-empty value before the switch picks a reader.
 */
package com.lorlatia.rhythm.layer;

import android.graphics.Color;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * What an argument's value may be, and how it is read.
 */
public enum ValueKind {
    /** A number with {@code dp}, {@code sp} or {@code px} (a bare number is px); a Float in px. */
    DIMENSION,
    /** A dimension above 0. */
    POSITIVE_DIMENSION,
    /** An Integer. */
    INTEGER,
    /** An integer of at least 1. */
    POSITIVE_INTEGER,
    /** Whatever {@link Color#parseColor} takes; an Integer. */
    COLOR,
    /** {@code W:H}, both positive numbers; a Float holding W / H. */
    RATIO,
    /** {@code top}, {@code bottom}, {@code left} or {@code right}; an {@link Edge}. */
    EDGE,
    /** One token; the String itself. */
    TEXT,
    /** A bare word with no value; Boolean.TRUE when given. */
    FLAG;

    /**
     * An optional minus, digits with an optional decimal point, then an optional unit. matches()
     * requires the whole string, so 12dp and -.5 pass, but 12 dp, 1e3 and 12pt fail.
     */
    private static final Pattern DIMENSION_PATTERN = Pattern.compile("(-?\\d*\\.?\\d+)(dp|sp|px)?");
    /**
     * Neither number may carry a sign, so a negative ratio fails the match before the positivity
     * check; 16:9 and 1.85:1 match.
     */
    private static final Pattern RATIO_PATTERN = Pattern.compile("(\\d*\\.?\\d+):(\\d*\\.?\\d+)");

    /**
     * Reads value, which is null when the argument was written without {@code =}.
     *
     * @param metrics converts dimensions to px; with null, dimensions stay in their own unit,
     *                which is enough to check a value
     * @throws IllegalArgumentException naming what is wrong with the value
     */
    public Object parse(String value, DisplayMetrics metrics) {
        if (this == FLAG) {
            if (value != null) {
                throw new IllegalArgumentException("a flag takes no value");
            }
            return Boolean.TRUE;
        }
        // An empty value after = counts as missing.
        if (value == null || value.isEmpty()) {
            throw new IllegalArgumentException("a value is needed");
        }
        switch (this) {
            case DIMENSION:
            case POSITIVE_DIMENSION:
                return parseDimension(value, metrics);
            case INTEGER:
            case POSITIVE_INTEGER:
                int number;
                try {
                    // Integer.parseInt takes a leading sign but rejects spaces, decimals and
                    // values outside int range, all reported as not an integer.
                    number = Integer.parseInt(value);
                } catch (NumberFormatException e) {
                    throw new IllegalArgumentException(value + " is not an integer");
                }
                // Only POSITIVE_INTEGER has a lower bound; 0 and negatives fail for it.
                if (this == POSITIVE_INTEGER && number < 1) {
                    throw new IllegalArgumentException(value + " is below 1");
                }
                return number;
            case COLOR:
                try {
                    // The library's exception is replaced so the message names the written value;
                    // its cause is not kept.
                    return Color.parseColor(value);
                } catch (IllegalArgumentException e) {
                    throw new IllegalArgumentException(value + " is not a color");
                }
            case RATIO:
                Matcher ratio = RATIO_PATTERN.matcher(value);
                if (!ratio.matches()) {
                    throw new IllegalArgumentException(value + " is not a ratio W:H");
                }
                float width = Float.parseFloat(ratio.group(1));
                float height = Float.parseFloat(ratio.group(2));
                // Zero is the only non-positive number the pattern lets through, as in 0:9 or
                // 16:0; rejecting it keeps W / H finite and above 0.
                if (width <= 0 || height <= 0) {
                    throw new IllegalArgumentException(value + " is not a ratio of positive numbers");
                }
                // 4:3 gives 1.3333334.
                return width / height;
            case EDGE:
                Edge edge = Edge.forKeyword(value);
                if (edge == null) {
                    throw new IllegalArgumentException(value + " is not top, bottom, left or right");
                }
                return edge;
            default:
                // TEXT ends up here, and the value is returned as written.
                return value;
        }
    }

    /**
     * Whether {@link #parse} takes value. Needs no display metrics.
     */
    public boolean accepts(String value) {
        try {
            // A null value is accepted only by FLAG, since every other kind demands a value.
            parse(value, null);
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    private Float parseDimension(String value, DisplayMetrics metrics) {
        Matcher matcher = DIMENSION_PATTERN.matcher(value);
        if (!matcher.matches()) {
            throw new IllegalArgumentException(value + " is not a dimension");
        }
        float number = Float.parseFloat(matcher.group(1));
        // The sign is checked on the number before any unit conversion, so 0dp and -1px both fail
        // for POSITIVE_DIMENSION.
        if (this == POSITIVE_DIMENSION && number <= 0) {
            throw new IllegalArgumentException(value + " is not above 0");
        }
        // Without metrics the number stays in its own unit: 8dp returns 8.
        if (metrics == null) {
            return number;
        }
        String unit = matcher.group(2);
        if ("dp".equals(unit)) {
            // applyDimension scales dp by the display density: 8dp at density 2.0 gives 16 px.
            return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, number, metrics);
        } else if ("sp".equals(unit)) {
            // sp follows the scaled density, which also carries the user's font scale.
            return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, number, metrics);
        }
        // px or no unit: the number is already in pixels.
        return number;
    }
}
