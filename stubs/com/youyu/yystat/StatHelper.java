/*
 * Stand-in for the maker's statistics library (com.youyu.yystat), which can't be had here.
 */
package com.youyu.yystat;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.youyu.yystat.config.StatConfig;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Keeps the statistics settings and the latest events on the device; nothing is sent.
 */
public class StatHelper {

    private static final String TAG = "StatHelper";
    private static final String PREFS_NAME = "yystat";
    private static final int MAX_EVENTS = 200;

    private static final LinkedList<String> events = new LinkedList<>();
    private static Context appContext;
    private static StatConfig config;
    private static String userId;

    public static synchronized void init(Context context) {
        if (appContext == null) {
            appContext = context.getApplicationContext();
            SharedPreferences prefs = prefs(appContext);
            prefs.edit().putInt("launch_count", prefs.getInt("launch_count", 0) + 1).apply();
        }
    }

    /**
     * True once a configuration has been given.
     */
    public static synchronized boolean isInitialized() {
        return config != null;
    }

    public static synchronized void setConfig(Context context, StatConfig statConfig) {
        init(context);
        config = statConfig;
        userId = statConfig.getUserId();
        prefs(appContext).edit()
                .putString("app_key", statConfig.getAppKey())
                .putString("channel", statConfig.getChannel())
                .putString("version", statConfig.getVersion())
                .putString("source", statConfig.getSource())
                .putString("user_id", userId)
                .apply();
    }

    public static synchronized void updateUser(Context context, String newUserId, String userName) {
        init(context);
        userId = newUserId;
        prefs(appContext).edit().putString("user_id", newUserId).putString("user_name", userName).apply();
    }

    public static void onEvent(Context context, String event, String value) {
        record(context, "event", event, value);
    }

    public static void logEvent(Context context, String event, String message) {
        record(context, "log", event, message);
    }

    public static void onAppExit(Context context) {
        record(context, "exit", "app_exit", null);
        synchronized (StatHelper.class) {
            if (appContext != null) {
                prefs(appContext).edit().putLong("last_exit", System.currentTimeMillis()).apply();
            }
        }
    }

    /**
     * The events recorded since the start, oldest first.
     */
    public static synchronized List<String> getRecordedEvents() {
        return new ArrayList<>(events);
    }

    private static synchronized void record(Context context, String kind, String event, String value) {
        if (context != null) {
            init(context);
        }
        String line = System.currentTimeMillis() + " " + kind + " " + event
                + (value == null ? "" : " " + value) + (userId == null ? "" : " user=" + userId);
        events.addLast(line);
        while (events.size() > MAX_EVENTS) {
            events.removeFirst();
        }
        Log.d(TAG, line);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
