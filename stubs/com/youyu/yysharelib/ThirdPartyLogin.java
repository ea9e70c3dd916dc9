/*
 * Stand-in for the maker's share and sign-in library (com.youyu.yysharelib), which can't be had here.
 */
package com.youyu.yysharelib;

import android.content.Intent;
import android.support.v4.app.Fragment;

/**
 * Signs in with QQ or WeChat (older API of {@link LoginHelper}); every sign-in ends in onError
 * here, handed back through the fragment's onActivityResult to {@link #handleActivityResult}.
 */
public class ThirdPartyLogin {

    public interface LoginCallback {
        void onSuccess(String platform, AuthInfo authInfo);

        void onFailed(String platform, String message);

        void onError(String platform, String message, Throwable throwable);
    }

    public static class AuthInfo {
        public String authToken;
        public String unionId;
        public String nickName;
        public String icon;
        public String gender;

        @Override
        public String toString() {
            return "AuthInfo{authToken=" + authToken + ", unionId=" + unionId + ", nickName=" + nickName
                    + ", icon=" + icon + ", gender=" + gender + "}";
        }
    }

    public static void loginQQ(Fragment fragment) {
        ResultDispatcher.deliver(fragment, ResultDispatcher.REQUEST_CODE_LOGIN,
                LoginHelper.unavailable(LoginHelper.PLATFORM_QQ, "QQ"));
    }

    public static void loginWechat(Fragment fragment) {
        ResultDispatcher.deliver(fragment, ResultDispatcher.REQUEST_CODE_LOGIN,
                LoginHelper.unavailable(LoginHelper.PLATFORM_WECHAT, "微信"));
    }

    /**
     * @return false when the result isn't a sign-in result
     */
    public static boolean handleActivityResult(int requestCode, int resultCode, Intent data, final LoginCallback callback) {
        return LoginHelper.handleLoginResult(requestCode, resultCode, data, new LoginHelper.LoginCallback() {
            @Override
            public void onLoginCancel(String platform, String message) {
                if (callback != null) {
                    callback.onFailed(platform, message);
                }
            }

            @Override
            public void onLoginError(String platform, String message, Throwable e) {
                if (callback != null) {
                    callback.onError(platform, message, e);
                }
            }

            // In this stub this is never called, since handleLoginResult only calls onLoginCancel
            // or onLoginError, so no AuthInfo is ever built.
            @Override
            public void onLoginSuccess(String platform, LoginHelper.LoginUserInfo info) {
                if (callback != null) {
                    AuthInfo authInfo = new AuthInfo();
                    authInfo.authToken = info.openId;
                    authInfo.unionId = info.unionId;
                    authInfo.nickName = info.nickName;
                    authInfo.icon = info.icon;
                    authInfo.gender = info.sex;
                    callback.onSuccess(platform, authInfo);
                }
            }
        });
    }
}
