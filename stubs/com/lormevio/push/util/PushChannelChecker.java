/*
 * Stand-in for the maker's push library (com.lormevio.push), which can't be had here.
 */
package com.lormevio.push.util;

import android.content.Context;

/**
 * The client ids the push channels gave this device; "" while a channel has none.
 */
public class PushChannelChecker {

    public static String getGetuiId(Context context) {
        return PushIdentity.getGetuiId(context);
    }

    public static String getXmId(Context context) {
        return PushIdentity.getXiaomiId(context);
    }
}
