/*
 * Stand-in for the maker's push library (com.lormevio.push), which can't be had here.
 */
package com.lormevio.push;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

/**
 * Keeps the push settings; no push channel (Getui, Xiaomi) is registered here, so no client id
 * is ever received and nothing is sent.
 */
public class LormevioPushManager {

    private static final String PREFS_NAME = "lormevio_push";

    private static LormevioPushManager instance;

    private final Context context;
    private boolean initialized;

    private LormevioPushManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized LormevioPushManager getInstance(Context context) {
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new LormevioPushManager(context);
        }
        return instance;
    }

    public LormevioPushManager setEnabled(boolean enabled) {
        prefs().edit().putBoolean("enabled", enabled).apply();
        return this;
    }

    public LormevioPushManager setPushCredentials(String appId, String appKey) {
        prefs().edit().putString("app_id", appId).putString("app_key", appKey).apply();
        return this;
    }

    public LormevioPushManager setLongTailPackage(String packageName) {
        prefs().edit().putString("long_tail_package", packageName).apply();
        return this;
    }

    public boolean isEnabled() {
        return prefs().getBoolean("enabled", false);
    }

    public synchronized boolean isInitialized() {
        return initialized;
    }

    public synchronized void init() {
        if (!initialized) {
            initialized = true;
            Log.i("LormevioPush", "push channels are not available here; enabled=" + isEnabled());
        }
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
