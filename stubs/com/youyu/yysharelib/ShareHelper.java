/*
 * Stand-in for the maker's share and sign-in library (com.youyu.yysharelib), which can't be had here.
 */
package com.youyu.yysharelib;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.sina.weibo.sdk.api.share.BaseRequest;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;

/**
 * Shares to WeChat, QQ and Weibo. None of those apps can be reached here, so every share ends
 * in an error result, handed back through the screen's onActivityResult to
 * {@link #handleShareResult}.
 */
public class ShareHelper {

    public static final int PLATFORM_WEIXIN = 0;
    public static final int PLATFORM_WEIXIN_TIMELINE = 1;
    public static final int PLATFORM_WEIBO = 2;
    public static final int PLATFORM_QQ = 3;

    public static final int RESULT_SUCCESS = ResultDispatcher.RESULT_SUCCESS;
    public static final int RESULT_CANCEL = ResultDispatcher.RESULT_CANCEL;
    public static final int RESULT_ERROR = ResultDispatcher.RESULT_ERROR;

    public interface ShareCallback {
        void onShareResult(int platform, int result);
    }

    public static void shareWeixin(Activity activity, WXMediaMessage message, boolean timeline) {
        ResultDispatcher.deliver(activity, ResultDispatcher.REQUEST_CODE_SHARE, unavailable(weixinPlatform(timeline), "微信"));
    }

    public static void shareWeixin(Fragment fragment, WXMediaMessage message, boolean timeline) {
        ResultDispatcher.deliver(fragment, ResultDispatcher.REQUEST_CODE_SHARE, unavailable(weixinPlatform(timeline), "微信"));
    }

    public static void shareQQ(Activity activity, Bundle params) {
        ResultDispatcher.deliver(activity, ResultDispatcher.REQUEST_CODE_SHARE, unavailable(PLATFORM_QQ, "QQ"));
    }

    public static void shareQQ(Fragment fragment, Bundle params) {
        ResultDispatcher.deliver(fragment, ResultDispatcher.REQUEST_CODE_SHARE, unavailable(PLATFORM_QQ, "QQ"));
    }

    public static void shareWeibo(Activity activity, BaseRequest request) {
        ResultDispatcher.deliver(activity, ResultDispatcher.REQUEST_CODE_SHARE, unavailable(PLATFORM_WEIBO, "微博"));
    }

    public static void shareWeibo(Fragment fragment, BaseRequest request) {
        ResultDispatcher.deliver(fragment, ResultDispatcher.REQUEST_CODE_SHARE, unavailable(PLATFORM_WEIBO, "微博"));
    }

    /**
     * Tells the callback the outcome of a share this library started.
     *
     * @return false when the result isn't a share result
     */
    public static boolean handleShareResult(int requestCode, int resultCode, Intent data, ShareCallback callback) {
        if (requestCode != ResultDispatcher.REQUEST_CODE_SHARE || data == null || !data.hasExtra(ResultDispatcher.EXTRA_RESULT)) {
            return false;
        }
        if (callback != null) {
            callback.onShareResult(data.getIntExtra(ResultDispatcher.EXTRA_PLATFORM, -1),
                    data.getIntExtra(ResultDispatcher.EXTRA_RESULT, RESULT_ERROR));
        }
        return true;
    }

    static int weixinPlatform(boolean timeline) {
        return timeline ? PLATFORM_WEIXIN_TIMELINE : PLATFORM_WEIXIN;
    }

    static Intent unavailable(int platform, String name) {
        return ResultDispatcher.shareResult(platform, RESULT_ERROR, "无法连接" + name + "，分享失败");
    }
}
