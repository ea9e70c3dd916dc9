/*
 * Older class name kept as a subclass of AppUtils, adding getIMEI over getImei.
 */
package com.lormevio.accounting.util;

import android.content.Context;

/**
 * AppUtils 的旧名字。
 */
public class AppUtil extends AppUtils {

    protected AppUtil() {
    }

    public static String getIMEI(Context context) {
        return getImei(context);
    }
}
