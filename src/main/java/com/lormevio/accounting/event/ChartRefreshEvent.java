package com.lormevio.accounting.event;

/**
 * 报表筛选条件有变更，需要刷新
 */
public class ChartRefreshEvent {
}
