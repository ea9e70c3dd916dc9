/*
 * Collects a phone number and asks the server whether it is already registered. A free number
 * (code 0) moves on to CodeAndPasswordActivity, code 1 shows an already-registered toast, and
 * other codes show the server message. A stored SP_BIND_JUMP flag decides whether a skip button
 * appears and what back does. When the flag is set, leaving clears it and opens MainActivity on
 * the account fragment, marked to show the login page.
 */
package com.lormevio.accounting.jz;

import io.reactivex.SingleObserver;
import io.reactivex.disposables.Disposable;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ScrollView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.data.ApiResponse;
import com.lormevio.accounting.util.Utility2;

public class CheckBphoneActivity extends KeyboardScrollActivity {
    private EditText phoneEditText;
    /**
     * Read once in initViews; both the skip button's visibility and onBackPressed depend on it.
     */
    private boolean bindJump;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_check_bphone);
        initViews();
    }

    private void initViews() {
        bindJump = Utility2.getBoolean(this, "SP_BIND_JUMP", false);
        Toolbar toolbar = findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);

        View skipBtn = findViewById(R.id.btn_skip);
        skipBtn.setVisibility(bindJump ? View.VISIBLE : View.GONE);
        skipBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Skip goes through onBackPressed, so it shares the flag-clearing path.
                onBackPressed();
            }
        });

        ScrollView scrollRoot = findViewById(R.id.scrollroot);
        phoneEditText = findViewById(R.id.et_phone);
        View nextStepButton = findViewById(R.id.btn_next_step);
        phoneEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The button is enabled only while Utility2 accepts the text as a phone number.
                nextStepButton.setEnabled(Utility2.isPhoneNumber(s.toString()));
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        nextStepButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkPhone(phoneEditText.getText().toString());
            }
        });

        watchKeyboard(R.id.rootview, scrollRoot, nextStepButton);
    }

    public void checkPhone(final String phone) {
        JZApp.getApiService()
                .checkPhone(phone)
                .compose(JZApp.<ApiResponse>getSingleIoTransformer())
                .subscribe(new SingleObserver<ApiResponse>() {
                    @Override
                    public void onSuccess(ApiResponse value) {
                        handleResponse(value);
                    }

                    @Override
                    public void onSubscribe(Disposable d) {
                        // Registers the request for disposal and shows the dialog before any
                        // result arrives.
                        addDisposable(d);
                        showProgressDialog();
                    }

                    public void handleResponse(ApiResponse response) {
                        if (response.getCode() == 0)
                            startActivity(CodeAndPasswordActivity.newIntent(asContext(),
                                    phone, 0));
                        else if (response.getCode() == 1) {
                            showToastDebounced("手机号已注册!");
                        } else {
                            showToastDebounced(response.getMessage());
                        }
                        // Dismissed after every response; onError dismisses it as well.
                        dismissProgressDialog();
                    }

                    @Override
                    public void onError(Throwable e) {
                        dismissProgressDialog();
                        logger.d("checkPhone failed! ", e);
                        showToastDebounced("网络异常, 请稍后重试!");
                    }
                });
    }

    @Override
    public void onBackPressed() {
        // Without the flag, back behaves normally.
        if (!bindJump)
            super.onBackPressed();
        else {
            // Clearing the flag hides the skip button next time and restores normal back
            // behaviour.
            Utility2.saveBoolean(this, "SP_BIND_JUMP", false);
            Intent intent = new Intent(this, MainActivity.class);
            intent.putExtra("fragment", AccountFragment.class.getName());
            // 是否进入登录页面
            intent.putExtra(LoginsActivity.class.getName(), true);
            startActivity(intent);
            // Also closes LockPwdActivity instances, via BaseActivity, before this screen
            // finishes.
            BaseActivity.finishActivities(LockPwdActivity.class, true);
            finish();
        }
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
}
