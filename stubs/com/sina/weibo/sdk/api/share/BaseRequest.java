/*
 * Stand-in for the Weibo SDK 3.x (com.sina.weibo.sdk), which can't be had here.
 */
package com.sina.weibo.sdk.api.share;

/**
 * A request to the Weibo client; transaction tells the answers apart.
 */
public abstract class BaseRequest {

    public String transaction;
}
