/*
 * Collects a verification code and a new password for a phone number passed in the launch intent,
 * then either binds that phone to the current user or resets the account password, depending on
 * the mode extra. onCreate reads the extras and wires the views in initViews, then asks
 * AccountAuthHelper for an image code. That request needs getCodeBtn and codeEdit, so it must come
 * after initViews. A text watcher enables the next button once both fields are long enough. The
 * click handler then validates the password, hashes it with a fixed suffix and sends it to
 * bindMobile or resetPassword. A help button fetches a group key from the server and falls back to
 * a locally stored one.
 */
package com.lormevio.accounting.jz;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.data.ApiResponse;
import com.lormevio.accounting.net.data.AboutUsData;
import com.lormevio.accounting.util.Analytics;
import com.lormevio.accounting.util.PasswordMaskTransformationMethod;
import com.lormevio.accounting.util.Utility2;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class CodeAndPasswordActivity extends KeyboardScrollActivity implements View.OnClickListener {

    /**
     * These are the values carried in the phone type extra. On submit any value other than
     * BIND_MODE takes the reset branch, while only RESET_MODE changes the title and the button
     * text.
     */
    public static final int RESET_MODE = 1;
    public static final int BIND_MODE = 0;
    @Retention(RetentionPolicy.SOURCE)
    public @interface ModeDef {
    }

    private static final String MERCHANT_ID = "YOUR_MERCHANT_ID";
    private static final String SIGN_KEY = "YOUR_SIGN_KEY";
    private static final String MOBILE_NO_PARAM = "mobileNo";
    private static final String PWD_PARAM = "pwd";
    private static final String MERCHANT_ACCT_ID_PARAM = "merchantacctId";
    private static final String SIGN_TYPE_PARAM = "signType";
    private static final String SIGN_TYPE_VALUE = "1";
    private static final String SOURCE_PARAM = "source";
    private static final String SIGN_MSG_PARAM = "signMsg";
    private static final String USER_ID_PARAM = "cuserid";
    private static final String EXTRA_PHONE_NO = "phoneno";
    private static final String EXTRA_PHONE_TYPE = "phonetype";

    // appended to the password before hashing
    private static final String WEBSITE_URL = "http://www.salt-host.example/";

    /**
     * Read once from the intent and reused for the image-code request, the bind call, the reset
     * call and the login that follows a successful reset.
     */
    private String phone;
    private EditText pwdEdit;
    private EditText codeEdit;

    private ImageView hidePwdIcon;

    /**
     * True means the next tap on the eye icon reveals the password. It starts true because
     * initViews masks the field first.
     */
    private boolean pwdVisible = true;

    private TextView getCodeBtn;

    /**
     * Defaults to 0 (BIND_MODE) when the extra is absent, so a bare intent opens in bind mode.
     */
    private int phoneType;

    /**
     * Builds the only launch intent shown that fills both extras initViews reads back.
     */
    public static Intent newIntent(Context packageContext, String phoneNo, @ModeDef int phoneType) {
        Intent intent = new Intent(packageContext, CodeAndPasswordActivity.class);
        intent.putExtra(EXTRA_PHONE_NO, phoneNo);
        intent.putExtra(EXTRA_PHONE_TYPE, phoneType);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_code_and_password);
        initViews();
        // Runs after initViews because the helper receives getCodeBtn and codeEdit, which are null
        // until initViews assigns them.
        AccountAuthHelper.requestImgCode(this,phone,null,getCodeBtn,codeEdit);
    }


    private void initViews() {
        phone = getIntent().getStringExtra(EXTRA_PHONE_NO);
        // A missing or empty number shows a toast and finishes. The rest of initViews still runs,
        // so every view below is still wired.
        if (TextUtils.isEmpty(phone)) {
            showToastDebounced("获取手机号失败!");
            finish();
        }
        phoneType = getIntent().getIntExtra(EXTRA_PHONE_TYPE, 0);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (phoneType == RESET_MODE) {
            setTitle("重置密码");
        }

        ScrollView scrollView = (ScrollView) findViewById(R.id.scrollroot);

        hidePwdIcon = (ImageView) findViewById(R.id.hide_pwd);
        hidePwdIcon.setOnClickListener(this);
        TextView nextBtn = (TextView) findViewById(R.id.btn_next);
        // The bind label is shown for every mode except RESET_MODE, matching the submit branch
        // that treats only BIND_MODE as binding.
        nextBtn.setText(phoneType == RESET_MODE ? "确定" : "绑定");
        nextBtn.setOnClickListener(this);
        getCodeBtn = (TextView) findViewById(R.id.btn_get_code);
        getCodeBtn.setOnClickListener(this);
        findViewById(R.id.btn_exception).setOnClickListener(this);
        codeEdit = (EditText) findViewById(R.id.et_code);
        addInputWatcher(codeEdit);
        pwdEdit = (EditText) findViewById(R.id.et_pwd);
        // The field starts masked, which is why pwdVisible starts true: the first tap on the eye
        // unmasks it.
        pwdEdit.setTransformationMethod(new PasswordMaskTransformationMethod());
        addInputWatcher(pwdEdit);
        watchKeyboard(R.id.rootview,scrollView,nextBtn);
    }

    /**
     * The same watcher is attached to both fields. Each edit re-checks both lengths, so typing in
     * either field can enable or disable the next button.
     */
    private void addInputWatcher(EditText edit) {
        edit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The code needs at least 4 characters and the password at least 6. For example,
                // code "123" keeps the button disabled even with an 8-character password. The
                // upper limit and content rules are enforced only on click.
                if (codeEdit.getText().length() > 3 && pwdEdit.getText().length() > 5) {
                    findViewById(R.id.btn_next).setEnabled(true);
                } else {
                    findViewById(R.id.btn_next).setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    @Override
    protected boolean usesSkinBackground() {
        return false;
    }

    @Override
    protected boolean hasSkinToolbar() {
        return false;
    }

    @Override
    protected boolean isStatusBarDark() {
        return true;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.hide_pwd:
                //显示密码
                if (pwdVisible) {
                    // A null transformation shows the plain text. The selection call after the
                    // if/else puts the caret back at the end once the display has switched.
                    pwdEdit.setTransformationMethod(null);
                    hidePwdIcon.setImageResource(R.drawable.ic_eye_open);
                } else {
                    pwdEdit.setTransformationMethod(new PasswordMaskTransformationMethod());
                    hidePwdIcon.setImageResource(R.drawable.ic_eye_close);
                }
                pwdEdit.setSelection(pwdEdit.length());
                pwdVisible = !pwdVisible;
                break;
            case R.id.btn_next:
                //绑定Or重置
                String originPwd = pwdEdit.getText().toString();
                String code = codeEdit.getText().toString();
                // Accepts 6 to 15 ASCII letters or digits that are not all digits and not all
                // letters. So "abc123" passes, while "123456", "abcdef" and "abc12" are rejected.
                if (!originPwd.matches("^(?![0-9]+$)(?![a-zA-Z]+$)[0-9A-Za-z]{6,15}$")) {
                    showToastResDebounced(R.string.reg_pwd_error);
                    return;
                }
                // Only this hash of the password plus the suffix leaves the activity. It is sent
                // to bindMobile, to resetPwd and to the login after a reset.
                String pwd = Utility2.computeHash(originPwd + WEBSITE_URL, false);
                if (phoneType == BIND_MODE) {
                    Analytics.trackEvent(getSelf(),"bind_phone","绑定手机号");
                    // Binding uses the id of the user currently held by JZApp together with the
                    // phone from the intent.
                    AccountAuthHelper.bindMobile(this, JZApp.getCurrentUser().getUserId(), phone, code, pwd);
                } else {
                    Analytics.trackEvent(getSelf(),"modify_pwd","修改密码");
                    resetPassword(code, pwd);
                }
                break;
            case R.id.btn_exception:
                requestQqGroup();
                break;
            case R.id.btn_get_code:
                AccountAuthHelper.requestImgCode(this, phone, null, getCodeBtn, codeEdit);
                break;
            default:
                break;
        }
    }

    private void requestQqGroup() {
        // With no network the check returns early, so no progress dialog is ever shown.
        if (!Utility2.isNetworkAvailable(this)) {
            showToastResDebounced(R.string.network_not_connected);
        } else {
            showProgressDialog();
            JZApp.getApi().getDataAboutUs("com.geren.jz", Utility2.getString(this, "accessToken")).toObservable()
                    .compose(JZApp.getNetTaskTransformer())
                    .subscribe(new Observer<ApiResponse<AboutUsData>>() {
                        @Override
                        public void onSubscribe(Disposable d) {

                        }

                        @Override
                        public void onNext(ApiResponse<AboutUsData> value) {
                            // A failed network call ends in onError and never reaches onResponse.
                            // In both paths the progress dialog is dismissed.
                            onResponse(value);
                        }

                        @Override
                        public void onError(Throwable e) {
                            dismissProgressDialog();
                            logger.d("getDataAboutUs failed->", e);
                        }

                        @Override
                        public void onComplete() {
                        }

                        public void onResponse(ApiResponse<AboutUsData> response) {
                            if (response.isSuccess()) {
                                AboutUsData data = response.getResult();
                                // A server key that is present and non-empty is cached under
                                // SP_JOIN_QQ_GROUP_KEY. Otherwise the last cached key is used,
                                // which may itself be empty if none was ever saved.
                                String qq = data == null ? null : data.getGroupKeyAndroid();
                                if (data == null || TextUtils.isEmpty(qq)) {
                                    qq = Utility2.getString(getSelf(), "SP_JOIN_QQ_GROUP_KEY");
                                } else {
                                    Utility2.saveString(getSelf(), "SP_JOIN_QQ_GROUP_KEY", qq);
                                }
                                Utility2.joinQqGroup(getSelf(), qq);
                            }
                            // Runs for both successful and unsuccessful responses. An unsuccessful
                            // response just closes the dialog without joining.
                            dismissProgressDialog();
                        }
                    });
        }
    }

    /**
     * Sends the phone, code, hashed password and a fixed "13" value. On success it logs in
     * straight away with the same hashed password, so the user is not asked to type it again.
     */
    private void resetPassword(String code, final String pwd) {
        showProgressDialog();
        addDisposable(JZApp.getApi().resetPwd(phone, code, pwd, "13")
                .compose(JZApp.getNetTaskTransformer())
                .subscribe(new Consumer<ApiResponse>() {
                    @Override
                    public void accept(ApiResponse response) throws Exception {
                        onResponse(response);
                    }

                    public void onResponse(ApiResponse response) throws Exception {
                        if (response.isSuccess()) {
                            // The progress dialog is not dismissed on this branch; the follow-up
                            // login is left to handle the screen from here.
                            AccountAuthHelper.loginWithPassword(getSelfActivity(), pwd, phone, false, true);
                        } else {
                            dismissProgressDialog();
                            // An empty server description falls back to the generic friendly error
                            // string.
                            if (TextUtils.isEmpty(response.getDesc())) {
                                showToastDebounced(getString(R.string.friendly_error_toast));
                            } else {
                                showToastDebounced(response.getDesc());
                            }
                            logger.d("resetPwd failed!" + response);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        onFailure(throwable);
                    }

                    // Transport or parsing errors close the dialog and show the generic toast,
                    // without any server text.
                    public void onFailure(Throwable t) throws Exception {
                        dismissProgressDialog();
                        showToastDebounced(getString(R.string.friendly_error_toast));
                        logger.d("resetPwd failed!", t);
                    }
                }));
    }

    @Override
    protected void onDestroy() {
        // Closes the image-code dialog opened by requestImgCode before the activity itself is torn
        // down.
        AccountAuthHelper.dismissImgCodeDialog();
        super.onDestroy();
    }

}
