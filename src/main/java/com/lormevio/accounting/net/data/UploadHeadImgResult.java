/*
 * Read-only holder for one icon string. With no setter or constructor argument, only
 * deserialization can fill it.
 */
package com.lormevio.accounting.net.data;

import com.lormevio.accounting.data.JsonObject;

@JsonObject
public class UploadHeadImgResult {
    private String icon;

    public String getIcon() {
        return icon;
    }

    @Override
    public String toString(){

        return "UploadHeadImgRes{" +
                "icon='" + icon + "\'" +
                "}";
    }
}
