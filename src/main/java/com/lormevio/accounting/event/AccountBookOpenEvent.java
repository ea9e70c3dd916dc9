package com.lormevio.accounting.event;

/**
 * 打开账本列表
 */
public class AccountBookOpenEvent {
}
