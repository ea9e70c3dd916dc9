/*
 * Shows the first login screen, where the user either enters a phone number or picks a third-party
 * login, and drives both paths to a signed-in account. onCreate reads the prefill phone and mode
 * arguments, and onCreateView inflates the layout and wires its views through onLoadMore. Every
 * login click goes through startLogin, which may first ask for confirmation when a different
 * stored account exists, and then through loginByType. The phone path hands the number to the
 * host's checkPhone. Third-party paths go through LoginHelper, whose result arrives in
 * onActivityResult and is sent to the thirdLogin API by submitThirdLogin; handleLoginResult then
 * finishes with AccountAuthHelper.onLoginSuccess, possibly after a second confirmation.
 */
package com.lormevio.accounting.jz;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.lormevio.accounting.util.AppConfig;
import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.ViewFinder;
import com.lormevio.accounting.dialog.CommonAlertDialog;
import com.lormevio.accounting.data.ApiResponse;
import com.lormevio.accounting.net.data.BookSyncData;
import com.lormevio.accounting.ui.ClearEditText;
import com.lormevio.accounting.util.Analytics;
import com.lormevio.accounting.util.Logger;
import com.lormevio.accounting.util.Utility2;
import com.youyu.yysharelib.LoginHelper;

import java.util.HashMap;
import java.util.Locale;

import io.reactivex.SingleObserver;
import io.reactivex.disposables.Disposable;

