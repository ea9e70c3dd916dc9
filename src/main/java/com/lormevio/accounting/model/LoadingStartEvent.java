package com.lormevio.accounting.model;

/**
 * 开始加载数据
 */
public class LoadingStartEvent {
}
