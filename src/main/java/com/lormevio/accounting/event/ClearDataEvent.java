package com.lormevio.accounting.event;

/**
 * 数据已清除
 */
public class ClearDataEvent {
}