public class LoginNewFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Host activity, set by the cast in onCreateView and called for checkPhone, toasts, dialogs
     * and scrolling; showToast checks it for null because callbacks can fire before it is set.
     */
    private LoginsActivity activity;

    private static final String MERCHANT_ID = "YOUR_MERCHANT_ID";
    private ClearEditText phoneEditText;
    /**
     * Mode from the arguments; LoginsActivity.TYPE_BIND hides both the agreement text and the
     * third-party buttons.
     */
    private int thirdLoginMode;
    /**
     * Number to prefill; when the argument is empty, onLoadMore replaces it with the stored last
     * login number.
     */
    private String lastPhone;
    private static final String ARG_PHONE = "paramphone";
    private static final String ARG_SHOW_THIRD_LOGIN = "showThirdLogin";
    private View rootView;
    private Logger logger = new Logger();

    /**
     * Stores phone and mode in the argument bundle so the fragment manager can re-create the
     * fragment with them; onCreate reads them back.
     */
    public static LoginNewFragment newInstance(String phone, int showThirdLogin) {
        LoginNewFragment fragment = new LoginNewFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PHONE, phone);
        args.putInt(ARG_SHOW_THIRD_LOGIN, showThirdLogin);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // getArguments() is used without a null check, so the fragment has to be built through
        // newInstance.
        Bundle bundle = this.getArguments();
        lastPhone = bundle.getString(ARG_PHONE);
        thirdLoginMode = bundle.getInt(ARG_SHOW_THIRD_LOGIN);
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // The cast fails with a ClassCastException if the fragment is hosted by any activity other
        // than LoginsActivity.
        activity = (LoginsActivity) getActivity();
        rootView = inflater.inflate(R.layout.fragment_login_new, container, false);
        // Must run after rootView is assigned, because every findView call looks views up inside
        // rootView.
        onLoadMore();
        return rootView;
    }

    private void onLoadMore() {
        TextView tvProtocol = (TextView) findView(R.id.tv_protocol);
        String protocol = tvProtocol.getText().toString();
        SpannableString ss = new SpannableString(protocol);
        // Colours the last four characters of the agreement text; the text must be at least four
        // characters long, or the span start becomes negative.
        ss.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.text_third)), protocol.length() - 4, protocol.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        tvProtocol.setText(ss);
        tvProtocol.setVisibility(thirdLoginMode != LoginsActivity.TYPE_BIND ? View.VISIBLE : View.GONE);
        tvProtocol.setOnClickListener(this);
        final CheckBox cbProtocol = (CheckBox) findView(R.id.cb_protocol);

        // Third-party buttons appear only when AppConfig.HIDE_THIRD_LOGIN is false and the screen
        // is not in bind mode.
        boolean showThird = !AppConfig.HIDE_THIRD_LOGIN && thirdLoginMode != LoginsActivity.TYPE_BIND;
        findView(R.id.login_thirdparty).setVisibility(showThird ? View.VISIBLE : View.GONE);

        final View nextButton = findView(R.id.btn_next_step);

        phoneEditText = (ClearEditText) findView(R.id.et_phone);

        // The next button is enabled only when the box is checked and the field holds a valid
        // phone number; both this listener and the text watcher recompute that, so the order of
        // the user's actions does not matter.
        cbProtocol.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                nextButton.setEnabled(isChecked && Utility2.isPhoneNumber(phoneEditText.getText().toString()));
            }
        });

        phoneEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Uses the new text s, so the check sees the edit that just happened.
                nextButton.setEnabled(cbProtocol.isChecked() && Utility2.isPhoneNumber(s.toString()));
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        //上次登陆手机号
        if (TextUtils.isEmpty(lastPhone)) {
            // Falls back to the number saved under SP_LAST_LOGIN_NUMBER; if that is also empty,
            // the field stays blank.
            lastPhone = Utility2.getString(activity, "SP_LAST_LOGIN_NUMBER");
        }
        if (!TextUtils.isEmpty(lastPhone)) {
            phoneEditText.setText(lastPhone);
            // Moves the cursor to the end of the prefilled number.
            phoneEditText.setSelection(lastPhone.length());
        }

        findView(R.id.login_qq).setOnClickListener(this);
        findView(R.id.login_weixin).setOnClickListener(this);
        nextButton.setOnClickListener(this);
        //监听键盘弹起
        activity.setKeyboardListener(new LoginsActivity.KeyboardListener() {
            @Override
            public void onKeyboardShown() {
                activity.scrollRootView(nextButton);
            }
        });
    }

    private View findView(int id){
        // Looks views up through ViewFinder's cache, keyed on rootView.
        return ViewFinder.findViewCached(rootView ,id);
    }

    @Override
    public void onClick(View v) {
        // The next button starts the "mobile" path and the two platform buttons start "wechat" and
        // "qq"; the agreement text opens a web page instead.
        switch (v.getId()) {
            case R.id.btn_next_step:
                startLogin("mobile");
                break;
            case R.id.tv_protocol:
                Utility2.openWebPage(activity, "用户协议", "http://app.example/protocol.html");
                break;
            case R.id.login_weixin:
                startLogin("wechat");
                break;
            case R.id.login_qq:
                startLogin("qq");
                break;
            default:
                break;
        }
    }
    /**
     * Times of the last accepted tap for each platform; the initial -1 lets the first tap pass the
     * 2000 ms check in loginByType.
     */
    private long lastQqClickTime = -1;
    private long lastWechatClickTime = -1;
    /**
     * Asks before logging in only when a different stored account exists. With no stored type, it
     * goes straight on. A "qq" or "wechat" login goes straight on when the last type was "mobile"
     * or the same platform, but asks after the other platform, for example "qq" then "wechat". A
     * "mobile" login goes straight on only if the last login was "mobile" with the same number as
     * typed.
     */
    private void startLogin(final String type) {
        final String lastLoginType = Utility2.getString(activity, "SP_LAST_LOGIN_TYPE");
        final String lastName = Utility2.getString(activity, "SP_LAST_LOGIN_NAME");
        boolean noNeedToAsk = false;
        if (TextUtils.isEmpty(lastLoginType)) {
            noNeedToAsk = true;
        } else {
            if (!TextUtils.equals(type, "mobile")) {
                if (TextUtils.equals(lastLoginType, "mobile")) {
                    noNeedToAsk = true;
                } else if (TextUtils.equals(lastLoginType, type)) {
                    noNeedToAsk = true;
                }
            } else {
                if (TextUtils.equals("mobile",lastLoginType)
                        && TextUtils.equals(phoneEditText.getText().toString(), lastName)){
                    noNeedToAsk = true;
                }
            }
        }
        if (noNeedToAsk) {
            loginByType(type);
        } else {
            // The label starts as the phone wording, so an unknown stored type is also described
            // as a phone account.
            String lastTypeName = "手机号";
            if(TextUtils.equals(lastLoginType, "mobile")){
                lastTypeName = "手机号";
            } else if(TextUtils.equals(lastLoginType, "qq")){
                lastTypeName = "QQ-";
            } else if(TextUtils.equals(lastLoginType, "wechat")){
                lastTypeName = "微信-";
            }
            // The stored name is appended to the label, for example "QQ-" plus the saved name.
            String lastLoginName = lastTypeName + lastName;
            String alertMessage = String.format("您已用%s登录过，确定用新账户登录？", lastLoginName);
            // Confirming runs loginByType with the new type; cancelling only closes the dialog, so
            // nothing is sent.
            new CommonAlertDialog(activity).setMessage(alertMessage).setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    loginByType(type);
                }
            }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }).show();
        }
    }

    /**
     * @param type 登陆类型
     */
    private void loginByType(String type) {
        switch (type) {
            case "mobile":
                // The activity checks with the server whether the number is registered and picks
                // the next screen from the answer.
                activity.checkPhone(phoneEditText.getText().toString());
                break;
            case "qq":
                // Drops taps that come within 2000 ms of the last accepted one. With taps at 1000,
                // 2500 and 3100 ms, the tap at 2500 is ignored (1500 ms). The timestamp stays at
                // 1000, so the tap at 3100 passes (2100 ms).
                long current1 = System.currentTimeMillis();
                if (current1 - lastQqClickTime > 2000) {
                    lastQqClickTime = current1;
                    Analytics.trackEvent(activity, "login_qq", "登录-QQ");
                    LoginHelper.loginQQ(this);
                }
                break;
            case "wechat":
                long current2 = System.currentTimeMillis();
                if (current2 - lastWechatClickTime > 2000) {
                    lastWechatClickTime = current2;
                    Analytics.trackEvent(activity, "login_weichat", "登录-微信");
                    LoginHelper.loginWechat(this);
                }
                break;
            default:
                break;
        }
    }

    //接收处理第三方登录回调
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // LoginHelper reads the platform result from the request code and data and reports it
        // through exactly one of the three callbacks below.
        LoginHelper.handleLoginResult(requestCode, resultCode, data, new LoginHelper.LoginCallback() {
            @Override
            public void onLoginCancel(String platform, String message) {
                showToast(message);
                logger.error("thirdlogin cancel-->" + message);
            }

            @Override
            public void onLoginError(String platform, String message, @Nullable Throwable e) {
                showToast(message);
                logger.error(platform + "loginfailed-->" + message, e);
            }

            @Override
            public void onLoginSuccess(String platform, LoginHelper.LoginUserInfo loginInfo) {
                showToast("授权成功，登录中...");
                logger.debug(platform + "授权成功->" + loginInfo);
                // Forwards the platform's profile; openId becomes the auth token and the platform
                // name becomes the login type.
                submitThirdLogin(loginInfo.openId, loginInfo.unionId, platform,
                        loginInfo.nickName, loginInfo.icon, loginInfo.sex);
            }
        });
        // super runs after LoginHelper so that other result handlers still get the intent.
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void showToast(final String s) {
        if (activity != null)
            activity.showToastDebounced(s);
    }

    /**
     * Builds the thirdLogin request. The platform openId is sent as auth_token, and nickname,
     * icon, gender and unionId are added only when non-empty, so empty fields are left out instead
     * of sent blank.
     */
    private void submitThirdLogin(String openId, String unionId, String from, String nickName, String icon, String sex) {
        // Assumes loadCurrentUser() returns a user; the current user id is sent as cuserid
        // alongside the platform token.
        final String userId = JZApp.loadCurrentUser().getUserId();
        final String auth_token = openId;
        final String type = from;
        if (!TextUtils.isEmpty(icon)) {
            // Marks the user icon for refresh, since the server will receive a new icon.
            Utility2.saveBoolean(JZApp.getAppContext(), "refreshUserIcon", true);
        }

        HashMap<String, String> params = new HashMap<>();
        params.put("cuserid", userId);
        params.put("auth_token", auth_token);
        params.put("type", type);
        if (!TextUtils.isEmpty(nickName)) {
            params.put("crealname", nickName);
        }
        if (!TextUtils.isEmpty(icon)) {
            params.put("cicon", icon);
        }
        if (!TextUtils.isEmpty(sex)) {
            params.put("cgender", sex);
        }
        if (!TextUtils.isEmpty(unionId)) {
            params.put("cunionid", unionId);
        }
        params.put("merchantacctId", MERCHANT_ID);
        params.put("signType", "1");
        params.put("source", Utility2.getSource(activity));
        // The signature covers only signType, merchant id and auth_token plus the key, in that
        // order; the other parameters are not part of it, and the server has to build the string
        // the same way.
        String signMsg = String.format(Locale.CHINA, "signType=%s&merchantacctId=%s&auth_token=%s&key=%s", "1", MERCHANT_ID, auth_token, "YOUR_SIGN_KEY");
        String sign = Utility2.computeHash(signMsg, true);
        logger.debug("sign->%s", sign);
        params.put("signMsg", sign);
        // Device fields are added last, on top of the signed parameters.
        AccountAuthHelper.addDeviceInfo(activity, params);

        final SingleObserver<ApiResponse<BookSyncData>> observer = new SingleObserver<ApiResponse<BookSyncData>>() {
            @Override
            public void onSubscribe(Disposable d) {
                // The progress dialog is shown when the request is subscribed, and the disposable
                // is handed to the activity so the call is tied to it.
                activity.showProgressDialog();
                activity.addDisposable(d);
            }

            @Override
            public void onSuccess(ApiResponse<BookSyncData> value) {
                // A response counts as a login only when isResultOk(); otherwise its desc text is
                // shown to the user.
                if (value.isResultOk()) {
                    final BookSyncData data = value.getResult();
                    handleLoginResult(data, type, auth_token);
                } else {
                    logger.error("login failed!->" + value);
                    showToast(value.getDesc());
                }
                // Dismissed after either branch, because handleLoginResult only opens a dialog or
                // hands off and returns at once.
                activity.dismissProgressDialog();
            }

            @Override
            public void onError(Throwable e) {
                activity.dismissProgressDialog();
                logger.error("login failed!", e);
                Toast.makeText(getContext(), "登录失败,result=" + e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        };

        // thirdLogin is a Single; the app's shared transformer is applied before the observer
        // subscribes.
        JZApp.getApiService().thirdLogin(params)
                .compose(JZApp.getSingleIoTransformer())
                .subscribe(observer);
    }

    /**
     * Rejects a missing result or a user without an id with the same toast. Otherwise it checks
     * for an account switch and finishes through AccountAuthHelper.onLoginSuccess.
     */
    private void handleLoginResult(final BookSyncData result, final String type, final String authToken) {
        if (result == null) {
            logger.error("login ok but null result !");
            showToast("未获取用户数据");
        } else if (result.getUser() == null || TextUtils.isEmpty(result.getUser().getUserId())) {
            logger.error("login result null user !");
            showToast("未获取用户数据");
        } else {
            // 之前未登录过、与上次为同一账号，或上次非手机登录且本次类型不同时直接登录，否则先确认
            final String lastLoginOpenId = Utility2.getString(activity, "SP_LAST_LOGIN_OPEN_ID");
            final String lastLoginType = Utility2.getString(activity, "SP_LAST_LOGIN_TYPE");
            final String lastLoginName = Utility2.getString(activity, "SP_LAST_LOGIN_NAME");
            // Asks only when the last login was "mobile" or the same type, a last openId is
            // stored, and it differs from the new token. Example: last type "mobile" with openId
            // "A" and new token "B" asks; token "A" does not; "qq" followed by "wechat" does not;
            // an empty stored openId never asks.
            boolean needToAsk = (TextUtils.equals(lastLoginType, "mobile")
                    || TextUtils.equals(type, lastLoginType))
                    && !TextUtils.isEmpty(lastLoginOpenId) && !TextUtils.equals(authToken, lastLoginOpenId);

            // The phone-login flag comes from the activity mode, not from the third-party type; it
            // equals TYPE_PHONE only when the screen was opened in that mode.
            boolean isPhoneLogin = (activity.getLoginType()) == LoginsActivity.TYPE_PHONE;
            if (needToAsk) {
                String lastLoginTypeName = "手机号";
                if(TextUtils.equals(lastLoginType, "qq")){
                    lastLoginTypeName = "QQ-";
                } else if(TextUtils.equals(lastLoginType, "wechat")){
                    lastLoginTypeName = "微信-";
                }
                String lastLoginInfo = lastLoginTypeName + lastLoginName;
                String alertMessage = String.format("您已用%s登录过，确定用新账户登录？", lastLoginInfo);
                // Copied into a final local so the dialog's listener can read it.
                final boolean finalLoginTypeIsPhone = isPhoneLogin;
                new CommonAlertDialog(activity).setMessage(alertMessage).setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AccountAuthHelper.onLoginSuccess(activity, result, type, authToken, finalLoginTypeIsPhone, false);
                    }
                }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
            } else {
                // The same call as the confirm button, run directly when no switch warning is
                // needed.
                AccountAuthHelper.onLoginSuccess(activity, result, type, authToken, isPhoneLogin, false);
            }

        }
    }
}
