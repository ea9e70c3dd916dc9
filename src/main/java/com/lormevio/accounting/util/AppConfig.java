/*
 * Holds build flags tied to the build type, key strings, table-name strings, timeouts and the
 * choice of server domain. Most members are constants, so changing a literal changes every lookup
 * that uses that constant. setDomain saves a server domain under SP_DOMAIN_CONFIG through Utility2
 * and then calls JZApp.initRetrofit. getDomain and getHttpDomain read that saved value back in
 * release builds and fall back to fixed constants when it is missing or malformed. Debug builds
 * ignore the saved value entirely.
 */
package com.lormevio.accounting.util;

import android.text.TextUtils;

import com.lormevio.accounting.BuildConfig;
import com.lormevio.accounting.jz.JZApp;

public final class AppConfig {
    /**
     * DEBUG copies BuildConfig.DEBUG, so it is a compile-time constant; debug, isDebug and
     * showToast below are aliases that always carry the same value.
     */
    public static final boolean DEBUG = BuildConfig.DEBUG;
    public static final boolean debug = DEBUG;
    public static final boolean isDebug = DEBUG;
    /** 调试版在补丁检查等处弹出提示。 */
    public static final boolean showToast = DEBUG;
    /** 隐藏分享按钮。 */
    public static final boolean HIDE_SHARE = false;
    /**
     * Derived as the inverse of HIDE_SHARE, so flipping HIDE_SHARE to true makes this false
     * without a second edit.
     */
    public static final boolean SHARE_ENABLED = !HIDE_SHARE;
    /** 隐藏第三方 (微信、QQ、微博) 登录。 */
    public static final boolean HIDE_THIRD_LOGIN = false;
    /**
     * Alias with the same value as HIDE_THIRD_LOGIN.
     */
    public static final boolean HIDE_THIRD_PARTY_LOGIN = HIDE_THIRD_LOGIN;
    /** 打赏只提供支付宝。 */
    public static final boolean alipayOnly = false;
    /** 应用商店审核期间隐藏好评有奖等内容。 */
    public static final boolean auditMode = false;

    /**
     * The key strings below are what callers pass around; the constant names can be renamed
     * freely, but the literals must stay stable for anything looked up by them.
     */
    public static final String FORCE_UPDATE = "forceUpdate";
    public static final String FORCE_UPDATE_MSG = "forceUpdateMsg";
    public static final String FORCE_UPDATE_URL = "forceUpdateUrl";
    public static final String FORCE_UPDATE_VER = "forceUpdateVer";
    public static final String REMIND_OPEN_GESTURE = "remindOpenGesture";
    public static final String END_SUMMARY_CLOSED = "endSummaryClosed";

    public static final String SP_START_BG1 = "SP_START_BG1";
    public static final String SP_START_TEXTIMG = "SP_START_TEXTIMG";
    public static final String SP_START_LOTTIE = "SP_START_LOTTIE";

    public static final String SP_NO_LOGIN_USER_CREATE_DATE = "SP_NO_LOGIN_USER_CREATE_DATE";
    //保存App每次运行版本号
    public static final String SP_START_VERSION = "SP_START_VERSION";

    //保存用户上次登录的ID
    public static final String SP_LAST_LOGIN_ID = "SP_LAST_LOGIN_ID";
    public static final String SP_LAST_LOGIN_TYPE = "SP_LAST_LOGIN_TYPE";
    //保存上次成功获取的用户名
    public static final String SP_LAST_LOGIN_NAME = "SP_LAST_LOGIN_NAME";
    //保存上次成功获取的openId
    public static final String SP_LAST_LOGIN_OPEN_ID = "SP_LAST_LOGIN_OPEN_ID";
    //保存上次成功获取的电话号码
    public static final String SP_LAST_LOGIN_NUMBER = "SP_LAST_LOGIN_NUMBER";

    //App退出的时间
    public static final String SP_LAST_LOGOUT = "SP_LAST_LOGOUT";

    public static final String SP_KEY_CONTACT_SUGGEST = "SP_KEY_CONTACT_SUGGEST";

