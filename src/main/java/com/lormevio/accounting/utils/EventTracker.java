/*
 * Adds no members; all behavior is inherited from the parent EventTracker.
 */
package com.lormevio.accounting.utils;

/**
 * com.lormevio.accounting.util.EventTracker 的另一个包名。
 */
public class EventTracker extends com.lormevio.accounting.util.EventTracker {

    protected EventTracker() {
    }
}
