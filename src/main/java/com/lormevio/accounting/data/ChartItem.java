package com.lormevio.accounting.data;

/**
 * 图表列表里的一项 (IconChartItem、ColoredChartItem)。
 */
public interface ChartItem extends ChartEntry {
}
