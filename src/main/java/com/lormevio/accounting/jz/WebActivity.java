/*
 * Shows a web page named by intent extras in a WebView, under a toolbar that offers close, share
 * or feedback. The initial title comes from the extras. Each in-app navigation asks
 * updateTitleForUrl whether later page titles may replace it, and onReceivedTitle obeys that flag.
 * Links with listed app schemes, pages opened as new windows, and downloads are handed to other
 * apps through ACTION_VIEW; every other link loads in this same WebView. An address containing
 * "partnerPage.go" gets the user's id, device code and mobile number appended before it is first
 * loaded.
 */
package com.lormevio.accounting.jz;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.lormevio.accounting.util.AppConfig;
import com.lormevio.accounting.R;
import com.lormevio.accounting.dialog.ShareDialog;
import com.lormevio.accounting.ui.ContentLoadingSmoothProgressBar;
import com.lormevio.accounting.util.Analytics;
import com.lormevio.accounting.util.JsBridge;
import com.lormevio.accounting.util.Utility2;
import com.youyu.yysharelib.ShareHelper;

public class WebActivity extends BaseActivity implements View.OnClickListener{

    /**
     * shareWebPage reads these keys again from the intent, so sharing uses the original extras
     * even after title or url fields have changed.
     */
    public static final String EXTRA_TITLE = "WEBPAGE_TITLE";
    public static final String EXTRA_URL = "WEBPAGE_URL";
    public static final String EXTRA_SHARE = "WEBPAGE_SHARE";
    public static final String EXTRA_CONTENT = "WEBPAGE_CONTENT";

    private WebView webView;
    private ContentLoadingSmoothProgressBar progressBar;
    private static final String TAG = "WebActivity";
    private String url;
    private String title;
    private boolean shareEnabled = false;
    /**
     * Cleared by updateTitleForUrl for pages whose title it fixes itself, so onReceivedTitle then
     * leaves the toolbar title alone.
     */
    private boolean updateTitle = true;

    private static final int PROGRESS_MAX = 100;
    /**
     * "& true" leaves AppConfig.DEBUG unchanged; this flag only gates the page-finished log.
     */
    private static final boolean DEBUG = AppConfig.DEBUG & true;
    private boolean isPartnerPage = false;
    /**
     * Millisecond timestamp of the last share dialog; shareWebPage uses it for a two-second gap
     * between shares.
     */
    private long lastShareTime = 0;

