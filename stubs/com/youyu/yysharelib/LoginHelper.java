/*
 * Stand-in for the maker's share and sign-in library (com.youyu.yysharelib), which can't be had here.
 */
package com.youyu.yysharelib;

import android.content.Intent;
import android.support.v4.app.Fragment;

/**
 * Signs in with QQ or WeChat. Neither app can be reached here, so every sign-in ends in
 * onLoginError, handed back through the fragment's onActivityResult to
 * {@link #handleLoginResult}.
 */
public class LoginHelper {

    public static final String PLATFORM_QQ = "qq";
    public static final String PLATFORM_WECHAT = "wechat";

    public interface LoginCallback {
        void onLoginCancel(String platform, String message);

        void onLoginError(String platform, String message, Throwable e);

        void onLoginSuccess(String platform, LoginUserInfo loginInfo);
    }

    public static class LoginUserInfo {
        public String openId;
        public String unionId;
        public String nickName;
        public String icon;
        public String sex;

        @Override
        public String toString() {
            return "LoginUserInfo{openId=" + openId + ", unionId=" + unionId + ", nickName=" + nickName
                    + ", icon=" + icon + ", sex=" + sex + "}";
        }
    }

    public static void loginQQ(Fragment fragment) {
        ResultDispatcher.deliver(fragment, ResultDispatcher.REQUEST_CODE_LOGIN, unavailable(PLATFORM_QQ, "QQ"));
    }

    public static void loginWechat(Fragment fragment) {
        ResultDispatcher.deliver(fragment, ResultDispatcher.REQUEST_CODE_LOGIN, unavailable(PLATFORM_WECHAT, "微信"));
    }

    /**
     * @return false when the result isn't a sign-in result
     */
    public static boolean handleLoginResult(int requestCode, int resultCode, Intent data, LoginCallback callback) {
        if (requestCode != ResultDispatcher.REQUEST_CODE_LOGIN || data == null || !data.hasExtra(ResultDispatcher.EXTRA_RESULT)) {
            return false;
        }
        String platform = data.getStringExtra(ResultDispatcher.EXTRA_PLATFORM);
        String message = data.getStringExtra(ResultDispatcher.EXTRA_MESSAGE);
        if (callback == null) {
            return true;
        }
        // A success result also falls to default and reaches onLoginError, so this stub never
        // calls onLoginSuccess, though the callback interface has it for a sign-in that succeeds.
        switch (data.getIntExtra(ResultDispatcher.EXTRA_RESULT, ResultDispatcher.RESULT_ERROR)) {
            case ResultDispatcher.RESULT_CANCEL:
                callback.onLoginCancel(platform, message);
                break;
            default:
                callback.onLoginError(platform, message, new IllegalStateException(platform + " sign-in is not available"));
                break;
        }
        return true;
    }

    static Intent unavailable(String platform, String name) {
        return ResultDispatcher.loginResult(platform, ResultDispatcher.RESULT_ERROR, "无法连接" + name + "，登录失败");
    }
}
