/*
 * A value holder for one pie slice. Its name, icon name and colour are fixed at construction.
 */
package com.lormevio.accounting.data;

/**
 * A slice of a statistics pie: a name with its money, icon name and colour.
 */
public class FormItem {

    private String name;

    private double money;

    private String icon;

    private int color;

    public FormItem(String name, double money, String icon, int color) {
        this.name = name;
        this.money = money;
        this.icon = icon;
        this.color = color;
    }

    public String getName() {
        return name;
    }

    public double getMoney() {
        return money;
    }

    /**
     * Money is the only field with a setter, so a slice keeps its name, icon and colour while its
     * amount is changed.
     */
    public void setMoney(double money) {
        this.money = money;
    }

    public String getIcon() {
        return icon;
    }

    public int getColor() {
        return color;
    }
}
