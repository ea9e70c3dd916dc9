/*
 * Runs a login screen that accepts either a phone number with a password or a third-party
 * authorization. Clicks go through confirmLoginSwitch, which compares the chosen login type with
 * the one stored in shared preferences and may ask for confirmation before calling loginByType.
 * Mobile logins build a signed form in loginByMobile. Third-party logins come back through
 * onActivityResult into loginThirdParty. Both post through requestLogin with device fields
 * appended, and a successful reply passes through checkLoginAccount and onLoginResult to
 * saveUserAndSync and enterMainWithUser, which set the current user, start sync, record the
 * last-login preferences and open MainActivity.
 */
package com.lormevio.accounting.jz;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import okhttp3.FormBody;

import com.lormevio.accounting.R;
import com.lormevio.accounting.event.LoginEvent;
import com.lormevio.accounting.data.LoginResult;
import com.lormevio.accounting.db.GenerateDefaultUserData;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.util.HidePasswordTransformation;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.ApiUrls;
import com.lormevio.accounting.util.RequestCallback;
import com.lormevio.accounting.util.Logger;
import com.lormevio.accounting.util.HttpClient;
import com.lormevio.accounting.sync.SignatureService;
import com.lormevio.accounting.sync.SyncService;
import com.lormevio.accounting.manager.DataManager;
import com.lormevio.accounting.event.BillTypeEvent;
import com.lormevio.accounting.util.AppConfig;
import com.lormevio.push.util.PushIdentity;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.youyu.yysharelib.ThirdPartyLogin;

import rx.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.observers.DisposableSingleObserver;

import java.io.InputStreamReader;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * One listener serves every clickable view registered in initViews, and onClick dispatches on the
 * view id. Many steps call helpers on the host, so the fragment only works inside a LoginActivity.
 */
public class LoginFragment extends Fragment implements View.OnClickListener {

    /**
     * These feed only the mobile signature string; the key is appended as the last field of that
     * string and is never added to the form itself.
     */
    private static final String MERCHANT_ID = "YOUR_MERCHANT_ID";
    private static final String SIGN_KEY = "YOUR_SIGN_KEY";

    /**
     * Form field names used by loginByMobile; the same values appear as literals in its signature
     * string, so renaming one here does not change what gets signed.
     */
    private static final String KEY_MOBILE_NO = "mobileNo";
    private static final String KEY_PWD = "pwd";
    private static final String KEY_MERCHANT_ACCT_ID = "merchantacctId";
    private static final String KEY_SIGN_TYPE = "signType";
    /**
     * Sent as the signType field and written first in the mobile signature string; loginThirdParty
     * writes "signType=1" literally in its own format string, so the two must agree.
     */
    private static final String SIGN_TYPE = "1";
    private static final String KEY_SOURCE = "source";
    private static final String KEY_SIGN_MSG = "signMsg";
    private static final String KEY_CUSER_ID = "cuserid";
    /**
     * Appended to the password before AppUtils.encode, so the pwd field carries the encoding of
     * password plus this suffix rather than the typed text.
     */
    private static final String PWD_SUFFIX = "http://www.salt-host.example/";


    private LoginActivity loginActivity; // 所属Activity
    private EditText phoneEdit; // 手机号码
    private EditText pwdEdit; // 密码
    private ImageView hidePwdView; // 显示或者隐藏密码
    private TextView submitButton; // 提交按钮
    /**
     * Set by loginThirdParty and later passed as openId into enterMainWithUser; for mobile logins
     * that value is replaced by the returned mobile number when the server supplies one.
     */
    private String authToken;   //三方登录授权token
    private Logger logger = new Logger();

    private boolean pwdVisible = true; // 为true时密码处于隐藏状态

