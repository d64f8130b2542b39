/*
 * Eases animation progress so it rises quickly and then settles; for example t = 0.5 gives 1 -
 * 0.03125 = 0.96875.
 */
package com.lorlatia.materialcue.ui.common;

import android.view.animation.Interpolator;

/**
 * Ease-out interpolator computing 1 + (t - 1)^5
 */
public final class EaseOutQuartInterpolator implements Interpolator {

    @Override
    public final float getInterpolation(float t) {
        float tm1 = t - 1;
        return 1 + tm1 * tm1 * tm1 * tm1 * tm1;
    }

}
