package com.lormevio.accounting.event;

/**
 * 类别有变更
 */
public class BillChangedEvent {
}
