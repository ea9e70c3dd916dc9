package com.lormevio.accounting.event;

/**
 * 社区列表刷新
 */
public class RefreshEvent {
}
