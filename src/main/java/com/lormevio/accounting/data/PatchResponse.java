/*
 * A Gson-filled reply to a patch query, read only through getters.
 */
package com.lormevio.accounting.data;

import com.lormevio.accounting.net.data.PatchInfo;

/**
 * 热修复补丁查询的应答：code 为 1 时 result 带补丁地址
 */
@JsonObject
public class PatchResponse {
    private int code;
    private String desc;
    private String message;
    private PatchInfo result;

    public int getCode() {
        return code;
    }

    public String getDesc() {
        return desc;
    }

    public String getMessage() {
        // Falls back to desc when the message field is absent, so callers get whichever text the
        // server sent.
        return message != null ? message : desc;
    }

    public PatchInfo getResult() {
        return result;
    }

    @Override
    public String toString() {
        // Prints only the patch URL from the result, and prints null when the result is missing.
        return "PatchResponse{code=" + code + ", desc='" + desc + "', url="
                + (result == null ? null : result.getUrl()) + '}';
    }
}
