/*
 * Carries a payment url and a trade number as plain strings, stored and returned unchanged with no
 * validation.
 */
package com.lormevio.accounting.net.data;

import com.lormevio.accounting.data.JsonObject;

@JsonObject
public class PayData {
    private String payUrl;
    private String tradeNo;

    public String getPayUrl() {
        return payUrl;
    }

    public void setPayUrl(String payUrl) {
        this.payUrl = payUrl;
    }

    public String getTradeNo() {
        return tradeNo;
    }

    public void setTradeNo(String tradeNo) {
        this.tradeNo = tradeNo;
    }
}
