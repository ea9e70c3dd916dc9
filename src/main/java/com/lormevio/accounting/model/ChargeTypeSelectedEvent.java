package com.lormevio.accounting.model;

/**
 * 记一笔界面选中了收支类别
 */
public class ChargeTypeSelectedEvent {
}