    /**
     * Starting at -1 means the first click always passes the "more than 1000 ms" check in
     * loginByType, because the current time minus -1 is far above 1000.
     */
    long lastWechatClickTime = -1;//上次单击微信登录时的毫秒
    long lastQqClickTime = -1;//上次单击QQ登录时的毫秒

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The cast fails at runtime if the fragment is attached to any other activity type.
        loginActivity = (LoginActivity) getActivity();
        View view = inflater.inflate(R.layout.fragment_login, container, false);
        initViews(view);
        return view;
    }

    private void initViews(View view) {
        phoneEdit = (EditText) view.findViewById(R.id.login_phone);
        pwdEdit = (EditText) view.findViewById(R.id.login_pwd);
        // Both fields share one watcher implementation; it checks which field fired, so the button
        // state always reflects both fields together.
        bindPhoneWatcher(phoneEdit);
        bindPhoneWatcher(pwdEdit);
        hidePwdView = (ImageView) view.findViewById(R.id.hide_pwd);
        hidePwdView.setOnClickListener(this);

        submitButton = (TextView) view.findViewById(R.id.login_submit);
        submitButton.setOnClickListener(this);
        phoneEdit.setOnClickListener(this);
        pwdEdit.setOnClickListener(this);
        // Focus gains from keyboard navigation scroll the same way that taps do through onClick.
        bindFocusListener(phoneEdit, submitButton);
        bindFocusListener(pwdEdit, submitButton);

        view.findViewById(R.id.forget_pwd).setOnClickListener(this);
        view.findViewById(R.id.login_weixin).setOnClickListener(this);
        view.findViewById(R.id.login_qq).setOnClickListener(this);

        // 按配置隐藏第三方登录入口
        if (AppConfig.HIDE_THIRD_PARTY_LOGIN) {
            view.findViewById(R.id.login_thirdparty).setVisibility(View.GONE);
            view.findViewById(R.id.login_thirdparty_hint).setVisibility(View.GONE);
        }

        // Starts masked, which matches the initial true value of pwdVisible.
        pwdEdit.setTransformationMethod(new HidePasswordTransformation());
    }

    private void bindPhoneWatcher(final EditText editText) {
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The button is enabled only when the phone passes AppUtils.isPhoneNumber and the
                // password is non-empty. For example, a valid phone with password "a" enables it,
                // and clearing the password disables it again.
                boolean hasContent = false;
                if (editText.equals(phoneEdit)) {
                    hasContent = AppUtils.isPhoneNumber(s.toString()) && !TextUtils.isEmpty(pwdEdit.getText().toString());
                }
                if (editText.equals(pwdEdit)) {
                    hasContent = AppUtils.isPhoneNumber(phoneEdit.getText().toString()) && !TextUtils.isEmpty(s);
                }

                if (hasContent) {
                    submitButton.setBackgroundResource(R.drawable.bg_login_after_pwd);
                    submitButton.setEnabled(true);
                } else {
                    submitButton.setBackgroundResource(R.drawable.bg_login_before_pwd);
                    submitButton.setEnabled(false);
                }
            }
        });
    }

    /**
     * Only focus gain triggers the scroll; losing focus does nothing.
     */
    private void bindFocusListener(EditText editText, final TextView refView) {
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    scrollToLoginButton();
                }
            }
        });
    }

    // 外部填充手机号码
    public void fillPhone(String phone) {
        // Calls made before onCreateView has bound the fields, or with an empty phone, are
        // ignored.
        if (TextUtils.isEmpty(phone) || phoneEdit == null || pwdEdit == null) {
            return;
        }
        phoneEdit.setText(phone);
        // Moving focus to the password field fires its focus listener, which in turn scrolls
        // toward the submit button.
        pwdEdit.requestFocus();
    }

    // 处理点击事件
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.forget_pwd:
                loginActivity.showFragment("param_forget_pwd_fragment");
                break;
            case R.id.login_phone:
                scrollToLoginButton();
                break;
            case R.id.login_pwd:
                scrollToLoginButton();
                break;
            case R.id.hide_pwd:
                // The cursor is put back at the end after each switch of the transformation
                // method, so editing continues from the end of the text.
                if (pwdVisible) {
                    pwdVisible = false;
                    pwdEdit.setTransformationMethod(null);
                    pwdEdit.setSelection(pwdEdit.length());
                    hidePwdView.setImageResource(R.drawable.ic_eye_open);
                } else {
                    pwdVisible = true;
                    pwdEdit.setTransformationMethod(new HidePasswordTransformation());
                    pwdEdit.setSelection(pwdEdit.length());
                    hidePwdView.setImageResource(R.drawable.ic_eye_close);
                }
                break;
            case R.id.login_submit:
                confirmLoginSwitch("mobile");
                break;
            case R.id.login_weixin:
                confirmLoginSwitch("wechat");
                break;
            case R.id.login_qq:
                confirmLoginSwitch("qq");
                break;
        }
    }

    // 如果找不到登录按钮滚动布局
    private void scrollToLoginButton() {
        // The 100 ms delay lets the keyboard and layout settle before positions are measured. The
        // scroll happens only when the button is neither above the keyboard nor in the middle; on
        // a screen 1920 pixels tall it scrolls by 320.
        Observable.timer(100L, TimeUnit.MILLISECONDS)
                .compose(JZApp.workerThreadChange())
                .subscribe(new rx.functions.Action1<Long>() {
                    @Override
                    public void call(Long value) {
                        Display display = loginActivity.getWindowManager().getDefaultDisplay();
                        Point size = new Point();
                        display.getSize(size);
                        int height = size.y;
                        // 滚动屏幕高度的1/6
                        if (!loginActivity.isViewAboveKeyboard(submitButton) && !loginActivity.isViewInMiddle(submitButton)) {
                            loginActivity.scrollTo(0, height / 6);
                        }
                    }
                });
    }

    /**
     * 与上次不同的登录方式需要提供二次确认
     *
     * @param clickLoginType
     */
    private void confirmLoginSwitch(final String clickLoginType) {
        // SP_LAST_LOGIN_NAME holds the display name that enterMainWithUser stored, which for
        // mobile logins is the phone number. The login goes ahead directly when no type is stored,
        // or when it is the same third-party type. For "mobile" it goes ahead directly only if the
        // typed phone equals the stored one. For example, stored "mobile"/13800000000 with a
        // different phone typed shows the dialog.
        String lastLoginType = AppUtils.getSpString(loginActivity, "SP_LAST_LOGIN_TYPE");
        String lastOpenId = AppUtils.getSpString(loginActivity, "SP_LAST_LOGIN_NAME");
        boolean directLogin;
        if (TextUtils.isEmpty(lastLoginType)) {
            directLogin = true;
        } else if (clickLoginType.equals(lastLoginType)) {
            directLogin = "mobile".equals(clickLoginType) ? phoneEdit.getText().toString().equals(lastOpenId) : true;
        } else {
            directLogin = false;
        }
        if (directLogin) {
            loginByType(clickLoginType);
        } else {
            // Unknown stored types fall back to the phone label; only mobile names are masked
            // before display.
            String loginTypeDesc = "手机号";
            if ("mobile".equals(lastLoginType)) {
                loginTypeDesc = "手机号";
                lastOpenId = AppUtils.maskPhone(lastOpenId);
            } else if ("qq".equals(lastLoginType)) {
                loginTypeDesc = "QQ-";
            } else if ("wechat".equals(lastLoginType)) {
                loginTypeDesc = "微信-";
            }
            String confirmCloseText = String.format("您已用%s登录过，确定用新账户登录？", loginTypeDesc + lastOpenId);
            new AlertDialog.Builder(loginActivity).setTitle("温馨提示").setMessage(confirmCloseText)
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Confirming runs the same path as a direct login, while cancelling
                            // only closes the dialog.
                            loginByType(clickLoginType);
                        }
                    })
                    .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).show();
        }
    }

    /**
     * 根据登陆类型调起登录
     * @param clickLoginType
     */
    private void loginByType(final String clickLoginType) {
        if ("mobile".equals(clickLoginType)) {
            loginByMobile();
        } else if ("qq".equals(clickLoginType)) {
            // This debounces double taps. A click at 5000 ms followed by one at 5800 ms gives a
            // difference of 800, which is not over 1000, so the second click is ignored.
            long cur = System.currentTimeMillis();
            if (cur-lastQqClickTime>1000){
                lastQqClickTime = cur;
                com.stats.event.EventAgent.onEvent(loginActivity, "login_qq", "登陆-QQ");
                ThirdPartyLogin.loginQQ(this);
            }
        } else if ("wechat".equals(clickLoginType)) {
            long cur = System.currentTimeMillis();
            if (cur-lastWechatClickTime>1000){
                lastWechatClickTime = cur;
                com.stats.event.EventAgent.onEvent(loginActivity, "login_weichat", "登陆-微信");
                ThirdPartyLogin.loginWechat(this);
            }
        }
    }

    private void loginByMobile() {
        String phone = phoneEdit.getText().toString().trim();
        String pwd = pwdEdit.getText().toString().trim();

        // When checkNetwork returns false, nothing is sent.
        if (!loginActivity.checkNetwork()) {
            return;
        }
        if (TextUtils.isEmpty(phone) || !AppUtils.isPhoneNumber(phone)) {
            loginActivity.showToast(getString(R.string.login_phone_error));
            return;
        }
        if (TextUtils.isEmpty(pwd)) {
            loginActivity.showToast(getString(R.string.login_pwd_error));
            return;
        }
        // A password needs at least six characters: "abcde" is rejected and "abcdef" passes.
        if (pwd.length() <= 5) {
            loginActivity.showToast(getString(R.string.reg_pwd_error));
            return;
        }

        // The keyboard is hidden only after every input check has passed.
        loginActivity.setSoftInputVisible(false);
        pwd = pwd.trim();
        String encryptPwd = AppUtils.encode(pwd + PWD_SUFFIX, false);
        String sign;
        // The signed string lists signType, merchantacctId, mobileNo and pwd in that order, with
        // the key last, and is then encoded with the flag set to true. cuserid is added to the
        // form but is not covered by the signature.
        String signNoEncode = "signType=" + SIGN_TYPE + "&merchantacctId=" + MERCHANT_ID + "&mobileNo=" + phone + "&pwd=" + encryptPwd;
        signNoEncode += "&key=" + SIGN_KEY;
        sign = AppUtils.encode(signNoEncode, true);

        FormBody.Builder paramsBuilder = new FormBody.Builder();
        paramsBuilder.add(KEY_SIGN_TYPE, SIGN_TYPE);
        paramsBuilder.add(KEY_MERCHANT_ACCT_ID, MERCHANT_ID);
        paramsBuilder.add(KEY_MOBILE_NO, phone);
        paramsBuilder.add(KEY_PWD, encryptPwd);
        paramsBuilder.add(KEY_SIGN_MSG, sign);
        // This relies on JZApp always holding a current user, even before login.
        paramsBuilder.add(KEY_CUSER_ID, JZApp.getCurrentUser().getUserId());
        requestLogin(paramsBuilder, "mobile", phone);
    }

    /**
     * 手机号或三方登录请求
     *
     * @param paramsBuilder
     * @param loginType
     * @param openId
     */
    private void requestLogin(final FormBody.Builder paramsBuilder, final String loginType, final String openId) {

        // The loading indicator stays up until showError, a dialog cancel, or one of the later
        // dismissLoading calls in onLoginResult.
        loginActivity.showLoading();
        // Any type other than "mobile" goes to the third-party endpoint.
        String url = ApiUrls.LOGIN_MOBILE;
        if (!"mobile".equals(loginType)) {
            url = ApiUrls.LOGIN_THIRD_PARTY;
        }
        HttpClient.post(loginActivity, url, addDeviceInfo(paramsBuilder), new RequestCallback<LoginResult>() {
            @Override
            public void onSuccess(final LoginResult result) {
                // Only code 1 counts as success; any other code shows the server's desc text, or
                // the generic toast when that text is empty.
                if (result.getCode() == 1) {
                    checkLoginAccount(result, loginType, openId);
                } else {
                    logger.error("login failed!, result->" + "%s", result);
                    showError(result.getDesc());
                }
            }

            @Override
            public LoginResult parseResponse(okhttp3.ResponseBody aeResponse) throws Exception {
                // The date pattern must match the server's timestamp format for Date fields in
                // LoginResult to parse. In debug builds the body is read whole so it can be
                // logged; otherwise it is streamed straight into Gson.
                Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss.SSS").create();
                LoginResult result;
                if (AppConfig.DEBUG){
                    String loginRes = aeResponse.string();
                    logger.verbose("loginRes->" + loginRes);
                    result = gson.fromJson(loginRes, LoginResult.class);
                } else {
                    result = gson.fromJson(new InputStreamReader(aeResponse.byteStream()), LoginResult.class);
                }
                return result;
            }

            @Override
            public void onFailure(Exception e) {
                logger.error("login failed!->" + e);
                showError(e.toString());
            }

            // Shared by server-side and transport failures, so both paths always dismiss the
            // loading indicator.
            void showError(String msg) {
                loginActivity.dismissLoading();
                if (!TextUtils.isEmpty(msg)) {
                    loginActivity.showToast(msg);
                } else {
                    loginActivity.showToast(getString(R.string.friendly_error_toast));
                }
            }
        });
    }

    private FormBody.Builder addDeviceInfo(FormBody.Builder builder) {
        // Device fields are appended after the login-specific ones, and none of them enters any
        // signature.
        builder.add("cmodel", Build.MODEL);

        builder.add("cphoneos", "Android_" + Build.VERSION.RELEASE + "_" + Build.DISPLAY);

        builder.add("cphonebrand", Build.BRAND);

        // Both push identifiers are added even when empty, while cimei is added only when present.
        String cgetuiid = PushIdentity.getGetuiId(getContext());
        builder.add("cgetuiid", cgetuiid);

        String cxmid = PushIdentity.getXiaomiId(getContext());
        builder.add("cxmid", cxmid);

        String cimei = AppUtils.getImei(loginActivity);
        if (!TextUtils.isEmpty(cimei)) {
            builder.add("cimei", cimei);
        }
        Display display = loginActivity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // Sent as width*height in pixels, for example "1080*1920".
        builder.add("cres", size.x + "*" + size.y);
        return builder;
    }

    /**
     * 检测登录账户，与上次登录的账户不同时提示用户确认
     *
     * @param loginResult
     * @param loginType
     * @param openId
     */
    private void checkLoginAccount(final LoginResult loginResult, final String loginType, String openId) {
        // A response without data or without a user id is only logged here, and nothing further
        // runs.
        final LoginResult.LoginData baseResult = loginResult.getData();
        if (baseResult == null) {
            logger.error("login ok but null result !");
        } else if (baseResult.getUser() == null || TextUtils.isEmpty(baseResult.getUser().getUserId())) {
            logger.error("login result null user !");
        } else {
            boolean isContinue = false;
            String lastOpenId = AppUtils.getSpString(loginActivity, "SP_LAST_LOGIN_OPEN_ID"); // 上次登录账户
            String lastLoginType = AppUtils.getSpString(loginActivity, "SP_LAST_LOGIN_TYPE");
            String lastOpenIdShow = AppUtils.getSpString(loginActivity, "SP_LAST_LOGIN_NAME");
            // When the caller gives no openId, the account's mobile number from the reply is used
            // for the comparison instead.
            if (TextUtils.isEmpty(openId)) {
                openId = baseResult.getUser().getMobileNo();
            }
            // Only a repeat of the same third-party type with a different openId reaches the
            // dialog. For example, stored type "qq" with open id A, followed by a new "qq" login
            // yielding open id B, asks for confirmation. Mobile logins were already confirmed in
            // confirmLoginSwitch.
            if (openId.equals(lastOpenId)) {
                isContinue = true;
            } else if (!loginType.equals(lastLoginType)) {
                isContinue = true;
            } else if ("mobile".equals(loginType)) {
                isContinue = true;
            }

            if (isContinue) {
                onLoginResult(loginResult, loginType);
            } else {
                String lastLoginTypeDesc = "手机号";
                if ("mobile".equals(lastLoginType)) {
                    lastLoginTypeDesc = "手机号";
                    lastOpenIdShow = AppUtils.maskPhone(lastOpenIdShow);
                } else if ("qq".equals(lastLoginType)) {
                    lastLoginTypeDesc = "QQ-";
                } else if ("wechat".equals(lastLoginType)) {
                    lastLoginTypeDesc = "微信-";
                }
                String confirmCloseText = String.format("您已用%s登录过，确定用新账户登录？", lastLoginTypeDesc + lastOpenIdShow);
                new AlertDialog.Builder(loginActivity).setTitle("温馨提示").setMessage(confirmCloseText)
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                onLoginResult(loginResult, loginType);
                            }
                        })
                        .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Cancelling also clears the loading indicator left up by
                                // requestLogin.
                                loginActivity.dismissLoading();
                                dialog.dismiss();
                            }
                        }).show();
            }
        }
    }

    /**
     * 根据登录结果，添加用户数据到本地或者其他处理
     *
     * @param loginResult
     * @param loginType   登陆方式
     */
    private void onLoginResult(LoginResult loginResult, final String loginType) {
        final LoginResult.LoginData baseResult = loginResult.getData();
        if (baseResult == null) {
            logger.error("login ok but null result !");
        } else {
            // appId and accessToken are written before the user is checked, so even a reply with
            // no user replaces the stored values.
            AppUtils.putSpString(loginActivity.getApplicationContext(), "appId", baseResult.getAppId());
            AppUtils.putSpString(loginActivity.getApplicationContext(), "accessToken", baseResult.getAccessToken());

            final User user = baseResult.getUser();
            if (user != null && user.getUserId() != null) {
                // When the returned user is already the current user, no local save is needed; any
                // other account is first saved through the login service, and a false result is
                // reported as a data conflict.
                if (user.getUserId().equals(JZApp.getCurrentUser().getUserId())) {
                    loginActivity.dismissLoading();
                    saveUserAndSync(user, loginType);
                } else {
                    Disposable subscription = DataManager.getInstance().getLoginService().saveLoginUser(loginActivity.getApplicationContext(),
                            baseResult.getUser(), baseResult).compose(JZApp.<Boolean>workerThreadChange())
                            .subscribe(new Consumer<Boolean>() {
                                @Override
                                public void accept(Boolean saveResult) {
                                    loginActivity.dismissLoading();
                                    if (saveResult) {
                                        saveUserAndSync(user, loginType);
                                    } else {
                                        loginActivity.showToast("登录失败, 数据冲突");
                                    }
                                }
                            }, new Consumer<Throwable>() {
                                @Override
                                public void accept(Throwable throwable) {
                                    loginActivity.showToast("保存出错");
                                }
                            });
                    // Registering the disposable with the activity ties its lifetime to the
                    // activity.
                    loginActivity.addSubscription(subscription);
                }
            } else {
                loginActivity.dismissLoading();
                loginActivity.showToast("登录失败，空用户！");
            }
        }
    }

    /**
     * 第三方登录跳转
     *
     * @param auth_token 授权token字符串
     */
    private void loginThirdParty(String auth_token, String unionId, final String loginType, String nickName, String icon, String gender) {

        // authToken is stored on the fragment so that saveUserAndSync can later pass it on as the
        // account's open id.
        String cuserid = JZApp.getCurrentUser().getUserId();
        authToken = auth_token;
        FormBody.Builder paramsBuilder = new FormBody.Builder();
        paramsBuilder.add("cuserid", cuserid);
        paramsBuilder.add("auth_token", auth_token);
        paramsBuilder.add("type", loginType);
        // Optional profile fields are sent only when non-empty.
        if (!TextUtils.isEmpty(nickName)) {
            paramsBuilder.add("crealname", nickName);
        }
        if (!TextUtils.isEmpty(icon)) {
            paramsBuilder.add("cicon", icon);
        }

        if (!TextUtils.isEmpty(gender)) {
            paramsBuilder.add("cgender", gender);
        }

        if (!TextUtils.isEmpty(unionId)) {
            paramsBuilder.add("cunionid", unionId);
        }

        paramsBuilder.add("merchantacctId", MERCHANT_ID);
        paramsBuilder.add("signType", SIGN_TYPE);
        paramsBuilder.add("source", AppUtils.getSource(loginActivity.getApplicationContext()));
        String sign;
        // Only signType, merchantacctId and auth_token, plus a separate key, enter this signature;
        // profile fields, cuserid and source are unsigned.
        String signNoEncode = String.format(Locale.CHINA, "signType=1&merchantacctId=%s&auth_token=%s&key=%s", MERCHANT_ID, auth_token, "YOUR_THIRD_PARTY_SIGN_KEY");
        sign = AppUtils.encode(signNoEncode, true);
        logger.debug("sign->%s", sign);
        paramsBuilder.add("signMsg", sign);
        // The auth token doubles as the openId that checkLoginAccount compares with
        // SP_LAST_LOGIN_OPEN_ID.
        requestLogin(paramsBuilder, loginType, auth_token);

    }

    /**
     * 保存登录的用户数据到本地并跳转
     *
     * @param loadedUser
     * @param loginType
     */
    private void saveUserAndSync(final User loadedUser, final String loginType) {
        loginActivity.showToast(getString(R.string.login_success_toast));
        // 服务器返回的用户不带 UserExtra（账本等），取本地保存的
        loadedUser.setUserExtra(DataManager.getInstance().getUserService().getUser(loginActivity, loadedUser.getUserId()).blockingGet().getUserExtra());
        // This branch runs when the lock password is being reset or the same user logs in again.
        // It clears the lock state to 0 and the lock password to null and persists the change
        // before entering the main screen. Other users enter directly.
        if (loginActivity.isForgetLockPwd() || JZApp.getCurrentUser().getUserId().equals(loadedUser.getUserId())) {
            JZApp.setCurrentUser(loadedUser);
            loadedUser.getUserExtra().setLockPwdState(0);
            loadedUser.getUserExtra().setLockPwd(null);
            Disposable subscription = DataManager.getInstance().getUserService().updateUser(loginActivity.getApplicationContext(), loadedUser)
                    .compose(JZApp.<Long>workerThreadChange())
                    .subscribe(new Consumer<Long>() {
                        @Override
                        public void accept(Long version) {
                            enterMainWithUser(loginActivity, loadedUser, loginType, authToken);
                            // 标记需要提示开启手势密码
                            AppUtils.putSpBoolean(loginActivity, "remindOpenGesture", true);
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) {
                            loginActivity.showToast("更新用户信息失败！");
                        }
                    });
            loginActivity.addSubscription(subscription);
        } else {
            JZApp.setCurrentUser(loadedUser);
            enterMainWithUser(loginActivity, loadedUser, loginType, authToken);
        }
    }

    public void enterMainWithUser(final Context context, final User loadedUser, final String loginType, final String openId) {

        final Context appContext = context.getApplicationContext();
        // The user is re-read from local storage, so the current user, the events and the sync all
        // use the stored copy rather than the server object.
        Disposable s = DataManager.getInstance().getUserService().getUser(appContext, loadedUser.getUserId()).subscribeWith(new DisposableSingleObserver<User>() {

            @Override
            public void onSuccess(User user) {
                onNext(user);
                onCompleted();
            }

            private void onNext(User user) {
                // The current user is set before LoginEvent is built, because the event reads
                // JZApp.getCurrentUser.
                JZApp.setCurrentUser(user);
                SyncService.bindUser(appContext, user);
                LoginEvent loginE = new LoginEvent(JZApp.getCurrentUser());
                loginE.setLogin(true);
                JZApp.getEBus().post(loginE);
                JZApp.getEBus().post(new BillTypeEvent(user));
                SyncService.startSync(appContext, true, user.getUserId());
                SignatureService.startSignature(appContext);
                GenerateDefaultUserData.upgradeV12FundAccountData(loginActivity);
                AppUtils.putSpString(appContext, "userId", user.getUserId());
                AppUtils.putSpString(appContext, "SP_LAST_LOGIN_ID", user.getUserId());
                // These preferences are what confirmLoginSwitch and checkLoginAccount read on the
                // next login.
                AppUtils.putSpString(appContext, "SP_LAST_LOGIN_TYPE", loginType);
                String showOpenId = user.getRealName();
                String mdOpenId = openId;
                // 手机登录的，使用返回手机号
                if ("mobile".equals(loginType) && !TextUtils.isEmpty(user.getMobileNo())) {
                    mdOpenId = user.getMobileNo();
                    showOpenId = mdOpenId;
                }
                AppUtils.putSpString(appContext, "SP_LAST_LOGIN_NAME", showOpenId); // 显示名称
                AppUtils.putSpString(appContext, "SP_LAST_LOGIN_OPEN_ID", mdOpenId);   //  唯一字段
            }

            private void onCompleted() {
                // The fragment may be re-created after the activity field was set, so it is
                // fetched again before use.
                if (loginActivity == null) {
                    loginActivity = (LoginActivity) getActivity();
                }
                // 跳转页面
                Intent intent = new Intent(loginActivity, MainActivity.class);
                // Tells MainActivity which fragment to open after login.
                intent.putExtra("fragment", "accountFragment_loading");
                startActivity(intent);
                loginActivity.finish();
            }

            @Override
            public void onError(Throwable e) {

            }
        });

        loginActivity.addSubscription(s);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The platform string from the callback becomes both the type form field and, later, the
        // stored SP_LAST_LOGIN_TYPE.
        ThirdPartyLogin.handleActivityResult(requestCode, resultCode, data, new ThirdPartyLogin.LoginCallback() {
            @Override
            public void onSuccess(String platform, ThirdPartyLogin.AuthInfo loginInfo) {
                loginActivity.showToast("授权成功，登录中...");
                logger.debug(platform + "授权成功->" + loginInfo);
                loginThirdParty(loginInfo.authToken, loginInfo.unionId, platform, loginInfo.nickName, loginInfo.icon, loginInfo.gender);
            }

            @Override
            public void onFailed(String platform, String msg) {
                loginActivity.showToast(msg);
                logger.error("msg-->", msg);
            }

            @Override
            public void onError(String platform, String msg, @Nullable Throwable throwable) {
                loginActivity.showToast(msg);
                logger.error(platform + "三方登录失败！->" + msg, throwable);
            }
        });
        // super is called after ThirdPartyLogin has seen the result.
        super.onActivityResult(requestCode, resultCode, data);
    }
}
