/*
 * Gives every account card the same 8 dp corner radius, scaled by screen density, whatever the two
 * gradient colors are.
 */
package com.lormevio.accounting.ui;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;

/**
 * 资金账户卡片背景：左上到右下的两色渐变圆角矩形。
 */
public class CardBackgroundDrawable extends GradientDrawable {

    public CardBackgroundDrawable(Context context, int fromColor, int toColor) {
        super(Orientation.TL_BR, new int[]{fromColor, toColor});
        setShape(RECTANGLE);
        setCornerRadius(8 * context.getResources().getDisplayMetrics().density);
    }
}
