package com.lormevio.accounting.event;

/**
 * 广告位没有内容
 */
public class AdEmptyEvent {
}
