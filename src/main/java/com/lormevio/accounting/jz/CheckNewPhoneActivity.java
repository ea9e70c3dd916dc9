/*
 * Collects the new number during phone rebinding and checks with the server whether it is free. A
 * free number (code 0) opens CheckBnewPhoneActivity in its bind step with oldPhone false. That
 * screen requests a code automatically, since its auto-request extra is left at the default. Code
 * 1 shows an already-registered toast, and other codes show the server's message. The next button
 * is enabled only while the text passes Utility2's phone-number check.
 */
package com.lormevio.accounting.jz;

import io.reactivex.Observer;
import io.reactivex.SingleObserver;
import io.reactivex.disposables.Disposable;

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

public class CheckNewPhoneActivity extends KeyboardScrollActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_check_new_phone);
        initViews();
    }

    private void initViews() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ScrollView scrollRoot = findViewById(R.id.scrollroot);
        final EditText phoneEditText = findViewById(R.id.et_phone);
        final View nextStepButton = findViewById(R.id.btn_next_step);
        phoneEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Keeps the button disabled until Utility2 accepts the input as a phone number.
                nextStepButton.setEnabled(Utility2.isPhoneNumber(s.toString()));
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        nextStepButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends the text exactly as typed.
                checkNewPhone(phoneEditText.getText().toString());
            }
        });

        watchKeyboard(R.id.rootview, scrollRoot, nextStepButton);
    }

    public void checkNewPhone(final String phone) {
        new Observer<ApiResponse>() {
            @Override
            public void onSubscribe(Disposable d) {
                showProgressDialog();
            }

            @Override
            public void onNext(ApiResponse resp) {
                if (resp.getCode() == 0)
                    startActivity(CheckBnewPhoneActivity
                            .createIntent(asContext(), phone, false));
                else if (resp.getCode() == 1) {
                    showToastDebounced("手机号已注册!");
                } else {
                    showToastDebounced(resp.getMessage());
                }
            }

            @Override
            public void onError(Throwable e) {
                dismissProgressDialog();
                logger.d("checkPhone failed! ", e);
                showToastDebounced("网络异常, 请稍后重试!");
            }

            @Override
            public void onComplete() {
                dismissProgressDialog();
            }
        };
        // This chain performs the request; its observer registers the disposable and shows the
        // dialog in onSubscribe.
        JZApp.getApiService()
                .checkPhone(phone)
                .compose(JZApp.<ApiResponse>getSingleIoTransformer())
                .subscribeWith(new SingleObserver<ApiResponse>() {
                    @Override
                    public void onSuccess(ApiResponse value) {
                        handleResponse(value);
                    }

                    @Override
                    public void onSubscribe(Disposable d) {
                        addDisposable(d);
                        showProgressDialog();
                    }

                    public void handleResponse(ApiResponse response) {
                        // oldPhone false opens the next screen in its bind step rather than in
                        // old-number verification.
                        if (response.getCode() == 0)
                            startActivity(CheckBnewPhoneActivity
                                    .createIntent(asContext(), phone, false));
                        else if (response.getCode() == 1) {
                            showToastDebounced("手机号已注册!");
                        } else {
                            showToastDebounced(response.getMessage());
                        }
                        // Dismissed after any response; onError dismisses it as well.
                        dismissProgressDialog();
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Network or parsing failures show a generic retry toast and leave the
                        // user on this screen.
                        dismissProgressDialog();
                        logger.d("checkPhone failed! ", e);
                        showToastDebounced("网络异常, 请稍后重试!");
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
}
