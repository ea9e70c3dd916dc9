/*
 * Stand-in for the Weibo SDK 3.x (com.sina.weibo.sdk), which can't be had here.
 */
package com.sina.weibo.sdk.api.share;

import android.content.Context;
import android.text.TextUtils;

/**
 * No Weibo client can be reached here: the API registers the app key but reports no client.
 */
public class WeiboShareSDK {

    public static IWeiboShareAPI createWeiboAPI(Context context, final String appKey) {
        return new IWeiboShareAPI() {
            private boolean registered;

            @Override
            public boolean registerApp() {
                registered = !TextUtils.isEmpty(appKey);
                return registered;
            }

            @Override
            public int getWeiboAppSupportAPI() {
                // Always -1 here; the SDK reports the installed Weibo client's support level.
                return -1;
            }
        };
    }
}
