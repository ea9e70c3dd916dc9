/*
 * Both constructors pass straight to the parent Logger; no behavior is added.
 */
package com.lormevio.accounting.utils;

/**
 * com.lormevio.accounting.util.Logger 的另一个包名。
 */
public class Logger extends com.lormevio.accounting.util.Logger {

    public Logger() {
        super();
    }

    public Logger(String tag) {
        super(tag);
    }
}
