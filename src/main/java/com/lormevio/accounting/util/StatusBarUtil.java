/*
 * Delegates to Utility2, which falls back to 25dp when the system dimension is missing.
 */
package com.lormevio.accounting.util;

import android.content.Context;

public class StatusBarUtil {

    protected StatusBarUtil() {
    }

    public static int getStatusBarHeight(Context context) {
        return Utility2.getStatusBarHeight(context);
    }
}
