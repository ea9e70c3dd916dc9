/*
 * Counts how many activities are currently started, so any code can ask whether the app has a
 * visible screen. Only the started and stopped callbacks change the count; the other lifecycle
 * callbacks are left empty.
 */
package com.lormevio.accounting.util;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * 记录应用是否在前台 (有已 start 的界面)。
 */
public class ForegroundTracker implements Application.ActivityLifecycleCallbacks {

    private static final ForegroundTracker INSTANCE = new ForegroundTracker();
    /**
     * Guarded by the class lock in register, so the callbacks are added to the Application at most
     * once, even if several callers register.
     */
    private static boolean registered;

    /**
     * Guarded by the INSTANCE monitor. When one activity opens another, the new one starts before
     * the old one stops, so the count stays above zero.
     */
    private int startedCount;

    private ForegroundTracker() {
    }

    public static synchronized void register(Application application) {
        if (!registered) {
            registered = true;
            application.registerActivityLifecycleCallbacks(INSTANCE);
        }
    }

    public static boolean isInForeground() {
        synchronized (INSTANCE) {
            return INSTANCE.startedCount > 0;
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        synchronized (this) {
            startedCount++;
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        synchronized (this) {
            // Keeps the count from dropping below zero. This happens when an activity started
            // before registration later stops: its start was never counted.
            if (startedCount > 0) {
                startedCount--;
            }
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