    @Override
    public boolean isStatusBarTinted() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);
        // Must run before initToolbar, which reads title and shareEnabled to pick the toolbar
        // title and buttons.
        readIntentExtras(getIntent());
        initToolbar();

        webView = (WebView) findViewById(R.id.alipay_web_view);
        progressBar = (ContentLoadingSmoothProgressBar) findViewById(R.id.progress_bar);
        progressBar.setVisibility(View.VISIBLE);

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAppCacheEnabled(false);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setSupportMultipleWindows(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setPluginState(WebSettings.PluginState.ON);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setLoadWithOverviewMode(true);
        webView.requestFocus();
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        webView.setWebViewClient(new WebViewUrlClient());
        webView.addJavascriptInterface(new JsBridge(), "android");
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                // At 100 the page has fully loaded and the bar is hidden; lower values leave it as
                // it is.
                if(progress == 100){
                    progressBar.hide();
                }
                super.onProgressChanged(view, progress);
            }

            @Override
            public void onReceivedTitle(WebView view, String t) {
                super.onReceivedTitle(view, t);
                // With sharing enabled the toolbar shows the app name, but the page title is still
                // stored in title.
                if(updateTitle) {
                    title = t;
                    setTitle(shareEnabled?getResources().getString(R.string.app_name):title);
                }
            }

            @Override
            public boolean onCreateWindow(final WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                // A page that opens a new window gets a child WebView returned through the
                // WebViewTransport in resultMsg. Returning true and sending resultMsg complete
                // that handover. The child's first navigation is passed to an external app, and
                // any exception from startActivity is swallowed.
                WebView tmp = new WebView(WebActivity.this);
                view.addView(tmp);
                WebView.WebViewTransport transport = (WebView.WebViewTransport)resultMsg.obj;
                transport.setWebView(tmp);
                resultMsg.sendToTarget();
                tmp.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view2, String url) {
                        try {
                            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            startActivity(i);
                        } catch (Exception e) {}
                        return true;
                    }
                });
                return true;
            }
        });
        // Partner detection runs once, on the initial url. Because isPartnerPage stays true
        // afterwards, every later navigation gets the fixed partner title.
        if(url != null && url.contains("partnerPage.go")) {
            isPartnerPage = true;
            url = buildPartnerUrl(url);
        }
        webView.loadUrl(url);

        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        });

    }
    /**
     * Appends cuserId, client_type, client_code and mobile as query parameters, and Uri.Builder
     * encodes each value. Example: "…partnerPage.go?a=1" becomes
     * "…partnerPage.go?a=1&cuserId=…&client_type=Android&client_code=…&mobile=…".
     */
    private String buildPartnerUrl(String url){
        Uri.Builder builder = Uri.parse(url).buildUpon();
        Uri uri = builder.appendQueryParameter("cuserId", JZApp.loadCurrentUser().getUserId())
                .appendQueryParameter("client_type", "Android")
                .appendQueryParameter("client_code", Utility2.getDeviceId2(this))
                .appendQueryParameter("mobile", JZApp.loadCurrentUser().getMobileNo())
                .build();
        logger.d("partner url->" + uri);
        return uri.toString();
    }

    @Override
    protected boolean isSwipeBackEnabled() {
        return false;
    }

    /**
     * A null intent leaves the defaults: title and url stay null and sharing stays off.
     */
    private void readIntentExtras(Intent intent){
        if(intent != null){
            title = intent.getStringExtra(EXTRA_TITLE);
            url = intent.getStringExtra(EXTRA_URL);
            shareEnabled = intent.getBooleanExtra(EXTRA_SHARE, false);
        }
    }

    /**
     * A case-sensitive prefix test; only these exact scheme prefixes are sent to other apps.
     */
    private boolean isAppSchemeUrl(String url){
        return url.startsWith("weixin://wap") || url.startsWith("tbopen://") || url.startsWith("taobao://") ||
                url.startsWith("openApp.jdMobile://") || url.startsWith("openApp.jdiPad://");
    }

    /**
     * Returns whether later page titles may replace the toolbar title. One host gets an empty
     * title, partner pages and a second host get a fixed label, and everything else returns true.
     */
    private boolean updateTitleForUrl(@NonNull String url){
        // CMS 页面不显示标题，合作方页面显示 `生财有道`，其他页面使用网页标题
        boolean update = false;
        if(url.startsWith("http://cms.example")){
            title = "";
            setTitle(title);
        }else if(isPartnerPage || url.startsWith("http://forum.example")) {
            title = "生财有道";
            setTitle(title);
        }else {
            update = true;
        }
        return update;
    }

    private void initToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (this.isStatusBarTinted()) {
            toolbar.setPadding(0, Utility2.getStatusBarHeight(this), 0, 0);
        }
        setSupportActionBar(toolbar);

        // A null or empty title falls back to the app name.
        setTitle(TextUtils.isEmpty(title) ? getString(R.string.app_name) : title);
        if(shareEnabled){
            setupActionBar(toolbar);
            findViewById(R.id.close).setVisibility(View.GONE);
            findViewById(R.id.share).setVisibility(View.VISIBLE);
        }else {
            findViewById(R.id.close).setVisibility(View.VISIBLE);
            findViewById(R.id.share).setVisibility(View.GONE);
        }
        findViewById(R.id.close).setOnClickListener(this);
        findViewById(R.id.share).setOnClickListener(this);
        findViewById(R.id.feedback).setOnClickListener(this);

        // The feedback button and its divider appear only when the title equals this exact string.
        if (TextUtils.equals(title, "帮助与反馈")) {
            findViewById(R.id.line).setVisibility(View.VISIBLE);
            findViewById(R.id.feedback).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.line).setVisibility(View.GONE);
            findViewById(R.id.feedback).setVisibility(View.GONE);
        }
    }

    private void setupActionBar(Toolbar toolbar) {
        getDelegate().setSupportActionBar(toolbar);
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle("");
        }
    }

    @Override
    public void onBackPressed() {

        // Back first walks the WebView's history and leaves the activity only when there is
        // nothing left to go back to.
        if(webView.canGoBack()){
            webView.goBack();
        }else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.share:
                shareWebPage();
                break;
            case R.id.close:
                finish();
                break;
            case R.id.feedback:
                Analytics.trackEvent(asContext() , "help_feedback","反馈");
                startActivity(new Intent(this, SuggestActivity.class));
                break;
            default:
                break;
        }
    }

    /**
     * 弹出分享页面，两秒内只响应一次
     */
    private void shareWebPage() {

        // Example: taps at 0 ms and 1500 ms give a gap of 1500, so the second tap is ignored; a
        // tap at 2500 ms gives 2500 > 2000 and opens the dialog.
        if (System.currentTimeMillis() - lastShareTime > 2000) {
            lastShareTime = System.currentTimeMillis();

            final String title = getIntent().getStringExtra(EXTRA_TITLE);
            final String content = getIntent().getStringExtra(EXTRA_CONTENT);
            final String targetUrl = getIntent().getStringExtra(EXTRA_URL);
            ShareDialog shareDialog = new ShareDialog(this , title , content , targetUrl);
            shareDialog.showFromActivity(this);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultcode, Intent data) {
        ShareHelper.handleShareResult(requestCode, resultcode, data, new ShareHelper.ShareCallback() {
            @Override
            public void onShareResult(int code, int error) {
                // The error codes map as 0 to success, 2 to failure and 1 to cancel; any other
                // value is only logged.
                if (error == 0) {
                    Toast.makeText(asContext(), "分享成功", Toast.LENGTH_SHORT).show();
                } else if (error == 2) {
                    Toast.makeText(asContext(), "分享出错", Toast.LENGTH_SHORT).show();
                } else if (error == 1) {
                    Toast.makeText(asContext(), "分享取消", Toast.LENGTH_SHORT).show();
                } else {
                    Log.e("share", "???????");
                }
            }
        });
        super.onActivityResult(requestCode, resultcode, data);
    }

    @Override
    protected void onDestroy() {
        // The WebView is detached from its parent and its child views are removed before
        // destroy(). super.onDestroy runs last.
        ViewGroup parent = (ViewGroup) webView.getParent();
        parent.removeAllViews();
        webView.removeAllViews();
        webView.destroy();
        super.onDestroy();
    }

    private class WebViewUrlClient extends WebViewClient{

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            try {
                // App-scheme links are opened externally, and a launch failure shows a toast. Any
                // other link first sets the title flag and is then reloaded in this WebView.
                // Returning true in every case means the WebView never navigates on its own.
                if(isAppSchemeUrl(url)) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(url));
                        startActivity(intent);
                    } catch (Exception e) {
                        showToastDebounced("未安装客户端");
                    }
                } else {
                    updateTitle = updateTitleForUrl(url);
                    webView.loadUrl(url);
                }
            } catch (Exception e) {
                Log.e(TAG, e.toString());
            }
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            if(DEBUG) {
                Log.d(TAG, "page finish");
            }
        }
    }

}
