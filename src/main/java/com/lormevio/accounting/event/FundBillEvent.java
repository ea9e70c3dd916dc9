package com.lormevio.accounting.event;

/**
 * 资金类别有变更
 */
public class FundBillEvent {
}
