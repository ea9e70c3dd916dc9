/*
 * Gson-filled content, description, memo and button label for a check-style ad. enabled is false
 * unless the server sends true.
 */
package com.lormevio.accounting.ad.model;

/**
 * 带按钮的文字广告，可关闭。
 */
public class AdCheckData extends AdItem {

    private String content;
    private String desc;
    private String memo;
    private String buttonText;
    private boolean enabled;

    public String getContent() {
        return content;
    }

    public String getDesc() {
        return desc;
    }

    public String getMemo() {
        return memo;
    }

    public String getButtonText() {
        return buttonText;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
