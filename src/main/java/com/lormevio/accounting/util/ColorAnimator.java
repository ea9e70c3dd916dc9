/*
 * Animates a view's background color between two ARGB values over 200 ms. The constructor only
 * stores the view and the colors. Each start call builds and starts a new animator, using the
 * platform ARGB animator on API 21 and up and a private evaluator below that. cancel ends a
 * running animation and drops the reference.
 */
package com.lormevio.accounting.util;

import android.animation.ObjectAnimator;
import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.os.Build;
import android.view.View;

public class ColorAnimator {
    private static final int ANIMATION_DURATION_MS = 200;

    private int startColor, endColor;
    private ValueAnimator animator;
    private View target;

    public ColorAnimator(View target, int startColor, int endColor) {
        this.startColor = startColor;
        this.endColor = endColor;
        this.target = target;
    }

    public ColorAnimator start() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            animator = ObjectAnimator.ofArgb(target, "backgroundColor", startColor, endColor);
        } else {
            animator = ObjectAnimator.ofObject(target, "backgroundColor", new ArgbEvaluator(),
                    startColor, endColor);
        }
        animator.setDuration(ANIMATION_DURATION_MS).start();
        return this;
    }

    public void cancel() {
        if (animator != null && animator.isRunning()) {
            // end, not cancel, so a running animation finishes on the end color instead of
            // stopping midway.
            animator.end();
        }
        animator = null;
    }

    private static class ArgbEvaluator implements TypeEvaluator {

        @Override
        public Object evaluate(float fraction, Object startValue, Object endValue) {
            return interpolateColor(fraction, (Integer) startValue, (Integer) endValue);
        }

        public Integer interpolateColor(float fraction, Integer startValue, Integer endValue) {
            // Shifting and masking isolates each 8-bit channel as 0 to 255, even when a high alpha
            // makes the int negative.
            int startA = (startValue >> 24) & 0xff;
            int startR = (startValue >> 16) & 0xff;
            int startG = (startValue >> 8) & 0xff;
            int startB = startValue & 0xff;

            int endA = (endValue >> 24) & 0xff;
            int endR = (endValue >> 16) & 0xff;
            int endG = (endValue >> 8) & 0xff;
            int endB = endValue & 0xff;

            // Each channel moves linearly and is truncated, e.g. from 0 to 255 at fraction 0.5 it
            // gives 127; the channels are then shifted back into place.
            return startB + (int) (fraction * (endB - startB)) |
                    (startA + (int) (fraction * (endA - startA))) << 24 |
                    (startR + (int) (fraction * (endR - startR))) << 16 |
                    (startG + (int) (fraction * (endG - startG))) << 8;
        }
    }
}
