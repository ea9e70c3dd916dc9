/*
 * Holds a reply date string and a theme version string, readable through getters only.
 */
package com.lormevio.accounting.net.data;

import com.lormevio.accounting.data.JsonObject;

/**
 * 创建版本号返回内容
 */
@JsonObject
public class ThemeVersion {
    private String creplydate;

    public String getCreplydate() {
        return creplydate;
    }

    public String getThemeVersion() {
        return themeVersion;
    }

    private String themeVersion;

    /**
     * Prints both fields inside quotes; a null field appears as the text null.
     */
    @Override
    public String toString() {
        return "Result{" +
                "creplydate='" + creplydate + '\'' +
                ", themeVersion='" + themeVersion + '\'' +
                '}';
    }
}
