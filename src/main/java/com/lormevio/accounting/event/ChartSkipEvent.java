package com.lormevio.accounting.event;

/**
 * 报表无需处理的变更
 */
public class ChartSkipEvent {
}
