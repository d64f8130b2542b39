/*
 * Runs once before the next draw of a ValidationPanel. If the panel height changed from
 * startHeight, the panel is shifted down by the difference and slid back in 75 ms. Starting from 0
 * with a new height of 120, it begins 120 px lower, and returning false skips that frame.
 */
package com.lorlatia.materialcue.ui.editor.helpers;

import android.view.ViewTreeObserver;

final class PreDrawAdjuster implements ViewTreeObserver.OnPreDrawListener {

    final ValidationPanel panel;
    final int startHeight;

    PreDrawAdjuster(ValidationPanel panel, int startHeight) {
        this.panel = panel;
        this.startHeight = startHeight;
    }

    @Override
    public boolean onPreDraw() {
        int heightDiff = panel.root.getHeight() - startHeight;
        if (heightDiff != 0) {
            panel.root.setTranslationY(heightDiff);
            panel.root.animate()
                    .translationY(0)
                    .setDuration(75L)
                    .setInterpolator(ValidationPanel.showInterpolator)
                    .setListener(null)
                    .start();
        }
        panel.root.getViewTreeObserver().removeOnPreDrawListener(this);
        return heightDiff == 0;
    }
}
