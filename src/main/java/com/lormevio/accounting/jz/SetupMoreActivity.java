/*
 * Settings hub that routes each row to its own screen and offers logout to registered users.
 * onResume re-reads the stored user every time the screen becomes visible, so returning from
 * login, password or phone-binding screens refreshes the account description and the logout
 * button. Logout goes through a confirmation dialog and closes the screen afterwards.
 */
package com.lormevio.accounting.jz;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.dialog.CommonAlertDialog;
import com.lormevio.accounting.util.Utility2;

/**
 * 设置：账号与安全、手势密码、数据同步/导出/清除、回收站，登录用户可退出登录。
 * 修改密码、绑定手机完成后回到这里。
 */
public class SetupMoreActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setup_more);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        setTitle("设置");
        findViewById(R.id.setup_account).setOnClickListener(this);
        findViewById(R.id.setup_gesture).setOnClickListener(this);
        findViewById(R.id.setup_sync).setOnClickListener(this);
        findViewById(R.id.setup_export).setOnClickListener(this);
        findViewById(R.id.setup_recycle_bin).setOnClickListener(this);
        findViewById(R.id.setup_clean).setOnClickListener(this);
        findViewById(R.id.btn_logout).setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloaded on each resume. A null user counts the same as an unregistered one.
        User user = JZApp.loadCurrentUser();
        boolean registered = user != null && user.isUserRegistered();
        TextView accountDesc = (TextView) findViewById(R.id.setup_account_desc);
        // Three cases: not registered shows "未登录", registered without a phone shows "未绑定手机号", and
        // otherwise the masked number is shown.
        if (!registered) {
            accountDesc.setText("未登录");
        } else if (TextUtils.isEmpty(user.getMobileNo())) {
            accountDesc.setText("未绑定手机号");
        } else {
            accountDesc.setText(Utility2.maskPhoneNumber(user.getMobileNo()));
        }
        // Logout is shown only to registered users. GONE also removes it from the layout.
        findViewById(R.id.btn_logout).setVisibility(registered ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.setup_account: {
                // The user is re-read at click time, so a logout done elsewhere is respected.
                // Unregistered users go to phone login; registered users go to account and
                // security.
                User user = JZApp.loadCurrentUser();
                if (user == null || !user.isUserRegistered()) {
                    startActivity(LoginsActivity.createPhoneIntent(this, null, 0));
                } else {
                    startActivity(new Intent(this, UserAccountActivity.class));
                }
                break;
            }
            case R.id.setup_gesture:
                startActivity(new Intent(this, GestureActivity.class));
                break;
            case R.id.setup_sync:
                startActivity(new Intent(this, DataSyncActivity.class));
                break;
            case R.id.setup_export:
                startActivity(new Intent(this, DataExportActivity.class));
                break;
            case R.id.setup_recycle_bin:
                startActivity(new Intent(this, RecycleBinActivity.class));
                break;
            case R.id.setup_clean:
                startActivity(new Intent(this, DataCleanActivity.class));
                break;
            case R.id.btn_logout:
                confirmLogout();
                break;
        }
    }

    private void confirmLogout() {
        new CommonAlertDialog(this)
                .setMessage("退出登录后，本机将切换为未登录状态，确定退出吗？")
                .setPositiveButton("退出", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The dialog is dismissed first, then logoutUser runs, then the settings
                        // screen finishes.
                        dialog.dismiss();
                        logoutUser();
                        finish();
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }
}
