/*
 * Stand-in for the Youdao ads SDK (com.youdao.sdk), which can't be had here.
 */
package com.youdao.sdk.nativeads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

/**
 * Requests a native ad for one ad unit. The ad service can't be reached here, so every request
 * answers "no fill" through onNativeFail, on the main thread.
 */
public class YouDaoNative {

    public interface YouDaoNativeNetworkListener {
        void onNativeLoad(NativeResponse nativeResponse);

        void onNativeFail(NativeErrorCode errorCode);
    }


    private final Context context;
    private final String adUnitId;
    private YouDaoNativeNetworkListener listener;

    public YouDaoNative(Context context, String adUnitId, YouDaoNativeNetworkListener listener) {
        this.context = context.getApplicationContext();
        this.adUnitId = adUnitId;
        this.listener = listener;
    }

    public void makeRequest(RequestParameters parameters) {
        final NativeErrorCode error = TextUtils.isEmpty(adUnitId)
                ? NativeErrorCode.EMPTY_AD_UNIT_ID : NativeErrorCode.NETWORK_NO_FILL;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                YouDaoNativeNetworkListener l = listener;
                if (l != null) {
                    l.onNativeFail(error);
                }
            }
        });
    }

    public void destroy() {
        listener = null;
    }
}
