/*
 * Stand-in for the Weibo SDK 3.x (com.sina.weibo.sdk), which can't be had here.
 */
package com.sina.weibo.sdk.api;

public class WeiboMessage {

    public BaseMediaObject mediaObject;
}
