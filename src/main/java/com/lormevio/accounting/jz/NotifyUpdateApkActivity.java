/*
 * Shows an update prompt in one of two modes, chosen by which extras are present. With an apk path
 * it installs a downloaded file; otherwise it starts a background download from the URL. The force
 * flag hides the later button, blocks closing by touching outside and turns the back key into
 * moving the task to the background.
 */
package com.lormevio.accounting.jz;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.util.Utility2;

import java.io.File;

/**
 * 新版本提示（DownloadService 检查更新后打开）：下载模式点 "立即更新" 后台下载安装包，
 * 安装模式安装已下载好的安装包。强制更新时不能关闭。
 */
public class NotifyUpdateApkActivity extends BaseActivity implements View.OnClickListener {

    private static final String EXTRA_VERSION = "PARAM_VERSION";
    private static final String EXTRA_DESCRIPTION = "PARAM_DESCRIPTION";
    private static final String EXTRA_APK_URL = "PARAM_APK_URL";
    private static final String EXTRA_APK_PATH = "PARAM_APK_PATH";
    private static final String EXTRA_FORCE = "PARAM_FORCE";

    private String version;
    private String description;
    private String apkUrl;
    private String apkPath;
    /**
     * Defaults to false, and createInstallIntent never sets it, so install-mode prompts are never
     * forced.
     */
    private boolean force;

    public static Intent createDownloadIntent(Context context, String version, String description, String apkUrl, boolean force) {
        Intent intent = new Intent(context, NotifyUpdateApkActivity.class);
        intent.putExtra(EXTRA_VERSION, version);
        intent.putExtra(EXTRA_DESCRIPTION, description);
        intent.putExtra(EXTRA_APK_URL, apkUrl);
        intent.putExtra(EXTRA_FORCE, force);
        return intent;
    }

    public static Intent createInstallIntent(Context context, String version, String description, String apkPath) {
        Intent intent = new Intent(context, NotifyUpdateApkActivity.class);
        intent.putExtra(EXTRA_VERSION, version);
        intent.putExtra(EXTRA_DESCRIPTION, description);
        intent.putExtra(EXTRA_APK_PATH, apkPath);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notify_update_apk);
        Intent intent = getIntent();
        version = intent.getStringExtra(EXTRA_VERSION);
        description = intent.getStringExtra(EXTRA_DESCRIPTION);
        apkUrl = intent.getStringExtra(EXTRA_APK_URL);
        apkPath = intent.getStringExtra(EXTRA_APK_PATH);
        force = intent.getBooleanExtra(EXTRA_FORCE, false);

        ((TextView) findViewById(R.id.update_title)).setText(TextUtils.isEmpty(version)
                ? "发现新版本" : String.format("发现新版本 V%s", version));
        ((TextView) findViewById(R.id.update_content)).setText(TextUtils.isEmpty(description)
                ? "修复了一些问题，体验更流畅~" : description);
        TextView okView = (TextView) findViewById(R.id.btn_update);
        okView.setText(isInstallMode() ? "立即安装" : "立即更新");
        okView.setOnClickListener(this);
        View laterView = findViewById(R.id.btn_later);
        laterView.setVisibility(force ? View.GONE : View.VISIBLE);
        laterView.setOnClickListener(this);
        setFinishOnTouchOutside(!force);
    }

    /**
     * The mode depends only on whether a path is present, so an intent carrying both a URL and a
     * path installs.
     */
    private boolean isInstallMode() {
        return !TextUtils.isEmpty(apkPath);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_update:
                if (isInstallMode()) {
                    File apk = new File(apkPath);
                    // isFile is false for a missing path or a directory. The early return keeps
                    // even a non-forced prompt open so the user sees the toast.
                    if (apk.isFile()) {
                        Utility2.installApk(this, apk);
                    } else {
                        showToastDebounced("安装包不存在，请重新下载");
                        return;
                    }
                } else if (!TextUtils.isEmpty(apkUrl)) {
                    // The same download call is used whether or not the update is forced.
                    DownloadService.startForceUpdate(this, version, description, apkUrl);
                    showToastDebounced("后台下载中，稍后请点击安装新版本");
                }
                // A forced update keeps the hint up until the new version is installed.
                if (!force) {
                    finish();
                }
                break;
            case R.id.btn_later:
                finish();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        if (force) {
            // 强制更新：不更新无法使用，返回键退到桌面
            moveTaskToBack(true);
            return;
        }
        super.onBackPressed();
    }
}
