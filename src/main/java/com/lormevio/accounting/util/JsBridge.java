/*
 * Exposes app details to JavaScript in a WebView through annotated methods: fixed version and
 * flavor strings, plus the source, the current user id and the channel, which are looked up at
 * call time from the app context and current user.
 */
package com.lormevio.accounting.util;

import android.webkit.JavascriptInterface;

import com.lormevio.accounting.jz.JZApp;

/**
 * js和native交互
 */
public class JsBridge {

    @JavascriptInterface
    public String jzAppVersion() {
        return "2.8.2";
    }

    @JavascriptInterface
    public String jzFlavor() {
        return "闪电记账";
    }

    @JavascriptInterface
    public String jzSource() {
        return Utility2.getSource(JZApp.getAppContext());
    }

    @JavascriptInterface
    public String jzUserId() {
        return JZApp.loadCurrentUser().getUserId();
    }

    @JavascriptInterface
    public String jzChannel() {
        return Utility2.getUmengSourceInfo(JZApp.getAppContext()).getChannel();
    }
}
