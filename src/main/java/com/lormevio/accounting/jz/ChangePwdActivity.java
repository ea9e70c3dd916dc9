/*
 * Checks the old, new and confirmation passwords, hashes the old and new ones, and posts them with
 * the user id to the change-password endpoint. A response code of 1 logs a registered user out,
 * stops sync and opens the login screen with the current mobile number. A response describing a
 * revoked token also goes to login, but without logging out. Any other response is shown as a
 * toast.
 */
package com.lormevio.accounting.jz;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;

import okhttp3.FormBody;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.ViewFinder;
import com.lormevio.accounting.data.ApiResponse;
import com.lormevio.accounting.util.ApiUrls;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.HttpClient;
import com.lormevio.accounting.util.Logger;
import com.lormevio.accounting.util.ResponseCallback;
import com.lormevio.accounting.sync.SyncService;
import com.lormevio.accounting.ui.ClearEditText;

public class ChangePwdActivity extends BaseActivity {
    /**
     * These three constants are the form field names of the request.
     */
    private static final String oldValueKey = "oldValue";
    private static final String newValueKey = "newValue";
    private static final String userIdKey = "PARAM_USER_ID";
    // Passwords are sent hashed with the salt that login and register use.
    private static final String PWD_SALT = "http://www.salt-host.example/";
    private View changePwdView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_pwd);
        initViews();
    }

    private void initViews() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        changePwdView = findViewById(R.id.change_pwd_view);
        ClearEditText oldpwd = ViewFinder.findView(changePwdView, R.id.old_pwd);
        // The keyboard opens on the old-password field as the screen appears.
        AppUtils.showKeyboard(oldpwd);
        View makeSure = ViewFinder.findView(changePwdView, R.id.make_sure_change);
        makeSure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the keyboard after submitting, whether or not validation passed.
                submitChangePwd();
                AppUtils.hideKeyboard(changePwdView);
            }
        });
    }

    private void submitChangePwd() {
        ClearEditText oldPwd = ViewFinder.findView(changePwdView, R.id.old_pwd);
        ClearEditText newPwd = ViewFinder.findView(changePwdView, R.id.new_pwd);
        ClearEditText ensurenewPwd = ViewFinder.findView(changePwdView, R.id.ensure_new_pwd);
        String oldPwdinput = oldPwd.getText().toString();
        String newPwdinput = newPwd.getText().toString();
        String ensureNewinput = ensurenewPwd.getText().toString();
        // When checkNetwork fails, nothing is sent and no validation message is shown here.
        if (checkNetwork()) {
            if (!TextUtils.isEmpty(oldPwdinput) && !TextUtils.isEmpty(newPwdinput) && !TextUtils.isEmpty(ensureNewinput)) {
                // The new password needs at least six characters and must not be all digits or all
                // letters, so "abc123" passes while "123456" and "abcdef" fail.
                if (newPwdinput.length() > 5 && ensureNewinput.length() > 5 && !newPwdinput.matches("[0-9]+") && !newPwdinput.matches("[A-Za-z]+")) {
                    if (newPwdinput.equals(ensureNewinput)) {
                        FormBody.Builder builder = new FormBody.Builder();
                        builder.add(userIdKey, JZApp.getCurrentUser().getUserId());
                        // Each password has PWD_SALT appended before encode is called with false,
                        // so the form carries encoded values, not the raw text.
                        builder.add(oldValueKey, AppUtils.encode(oldPwdinput + PWD_SALT, false));
                        builder.add(newValueKey, AppUtils.encode(newPwdinput + PWD_SALT, false));
                        requestChangePwd(builder);
                    } else {
                        showToast("两次输入的密码不一致");
                    }
                } else {
                    showToast("请输入6-15位字母、数字组合");
                }
            } else {
                showToast("密码不能为空");
            }
        }
    }

    private void requestChangePwd(FormBody.Builder builder) {
        HttpClient.post(this, ApiUrls.CHANGE_PWD, builder, new ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response) {
                // After logoutIfRegistered runs, the current user is read again to prefill the
                // login screen with the mobile number.
                if (response.getCode() == 1) {
                    showToast(response.getDesc());
                    logoutIfRegistered();
                    String mobileNo = JZApp.getCurrentUser().getMobileNo();
                    startActivity(LoginActivity.newIntent(getActivity(), mobileNo,
                            false, "param_type_login"));
                    finish();
                } else {
                    // The description must match this exact text, and a match sends the user to
                    // login without a success toast or logout.
                    if (response.getDesc().equals("token已注销")) {
                        String mobileNo = JZApp.getCurrentUser().getMobileNo();
                        startActivity(LoginActivity.newIntent(getActivity(), mobileNo,
                                false, "param_type_login"));
                        finish();
                    } else {
                        showToast(response.getDesc());
                    }
                }
            }
        });
    }

    private void logoutIfRegistered() {
        // An unregistered user has no session to end, so only a debug line is logged.
        if (!JZApp.getCurrentUser().isUserRegistered()) {
            new Logger().d("no need to logout！");
        } else {
            logout();
        }
    }

    private void logout() {
        // logoutUser runs first, and background sync is stopped afterwards.
        logoutUser();
        SyncService.stopSync(this);
    }

    @Override
    public void onBackPressed() {
        // Hides the keyboard before the default back handling closes the screen.
        AppUtils.hideKeyboard(changePwdView);
        super.onBackPressed();
    }
}
