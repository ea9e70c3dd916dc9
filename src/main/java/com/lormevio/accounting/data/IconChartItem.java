/*
 * Chart slice whose icon is a named drawable, tinted with the slice color and looked up through
 * the application context. The custom flag is passed along to the icon lookup. Slices sort
 * ascending by value.
 */
package com.lormevio.accounting.data;

import android.graphics.Color;
import android.graphics.drawable.Drawable;

import com.lormevio.accounting.util.Utility2;
import com.lormevio.accounting.jz.JZApp;

public class IconChartItem implements ChartItem {
    private String name;
    private double value;
    private float percent;
    private float weight;
    private String title;
    private String iconName;
    private String colorHex;
    private boolean custom;

    @Override
    public int compareTo(ChartEntry another) {
        return compareValue(another);
    }

    public IconChartItem() {

    }

    /**
     * weight is not a constructor argument and stays 0 until setWeight is called.
     */
    public IconChartItem(String name, double value, float percent, String title, String iconName, String colorHex, boolean custom) {
        this.name = name;
        this.value = value;
        this.percent = percent;
        this.title = title;
        this.iconName = iconName;
        this.colorHex = colorHex;
        this.custom = custom;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public double getValue() {
        return value;
    }

    public void setValue(double value) {
        this.value = value;
    }

    @Override
    public float getPercent() {
        return percent;
    }

    @Override
    public String getLabel() {
        return title;
    }

    /**
     * Resolves iconName with the custom flag through Utility2.getTintedDrawable and tints it with
     * getColor(), creating the drawable on each call.
     */
    @Override
    public Drawable getIcon() {
        return Utility2.getTintedDrawable(JZApp.getAppContext(), iconName, custom, getColor());
    }

    /**
     * Adds '#' when it is absent before parsing, so "e74c3c" and "#e74c3c" give the same color. A
     * null or unparsable value gives black.
     */
    @Override
    public int getColor() {
        int color;
        try {
            String colorStr = colorHex.startsWith("#") ? colorHex : "#" + colorHex;
            color = Color.parseColor(colorStr);
        } catch (Exception e) {
            color = Color.BLACK;
        }
        return color;
    }

    public void setPercent(float percent) {
        this.percent = percent;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getIconName() {
        return iconName;
    }

    public void setIconName(String iconName) {
        this.iconName = iconName;
    }

    public String getColorHex() {
        return colorHex;
    }

    public void setColorHex(String colorHex) {
        this.colorHex = colorHex;
    }

    public boolean isCustom() {
        return custom;
    }

    public void setCustom(boolean custom) {
        this.custom = custom;
    }

    @Override
    public float getWeight() {
        return weight;
    }

    public void setWeight(float weight) {
        this.weight = weight;
    }

    /**
     * Boxes both values to Double and uses Double.compareTo. 12.5 against 40.0 gives a negative
     * result, so smaller values come first; NaN sorts last.
     */
    public int compareValue(ChartEntry another) {
        Double t = value;
        Double a = another.getValue();
        return t.compareTo(a);
    }
}
