/*
 * Lists the ad styles and maps the server's type string to one of them.
 */
package com.lormevio.accounting.ad;

/**
 * 广告样式，与服务端的 type 字段对应（不区分大小写）。
 */
public enum AdType {
    H_SCROLL, SCRATCH, NOTICE, BANNER, CHECK, LIST, BLOCK, LINK, GRID, PUBLICITY, BCMS, XZB, YOUDAO, ACTIVITY, TOPIC;

    /**
     * Trims the input and compares it while ignoring case, so " banner " gives BANNER. Null input
     * or an unknown name gives null, which callers must handle.
     */
    public static AdType of(String type) {
        if (type == null) {
            return null;
        }
        for (AdType t : values()) {
            if (t.name().equalsIgnoreCase(type.trim())) {
                return t;
            }
        }
        return null;
    }
}
