package com.lormevio.accounting.model;

/**
 * 选中了类别颜色
 */
public class ColorChangedEvent {
}
