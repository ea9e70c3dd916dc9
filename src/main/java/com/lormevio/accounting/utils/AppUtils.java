/*
 * Adds no members; everything, static members included, is inherited unchanged.
 */
package com.lormevio.accounting.utils;

/**
 * com.lormevio.accounting.util.AppUtils 的另一个包名。
 */
public class AppUtils extends com.lormevio.accounting.util.AppUtils {

    protected AppUtils() {
    }
}
