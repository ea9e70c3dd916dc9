/*
 * Builds a rectangular two-color linear gradient from startColor to endColor, top to bottom when
 * vertical is true and left to right otherwise.
 */
package com.lormevio.accounting.ui;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;

/**
 * 两色渐变背景（标题栏用）。vertical 为 true 时从上到下，否则从左到右。
 */
public class GradientColorDrawable extends GradientDrawable {

    public GradientColorDrawable(Context context, int startColor, int endColor, boolean vertical) {
        super(vertical ? Orientation.TOP_BOTTOM : Orientation.LEFT_RIGHT, new int[]{startColor, endColor});
        setShape(RECTANGLE);
    }
}
