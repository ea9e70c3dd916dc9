/*
 * Static wrappers over Utility2's preference methods for booleans, ints and strings; put and
 * putValue perform the same boolean write.
 */
package com.lormevio.accounting.utils;

import android.content.Context;

import com.lormevio.accounting.util.Utility2;

/**
 * 偏好设置的读写, 与 Utility2 用同一份存储。
 */
public class PrefUtil {

    protected PrefUtil() {
    }

    public static boolean getBoolean(Context context, String key, boolean defValue) {
        return Utility2.getBoolean(context, key, defValue);
    }

    public static void put(Context context, String key, boolean value) {
        Utility2.saveBoolean(context, key, value);
    }

    public static void putValue(Context context, String key, boolean value) {
        Utility2.saveBoolean(context, key, value);
    }

    public static int getInt(Context context, String key, int defValue) {
        return Utility2.getInt(context, key, defValue);
    }

    /**
     * String reads take no default here, so what a missing key returns is up to
     * Utility2.getString.
     */
    public static String getString(Context context, String key) {
        return Utility2.getString(context, key);
    }

    public static void putString(Context context, String key, String value) {
        Utility2.saveString(context, key, value);
    }
}
