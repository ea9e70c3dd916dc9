/*
 * Fades ViewPager pages by their distance from the center: the centered page is fully opaque, and
 * alpha falls linearly to 0.7 one page away and stays there beyond.
 */
package com.lormevio.accounting.ui;

import android.annotation.SuppressLint;
import android.support.v4.view.ViewPager;
import android.view.View;

public class FadePageTransformer implements ViewPager.PageTransformer {
    private static float SIDE_SCALE = 0.75f;

    @Override
    @SuppressLint("NewApi")
    public void transformPage(View page, float position) {
        float pageWidth = page.getWidth();

        if (position < -1) {
            page.setAlpha(0.7f);
        } else if (position <= 0) {
            // For example, position -0.5 gives 1 - 0.15 = 0.85.
            page.setAlpha((float) (1 - Math.abs(position * 0.3)));
        } else if (position <= 1) {
            page.setAlpha((float) (1 - Math.abs(position * 0.3)));

        } else {
            page.setAlpha(0.7f);
        }
    }
}
