/*
 * Verifies an SMS code in one of two phone-rebinding steps, chosen by the oldPhone extra. With
 * oldPhone set, the next button checks the code against the server and opens CheckNewPhoneActivity
 * on success. Otherwise it binds the given number to the current user through
 * AccountAuthHelper.bindMobile. Code requests go through AccountAuthHelper.requestImgCode, either
 * automatically in onCreate or from the get-code button. That helper's dialog is dismissed in
 * onDestroy. A separate exception button fetches about-us data and passes a group key to
 * Utility2.joinQqGroup.
 */
package com.lormevio.accounting.jz;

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
import android.widget.ScrollView;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.data.ApiResponse;
import com.lormevio.accounting.net.data.AboutUsData;
import com.lormevio.accounting.util.Utility2;

public class CheckBnewPhoneActivity extends KeyboardScrollActivity implements View.OnClickListener {

    private static final String EXTRA_PHONE_NO = "phoneNo";
    public static final String EXTRA_OLD_PHONE = "oldphone";

    /**
     * Leaves the auto-request extra unset, so onCreate treats it as true and requests a code on
     * open.
     */
    public static Intent createIntent(Context context, String phoneNo, boolean oldPhone) {
        Intent intent = new Intent(context, CheckBnewPhoneActivity.class);
        intent.putExtra(EXTRA_PHONE_NO, phoneNo);
        intent.putExtra(EXTRA_OLD_PHONE, oldPhone);
        return intent;
    }

    public static final String EXTRA_AUTO_REQUEST_CODE = "param_auto_request_code";

    public static Intent createIntent(Context context, String phoneNo,
                                      boolean oldPhone, boolean autoRequestCode) {
        Intent intent = new Intent(context, CheckBnewPhoneActivity.class);
        intent.putExtra(EXTRA_PHONE_NO, phoneNo);
        intent.putExtra(EXTRA_OLD_PHONE, oldPhone);
        intent.putExtra(EXTRA_AUTO_REQUEST_CODE, autoRequestCode);
        return intent;
    }

