/*
 * Screen for cloud sync: it chooses whether sync may use any network or only Wi-Fi, and it starts
 * a full upload, a full re-pull or a log upload. Those jobs run in SyncService or SignatureService
 * and report back as events on the JZApp settings observable. The subscriber in onCreate
 * dispatches on the event type, closes the progress dialog and shows a toast for each result. A
 * result with code -5555 starts a logout; the UserSelectionState event that follows closes this
 * screen and opens the login screen. On start it also shows the last sync time and, when online,
 * fetches about-us data to save a group key preference.
 */
package com.lormevio.accounting.jz;

import io.reactivex.functions.Consumer;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.lormevio.accounting.R;
import com.lormevio.accounting.dialog.CommonAlertDialog;
import com.lormevio.accounting.model.CodeMessage;
import com.lormevio.accounting.model.FlagMessage;
import com.lormevio.accounting.model.UserEntry;
import com.lormevio.accounting.model.UserItem;
import com.lormevio.accounting.model.UserSelectionState;
import com.lormevio.accounting.data.ApiResponse;
import com.lormevio.accounting.net.data.AboutUsData;
import com.lormevio.accounting.service.DaoManager2;
import com.lormevio.accounting.sync.SignatureService;
import com.lormevio.accounting.sync.SyncService;
import com.lormevio.accounting.util.Utility2;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

public class DataSyncActivity extends BaseActivity implements View.OnClickListener {

