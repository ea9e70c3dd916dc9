/*
 * Wraps an overTime string whose getter never returns null.
 */
package com.lormevio.accounting.net.data;

import android.text.TextUtils;

import com.lormevio.accounting.data.JsonObject;

@JsonObject
public class OverTimeData {
    private String overTime;

    public String getOverTime() {
        // Null or "" becomes a single space; any other value, even whitespace, comes back
        // unchanged.
        return TextUtils.isEmpty(overTime)?" ":overTime;
    }

    public void setOverTime(String overTime) {
        this.overTime = overTime;
    }


}