    private String phoneNo;
    private boolean oldPhone;
    private EditText codeEditText;
    private TextView getCodeButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_check_and_bnew_phone);

        phoneNo = getIntent().getStringExtra(EXTRA_PHONE_NO);
        // A missing extra defaults to true, which means the old-phone verification step.
        oldPhone = getIntent().getBooleanExtra(EXTRA_OLD_PHONE, true);
        // An empty number cannot receive a code, so the screen shows a toast and finishes.
        if (TextUtils.isEmpty(phoneNo)) {
            showToastDebounced("获取手机号失败!");
            finish();
        }

        // Defaults to true when the extra is absent, as with the three-argument createIntent.
        final boolean autoRequest =
                getIntent().getBooleanExtra(EXTRA_AUTO_REQUEST_CODE, true);
        initViews();
        // Must run after initViews, which assigns getCodeButton and codeEditText that
        // requestImgCode receives.
        showPhoneTip(autoRequest);
        if (autoRequest) {
            AccountAuthHelper.requestImgCode(this,
                    phoneNo, null, getCodeButton, codeEditText);
        }
    }

    private void initViews() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        TextView nextStepButton = findViewById(R.id.btn_next_step);

        // The old-phone step marks step1/line1 as enabled in the progress indicator. The bind step
        // marks step3/line2 instead and relabels the button "绑定".
        if (oldPhone) {
            findViewById(R.id.step1).setEnabled(true);
            findViewById(R.id.line1).setEnabled(true);
        } else {
            setTitle("绑定新手机号");
            findViewById(R.id.step3).setEnabled(true);
            findViewById(R.id.line2).setEnabled(true);
            nextStepButton.setText("绑定");
        }

        ScrollView scrollRoot = findViewById(R.id.scrollroot);
        codeEditText = findViewById(R.id.et_code);
        codeEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Enables on length only. "123" keeps the button disabled, while "1234" enables it
                // whatever characters are typed.
                nextStepButton.setEnabled(s.length() >= 4);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        getCodeButton = findViewById(R.id.btn_get_code);
        getCodeButton.setOnClickListener(this);
        nextStepButton.setOnClickListener(this);
        findViewById(R.id.btn_exception).setOnClickListener(this);
        // Hands the next-step button to the base class's keyboard handling together with the
        // scroll container.
        watchKeyboard(R.id.rootview, scrollRoot, nextStepButton);
    }

    private void showPhoneTip(boolean show) {
        TextView phoneTip = findViewById(R.id.tv_phone_number);
        // The prefix says the code was already sent when an automatic request was made, and that
        // it will be sent otherwise; both show the masked number.
        String tip = show ? "验证码已发送至：" + Utility2.maskPhoneNumber(phoneNo) : "将验证码发送至：" + Utility2.maskPhoneNumber(phoneNo);
        phoneTip.setText(tip);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_next_step:
                // The same button either checks the code (old phone) or binds the new number,
                // depending on the step.
                if (oldPhone) {
                    checkSmsCode();
                } else {
                    //绑定新手机号
                    String code = codeEditText.getText().toString();
                    // Binds using the current user's id, the number from the intent and the typed
                    // code.
                    AccountAuthHelper.bindMobile(CheckBnewPhoneActivity.this,
                            JZApp.loadCurrentUser().getUserId(), phoneNo, code, null);
                }
                break;
            case R.id.btn_exception:
                fetchAboutUs();
                break;
            case R.id.btn_get_code:
                // Manual request with the same arguments as the automatic request in onCreate.
                AccountAuthHelper.requestImgCode(this,
                        phoneNo, null, getCodeButton, codeEditText);
                break;
        }
    }

    private void fetchAboutUs() {
        // Without a network connection, this returns before the progress dialog is shown.
        if (!Utility2.isNetworkAvailable(this)) {
            showToastResDebounced(R.string.network_not_connected);
            return;
        }
        showProgressDialog();
        // Both arguments are passed unchanged; the token is read from Utility2's string storage.
        JZApp.getApiService()
                .getDataAboutUs("com.geren.jz", Utility2.getString(this, "accessToken"))
                .compose(JZApp.<ApiResponse<AboutUsData>>getSingleIoTransformer())
                .subscribe(new Consumer<ApiResponse<AboutUsData>>() {
                    @Override
                    public void accept(ApiResponse<AboutUsData> res) throws Exception {
                        handleResponse(res);
                    }

                    public void handleResponse(ApiResponse<AboutUsData> res) throws Exception {
                        // Every response dismisses the progress dialog; an unsuccessful one
                        // shows the server's message.
                        if (res.isSuccess()) {
                            AboutUsData aboutUs = res.getData();
                            // Falls back to the stored key when the server sends no data or an
                            // empty key. A non-empty server key overwrites the stored one before
                            // use.
                            String key = aboutUs != null ? aboutUs.getGroupKeyAndroid() : null;
                            if (aboutUs == null || TextUtils.isEmpty(key)) {
                                key = Utility2.getString(asContext(), "SP_JOIN_QQ_GROUP_KEY");
                            } else {
                                Utility2.saveString(asContext(), "SP_JOIN_QQ_GROUP_KEY", key);
                            }
                            Utility2.joinQqGroup(asContext(), key);
                        } else {
                            showToastDebounced(res.getMessage());
                        }
                        dismissProgressDialog();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        handleError(throwable);
                    }

                    public void handleError(Throwable err) throws Exception {
                        dismissProgressDialog();
                        logger.d("getDataAboutUs failed->", err);
                    }
                });
    }

    private void checkSmsCode() {
        // Sends the number, the typed code and two fixed arguments. Success opens the new-phone
        // screen, and failure shows the server message.
        addDisposable(JZApp.getApiService()
                .checkSmsCode(phoneNo,
                        "13",
                        codeEditText.getText().toString(),
                        "1")
                .compose(JZApp.<ApiResponse>getSingleIoTransformer())
                .subscribe(new Consumer<ApiResponse>() {
                    @Override
                    public void accept(ApiResponse response) throws Exception {
                        handleResponse(response);
                    }

                    public void handleResponse(ApiResponse response) throws Exception {
                        if (response.isSuccess())
                            startActivity(new Intent(asContext(), CheckNewPhoneActivity.class));
                        else
                            showToastDebounced(response.getMessage());
                        // Runs after either outcome; the error path below dismisses the dialog
                        // too.
                        dismissProgressDialog();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        handleError(throwable);
                    }

                    public void handleError(Throwable err) throws Exception {
                        logger.d("checkSmsCode failed! ", err);
                        dismissProgressDialog();
                    }
                }));
    }

    @Override
    protected void onDestroy() {
        // Closes any code dialog opened by requestImgCode before the activity is torn down.
        AccountAuthHelper.dismissImgCodeDialog();
        super.onDestroy();
    }

    /**
     * This screen and the two other phone screens use the same overrides: no skin background or
     * toolbar, and a dark status bar.
     */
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
}
