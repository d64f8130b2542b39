/*
 * Animator callback that sets a ValidationPanel's root view to GONE once its slide-out animation
 * has finished, so it stops taking layout space.
 */
package com.lorlatia.materialcue.ui.editor.helpers;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

final class HideAnimatorListener extends AnimatorListenerAdapter {

    final ValidationPanel panel;

    HideAnimatorListener(ValidationPanel panel) {
        this.panel = panel;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        panel.root.setVisibility(View.GONE);
    }
}
