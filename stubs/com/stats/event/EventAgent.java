/*
 * Stand-in for the maker's event statistics library (com.stats.event), which can't be had here.
 */
package com.stats.event;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Counts events on the device; nothing is sent.
 */
public class EventAgent {

    private static final String TAG = "EventAgent";
    private static final Map<String, Integer> counts = new HashMap<>();

    public static synchronized void onEvent(Context context, String eventId, String label) {
        Integer count = counts.get(eventId);
        counts.put(eventId, count == null ? 1 : count + 1);
        Log.d(TAG, eventId + (label == null ? "" : " " + label));
    }

    public static synchronized int getCount(String eventId) {
        Integer count = counts.get(eventId);
        return count == null ? 0 : count;
    }
}
