/*
 * Stand-in for the maker's push library (com.lormevio.push), which can't be had here.
 */
package com.lormevio.push.util;

import android.content.Context;

/**
 * The client ids the push channels gave this device; "" while a channel has none.
 */
public class PushIdentity {

    private static final String PREFS_NAME = "lormevio_push";

    public static String getGetuiId(Context context) {
        return read(context, "getui_client_id");
    }

    public static String getXiaomiId(Context context) {
        return read(context, "xiaomi_reg_id");
    }

    private static String read(Context context, String key) {
        return context.getApplicationContext()
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getString(key, "");
    }
}
