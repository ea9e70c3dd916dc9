/*
 * Stand-in for the maker's share and sign-in library (com.youyu.yysharelib), which can't be had here.
 */
package com.youyu.yysharelib;

/**
 * The app ids and keys of the share platforms.
 */
public class ShareConfig {

    private static String weixinAppId;
    private static String weixinAppSecret;
    private static String qqAppId;
    private static String weiboAppKey;
    private static String weiboRedirectUrl;

    public static void init(String wxAppId, String wxAppSecret, String qqId, String wbAppKey, String wbRedirectUrl) {
        weixinAppId = wxAppId;
        weixinAppSecret = wxAppSecret;
        qqAppId = qqId;
        weiboAppKey = wbAppKey;
        weiboRedirectUrl = wbRedirectUrl;
    }

    public static String getWeixinAppId() {
        return weixinAppId;
    }

    public static String getWeixinAppSecret() {
        return weixinAppSecret;
    }

    public static String getQqAppId() {
        return qqAppId;
    }

    public static String getWeiboAppKey() {
        return weiboAppKey;
    }

    public static String getWeiboRedirectUrl() {
        return weiboRedirectUrl;
    }
}
