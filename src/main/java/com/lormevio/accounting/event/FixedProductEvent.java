/*
 * Immutable event naming the affected product by its id string.
 */
package com.lormevio.accounting.event;

/**
 * 理财产品变更
 */
public class FixedProductEvent {

    public final String productId;

    public FixedProductEvent(String productId) {
        this.productId = productId;
    }
}
