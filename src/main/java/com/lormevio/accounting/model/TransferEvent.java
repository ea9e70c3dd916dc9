package com.lormevio.accounting.model;

/**
 * 资金账户排序/转账有变更
 */
public class TransferEvent {
}
