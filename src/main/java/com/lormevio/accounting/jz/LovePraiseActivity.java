/*
 * Shows an encouragement screen with the app's icon, name and version, plus a row of actions:
 * opening the about and support screens, sharing through ShareDialog, rating the app in a market
 * app, and checking for an update. initViews fills the header and wires each row to onClick, which
 * picks the action by view id. The update check sends the fixed version to the about-us API and
 * compares it with the version that comes back. If the server's version is newer, a dialog offers
 * to start DownloadService. Share outcomes come back through onActivityResult and are shown as
 * toasts.
 */
package com.lormevio.accounting.jz;

import io.reactivex.functions.Consumer;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.lormevio.accounting.util.AppConfig;
import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.ViewFinder;
import com.lormevio.accounting.dialog.CommonAlertDialog;
import com.lormevio.accounting.dialog.ShareDialog;
import com.lormevio.accounting.data.ApiResponse;
import com.lormevio.accounting.net.data.AboutUsData;
import com.lormevio.accounting.ui.JZImageView;
import com.lormevio.accounting.util.Analytics;
import com.lormevio.accounting.util.Utility2;
import com.youyu.yysharelib.ShareHelper;

/**
 * 爱的鼓励
 */
public class LovePraiseActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Root view that every lookup in this screen is scoped to; set in initViews before any
     * click can read it.
     */
    private View container;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_love_praise);
        // The event is logged on each creation, so a recreated activity, for example after
        // rotation, records it again.
        Analytics.trackEvent(asContext(), "youyu_love", "爱的鼓励");
        initViews();
    }

    private void initViews() {
        // Must be assigned before showAppInfo runs, since that method looks up the icon,
        // name and version views through container.
        container = findViewById(R.id.container);
        Toolbar toolbar = ViewFinder.findViewById(container, R.id.toolbar);
        setSupportActionBar(toolbar);
        showAppInfo();
        ViewFinder.findViewById(container, R.id.check_version).setOnClickListener(this);
        ViewFinder.findViewById(container, R.id.about_us).setOnClickListener(this);
        ViewFinder.findViewById(container, R.id.five_star_comment).setOnClickListener(this);
        ViewFinder.findViewById(container, R.id.share_app).setOnClickListener(this);
        ViewFinder.findViewById(container, R.id.btn_next).setOnClickListener(this);
        // The share row is hidden whenever AppConfig.auditMode is true at creation time. The flag
        // is read only here, so a later change has no effect until the screen is rebuilt.
        boolean auditMode = AppConfig.auditMode;
        ViewFinder.findViewById(container, R.id.share_app).setVisibility(auditMode ? View.GONE : View.VISIBLE);
    }

    /**
     * Fills the header with the installed app's icon and label plus a fixed version string.
     */
    private void showAppInfo() {
        JZImageView iconView = ViewFinder.findViewById(container, R.id.app_icon);
        TextView appName = ViewFinder.findViewById(container, R.id.app_name);
        TextView appVersion = ViewFinder.findViewById(container, R.id.app_version);
        ApplicationInfo appInfo = getApplicationInfo();
        PackageManager packageManager = getPackageManager();
        Drawable icon = packageManager.getApplicationIcon(appInfo);
        int labelRes = appInfo.labelRes;
        // A labelRes of 0 means the label was given as a plain string rather than a resource, so
        // nonLocalizedLabel is shown. Otherwise the resource is resolved in the current locale.
        appName.setText(labelRes == 0 ? appInfo.nonLocalizedLabel.toString() : getString(labelRes));
        iconView.setImageDrawable(icon);
        // The version text is a fixed literal, not read from the package. checkForUpdate sends the
        // same value, so the two must be changed together.
        appVersion.setText(String.format("版本：%s", "2.8.2"));
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            case R.id.about_us:
                intent = new Intent(this, AboutUsActivity.class);
                startActivity(intent);
                break;
            case R.id.btn_next:
                Analytics.trackEvent(asContext(), "support_us_click", "打赏-点击打赏");
                intent = new Intent(this, SupportUsActivity.class);
                startActivity(intent);
                break;
            case R.id.share_app:
                Analytics.trackEvent(asContext(), "love_share_to_friends", "爱的鼓励-分享给好友");
                ShareDialog shareDialog = new ShareDialog(asContext());
                shareDialog.showFromActivity(this);
                break;
            case R.id.five_star_comment: {
                Analytics.trackEvent(asContext(), "love_good", "爱的鼓励-五星好评");
                // startActivity throws when no app can handle the market URI, and the catch turns
                // that into a toast instead of a crash. Any other exception from building or
                // starting the intent is handled the same way.
                try {
                    Uri uri = Uri.parse("market://details?id=com.geren.jz");
                    intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                } catch (Exception e) {
                    Toast.makeText(asContext(), "未安装应用市场!", Toast.LENGTH_SHORT).show();
                }
                break;
            }
            case R.id.check_version: {
                // The check runs only while the row's text equals the exact label 检查更新. If
                // anything changes that text, taps on the row do nothing.
                String actionText = ((TextView) ViewFinder.findViewById(container, R.id.check_version)).getText().toString();
                if ("检查更新".equals(actionText)) {
                    checkForUpdate();
                }
                break;
            }
        }
    }

    /**
     * 检查更新
     */
    private void checkForUpdate() {
        // Offline taps show a debounced toast and skip both the progress dialog and the request.
        if (!Utility2.isNetworkAvailable(this)) {
            showToastResDebounced(R.string.network_not_connected);
        } else {
            showProgressDialog();
            final String versionName = "2.8.2";
            // The source string is URL-encoded with Uri.encode before it is passed as a request
            // argument, together with the fixed version name.
            JZApp.getApiService().getAboutUs(versionName, Uri.encode(Utility2.getSource(this)))
                    .compose(JZApp.<ApiResponse<AboutUsData>>getSingleIoTransformer())
                    .subscribe(new Consumer<ApiResponse<AboutUsData>>() {
                        @Override
                        public void accept(ApiResponse<AboutUsData> response) throws Exception {
                            // A non-OK response only logs and closes the progress dialog; the user
                            // gets no toast in this case.
                            if (!response.isResultOk()) {
                                logger.d("get start data failed!->" + response);
                                dismissProgressDialog();
                            } else {
                                AboutUsData result = response.getResult();
                                // A null result is only logged. In both branches the progress
                                // dialog is closed after this block.
                                if (result != null) {
                                    AboutUsData.App app = result.getApp();
                                    String aNum = app.getAnum();
                                    String content = app.getContent();
                                    String url = app.getUrl();
                                    String checkVersion = versionName;
                                    // Versions are compared part by part as numbers, so "2.10.0"
                                    // sorts above "2.8.2".
                                    boolean hasNewVersion = MainActivity.compareVersion(aNum, checkVersion) > 0;
                                    // A compareVersion result above zero means the server's aNum
                                    // is newer than the running version, which opens the update
                                    // dialog with its notes and download URL. Zero or less shows
                                    // the up-to-date toast instead.
                                    if (hasNewVersion) {
                                        showUpdateDialog(aNum, content, url);
                                    } else {
                                        showToastDebounced("您当前正在使用最新版本~");
                                    }
                                } else {
                                    logger.d("get start data failed!->" + response);
                                }
                                dismissProgressDialog();
                            }
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable e) throws Exception {
                            // Any failure of the request, including network errors, ends with the
                            // same toast that reports no new version. The throwable is only
                            // logged.
                            dismissProgressDialog();
                            showToastDebounced("未发现新版本~");
                            logger.d("checkForUpdate failed!", e);
                        }
                    });
        }
    }

    /*升级对话框*/
    private void showUpdateDialog(final String versionName, final String updateContent, final String apkUrl) {
        // Confirming hands the version, notes and APK URL to DownloadService and closes the
        // dialog. Cancelling just closes it, so nothing is downloaded.
        CommonAlertDialog dialog = new CommonAlertDialog(this)
                .setMessage("您当前版本过低，请升级到最新版本体验更多功能吧~")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        DownloadService.startForceUpdate(asContext(), versionName, updateContent, apkUrl);
                        showToastDebounced("后台下载中，稍后请点击安装新版本");
                        dialog.dismiss();
                    }
                }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        dialog.show();
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Share results come back through onActivityResult. ShareHelper decodes them and reports a
        // platform and a result code to the callback, and the base class still receives the result
        // afterwards.
        ShareHelper.handleShareResult(requestCode, resultCode, data, new ShareHelper.ShareCallback() {
            @Override
            public void onShareResult(int platform, int result) {
                //{SUCCESS:0, CANCEL:1, ERROR:2}
                if (result == 0) {
                    Toast.makeText(asContext(), "分享成功", Toast.LENGTH_SHORT).show();
                } else if (result == 2) {
                    Toast.makeText(asContext(), "分享出错", Toast.LENGTH_SHORT).show();
                } else if (result == 1) {
                    Toast.makeText(asContext(), "分享取消", Toast.LENGTH_SHORT).show();
                } else {
                    // Codes outside the three known values are only logged.
                    logger.d("share", "???????");
                }
            }
        });
        super.onActivityResult(requestCode, resultCode, data);
    }
}
