package com.lorlatia.aligned;

/**
 * Styleable attribute IDs and indices used by {@link TextView}
 */
public final class StyleableIds {

    public static final class Styleable {
        /**
         * Each index constant below is the position of its attribute in this array, so reordering
         * the array means renumbering the indices.
         */
        public static final int[] TextView = { R.attr.leading, R.attr.firstLineLeading, R.attr.lastLineDescent };
        public static final int TextView_leading = 0;
        public static final int TextView_firstLineLeading = 1;
        public static final int TextView_lastLineDescent = 2;

    }
}
