package com.lormevio.accounting.model;

/**
 * 账户树等下载数据已更新
 */
public class DataChangedEvent {
}
