/*
 * Stand-in for the Weibo SDK 3.x (com.sina.weibo.sdk), which can't be had here.
 */
package com.sina.weibo.sdk.api.share;

public interface IWeiboShareAPI {

    boolean registerApp();

    /**
     * The share API level of the installed Weibo client, -1 when there is none to share with.
     */
    int getWeiboAppSupportAPI();
}
