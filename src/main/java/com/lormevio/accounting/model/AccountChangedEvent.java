package com.lormevio.accounting.model;

/**
 * 资金账户合并/删除后，账户详情需要关闭
 */
public class AccountChangedEvent {
}
