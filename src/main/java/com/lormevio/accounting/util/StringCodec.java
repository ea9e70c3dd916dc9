package com.lormevio.accounting.util;

/**
 * 配置文本的简单变形: 保存时字符顺序颠倒, decode 还原, encode 生成。
 */
public class StringCodec {

    protected StringCodec() {
    }

    public static String decode(String text) {
        return text == null ? null : new StringBuilder(text).reverse().toString();
    }

    public static String encode(String text) {
        return text == null ? null : new StringBuilder(text).reverse().toString();
    }
}
