/*
 * Stand-in for the Meiqia customer-service SDK, which can't be had here.
 */
package com.meiqia.meiqiasdk.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.meiqia.core.callback.OnInitCallback;

/**
 * Keeps the app key; the Meiqia service can't be reached here, so init always ends in
 * onFailure, told on the main thread.
 */
public class MQConfig {

    public static final int ERROR_CODE_NO_APP_KEY = 1;
    public static final int ERROR_CODE_UNAVAILABLE = 2;

    public static boolean isShowClientAvatar;

    private static String appKey;

    public static void init(Context context, String key, final OnInitCallback callback) {
        appKey = key;
        final int code;
        final String message;
        if (TextUtils.isEmpty(key)) {
            code = ERROR_CODE_NO_APP_KEY;
            message = "appKey is empty";
        } else {
            code = ERROR_CODE_UNAVAILABLE;
            message = "Meiqia service is not available";
        }
        if (callback != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callback.onFailure(code, message);
                }
            });
        }
    }

    public static String getAppKey() {
        return appKey;
    }
}
