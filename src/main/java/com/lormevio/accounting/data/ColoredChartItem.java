/*
 * Chart slice whose icon is a letter avatar drawn from its title in its own color. It sorts by
 * value, and its color is parsed from a stored hex string on each call.
 */
package com.lormevio.accounting.data;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;

import com.lormevio.accounting.ui.LetterAvatarDrawable;

public class ColoredChartItem implements ChartItem {

    private String name;
    private double value;
    private float percent;
    private float weight;
    private String title;
    private String colorHex;

    @Override
    public int compareTo(@NonNull ChartEntry o) {
        return compareValue(o);
    }

    public ColoredChartItem() {

    }

    /**
     * The constructor leaves weight at 0; set it separately if the chart uses it.
     */
    public ColoredChartItem(String name, double value, float percent, String title, String colorHex) {
        this.name = name;
        this.value = value;
        this.percent = percent;
        this.title = title;
        this.colorHex = colorHex;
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

    /**
     * Builds a new drawable on every call from the title and the parsed color.
     */
    @Override
    public Drawable getIcon() {
        return new LetterAvatarDrawable(title, getColor());
    }

    @Override
    public String getLabel() {
        return title;
    }

    /**
     * Adds a missing '#' and parses the string, so "3a7bd5" becomes "#3a7bd5". Any failure,
     * including a null or malformed value, falls back to black.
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

    public String getColorHex() {
        return colorHex;
    }

    public void setColorHex(String colorHex) {
        this.colorHex = colorHex;
    }

    @Override
    public float getWeight() {
        return weight;
    }

    public void setWeight(float weight) {
        this.weight = weight;
    }

    /**
     * Boxes both values as Double and compares them, so the order is ascending and NaN sorts after
     * every number.
     */
    public int compareValue(@NonNull ChartEntry another) {
        Double t = value;
        Double a = another.getValue();
        return t.compareTo(a);
    }
}
