/*
 * Two method names that send the same event through Analytics.trackEvent with identical arguments.
 */
package com.lormevio.accounting.util;

import android.content.Context;

/**
 * 统计事件, 交给 Analytics 发送。
 */
public class EventLogger {

    protected EventLogger() {
    }

    public static void log(Context context, String eventId, String label) {
        Analytics.trackEvent(context, eventId, label);
    }

    public static void onEvent(Context context, String eventId, String label) {
        Analytics.trackEvent(context, eventId, label);
    }
}
