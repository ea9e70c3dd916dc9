/*
 * Holds one ChargeItemData in a final field, so the reference can't be reassigned after
 * construction.
 */
package com.lormevio.accounting.data;

public class ChargeItemHolder {
    public final ChargeItemData item;

    public ChargeItemHolder(ChargeItemData item) {
        this.item = item;
    }
}
