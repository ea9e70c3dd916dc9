/*
 * Read-only reply of checkTinkerPatch, holding a patch id and its download URL as Gson sets them.
 */
package com.lormevio.accounting.net.data;

import com.lormevio.accounting.data.JsonObject;

/**
 * 热修复补丁信息，无补丁时url为空
 */
@JsonObject
public class PatchInfo {
    private String patchId;
    private String url;

    public String getPatchId() {
        return patchId;
    }

    public String getUrl() {
        return url;
    }
}
