/*
 * Maps the four edge keywords to constants and turns a distance from an edge into a rectangle
 * across the bounds. Grid lines, keylines and ratio keylines all place their lines through band,
 * and grid lines use extent to know how far the bounds reach away from the edge.
 */
package com.lorlatia.rhythm.layer;

import android.graphics.RectF;

/**
 * The edge that a line's distance is measured from. Lines from the top or bottom are horizontal,
 * lines from the left or right vertical.
 */
public enum Edge {
    TOP("top"), BOTTOM("bottom"), LEFT("left"), RIGHT("right");

    /**
     * The word used in configs, matched exactly and case-sensitively by forKeyword.
     */
    private final String keyword;

    Edge(String keyword) {
        this.keyword = keyword;
    }

    /**
     * The edge written as {@code top}, {@code bottom}, {@code left} or {@code right}, or null.
     */
    static Edge forKeyword(String keyword) {
        // Linear scan over the four constants; a null keyword matches none and gives null, as does
        // any other word.
        for (Edge edge : values()) {
            if (edge.keyword.equals(keyword)) {
                return edge;
            }
        }
        return null;
    }

    /**
     * The size of bounds across the lines: its height for top and bottom, its width otherwise.
     */
    float extent(RectF bounds) {
        return this == TOP || this == BOTTOM ? bounds.height() : bounds.width();
    }

    /**
     * Sets out to the band, thickness wide and as long as bounds, that starts at distance from
     * this edge and runs away from it; with outside, the band ends at distance instead.
     */
    void band(RectF bounds, float distance, float thickness, boolean outside, RectF out) {
        // near and far are distances from the edge. With outside, the band moves back by its
        // thickness so it ends at distance: distance 10 and thickness 2 give 8 to 10 instead of 10
        // to 12.
        float near = outside ? distance - thickness : distance;
        float far = near + thickness;
        switch (this) {
            case TOP:
                out.set(bounds.left, bounds.top + near, bounds.right, bounds.top + far);
                break;
            case BOTTOM:
                // From the bottom and right, distances run inward, so far gives the smaller
                // coordinate and near the larger, keeping out's top below its bottom and its left
                // below its right.
                out.set(bounds.left, bounds.bottom - far, bounds.right, bounds.bottom - near);
                break;
            case LEFT:
                out.set(bounds.left + near, bounds.top, bounds.left + far, bounds.bottom);
                break;
            case RIGHT:
                out.set(bounds.right - far, bounds.top, bounds.right - near, bounds.bottom);
                break;
        }
    }
}
