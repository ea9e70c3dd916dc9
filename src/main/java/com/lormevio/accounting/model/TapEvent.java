package com.lormevio.accounting.model;

/**
 * 图片被点击
 */
public class TapEvent {
}
