/*
 * Thin delegate to Utility2's string preference helpers, so both classes read and write the same
 * default preference store.
 */
package com.lormevio.accounting.util;

import android.content.Context;

/**
 * 偏好设置的读写, 与 Utility2 用同一份存储。
 */
public class SharedPreferencesUtil {

    protected SharedPreferencesUtil() {
    }

    public static void saveString(Context context, String key, String value) {
        Utility2.saveString(context, key, value);
    }

    public static String getString(Context context, String key) {
        return Utility2.getString(context, key);
    }
}
