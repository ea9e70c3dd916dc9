/*
 * Contract for one chart slice: numeric value, percent, label, icon, color and weight, mutually
 * comparable.
 */
package com.lormevio.accounting.data;

import android.graphics.drawable.Drawable;

public interface ChartEntry extends Comparable<ChartEntry> {
    double getValue();
    float getPercent();
    String getLabel();
    Drawable getIcon();
    int getColor();
    float getWeight();
}
