/*
 * A dialog-style screen asks whether records made while logged out should be merged into the
 * account the user just signed in with. The message names the previous login type and account,
 * taken from saved preferences. Choosing sync shows a loading view and starts SyncService, and the
 * outcome returns as a Flag on the app settings bus. On success it shows a toast and finishes; on
 * failure it shows an alert that finishes when confirmed. Declining marks the offline sync version
 * through UserAccountMergeHelper and closes at once.
 */
package com.lormevio.accounting.jz;

import io.reactivex.functions.Consumer;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.dialog.CommonAlertDialog;
import com.lormevio.accounting.model.Flag;
import com.lormevio.accounting.model.UserSelectionState;
import com.lormevio.accounting.sync.SyncService;
import com.lormevio.accounting.sync.UserAccountMergeHelper;
import com.lormevio.accounting.util.Utility2;

/**
 * 是否要合并未登录数据 对话框
 */
public class MergeNoLoginUserDataActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_merge_no_login_user_data);
        // Touches outside the window do not close it, so the user must pick sync or cancel.
        setFinishOnTouchOutside(false);
        findViewById(R.id.do_sync).setOnClickListener(this);
        findViewById(R.id.cancel_sync).setOnClickListener(this);
        showMergeMessage();
        addDisposable(JZApp.getSettings().toObservable()
                .subscribe(new Consumer<Object>() {
                    @Override
                    public void accept(Object action) {
                        if (action instanceof Flag) {
                            Flag flag = (Flag) action;
                            if (flag.flag) {
                                showToastDebounced("合并成功！");
                                finish();
                            } else {
                                //打开alert提示无法合并
                                CommonAlertDialog dialog = new CommonAlertDialog(asContext())
                                        .setMessage("数据合并失败！建议你手动添加未登录的数据到此账户上")
                                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                finish();
                                            }
                                        });
                                dialog.show();
                            }
                        } else if (action instanceof UserSelectionState) {
                            // A user-selection event closes the screen only while the current user
                            // is not registered; for a registered user it stays open.
                            if (JZApp.loadCurrentUser().isUserRegistered()) { //已登录在此页面有效
                                return;
                            }
                            finish();
                        }
                    }
                }));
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
    protected void onStop() {
        super.onStop();
        // Leaving the foreground finishes the activity, so the prompt does not come back when the
        // user returns.
        finish();
    }

    private void showMergeMessage() {
        TextView messageTxt = (TextView) findViewById(R.id.message_txt);
        // The last login type and name come from saved preferences. Only mobile, qq and wechat get
        // a label, and only a mobile name is masked. Any other stored type leaves thirdPart null.
        String oldUserType = Utility2.getString(this, "SP_LAST_LOGIN_TYPE");
        String oldUserName = Utility2.getString(this, "SP_LAST_LOGIN_NAME");
        String thirdPart = null;
        //(mobile|wechat|qq)
        if ("mobile".equals(oldUserType)) {
            thirdPart = "手机号";
            oldUserName = Utility2.maskPhoneNumber(oldUserName);
        } else if ("qq".equals(oldUserType)) {
            thirdPart = "QQ";
        } else if ("wechat".equals(oldUserType)) {
            thirdPart = "微信";
        }
        messageTxt.setText(String.format("是否要将未登录记的账同步到当前登录的%s：%s 账号上？", thirdPart, oldUserName));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.do_sync:
                //同步
                findViewById(R.id.merge_loading).setVisibility(View.VISIBLE);
                findViewById(R.id.merge_warning_content).setVisibility(View.INVISIBLE);
                SyncService.startMergeNoLoginData(this, JZApp.loadCurrentUser().getUserId());
                break;
            case R.id.cancel_sync:
                //禁止同步
                updateOfflineSyncVersion();
                finish();
                break;
        }
    }

    /*禁止合并，将 offlineSyncVersion 标记为当前版本*/
    private void updateOfflineSyncVersion() {
        // The update runs asynchronously while the activity finishes right after this call, so a
        // result of zero or less is only logged.
        UserAccountMergeHelper.updateOfflineSyncVersion(getApplicationContext(), JZApp.loadCurrentUser())
                .compose(JZApp.<Integer>getSingleTransformer())
                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer integer) throws Exception {
                        if (integer <= 0) {
                            logger.d("setToCurrentVersion failed!");
                        }
                    }
                });
    }
}