    private View wifiCheckView;
    private View allNetCheckView;
    /**
     * Set only by the -5555 branch; a UserSelectionState event redirects to login only while this
     * flag is true.
     */
    private boolean reloginPending = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_data_sync);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        findViewById(R.id.sync_on_all).setOnClickListener(this);
        findViewById(R.id.sync_on_wifi).setOnClickListener(this);
        findViewById(R.id.sync_upload).setOnClickListener(this);
        findViewById(R.id.sync_pull).setOnClickListener(this);
        findViewById(R.id.upload_log).setOnClickListener(this);
        wifiCheckView = findViewById(R.id.check_wifi);
        allNetCheckView = findViewById(R.id.check_all_net);
        // The preference is stored as the text "true"/"false"; a missing value means any network,
        // as SyncService reads it.
        setSyncAllNet(!"false".equals(Utility2.getString(this, "SP_KEY_SYNC_ALL_NET")));
        // Also called again after a successful update (code 1), so the date shown stays current.
        refreshLastSyncDate();
        loadAboutUs();

        // Each branch except UserSelectionState closes the progress dialog, and that is the only
        // place the dialogs opened by the buttons get closed.
        addDisposable(JZApp.getSettings().toObservable()
                .subscribe(new Consumer<Object>() {
                    @Override
                    public void accept(Object event) {
                        if (event instanceof CodeMessage) {
                            CodeMessage codeMessage = (CodeMessage) event;
                            dismissProgressDialog();
                            // Code 1 is success; codes other than 1 and -5555 show only a failure
                            // toast.
                            if (codeMessage.code == 1) {
                                showToastDebounced("数据更新成功");
                                refreshLastSyncDate();
                            } else if (codeMessage.code == -5555) {
                                // 账户信息已过期：先登出，登出完成后再跳转登录
                                reloginPending = true;
                                showProgressDialog();
                                SyncService.startLogout(asContext());
                            } else {
                                showToastDebounced("数据更新失败！");
                            }
                        } else if (event instanceof UserSelectionState) {
                            if (reloginPending) {
                                dismissProgressDialog();
                                finish();
                                // The login intent is given the current user's mobile number and
                                // 0.
                                startActivity(LoginsActivity.createPhoneIntent(asContext(), JZApp.loadCurrentUser().getMobileNo(), 0));
                                showToastDebounced("账户信息已过期，请重新登录");
                            }
                        } else if (event instanceof FlagMessage) {
                            FlagMessage flag = (FlagMessage) event;
                            dismissProgressDialog();
                            if (flag.flag) {
                                showToastDebounced("上传成功！");
                            } else {
                                showToastDebounced("上传失败！" + flag.message);
                            }
                        } else if (event instanceof UserEntry) {
                            dismissProgressDialog();
                            showToastDebounced("数据同步成功！");
                        } else if (event instanceof UserItem) {
                            dismissProgressDialog();
                            UserItem exception = (UserItem) event;
                            // The item's position is shown as the code and its label as the
                            // description.
                            showToastDebounced(String.format(Locale.getDefault(), "数据同步异常->code=%d, desc=%s", exception.position, exception.label));
                        }
                    }
                }));
    }

    private void loadAboutUs() {
        // With no network the request is skipped and the saved group key keeps its previous value.
        if (Utility2.isNetworkAvailable(this)) {
            addDisposable(JZApp.getApiService().getAboutUsData("com.geren.jz"
                    , Utility2.getString(this, "accessToken"))
                    .compose(JZApp.<ApiResponse<AboutUsData>>getSingleIoTransformer())
                    .subscribe(new Consumer<ApiResponse<AboutUsData>>() {
                        @Override
                        public void accept(ApiResponse<AboutUsData> aboutUsDataApiResponse) throws Exception {
                            if (aboutUsDataApiResponse.isSuccess()) {
                                AboutUsData data = aboutUsDataApiResponse.getData();
                                if (data != null) {
                                    // The key is saved only when the response succeeds and has
                                    // data; either way the dialog is then closed.
                                    Utility2.saveString(asContext(), "SP_JOIN_QQ_GROUP_KEY", data.getGroupKeyAndroid());
                                }
                            }
                            dismissProgressDialog();
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Exception {
                            dismissProgressDialog();
                            // Failures are only logged; no toast is shown.
                            logger.d("getDataAboutUs failed->", throwable);
                        }
                    }));
        }
    }

    @Override
    protected void showProgressDialog() {
        super.showProgressDialog();
        setProgressCancelable(false);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.sync_on_wifi:
                setSyncAllNet(false);
                break;
            case R.id.sync_on_all:
                setSyncAllNet(true);
                break;
            case R.id.sync_upload:
                showProgressDialog();
                SyncService.startPushAllData(this, JZApp.loadCurrentUser().getUserId());
                break;
            case R.id.upload_log:
                showUploadLogDialog();
                break;
            case R.id.sync_pull:
                // Pulling requires a registered user and an available network; otherwise only a
                // toast is shown.
                if (!JZApp.loadCurrentUser().isUserRegistered()) {
                    Toast.makeText(asContext().getApplicationContext(), "登录后才可同步数据哦", Toast.LENGTH_SHORT).show();
                    break;
                }
                if(Utility2.isNetworkAvailable(this)){
                    showPullConfirmDialog();
                }else{
                    showToastDebounced("请检查网络连接");
                }
                break;
        }
    }

    private void setSyncAllNet(boolean syncAllNet) {
        // Exactly one check mark is visible at a time, matching the saved preference.
        if (syncAllNet) {
            allNetCheckView.setVisibility(View.VISIBLE);
            wifiCheckView.setVisibility(View.GONE);
        } else {
            allNetCheckView.setVisibility(View.GONE);
            wifiCheckView.setVisibility(View.VISIBLE);
        }
        // Saved as "true" or "false"; because onCreate calls this method, opening the screen also
        // rewrites a missing value as "true".
        Utility2.saveString(this, "SP_KEY_SYNC_ALL_NET", String.valueOf(syncAllNet));
    }

    private void showPullConfirmDialog() {
        new CommonAlertDialog(this)
                .setMessage("请在“将本机数据同步到云端”操作成功后进行，否则未同步的数据将会丢失。\n建议WIFI下操作")
                .setNegativeButton("立即拉取", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The progress dialog opens after the pull starts and stays until a result
                        // event arrives.
                        SyncService.startRepullAllData(asContext(), JZApp.loadCurrentUser().getUserId());
                        dialog.dismiss();
                        showProgressDialog();
                    }
                })
                .setPositiveButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
    }

    private void showUploadLogDialog() {
        new CommonAlertDialog(this)
                .setMessage(String.format("请在工作人员引导下操作\n也可加QQ群%s反馈", "123456789"))
                .setNegativeButton("仍然上传", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Both arguments are passed as null; the result comes back through the
                        // event subscriber, most likely as a FlagMessage.
                        SignatureService.startUploadLog(asContext(), null, null);
                        showProgressDialog();
                    }
                })
                .setPositiveButton("联系工作人员", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // This button does not dismiss the dialog, so it stays open after the
                        // group join is attempted.
                        Utility2.joinQqGroup(asContext(), null);
                    }
                })
                .show();
    }

    private void refreshLastSyncDate() {
        // Reads the stored last sync time for the current user and shows it on the main thread
        // through the transformer.
        addDisposable(DaoManager2.getInstance().getUserDataDao().getLastSyncTime(this, JZApp.loadCurrentUser().getUserId())
                .compose(JZApp.<Long>getSingleTransformer())
                .subscribe(new Consumer<Long>() {
                    @Override
                    public void accept(Long lastDate) throws Exception {
                        TextView tv = (TextView) findViewById(R.id.sync_last_date);
                        // Values of 1000 or less count as never synced; for example, 0 or exactly
                        // 1000 shows the no-record text, while larger values are formatted as a
                        // long date with a short time.
                        if (lastDate > 1000L) {
                            tv.setText(String.format("最后同步日期:%s", DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.SHORT).format(new Date(lastDate))));
                        } else {
                            tv.setText("尚未有同步记录");
                        }
                    }
                }));
    }


}
