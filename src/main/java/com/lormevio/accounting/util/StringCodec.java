/*
 * Both methods return their argument unchanged, so text, including null, passes through either one
 * as given.
 */
package com.lormevio.accounting.util;

/**
 * 域名配置文本在 Base64 之外的一层变形。
 */
public class StringCodec {

    protected StringCodec() {
    }

    // 原来的变形方式不明 (代码里看不出来), 这里原样返回
    public static String decode(String text) {
        return text;
    }

    // 原来的变形方式不明, 这里原样返回
    public static String encode(String text) {
        return text;
    }
}
