/*
 * Signs in an already registered phone number with a password. The number comes in through the
 * argument bundle that newInstance builds, and initViews reads it before showing it masked. A text
 * watcher enables the login button once six or more characters are typed, and the eye icon
 * switches the field between masked and plain text. login repeats the length check and checks the
 * network. It then passes the salted hash to AccountAuthHelper.loginWithPassword, while the
 * forgot-password button pushes RegisterNewFragment with the same number.
 */
package com.lormevio.accounting.jz;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.ViewFinder;
import com.lormevio.accounting.util.Analytics;
import com.lormevio.accounting.util.PasswordMaskTransformationMethod;
import com.lormevio.accounting.util.Utility2;

/**
 * 已注册手机号的密码登录（LoginsActivity 查到手机号已注册后打开），可转到忘记密码。
 */
public class PhoneLoginFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Argument key that newInstance writes and initViews reads; the two must match or phoneNo
     * stays null.
     */
    private static final String PHONE_NO_PARAM = "phoneno";
    // appended to the password before hashing, as RegisterNewFragment does when it registers
    private static final String SALT = "http://www.salt-host.example/";

    private View rootView;
    private LoginsActivity loginActivity;
    private EditText pwdEdit;
    private ImageView hidePwdView;
    /**
     * Starts true to match the mask transformation that initViews installs; onClick flips it on
     * each eye tap.
     */
    private boolean pwdHidden = true;
    private String phoneNo;

    public static PhoneLoginFragment newInstance(String phoneNo) {
        PhoneLoginFragment fragment = new PhoneLoginFragment();
        Bundle args = new Bundle();
        args.putString(PHONE_NO_PARAM, phoneNo);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_phone_login, container, false);
        // The cast requires the host to be LoginsActivity, whose keyboard, toast, login-type and
        // fragment-stack methods this fragment calls.
        loginActivity = (LoginsActivity) getActivity();
        initViews();
        return rootView;
    }

    private void initViews() {
        Bundle arguments = getArguments();
        if (arguments != null) {
            // With no arguments phoneNo stays null, and that null reaches maskPhoneNumber, the
            // login call and the forgot-password fragment unchanged.
            phoneNo = arguments.getString(PHONE_NO_PARAM);
        }
        ((TextView) findView(R.id.fragment_title)).setText("登录");
        ((TextView) findView(R.id.tv_phone)).setText(Utility2.maskPhoneNumber(phoneNo));
        pwdEdit = (EditText) findView(R.id.et_pwd);
        pwdEdit.setTransformationMethod(new PasswordMaskTransformationMethod());
        pwdEdit.requestFocus();
        hidePwdView = (ImageView) findView(R.id.hide_pwd);
        hidePwdView.setOnClickListener(this);
        final TextView btnLogin = (TextView) findView(R.id.btn_login);
        btnLogin.setOnClickListener(this);
        // Stays disabled until the watcher below sees at least six characters.
        btnLogin.setEnabled(false);
        findView(R.id.btn_forget_pwd).setOnClickListener(this);
        pwdEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // length > 5 means six or more, the same bound login checks with < 6; for example,
                // five characters keep the button disabled.
                btnLogin.setEnabled(s.length() > 5);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        loginActivity.setKeyboardListener(new LoginsActivity.KeyboardListener() {
            @Override
            public void onKeyboardShown() {
                // Scrolls the root view toward the login button so it remains reachable while the
                // soft keyboard covers the lower screen.
                loginActivity.scrollRootView(btnLogin);
            }
        });
    }

    private View findView(int id) {
        // Looks up views through ViewFinder against rootView, so it only works after onCreateView
        // has inflated rootView.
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
                pwdHidden = !pwdHidden;
                // Puts the cursor back at the end after the display switch, so typing continues
                // after the last character.
                pwdEdit.setSelection(pwdEdit.length());
                break;
            case R.id.btn_login:
                login();
                break;
            case R.id.btn_forget_pwd:
                loginActivity.pushFragment(RegisterNewFragment.newInstanceWithType(phoneNo, 2));
                break;
        }
    }

    private void login() {
        String pwd = pwdEdit.getText().toString();
        // Checked again here even though the button stays disabled below six characters.
        if (pwd.length() < 6) {
            loginActivity.showToastDebounced("密码不能少于6位");
            return;
        }
        if (!Utility2.isNetworkAvailable(loginActivity)) {
            loginActivity.showToastDebounced("额,断网了");
            return;
        }
        Analytics.trackEvent(getContext(), "login_phone_click", "登录-手机号密码登录");
        // Same login type rule as after a password reset in RegisterNewFragment: the local data
        // is merged for a phone login.
        boolean mergeLocal = loginActivity.getLoginType() == LoginsActivity.TYPE_PHONE;
        // The raw password is never passed on; only the hash of the password plus SALT is.
        AccountAuthHelper.loginWithPassword(loginActivity, Utility2.computeHash(pwd + SALT, false),
                phoneNo, mergeLocal, false);
    }
}
