/*
 * Account-and-security screen. On each resume it re-reads the stored user and closes if no
 * registered user remains; otherwise it shows the display name, the masked phone and the last
 * login method. Clicks on the phone and password rows depend on whether a phone number is bound,
 * and it is read fresh at click time.
 */
package com.lormevio.accounting.jz;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.util.Utility2;

/**
 * 账号与安全：个人资料、手机号（绑定/更换）、修改密码和当前登录方式。
 * 绑定第三方账号成功（BindMergeActivity）后也回到这里。
 */
public class UserAccountActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_account);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        setTitle("账号与安全");
        findViewById(R.id.account_profile).setOnClickListener(this);
        findViewById(R.id.account_phone).setOnClickListener(this);
        findViewById(R.id.account_password).setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        User user = JZApp.loadCurrentUser();
        if (user == null || !user.isUserRegistered()) {
            // Logged out meanwhile (or never logged in): nothing to manage here.
            finish();
            return;
        }
        TextView nameView = (TextView) findViewById(R.id.account_name);
        // The nickname wins, then the real name. If both are empty the label shows "未设置".
        String name = TextUtils.isEmpty(user.getNickName()) ? user.getRealName() : user.getNickName();
        nameView.setText(TextUtils.isEmpty(name) ? "未设置" : name);
        TextView phoneView = (TextView) findViewById(R.id.account_phone_text);
        phoneView.setText(TextUtils.isEmpty(user.getMobileNo()) ? "未绑定" : Utility2.maskPhoneNumber(user.getMobileNo()));
        TextView typeView = (TextView) findViewById(R.id.account_login_type);
        // The method comes from the saved "SP_LAST_LOGIN_TYPE" value, not from the user record.
        typeView.setText(loginTypeName(Utility2.getString(this, "SP_LAST_LOGIN_TYPE")));
    }

    /**
     * Empty or mobile maps to "手机号". "wechat" is matched ignoring case while the other types need
     * an exact match. Any unknown type is shown as its raw string.
     */
    private static String loginTypeName(String type) {
        if (TextUtils.isEmpty(type) || User.MOBILE.equals(type)) {
            return "手机号";
        } else if (User.QQ.equals(type)) {
            return "QQ";
        } else if ("wechat".equalsIgnoreCase(type)) {
            return "微信";
        } else if (User.ZHIFUBAO.equals(type)) {
            return "支付宝";
        }
        return type;
    }

    @Override
    public void onClick(View v) {
        // Read at click time, so a binding done on another screen is picked up without a resume.
        String mobileNo = JZApp.loadCurrentUser().getMobileNo();
        switch (v.getId()) {
            case R.id.account_profile:
                startActivity(new Intent(this, UserCenterActivity.class));
                break;
            case R.id.account_phone:
                // With no phone the row starts the binding flow; with one it starts the
                // change-binding flow.
                if (TextUtils.isEmpty(mobileNo)) {
                    startActivity(new Intent(this, CheckBphoneActivity.class));
                } else {
                    startActivity(new Intent(this, ChangeBindActivity.class));
                }
                break;
            case R.id.account_password:
                // The password belongs to the phone account: without a number there is none to
                // change.
                if (TextUtils.isEmpty(mobileNo)) {
                    showToastDebounced("请先绑定手机号");
                    startActivity(new Intent(this, CheckBphoneActivity.class));
                } else {
                    // Password reset is tied to the bound number, which is passed to
                    // CodeAndPasswordActivity in RESET_MODE.
                    startActivity(CodeAndPasswordActivity.newIntent(this, mobileNo, CodeAndPasswordActivity.RESET_MODE));
                }
                break;
        }
    }
}
