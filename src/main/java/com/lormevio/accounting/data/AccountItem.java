/*
 * Holds one account's display and balance data: name, remark, icon, owner, amount, optional income
 * and expense figures, a sort order, a type label and two colors. Instances sort by sortOrder
 * through the raw Comparable, so a list of them can be passed straight to a sort. The color
 * getters make sure the stored hex strings come back with a leading '#'.
 */
package com.lormevio.accounting.data;

import android.support.annotation.NonNull;

public class AccountItem implements Comparable {
    private String accountId;
    private String accountName;
    private String remark;
    private String iconName;
    private String ownerId;
    /**
     * amount, income and expense are package-visible, so code in this package can set them
     * directly. The full constructor sets only amount, so income and expense stay at 0.
     */
    double amount;
    double income;
    double expense;
    /**
     * Boxed so it can be null. The no-argument constructor leaves it null, and comparing such an
     * item unboxes it, so set it before sorting.
     */
    private Integer sortOrder;
    private String typeName;
    private String colorHex;
    private String bgColorHex;

    /**
     * Raw Comparable: the argument is cast to AccountItem, so only AccountItem instances may be
     * compared with each other.
     */
    @Override
    public int compareTo(@NonNull Object o) {
        return compareBySortOrder((AccountItem) o);
    }

    public AccountItem() {

    }

    public AccountItem(String accountId, String accountName, String iconName, String remark, String ownerId, double amount, int sortOrder, String typeName, String colorHex, String bgColorHex) {
        this.accountId = accountId;
        this.accountName = accountName;
        this.iconName = iconName;
        this.remark = remark;
        this.ownerId = ownerId;
        this.amount = amount;
        this.sortOrder = sortOrder;
        this.typeName = typeName;
        this.colorHex = colorHex;
        this.bgColorHex = bgColorHex;
    }

    public double getAmount() {
        return amount;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getAccountName() {
        return accountName;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    public String getIconName() {
        return iconName;
    }

    public void setIconName(String iconName) {
        this.iconName = iconName;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(String ownerId) {
        this.ownerId = ownerId;
    }

    public double getIncome() {
        return income;
    }

    public void setIncome(double income) {
        this.income = income;
    }

    public double getExpense() {
        return expense;
    }

    public void setExpense(double expense) {
        this.expense = expense;
    }

    public Integer getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(Integer sortOrder) {
        this.sortOrder = sortOrder;
    }

    public String getTypeName() {
        return typeName;
    }

    public void setTypeName(String typeName) {
        this.typeName = typeName;
    }

    /**
     * Adds the '#' prefix when it is missing: "ff8800" becomes "#ff8800", while "#ff8800" is
     * returned as is. The stored value must be non-null.
     */
    public String getColorHex() {
        return colorHex.startsWith("#") ? colorHex : "#" + colorHex;
    }

    public void setColorHex(String colorHex) {
        this.colorHex = colorHex;
    }

    public String getBgColorHex() {
        return bgColorHex.startsWith("#") ? bgColorHex : "#" + bgColorHex;
    }

    public void setBgColorHex(String bgColorHex) {
        this.bgColorHex = bgColorHex;
    }

    /**
     * Sorts ascending by sortOrder through Integer.compareTo. An item with 2 against one with 5
     * gives a negative result, so it sorts first; equal orders give 0.
     */
    public int compareBySortOrder(@NonNull AccountItem another) {
        return getSortOrder().compareTo(another.getSortOrder());
    }
}
