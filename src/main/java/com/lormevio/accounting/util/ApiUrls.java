/*
 * Holds relative paths for the older API endpoints and turns a path into a full address on the
 * current domain.
 */
package com.lormevio.accounting.util;

/**
 * 旧版接口（HttpClient 直接用 OkHttp 请求）的地址。相对路径由 HttpClient 拼到
 * AppConfig.getDomain() 上；补丁检查的地址在请求时由 toUrl 取完整地址。
 */
public final class ApiUrls {

    private ApiUrls() {
    }

    public static final String LOGIN_MOBILE = "/user/login.go";
    public static final String LOGIN_THIRD_PARTY = "/oauth/oauthlogin.go";
    public static final String CHANGE_PWD = "/user/changePwd.go";

    /**
     * 找回密码：发送验证码、校验验证码、重置密码
     */
    public static final String requestCode = "/chargebook/user/send_sms.go";
    public static final String checkCode = "/chargebook/user/check_sms.go";
    public static final String resetPassword = "/chargebook/user/forget_pwd.go";

    public static final String TINKER_PATCH_PATH = "/maintenance/maintenanceByAndroid.go";

    /**
     * 相对路径拼上当前域名，完整地址原样返回
     */
    public static String toUrl(String path) {
        // Null and absolute addresses pass through untouched.
        if (path == null || path.startsWith("http://") || path.startsWith("https://")) {
            return path;
        }
        String domain = AppConfig.getDomain();
        // One trailing slash is removed and one leading slash ensured, so a domain ending in "/"
        // and the path "a.go" join with a single slash.
        if (domain.endsWith("/")) {
            domain = domain.substring(0, domain.length() - 1);
        }
        return domain + (path.startsWith("/") ? path : "/" + path);
    }
}
