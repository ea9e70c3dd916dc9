package com.lormevio.accounting.event;

/**
 * 资金账户已删除
 */
public class AccountDeletedEvent {
}
