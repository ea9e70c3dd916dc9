/*
 * Sends analytics events through Analytics under several method names. The three-argument names
 * are identical, and the five-argument names all route through one trackEvent overload.
 */
package com.lormevio.accounting.util;

import android.content.Context;

/**
 * 统计事件, 交给 Analytics 发送。
 */
public class EventTracker {

    protected EventTracker() {
    }

    public static void onEvent(Context context, String eventId, String label) {
        Analytics.trackEvent(context, eventId, label);
    }

    public static void trackEvent(Context context, String eventId, String label) {
        Analytics.trackEvent(context, eventId, label);
    }

    public static void track(Context context, String eventId, String label) {
        Analytics.trackEvent(context, eventId, label);
    }

    /** 带一个属性 key=value 的事件。 */
    public static void trackEvent(Context context, String eventId, String label, String key, String value) {
        // A null value is sent as an empty string.
        Analytics.trackEventWithValue(context, eventId, label, key, value == null ? "" : value);
    }

    public static void logEvent(Context context, String eventId, String label, String key, String value) {
        // Goes through the overload above, so its null handling applies here too.
        trackEvent(context, eventId, label, key, value);
    }

    public static void onAdEvent(Context context, String eventId, String label, String key, String value) {
        trackEvent(context, eventId, label, key, value);
    }

    public static void trackClick(Context context, String eventId, String label, String key, String value) {
        trackEvent(context, eventId, label, key, value);
    }
}
