/*
 * Handles both account registration and password reset for a phone number inside LoginsActivity;
 * type 2 selects reset and any other value selects registration. Arguments from
 * newInstanceWithImgCode or newInstanceWithType supply the phone number, an image-code value and
 * the type. initViews then either requests a reset code, starts the SMS countdown, or shows the
 * image-code dialog. The register button stays disabled until the code and password reach minimum
 * lengths. On click the password is checked against a pattern, hashed with SALT appended, and sent
 * to resetPwd or register. A successful reset logs in with the new password. A successful
 * registration stores appId and accessToken, saves the user locally and then navigates on.
 * TypeCode events from the settings stream either restart the countdown or reopen the image-code
 * dialog.
 */
package com.lormevio.accounting.jz;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;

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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.ViewFinder;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.model.TypeCode;
import com.lormevio.accounting.data.ApiResponse;
import com.lormevio.accounting.net.data.AboutUsData;
import com.lormevio.accounting.net.data.AccessData;
import com.lormevio.accounting.service.DaoManager2;
import com.lormevio.accounting.util.Analytics;
import com.lormevio.accounting.util.Logger;
import com.lormevio.accounting.util.PasswordMaskTransformationMethod;
import com.lormevio.accounting.util.Utility2;

import java.util.HashMap;

public class RegisterNewFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Argument key for the image-code value; initViews reads it into imgUrl and, when it is
     * non-empty, passes it to showImgCodeDialog instead of starting the countdown.
     */
    public static final String IMG_CODE_PARAM = "paramimgcode";
    private static final String PHONE_NO_PARAM = "phoneno";
    private static final String TYPE_PARAM = "type";
    private static final String SALT = "http://www.salt-host.example/";

    /**
     * Tracks whether the password is masked; it starts true to match the mask applied in
     * initViews, and onClick flips it after each toggle.
     */
    private boolean pwdHidden = true;
    private View rootView;
    private EditText pwdEdit;
    private EditText codeEdit;
    private ImageView hidePwdView;
    private LoginsActivity loginActivity;
    private Logger logger = new Logger();
    private String phoneNo;
    /**
     * 2 selects the password-reset flow; when the argument is missing it reads as 0, which means
     * registration.
     */
    private int type;
    private TextView getCodeView;

    /**
     * Stores no type, so the fragment runs the registration flow with type 0.
     */
    public static RegisterNewFragment newInstanceWithImgCode(String phoneNo, String imgCode) {
        RegisterNewFragment fragment = new RegisterNewFragment();
        Bundle args = new Bundle();
        args.putString(IMG_CODE_PARAM, imgCode);
        args.putString(PHONE_NO_PARAM, phoneNo);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The type is kept as given; 2 switches the UI and the submit path to password reset, and any
     * type is reused when requesting a new code.
     */
    public static RegisterNewFragment newInstanceWithType(String phoneNo, int type) {
        RegisterNewFragment fragment = new RegisterNewFragment();
        Bundle args = new Bundle();
        args.putString(PHONE_NO_PARAM, phoneNo);
        args.putInt(TYPE_PARAM, type);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_register_new, container, false);
        // The host must be a LoginsActivity; any other host makes this cast throw
        // ClassCastException.
        loginActivity = (LoginsActivity) getActivity();
        initViews();
        // Subscribes only after initViews, because the event handler uses getCodeView and
        // codeEdit.
        onLoadMore();
        return rootView;
    }

    private void onLoadMore() {
        addDisposable(JZApp.getSettings().events().subscribe(new Consumer<Object>() {
            @Override
            public void accept(Object o) {
                if (o instanceof TypeCode) {
                    TypeCode typeCode = (TypeCode) o;
                    // Code 0 starts the SMS countdown. Any other code shows the image-code dialog
                    // with the event's label, and in the reset flow verifyType is set to "14"
                    // first.
                    if (typeCode.code == 0) {
                        AccountAuthHelper.startSmsCountdown(loginActivity, getCodeView, codeEdit);
                    } else {
                        if (type == 2) {
                            AccountAuthHelper.verifyType = "14";
                        }
                        AccountAuthHelper.showImgCodeDialog(loginActivity, typeCode.label, phoneNo, getCodeView, codeEdit);
                    }
                }
            }
        }));
    }

    private void initViews() {
        // Stays empty when there are no arguments; if the key is absent getString returns null,
        // and TextUtils.isEmpty treats null as empty too.
        String imgUrl = "";
        //Get passed parameters
        Bundle arguments = getArguments();
        if (arguments != null) {
            imgUrl = arguments.getString(IMG_CODE_PARAM);
            phoneNo = arguments.getString(PHONE_NO_PARAM);
            type = arguments.getInt(TYPE_PARAM, 0);
        }
        ((TextView) findView(R.id.fragment_title)).setText(type == 2 ? "忘记密码" : "注册");
        hidePwdView = (ImageView) findView(R.id.hide_pwd);
        hidePwdView.setOnClickListener(this);
        final TextView btnRegister = (TextView) findView(R.id.btn_register);
        btnRegister.setText(type == 2 ? "确定" : "注册并登录");
        btnRegister.setOnClickListener(this);
        getCodeView = (TextView) findView(R.id.btn_get_code);
        getCodeView.setOnClickListener(this);
        TextView exceptionView = (TextView) findView(R.id.btn_exception);
        exceptionView.setOnClickListener(this);
        String exceptionTip = exceptionView.getText().toString();
        SpannableString ss = new SpannableString(exceptionTip);
        // Colors only the last four characters of the tip; for a 10-character text the span covers
        // indices 6 to 10.
        ss.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.text_third)),
                exceptionTip.length() - 4, exceptionTip.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        exceptionView.setText(ss);
        pwdEdit = (EditText) findView(R.id.et_pwd);
        codeEdit = (EditText) findView(R.id.et_code);
        codeEdit.requestFocus();
        addInputWatcher(codeEdit);
        // The field starts masked, matching pwdHidden = true and the closed-eye state that onClick
        // assumes.
        pwdEdit.setTransformationMethod(new PasswordMaskTransformationMethod());
        addInputWatcher(pwdEdit);
        // Three entry paths: reset requests a type-2 code immediately, no image code starts the
        // SMS countdown, and an image code opens the image-code dialog first.
        if (type == 2) {
            //request verify code for reset password
            loginActivity.requestVerifyCode(phoneNo, 2, null, false);
        } else if (TextUtils.isEmpty(imgUrl)) {
            AccountAuthHelper.startSmsCountdown(loginActivity, getCodeView, codeEdit);
        } else {
            AccountAuthHelper.showImgCodeDialog(loginActivity, imgUrl, phoneNo, getCodeView, codeEdit);
        }
        // When the soft keyboard appears, the activity is asked to scroll toward btnRegister.
        loginActivity.setKeyboardListener(new LoginsActivity.KeyboardListener() {

            @Override
            public void onKeyboardShown() {
                loginActivity.scrollRootView(btnRegister);
            }
        });
    }

    private void addInputWatcher(final EditText text) {
        text.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Both fields share this watcher and check both lengths, so an edit in either
                // field re-evaluates the button. It is enabled at 4 or more code characters and 6
                // or more password characters; for example, code "1234" with a 5-character
                // password stays disabled.
                if (codeEdit.getText().length() > 3 && pwdEdit.getText().length() > 5) {
                    findView(R.id.btn_register).setEnabled(true);
                } else {
                    findView(R.id.btn_register).setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    /**
     * Looks up views under rootView through ViewFinder's cache, so it is valid only after
     * onCreateView assigns rootView.
     */
    private View findView(int id) {
        return ViewFinder.findViewCached(rootView, id);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.hide_pwd:
                if (pwdHidden) {
                    // A null transformation method shows the password as plain text.
                    pwdEdit.setTransformationMethod(null);
                    hidePwdView.setImageResource(R.drawable.ic_eye_open);
                } else {
                    pwdEdit.setTransformationMethod(new PasswordMaskTransformationMethod());
                    hidePwdView.setImageResource(R.drawable.ic_eye_close);
                }
                // Changing the transformation method can move the cursor, so it is put back at the
                // end of the text.
                pwdEdit.setSelection(pwdEdit.length());
                pwdHidden = !pwdHidden;
                break;
            case R.id.btn_get_code:
                // Requests a fresh code using this fragment's type, so the reset flow keeps asking
                // for type 2.
                loginActivity.requestVerifyCode(phoneNo, type, null, false);
                break;
            case R.id.btn_register:
                onRegisterClicked();
                break;
            case R.id.btn_exception:
                joinQqGroup();
                break;
        }
    }

    private void joinQqGroup() {
        // When offline, a toast is shown and no request or progress dialog is started.
        if (!Utility2.isNetworkAvailable(loginActivity)) {
            showToastRes(R.string.network_not_connected);
            return;
        }
        loginActivity.showProgressDialog();
        JZApp.getApiService().getAboutUs("com.geren.jz", Utility2.getString(loginActivity,
                "accessToken")).compose(JZApp.getSingleIoTransformer()).subscribe(
                new Consumer<ApiResponse<AboutUsData>>() {
                    @Override
                    public void accept(ApiResponse<AboutUsData> aboutUsDataApiResponse) throws Exception {
                        if (aboutUsDataApiResponse.isSuccess()) {
                            AboutUsData data = aboutUsDataApiResponse.getResult();
                            // A key from the server is saved under SP_JOIN_QQ_GROUP_KEY; when the
                            // server returns none, the last saved key is used instead.
                            String joinKey = data != null ? data.getGroupKeyAndroid() : null;
                            if (data != null && !TextUtils.isEmpty(joinKey)) {
                                Utility2.saveString(getContext(), "SP_JOIN_QQ_GROUP_KEY", joinKey);
                            } else {
                                joinKey = Utility2.getString(getContext(), "SP_JOIN_QQ_GROUP_KEY");
                            }
                            Utility2.joinQqGroup(getContext(), joinKey);
                        } else {
                            showToast(aboutUsDataApiResponse.getDesc());
                        }
                        // The progress dialog is dismissed after both the success and failure
                        // branches and also in the error handler.
                        loginActivity.dismissProgressDialog();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        loginActivity.dismissProgressDialog();
                        logger.d("getDataAboutUs failed->", throwable);
                    }
                });
    }

    private void onRegisterClicked() {
        String pwd = pwdEdit.getText().toString();
        // Requires 6 to 15 letters or digits, and the lookaheads reject strings that are all
        // digits or all letters. For example, "abc123" passes, while "123456" and "abcdef" fail.
        if (!pwd.matches("^(?![0-9]+$)(?![a-zA-Z]+$)[0-9A-Za-z]{6,15}$")) {
            showToastRes(R.string.reg_pwd_error);
            return;
        }
        String smsCode = codeEdit.getText().toString();
        //hash pwd
        pwd = Utility2.computeHash(pwd + SALT, false);
        if (type == 2) {
            // reset password
            resetPassword(smsCode, pwd);
        } else {
            // register new account
            Analytics.trackEvent(getContext(), "register_click", "注册-点击注册");
            registerAccount(smsCode, pwd);
        }
    }

    private void resetPassword(String verifyCode, final String pwd) {
        addDisposable(JZApp.getApiService().resetPwd(phoneNo, verifyCode, pwd, "14")
                .compose(JZApp.getSingleIoTransformer())
                .subscribe(new Consumer<ApiResponse>() {
                    @Override
                    public void accept(ApiResponse apiResponse) throws Exception {
                        if (apiResponse.isSuccess()) {
                            showToast(apiResponse.getDesc());
                            // 密码重置成功，需要使用新密码登录
                            loginActivity.showToast("重新登录中");
                            // This local type shadows the fragment's field; a login type of 1 sets
                            // the mobile flag for the automatic login.
                            int type = loginActivity.getLoginType();
                            boolean mobile = type == 1;
                            // Logs in again with the same hashed password that was just sent to
                            // resetPwd.
                            AccountAuthHelper.loginWithPassword(loginActivity, pwd, phoneNo, mobile, false);
                        } else {
                            // An empty server description falls back to the generic friendly error
                            // text.
                            if (TextUtils.isEmpty(apiResponse.getDesc())) {
                                showToast(getString(R.string.friendly_error_toast));
                            } else {
                                showToast(apiResponse.getDesc());
                            }
                            logger.d("resetPwd failed!" + apiResponse);
                        }
                        // This dismisses the progress dialog after both paths, like the error
                        // handler.
                        loginActivity.dismissProgressDialog();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        loginActivity.dismissProgressDialog();
                        showToast(getString(R.string.friendly_error_toast));
                        logger.d("resetPwd failed!", throwable);
                    }
                }));
    }

    private void registerAccount(String smsCode, String pwd) {
        // Request fields are phone number, SMS code and hashed password; addDeviceInfo adds its
        // entries to the same map before sending.
        HashMap<String, String> map = new HashMap<>();
        map.put("cmobileno", phoneNo);
        map.put("yzm", smsCode);
        map.put("pwd", pwd);
        AccountAuthHelper.addDeviceInfo(loginActivity, map);
        // The progress dialog is shown here and dismissed in both the result and error callbacks.
        loginActivity.showProgressDialog();
        addDisposable(JZApp.getApiService().register(map)
                .compose(JZApp.getSingleIoTransformer())
                .subscribe(new Consumer<ApiResponse<AccessData>>() {
                    @Override
                    public void accept(ApiResponse<AccessData> response) throws Exception {
                        if (response.isSuccess()) {
                            AccessData accessData = response.getResult();
                            // Stores the returned credentials in preferences; joinQqGroup later
                            // reads accessToken from the same store for getAboutUs.
                            Utility2.saveString(loginActivity.getApplicationContext(), "appId", accessData.getAppId());
                            Utility2.saveString(loginActivity.getApplicationContext(), "accessToken", accessData.getAccessToken());
                            showToast(getString(R.string.reg_success_toast));
                            Analytics.trackEvent(getContext(), "register_success", "注册-注册成功");
                            // The current user is given the registered phone number and saved
                            // locally before navigating.
                            User user = JZApp.loadCurrentUser();
                            user.setMobileNo(phoneNo);
                            saveUser(user);
                        } else {
                            showToast(response.getDesc());
                        }
                        loginActivity.dismissProgressDialog();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        logger.d("request register failed", throwable);
                        loginActivity.dismissProgressDialog();
                    }
                }));
    }

    private void saveUser(final User user) {
        // The save runs on the network scheduler, and its result is handled on the main thread.
        addDisposable(DaoManager2.getInstance().getUserService().addOrUpdateUser(loginActivity.getApplicationContext(), user)
                .subscribeOn(JZApp.getNetworkScheduler())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Long>() {
                    @Override
                    public void accept(Long aLong) throws Exception {
                        // Navigation happens only after the local save succeeds; a failure shows
                        // the generic error toast and stays on this screen.
                        AccountAuthHelper.updateUserAndNavigate(loginActivity, user, "mobile", null, false);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        showToastRes(R.string.friendly_error_toast);
                    }
                }));
    }

    /**
     * Toasts are skipped while loginActivity is null, which is the case until onCreateView assigns
     * it.
     */
    private void showToast(final String text) {
        if (loginActivity != null) {
            loginActivity.showToastDebounced(text);
        }
    }

    private void showToastRes(final int text) {
        if (loginActivity != null) {
            loginActivity.showToastResDebounced(text);
        }
    }
}
