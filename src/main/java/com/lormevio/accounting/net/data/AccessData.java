/*
 * Carries an app id and an access token; with no setters here, this class only lets callers read
 * them.
 */
package com.lormevio.accounting.net.data;

import com.lormevio.accounting.data.JsonObject;

@JsonObject
public class AccessData {
    private String appId;
    private String accessToken;

    public String getAppId() {
        return appId;
    }

    public String getAccessToken() {
        return accessToken;
    }
}