    /**
     * 用户ID
     */
    public static final String USER_ID = "userId";
    public static final String MQGID = "mqgid";
    public static final String APP_ID = "appId";
    public static final String TELEPHONE = "telephone";
    public static final String ACCESS_TOKEN = "accessToken";

    public static final String SP_INVITATION_STATE = "SP_INVITATION_STATE";
    public static final String SP_INVITATION_URL = "SP_INVITATION_URL";
    public static final String SP_INVITATION_SHOW_TIME = "SP_INVITATION_SHOW_TIME";

    public static final String SP_LAST_PAY_MODE = "SP_LAST_PAY_MODE";
    public static final String SP_FORCE_USE_TRANS_STATUS1 = "SP_FORCE_USE_TRANS_STATUS1";
    public static final String SP_LATEST_MESSAGE_AID = "SP_LATEST_MESSAGE_AID";
    public static final String SP_JOIN_QQ_GROUP_KEY = "SP_JOIN_QQ_GROUP_KEY";
    public static final String SP_LAST_HEAD_ID = "SP_LAST_HEAD_ID";
    public static final String SP_CUSTOM_BG_URI = "SP_CUSTOM_BG_URI";
    public static final String SP_SKIN_VERSION = "SP_SKIN_VERSION";
    public static final String SP_BIND_JUMP = "SP_BIND_JUMP";
    public static final String SP_GOOD_PRISE_LEFT = "SP_GOOD_PRISE_LEFT";
    //好评弹窗红点
    public static final String SP_LOVE_PRISE_DOT = "SP_LOVE_PRISE_DOT";

    public static final String SP_KEY_SYNC_ALL_NET = "SP_KEY_SYNC_ALL_NET";

    //上次记账选择的资金账户ID
    public static final String SP_KEY_LAST_CHOOSE_FUND_ID = "SP_KEY_LAST_CHOOSE_FUND_ID";
    //保存上次提示登录的时间
    public static final String SP_KEY_LOGIN_HINT_TIME = "SP_KEY_LOGIN_HINT_TIME";
    //保存上次提示检查更新的时间
    public static final String SP_KEY_UPDATE_HINT_TIME = "SP_KEY_UPDATE_HINT_TIME";

    /**
     * Values are in milliseconds: 60 * 1000 = 60,000, 5 * 60 * 1000 = 300,000 and 60 * 60 * 1000 =
     * 3,600,000. Each is computed in int and widened to long, and all fit well inside the int
     * range.
     */
    public static final long TIMEOUT_1_MIN = 60 * 1000;
    public static final long TIMEOUT_5_MIN = 5 * 60 * 1000;
    public static final long TIMEOUT_1_HOUR = 60 * 60 * 1000;

    /**
     * HTTPS_DOMAIN is the fallback for getDomain in release builds and its only result in debug
     * builds. HTTP_DOMAIN is the release fallback of getHttpDomain. HTTP_ANDJZ_HOST is private and
     * is returned only by getHttpDomain in debug builds.
     */
    public static final String HTTPS_DOMAIN = "https://api.example";
    public static final String HTTPS_DOMAIN_ALT = "https://api.example";
    public static final String HTTP_DOMAIN = "http://api.example";
    private static final String HTTP_ANDJZ_HOST = "http://api.example";


    public static final String INVITE_URL = "http://www.example/5/invite/index.html";
    public static final String HELP_URL = "http://cms.example/a/bangzhu/index.html";
    public static final String WELFARE_URL = "https://www.example/app/welfare/index.html";

    public static final String SIGN_SALT = "SIGN_SALT_PLACEHOLDER";
    public static final String QQ_GROUP_NUMBER = "000000000";

    public static final int APP_VERSION_CODE = 835;
    /**
     * Key under which setDomain saves the server domain and from which getDomain and getHttpDomain
     * read it.
     */
    public static final String SP_DOMAIN_CONFIG = "SP_DOMAIN_CONFIG";

    public static final String REMIND_ALARM_ACTION = "com.geren.jz.RemindAlarm";
    public static final String DB_NAME = "jz.db";

    public static final int DEFAULT_RETRY_LIMIT = 2;

    //所有流水账图片放在这个地址
    public static final String IMAGE_SYNC_PATH = "/image/sync/";
    //心愿单图片存放路径
    public static final String IMAGE_SYNC_WISH_PATH = "/image/sync/wish/";

