/*
 * Holds a list of skin details bound to the key themeconfig, plus a version string; both are
 * read-only here and may be null.
 */
package com.lormevio.accounting.net.data;

import com.lormevio.accounting.data.JsonObject;
import com.lormevio.accounting.data.SkinDetailData;
import com.google.gson.annotations.SerializedName;

import java.util.List;

@JsonObject
public class SkinConfigData {
    @SerializedName("themeconfig")
    private List<SkinDetailData> skins;
    private String version;

    public List<SkinDetailData> getSkins() {
        return skins;
    }

    public String getVersion() {
        return version;
    }

}
