/*
 * Stand-in for the maker's share and sign-in library (com.youyu.yysharelib), which can't be had here.
 */
package com.youyu.yysharelib;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.sina.weibo.sdk.api.share.BaseRequest;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;

/**
 * Shares to WeChat, QQ and Weibo from an activity; like {@link ShareHelper}, every share ends in
 * an error result here, handed back through onActivityResult.
 */
public class ShareSdk {

    /**
     * Told the platform and the result (0 success, 1 cancelled, 2 error); callers override either
     * method, and both are called.
     */
    public interface ShareCallback {
        default void onShareResult(int platform, int result) {
        }

        default void onResult(int platform, int result) {
        }
    }

    public static void shareToWeixin(Activity activity, WXMediaMessage message, boolean timeline) {
        ResultDispatcher.deliver(activity, ResultDispatcher.REQUEST_CODE_SHARE,
                ShareHelper.unavailable(ShareHelper.weixinPlatform(timeline), "微信"));
    }

    public static void shareToWeibo(Activity activity, BaseRequest request) {
        ResultDispatcher.deliver(activity, ResultDispatcher.REQUEST_CODE_SHARE,
                ShareHelper.unavailable(ShareHelper.PLATFORM_WEIBO, "微博"));
    }

    public static void shareToQQ(Activity activity, Bundle params) {
        ResultDispatcher.deliver(activity, ResultDispatcher.REQUEST_CODE_SHARE,
                ShareHelper.unavailable(ShareHelper.PLATFORM_QQ, "QQ"));
    }

    public static boolean handleActivityResult(int requestCode, int resultCode, Intent data, final ShareCallback callback) {
        return ShareHelper.handleShareResult(requestCode, resultCode, data, new ShareHelper.ShareCallback() {
            @Override
            public void onShareResult(int platform, int result) {
                if (callback != null) {
                    callback.onShareResult(platform, result);
                    callback.onResult(platform, result);
                }
            }
        });
    }

    public static boolean onActivityResult(int requestCode, int resultCode, Intent data, ShareCallback callback) {
        return handleActivityResult(requestCode, resultCode, data, callback);
    }
}
