package com.lormevio.accounting.model;

/**
 * 资金数据需要刷新
 */
public class FundRefreshEvent {
}
