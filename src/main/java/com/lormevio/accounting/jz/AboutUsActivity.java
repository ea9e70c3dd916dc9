/*
 * Shows the app icon, the app label and a fixed version, then fills the contact rows in two
 * passes. The first pass uses values saved earlier. The second, which runs only when the network
 * is up, uses the about-us API response: it overwrites the rows and saves the phone number and the
 * QQ group key for the next offline visit. A row is hidden whenever its text is empty. Tapping a
 * row dials the number, joins the QQ group or copies the row's text.
 */
package com.lormevio.accounting.jz;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.data.ApiResponse;
import com.lormevio.accounting.net.data.AboutUsData;
import com.lormevio.accounting.util.Utility2;

import io.reactivex.functions.Consumer;

/**
 * 关于我们：版本、客服电话、QQ 群、微信群、公众号和微博，取自 about_us 接口。
 * 没有网络时显示上次保存的客服电话和 QQ 群。
 */
public class AboutUsActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Holds the last successful API response. It stays null offline or after a failed request, so
     * tapping the QQ row then passes a null key to joinQqGroup.
     */
    private AboutUsData aboutUs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_us);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        setTitle("关于我们");

        // The name comes from the label resource when labelRes is set, otherwise from the
        // non-localized label.
        ApplicationInfo appInfo = getApplicationInfo();
        ((ImageView) findViewById(R.id.app_icon)).setImageDrawable(getPackageManager().getApplicationIcon(appInfo));
        ((TextView) findViewById(R.id.app_name)).setText(appInfo.labelRes == 0
                ? String.valueOf(appInfo.nonLocalizedLabel) : getString(appInfo.labelRes));
        // Same fixed version as LovePraiseActivity and the update check.
        ((TextView) findViewById(R.id.app_version)).setText(String.format("版本：%s", "2.8.2"));

        findViewById(R.id.about_telephone).setOnClickListener(this);
        findViewById(R.id.about_qq_group).setOnClickListener(this);
        findViewById(R.id.about_wechat_group).setOnClickListener(this);
        findViewById(R.id.about_wechat_gzh).setOnClickListener(this);
        findViewById(R.id.about_sina_blog).setOnClickListener(this);

        // Saved values are shown first so the screen has content offline. loadAboutUs replaces
        // them only if the request succeeds.
        showSaved();
        loadAboutUs();
    }

    /**
     * In this offline view only the phone and QQ rows can appear. The QQ row shows a join prompt
     * only when a group key was saved before. The WeChat and Weibo rows are always hidden here.
     */
    private void showSaved() {
        setRow(R.id.about_telephone, R.id.about_telephone_text, Utility2.getString(this, "telephone"));
        String qqKey = Utility2.getString(this, "SP_JOIN_QQ_GROUP_KEY");
        setRow(R.id.about_qq_group, R.id.about_qq_group_text, TextUtils.isEmpty(qqKey) ? null : "点击加入");
        setRow(R.id.about_wechat_group, R.id.about_wechat_group_text, null);
        setRow(R.id.about_wechat_gzh, R.id.about_wechat_gzh_text, null);
        setRow(R.id.about_sina_blog, R.id.about_sina_blog_text, null);
    }

    /**
     * Shows or hides the whole row according to its value. For example, null or "" hides the row,
     * and the text view still receives that value.
     */
    private void setRow(int rowId, int textId, String value) {
        findViewById(rowId).setVisibility(TextUtils.isEmpty(value) ? View.GONE : View.VISIBLE);
        ((TextView) findViewById(textId)).setText(value);
    }

    /**
     * Returns at once when there is no network, which leaves the saved values in place. Otherwise
     * it shows progress and subscribes through the app's IO transformer. Progress is dismissed on
     * both success and error.
     */
    private void loadAboutUs() {
        if (!Utility2.isNetworkAvailable(this)) {
            return;
        }
        showProgressDialog();
        addDisposable(JZApp.getApiService().getAboutUsData("com.geren.jz", Utility2.getString(this, "accessToken"))
                .compose(JZApp.<ApiResponse<AboutUsData>>getSingleIoTransformer())
                .subscribe(new Consumer<ApiResponse<AboutUsData>>() {
                    @Override
                    public void accept(ApiResponse<AboutUsData> response) throws Exception {
                        dismissProgressDialog();
                        // A failed or empty response is only logged, so the rows filled from saved
                        // values stay visible.
                        if (response.isSuccess() && response.getData() != null) {
                            showAboutUs(response.getData());
                        } else {
                            logger.d("getAboutUsData failed->" + response);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        dismissProgressDialog();
                        logger.d("getAboutUsData failed->", throwable);
                    }
                }));
    }

    /**
     * The phone number is always saved, even when empty. The group key is saved only when present,
     * so a key saved earlier survives a response that lacks one.
     */
    private void showAboutUs(AboutUsData data) {
        aboutUs = data;
        Utility2.saveString(this, "telephone", data.getTelephone());
        if (!TextUtils.isEmpty(data.getGroupKeyAndroid())) {
            Utility2.saveString(this, "SP_JOIN_QQ_GROUP_KEY", data.getGroupKeyAndroid());
        }
        setRow(R.id.about_telephone, R.id.about_telephone_text, data.getTelephone());
        setRow(R.id.about_qq_group, R.id.about_qq_group_text, data.getQqGroup());
        setRow(R.id.about_wechat_group, R.id.about_wechat_group_text, data.getWechatGroup());
        setRow(R.id.about_wechat_gzh, R.id.about_wechat_gzh_text, data.getWechatGzh());
        setRow(R.id.about_sina_blog, R.id.about_sina_blog_text, data.getSinaBlog());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.about_telephone: {
                // Dials the number shown in the row. If no activity can handle ACTION_DIAL, the
                // exception is caught and the number is copied to the clipboard instead.
                String phone = ((TextView) findViewById(R.id.about_telephone_text)).getText().toString();
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone));
                try {
                    startActivity(intent);
                } catch (Exception e) {
                    copyText("客服电话", phone);
                }
                break;
            }
            case R.id.about_qq_group:
                Utility2.joinQqGroup(this, aboutUs == null ? null : aboutUs.getGroupKeyAndroid());
                break;
            case R.id.about_wechat_group:
                copyText("微信群", ((TextView) findViewById(R.id.about_wechat_group_text)).getText().toString());
                break;
            case R.id.about_wechat_gzh:
                copyText("微信公众号", ((TextView) findViewById(R.id.about_wechat_gzh_text)).getText().toString());
                break;
            case R.id.about_sina_blog:
                copyText("官方微博", ((TextView) findViewById(R.id.about_sina_blog_text)).getText().toString());
                break;
        }
    }

    /**
     * Empty text is ignored, for example the text of a hidden row. The toast appears only when the
     * clipboard service exists.
     */
    private void copyText(String label, String text) {
        if (TextUtils.isEmpty(text)) {
            return;
        }
        ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        if (cm != null) {
            cm.setPrimaryClip(ClipData.newPlainText(label, text));
            showToastDebounced(label + "已复制到剪贴板");
        }
    }
}
