/*
 * Forwards each tracked event to two analytics backends, MobclickAgent and StatHelper, and reports
 * page visits to MobclickAgent alone. Call onPageStart and onPageEnd as a pair for each activity,
 * because they map to MobclickAgent's resume and pause hooks.
 */
package com.lormevio.accounting.util;

import android.app.Activity;
import android.content.Context;

import java.util.HashMap;

public class Analytics {

    public static void trackEvent(Context context, String eventType, String trackTo) {
        com.umeng.analytics.MobclickAgent.onEvent(context, eventType, trackTo);
        com.youyu.yystat.StatHelper.onEvent(context, eventType, null);
    }

    /**
     * MobclickAgent receives the key and value as a one-entry attribute map, while StatHelper
     * receives only the bare value, without the key.
     */
    public static void trackEventWithValue(Context context, String eventType, String label, String key, String value) {
        HashMap<String, String> attr = new HashMap<>(1);
        attr.put(key, value);
        com.umeng.analytics.MobclickAgent.onEvent(context, eventType, attr);
        com.youyu.yystat.StatHelper.onEvent(context, eventType, value);
    }

    /**
     * Same as trackEventWithValue.
     */
    public static void trackEvent(Context context, String eventType, String label, String key, String value) {
        trackEventWithValue(context, eventType, label, key, value);
    }

    public static void onPageStart(Activity activity) {
        com.umeng.analytics.MobclickAgent.onResume(activity);
    }

    public static void onPageEnd(Activity activity) {
        com.umeng.analytics.MobclickAgent.onPause(activity);
    }
}
