/*
 * Wraps one skin detail record in an immutable field.
 */
package com.lormevio.accounting.model;

import com.lormevio.accounting.data.SkinDetailData;

public class SkinSelection {

    public final SkinDetailData skin;

    public SkinSelection(SkinDetailData skin) {
        this.skin = skin;
    }
}
