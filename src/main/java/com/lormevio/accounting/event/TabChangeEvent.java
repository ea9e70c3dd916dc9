/*
 * Immutable event carrying the int type of the selected tab.
 */
package com.lormevio.accounting.event;

/**
 * 社区标签切换
 */
public class TabChangeEvent {

    public final int tabType;

    public TabChangeEvent(int tabType) {
        this.tabType = tabType;
    }
}
