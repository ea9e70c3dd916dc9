package com.lormevio.accounting.event;

/**
 * 回到首页第一个标签
 */
public class TabResetEvent {
}