    public static final String BK_USER = "bk_user";
    public static final String BK_USER_BILL ="bk_user_bill";
    public static final String BK_USER_CHARGE ="bk_user_charge";
    public static final String BK_BILL_TYPE = "bk_bill_type";
    public static final String BK_FUND_INFO = "bk_fund_info";
    public static final String BK_SYNC = "bk_sync";
    public static final String BK_USER_BUDGET = "bk_user_budget";
    public static final String BK_CHARGE_PERIOD_CONFIG = "bk_charge_period_config";
    public static final String BK_CHARGE_IMAGE = "bk_charge_image";
    public static final String BK_ACCOUNT_REMIND = "bk_account_remind";
    public static final String BK_BOOKS_TYPE = "bk_books_type";
    public static final String BK_MEMBER = "bk_member";
    public static final String BK_MEMBER_CHARGE ="bk_member_charge";
    public static final String BK_SHARE_BOOKS_MEMBER = "bk_share_books_member";
    public static final String BK_USER_REMIND = "bk_user_remind";
    public static final String BK_WISH = "bk_wish";
    public static final String BK_USER_CREDIT = "bk_user_credit";
    public static final String BK_CREDIT_REPAYMENT = "bk_credit_repayment";
    public static final String BK_TRANSFER_CYCLE = "bk_transfer_cycle";
    public static final String BK_WISH_CHARGE = "bk_wish_charge";
    public static final String BK_USER_EXTRA ="bk_user_extra";
    public static final String BK_LOAN ="bk_loan";
    public static final String BK_SEARCH_HISTORY ="bk_search_history";
    public static final String BK_SHARE_BOOKS ="bk_share_books";
    public static final String BK_USER_BILL_TYPE ="bk_user_bill_type";
    public static final String BK_SHARE_BOOKS_FRIENDS_MARK ="bk_share_books_friends_mark";
    public static final String BK_FIXED_FINANCE_PRODUCT ="bk_fixed_finance_product";
    public static final String BK_RECYCLE = "bk_recycle";




    /**
     * Saves only when all three checks pass: the value is non-empty (TextUtils.isEmpty also treats
     * null as empty), it starts with "http", and it differs from the stored value. The prefix
     * check lets both http and https values through. Because of the last check, calling this twice
     * with the same domain saves and rebuilds Retrofit only once; the second call does nothing.
     */
    public static void setDomain(String domain) {
        if (!TextUtils.isEmpty(domain) && domain.startsWith("http") && !domain.equals(Utility2.getString(JZApp.getAppContext(), SP_DOMAIN_CONFIG))) {
            Utility2.saveString(JZApp.getAppContext(), SP_DOMAIN_CONFIG, domain);
            JZApp.initRetrofit();
        }
    }


    /**
     * In release builds, returns the saved domain when it is non-empty and starts with "http", and
     * otherwise returns HTTPS_DOMAIN. In debug builds it always returns HTTPS_DOMAIN, even if a
     * domain was saved. It reads BuildConfig.DEBUG directly, which has the same value as DEBUG
     * above.
     */
    public static String getDomain() {
        if (!BuildConfig.DEBUG) {
            String domain = Utility2.getString(JZApp.getAppContext(), SP_DOMAIN_CONFIG);
            boolean isValid = !TextUtils.isEmpty(domain) && domain.startsWith("http");
            if (!isValid) {
                domain = HTTPS_DOMAIN;
            }
            return domain;
        }
        return HTTPS_DOMAIN;
    }

    /**
     * Applies the same validity test as getDomain, but returns a plain-http form of the domain.
     * Debug builds always get HTTP_ANDJZ_HOST.
     */
    public static String getHttpDomain() {

        if (!BuildConfig.DEBUG) {
            String domain = Utility2.getString(JZApp.getAppContext(), SP_DOMAIN_CONFIG);
            boolean isValid = !TextUtils.isEmpty(domain) && domain.startsWith("http");
            if (isValid) {
                return domain.replace("https://", "http://");
            } else {
                return HTTP_DOMAIN;
            }
        }

        return HTTP_ANDJZ_HOST;
    }

}
