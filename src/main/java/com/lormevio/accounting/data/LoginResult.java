/*
 * Gson fills the private fields from the login response, so the class has only getters. The nested
 * LoginData carries the app id, the access token and the user.
 */
package com.lormevio.accounting.data;

import com.lormevio.accounting.db.User;

/**
 * 旧版登录接口的应答：code 为 1 时 data 带用户与访问令牌
 */
@JsonObject
public class LoginResult {
    private int code;
    private String desc;
    private LoginData data;

    public int getCode() {
        return code;
    }

    public String getDesc() {
        return desc;
    }

    public LoginData getData() {
        return data;
    }

    /**
     * Prints the user's id instead of the access token or the whole user. It checks both data and
     * its user, so a response without them prints null instead of throwing.
     */
    @Override
    public String toString() {
        return "LoginResult{code=" + code + ", desc='" + desc + "', user="
                + (data == null || data.user == null ? null : data.user.getUserId()) + '}';
    }

    @JsonObject
    public static class LoginData {
        private String appId;
        private String accessToken;
        private User user;

        public String getAppId() {
            return appId;
        }

        public String getAccessToken() {
            return accessToken;
        }

        public User getUser() {
            return user;
        }
    }
}
