/*
 * Shows a tipping screen where the user enters an amount and a message, picks a pay mode and is
 * sent to a payment app or page, while a bottom sheet lists earlier tippers. initViews wires the
 * inputs, the sheet and a keyboard-height listener, and loadAwards fills the sheet from the
 * server. submitReward checks the amount, asks the server for an order and hands the returned pay
 * link to openPayLink. openPayLink either launches an app directly or loads the link in a WebView
 * whose client launches the app on redirect. Launching sets awaitingPayResult, and the next
 * onResume asks the server for the order's state using payOrderId. The chosen pay mode is kept in
 * the SP_LAST_PAY_MODE preference, which is read by submitReward, the label and the dialog.
 */
package com.lormevio.accounting.jz;

import io.reactivex.functions.Consumer;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.lormevio.accounting.util.AppConfig;
import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.AwardListAdapter;
import com.lormevio.accounting.adapter.ViewFinder;
import com.lormevio.accounting.util.Analytics;
import com.lormevio.accounting.util.DecimalInputFilter;
import com.lormevio.accounting.util.Logger;
import com.lormevio.accounting.util.PicassoTransformations;
import com.lormevio.accounting.util.Utility2;
import com.lormevio.accounting.data.ApiResponse;
import com.lormevio.accounting.net.data.AwardInfo;
import com.lormevio.accounting.net.data.PayData;
import com.lormevio.accounting.net.data.StatusData;
import com.squareup.picasso.Picasso;

import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Also acts as the click listener for its own buttons and for the pay-mode dialog rows, and
 * onClick routes all of them.
 */
public class SupportUsActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Request code for PayOkActivity; onActivityResult expands the award sheet only when that
     * screen returns RESULT_OK under this code.
     */
    public static final int REQUEST_CODE_PAY = 18;
    private EditText amountInput;
    private EditText messageInput;
    private TextView payModeLabel;
    private BottomSheetBehavior bottomSheet;
    private View rootView;
    /**
     * Held so onDestroy can unregister the keyboard listener from the root view's tree observer.
     */
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;
    /**
     * Created lazily by showPayModeDialog and then reused; the rl_zfb and rl_weixin cases in
     * onClick can only fire after it exists.
     */
    private Dialog payModeDialog;
    /**
     * Set once a payment app has been started; onResume checks the order only while this is true
     * and clears it when the server answers with a success result code.
     */
    private boolean awaitingPayResult;
    /**
     * Built for the first web pay link and then reused; PayWebViewClient and onDestroy destroy it
     * and set it to null, so a later link builds a fresh one.
     */
    private WebView webView;
    /**
     * Trade number from the last payReward response, used as the key for checkRewardState.
     */
    private String payOrderId;
    private AwardListAdapter awardAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_support_us);
        initViews();
        loadAwards();
    }

    @Override
    protected void onResume() {
        // Runs when the user comes back from the payment app. A pending launch and an order number
        // are both needed before the server is asked for that order's state.
        if (awaitingPayResult && !TextUtils.isEmpty(payOrderId)) {
            addDisposable(JZApp.getApiService().checkRewardState(payOrderId)
                    .compose(JZApp.getSingleIoTransformer())
                    .subscribe(new Consumer<ApiResponse<StatusData>>() {
                        @Override
                        public void accept(ApiResponse<StatusData> response) throws Exception {
                            if (response.isResultOk()) {
                                // Cleared on any successful response, so an unfinished status is
                                // reported once and not checked again on the next resume; a failed
                                // response leaves it set for another try.
                                awaitingPayResult = false;
                                String status = response.getResult().getStatus();
                                // Status "1" counts as paid: it logs the event, opens the
                                // confirmation screen and reloads the list so the new tip can
                                // appear.
                                if ("1".equals(status)) {
                                    Analytics.trackEvent(asContext(), "support_success", "打赏-支付成功");
                                    Intent intent = new Intent(asContext(), PayOkActivity.class);
                                    startActivityForResult(intent, REQUEST_CODE_PAY);
                                    loadAwards();
                                } else {
                                    showToastDebounced("打赏未完成");
                                }
                            } else {
                                showToastDebounced(response.getDesc());
                            }
                        }
                    }));
        }
        super.onResume();
    }

    /**
     * Fetches the award list; called from onCreate and again after a confirmed payment. A failed
     * response or a null result does nothing, so the sheet keeps its current contents.
     */
    private void loadAwards() {
        addDisposable(JZApp.getApiService().getRewardList()
                .compose(JZApp.getSingleIoTransformer())
                .subscribe(new Consumer<ApiResponse<AwardInfo>>() {
                    @Override
                    public void accept(ApiResponse<AwardInfo> response) throws Exception {
                        if (response.isResultOk() && response.getResult() != null) {
                            AwardInfo data = response.getResult();
                            List<AwardInfo.AwardItem> items = data.getItems();
                            AwardInfo.AwardItem self = data.getSelfItem();
                            // The user's own entry is optional; when it is absent its views stay
                            // as the layout defines them.
                            if (self != null) {
                                showSelfInfo(self);
                            }
                            awardAdapter.replaceItems(items);
                        }
                    }
                }));
    }

    private void showSelfInfo(AwardInfo.AwardItem item) {
        findViewById(R.id.self_info).setVisibility(View.VISIBLE);
        findViewById(R.id.self_div).setVisibility(View.VISIBLE);
        TextView nameText = (TextView) findViewById(R.id.tv_name);
        TextView mottoText = (TextView) findViewById(R.id.tv_motto);
        TextView moneyText = (TextView) findViewById(R.id.tv_money);
        ImageView headImage = (ImageView) findViewById(R.id.iv_head);
        String name = item.getName();
        // Names that look like phone numbers are masked before display, and an empty name falls
        // back to a fixed placeholder label.
        if (Utility2.isPhoneNumber(name)) {
            name = Utility2.maskPhoneNumber(name);
        }
        nameText.setText(TextUtils.isEmpty(name) ? "神秘用户" : name);
        String motto = item.getMotto();
        if (!TextUtils.isEmpty(motto)) {
            mottoText.setText(motto);
        } else {
            // An empty motto hides the view instead of showing blank text.
            mottoText.setVisibility(View.GONE);
        }
        moneyText.setText(formatAmount(item.getMoney()));
        // The request is tagged with this class so onDestroy can cancel it. Any exception while
        // building the URL or the request is only logged and leaves the image view unchanged.
        try {
            Picasso.with(this)
                    .load(Uri.parse(Utility2.toStaticUrl(item.getHeadUrl())))
                    .placeholder(R.drawable.ic_touxiang)
                    .transform(new PicassoTransformations.CircleTransformation())
                    .tag(SupportUsActivity.class)
                    .into(headImage);
        } catch (Exception e) {
            new Logger().d("load award head failed ", e);
        }
    }

    // The server sends amounts in fen; shown in yuan.
    private String formatAmount(String m) {
        // Divides by 100 as a float, so "500" gives "5.0" and "1314" gives "13.14"; a non-numeric
        // string throws NumberFormatException from Float.valueOf.
        return String.valueOf(Float.valueOf(m) / 100);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful return from PayOkActivity expands the sheet. The expansion is posted
        // 200 ms later on the current thread's looper instead of running at once.
        if (requestCode == REQUEST_CODE_PAY && resultCode == RESULT_OK) {
            new Handler(Looper.myLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    bottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
                }
            }, 200);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // removeOnGlobalLayoutListener exists only from API 16, so on older versions the listener
        // stays registered.
        if (layoutListener != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            rootView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
            layoutListener = null;
        }
        // getClass() matches the SupportUsActivity.class tag used in showSelfInfo, which cancels
        // any head image still loading.
        Picasso.with(this).cancelTag(getClass());
        // Releases the WebView if a web pay link was loaded and PayWebViewClient has not already
        // destroyed it.
        if (webView != null) {
            webView.removeAllViews();
            webView.destroy();
            webView = null;
        }
    }

    @Override
    public void onBackPressed() {
        // Back first collapses an expanded award sheet; only in any other state does it leave the
        // screen.
        if (bottomSheet != null && bottomSheet.getState() == BottomSheetBehavior.STATE_EXPANDED) {
            bottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected boolean hasSkinToolbar() {
        return false;
    }

    @Override
    protected boolean usesSkinBackground() {
        return false;
    }

    @Override
    protected boolean isStatusBarDark() {
        return true;
    }

    private void initViews() {
        rootView = findViewById(R.id.rootview);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The award list lives in a bottom sheet whose slide offset runs from 0 when collapsed to
        // 1 when expanded.
        bottomSheet = BottomSheetBehavior.from(findViewById(R.id.nes_award_star));
        bottomSheet.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {

            }

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {
                // At offset 0.5 the divider is half transparent, the arrow is turned 90 degrees
                // and the close view is half visible; at 1 the divider is gone and the arrow
                // points the other way.
                ViewFinder.findViewCached(rootView, R.id.award_top_divider).setAlpha(1 - slideOffset);
                findViewById(R.id.iv_arrow).setRotation(180 * slideOffset);
                ViewFinder.findViewCached(rootView, R.id.close).setAlpha(1 * slideOffset);
            }
        });
        RecyclerView awardList = (RecyclerView) findViewById(R.id.rv_award_star);
        awardList.setItemAnimator(new DefaultItemAnimator());
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        awardList.setLayoutManager(layoutManager);
        awardList.setHasFixedSize(true);
        awardAdapter = new AwardListAdapter(this);
        awardList.setAdapter(awardAdapter);
        amountInput = (EditText) findViewById(R.id.et_money);
        messageInput = (EditText) findViewById(R.id.leave_message);
        InputFilter[] filters = new InputFilter[1];
        filters[0] = new DecimalInputFilter();
        amountInput.setFilters(filters);
        amountInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String input = s.toString();
                // Disable the preset button whose amount is already entered.
                ViewFinder.findViewCached(rootView, R.id.money1).setEnabled(true);
                ViewFinder.findViewCached(rootView, R.id.money2).setEnabled(true);
                ViewFinder.findViewCached(rootView, R.id.money3).setEnabled(true);
                // Matching is on exact text, so "5.2" and "5.20" both disable the first preset but
                // "5.200" does not. All three presets are re-enabled first, so at most one is
                // disabled at a time.
                if ("5.2".equals(input) || "5.20".equals(input)) {
                    ViewFinder.findViewCached(rootView, R.id.money1).setEnabled(false);
                } else if ("13.14".equals(input)) {
                    ViewFinder.findViewCached(rootView, R.id.money2).setEnabled(false);
                } else if ("52.0".equals(input) || "52".equals(input) || "52.00".equals(input)) {
                    ViewFinder.findViewCached(rootView, R.id.money3).setEnabled(false);
                }
            }
        });
        payModeLabel = (TextView) findViewById(R.id.switch_pay_mode);
        // Restores the last saved pay mode into the label when the screen opens.
        updatePayModeLabel(Utility2.getString(SupportUsActivity.this, "SP_LAST_PAY_MODE"));
        payModeLabel.setOnClickListener(this);
        ViewFinder.findViewCached(rootView, R.id.btn_next).setOnClickListener(this);
        ViewFinder.findViewCached(rootView, R.id.money1).setOnClickListener(this);
        ViewFinder.findViewCached(rootView, R.id.money2).setOnClickListener(this);
        ViewFinder.findViewCached(rootView, R.id.money3).setOnClickListener(this);
        ViewFinder.findViewCached(rootView, R.id.ll_award_star).setOnClickListener(this);
        // Runs on every layout pass, including the one after the keyboard opens or closes.
        layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                rootView.getWindowVisibleDisplayFrame(r);
                int screenHeight = rootView.getRootView().getHeight();
                // With a root height of 1920 and a visible frame ending at 1000, keypadHeight is
                // 920, which is above 640, so the sheet is hidden.
                int keypadHeight = screenHeight - r.bottom;
                // Hide the bottom sheet while the soft keyboard covers more than a third of the screen.
                boolean keypadShown = keypadHeight > screenHeight / 3;
                if (keypadShown) {
                    bottomSheet.setHideable(true);
                    bottomSheet.setState(BottomSheetBehavior.STATE_HIDDEN);
                } else {
                    // When the keyboard goes away the sheet becomes non-hideable again and returns
                    // from hidden to collapsed; any other state is left as it is.
                    bottomSheet.setHideable(false);
                    if (bottomSheet.getState() == BottomSheetBehavior.STATE_HIDDEN) {
                        bottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
                    }
                }
            }
        };
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }

    private void updatePayModeLabel(String payMode) {
        // With AppConfig.alipayOnly the passed mode is ignored, and the Alipay label is both shown
        // and saved.
        if (AppConfig.alipayOnly) {
            Utility2.saveString(SupportUsActivity.this, "SP_LAST_PAY_MODE", "支付宝");
            payModeLabel.setText("使用支付宝付款");
        } else {
            String prePayMode = "支付宝";
            // An empty mode falls back to the Alipay label, so a first visit shows and saves that
            // default.
            if (!TextUtils.isEmpty(payMode)) {
                prePayMode = payMode;
            }
            String text = String.format("使用%s付款，更换", prePayMode);
            SpannableString content = new SpannableString(text);
            int highligtColor = android.support.v4.content.ContextCompat.getColor(SupportUsActivity.this, R.color.text_primary);
            ForegroundColorSpan colorSpan = new ForegroundColorSpan(highligtColor);
            // Colours the last two characters, the trailing word meaning "change", to mark the
            // tappable part of the label.
            content.setSpan(colorSpan, content.length() - 2, content.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            payModeLabel.setText(content);
            // Saving here lets submitReward and the dialog see the same mode that the label shows.
            Utility2.saveString(SupportUsActivity.this, "SP_LAST_PAY_MODE", prePayMode);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_award_star:
                // Tapping the sheet header toggles between collapsed and expanded; while the sheet
                // is dragging or settling the tap does nothing.
                if (bottomSheet.getState() == BottomSheetBehavior.STATE_COLLAPSED) {
                    bottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
                } else if (bottomSheet.getState() == BottomSheetBehavior.STATE_EXPANDED) {
                    bottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
                }
                break;
            case R.id.btn_next:
                submitReward();
                break;
            case R.id.switch_pay_mode:
                if (AppConfig.alipayOnly) {
                    showToastDebounced("暂只支持支付宝哦");
                } else {
                    showPayModeDialog();
                }
                break;
            case R.id.rl_zfb:
                // Moves the check mark to the chosen row, then saves the mode and updates the
                // label through updatePayModeLabel.
                payModeDialog.findViewById(R.id.pick_weixin).setVisibility(View.GONE);
                payModeDialog.findViewById(R.id.pick_zfb).setVisibility(View.VISIBLE);
                updatePayModeLabel("支付宝");
                payModeDialog.dismiss();
                break;
            case R.id.rl_weixin:
                payModeDialog.findViewById(R.id.pick_zfb).setVisibility(View.GONE);
                payModeDialog.findViewById(R.id.pick_weixin).setVisibility(View.VISIBLE);
                updatePayModeLabel("微信");
                payModeDialog.dismiss();
                break;
            case R.id.money1:
            case R.id.money2:
            case R.id.money3:
                // Copies the preset button's text into the amount field and puts the cursor after
                // it. This fires the text watcher, which disables that preset.
                TextView pickText = (TextView) ViewFinder.findViewCached(rootView, v.getId());
                amountInput.setText(pickText.getText());
                amountInput.setSelection(pickText.length());
                break;
        }
    }

    private void submitReward() {
        // The amount checks run in fen, after the typed yuan value is multiplied by 100 and
        // truncated.
        String money = amountInput.getText().toString();
        if (TextUtils.isEmpty(money)) {
            showToastDebounced("请输入有效金额");
            return;
        }
        // "12.5" gives 1250 and passes; "0.5" gives 50 and is rejected as under one yuan; "10000"
        // gives 1000000 and is rejected as too high.
        int fenVal = (int) (Float.valueOf(money) * 100);
        if (fenVal <= 0) {
            showToastDebounced("请输入有效金额");
            return;
        }
        if (fenVal < 100) {
            showToastDebounced("输入一元钱试试");
            return;
        }
        if (fenVal >= 1000000) {
            showToastDebounced("打赏虽好，可不要过万哦");
            return;
        }
        String donateVal = String.valueOf(fenVal);
        String payType;
        // The saved pay-mode label maps to the server's pay type: the Alipay label sends "2" and
        // any other label sends "1".
        String lastPayMode = Utility2.getStringOrDefault(SupportUsActivity.this, "SP_LAST_PAY_MODE", "支付宝");
        if (TextUtils.equals(lastPayMode, "支付宝")) {
            payType = "2";
        } else {
            payType = "1";
        }
        String text = messageInput.getText().toString();
        String deviceId = Utility2.getDeviceId2(this);
        String deviceBrand = Build.MODEL;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.CHINA);
        String timeStamp = sdf.format(new Date());
        if (TextUtils.equals(payType, "1")) {
            Analytics.trackEvent(asContext(), "support_by_weichat", "打赏-微信付款");
        } else {
            Analytics.trackEvent(asContext(), "support_by_alipay", "打赏支付宝付款");
        }
        // Both subscriber paths dismiss the progress dialog; only a successful response with a
        // result passes on the trade number and pay link.
        showProgressDialog();
        JZApp.getApiService().payReward(payType, "1", donateVal, text, deviceId, deviceBrand, timeStamp)
                .compose(JZApp.getSingleIoTransformer())
                .subscribe(new Consumer<ApiResponse<PayData>>() {
                    @Override
                    public void accept(ApiResponse<PayData> response) throws Exception {
                        if (response.isResultOk() && response.getResult() != null) {
                            PayData data = response.getResult();
                            // Stored before the link is opened so that onResume can query this
                            // order.
                            payOrderId = data.getTradeNo();
                            openPayLink(data.getPayUrl());
                        }
                        dismissProgressDialog();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        logger.d("pay_reward failed ", throwable);
                        dismissProgressDialog();
                    }
                });
    }

    /**
     * Links starting with "weixin" are launched directly as an app intent; any other link is
     * loaded in the WebView and left to PayWebViewClient.
     */
    private void openPayLink(String payLink) {
        if (payLink.startsWith("weixin")) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(payLink));
                startActivity(intent);
                awaitingPayResult = true;
                dismissProgressDialog();
            } catch (NullPointerException | ActivityNotFoundException e) {
                try {
                    startActivity(parseBrowsableIntent(payLink));
                    awaitingPayResult = true;
                } catch (URISyntaxException | ActivityNotFoundException e1) {
                    // Only a missing handler produces a message; a URISyntaxException ends the
                    // attempt without one.
                    if (e1 instanceof ActivityNotFoundException) {
                        String msg = null;
                        if (payLink.startsWith("weixin")) {
                            msg = "未安装微信";
                        } else if (payLink.contains("alipay")) {
                            msg = "未安装支付宝";
                        } else if (payLink.contains("mqqapi")) {
                            msg = "未安装qq";
                        }
                        if (!TextUtils.isEmpty(msg)) {
                            showToastDebounced(msg);
                            dismissProgressDialog();
                        }
                    }
                }
            }
        } else {
            if (webView == null) {
                // The WebView is created in code and is not added to the layout here; its client
                // turns pay-app redirects into intents.
                webView = new WebView(this);
                WebSettings settings = webView.getSettings();
                settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
                settings.setJavaScriptEnabled(true);
                settings.setDomStorageEnabled(false);
                settings.setBlockNetworkImage(true);
                webView.setWebViewClient(new PayWebViewClient());
            }
            webView.loadUrl(payLink);
        }
    }

    /**
     * Intent.parseUri with flags 0 accepts both plain and intent: URIs. Clearing the component
     * and, from API 15, the selector leaves only implicit resolution, and the BROWSABLE category
     * limits that to activities that accept links.
     */
    private Intent parseBrowsableIntent(String uri) throws URISyntaxException {
        Intent intent = Intent.parseUri(uri, 0);
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        intent.setComponent(null);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            intent.setSelector(null);
        }
        return intent;
    }

    /**
     * Intercepts every navigation of the pay page and always returns true, so the WebView never
     * follows a URL on its own.
     */
    private class PayWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            try {
                // Web URLs are reloaded in the same WebView by hand.
                if (url.startsWith("http") || url.startsWith("https")) {
                    webView.loadUrl(url);
                    return true;
                }
                // An app link ends the page: the WebView is torn down and nulled before the
                // launch, so a later openPayLink call builds a new one.
                if (url.startsWith("weixin") || url.contains("alipay")) {
                    webView.stopLoading();
                    webView.clearHistory();
                    webView.removeAllViews();
                    webView.destroy();
                    webView = null;
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(intent);
                        awaitingPayResult = true;
                        dismissProgressDialog();
                    } catch (NullPointerException | ActivityNotFoundException e) {
                        try {
                            startActivity(parseBrowsableIntent(url));
                            awaitingPayResult = true;
                        } catch (URISyntaxException | ActivityNotFoundException e1) {

                            if (e1 instanceof ActivityNotFoundException) {
                                String msg = null;
                                if (url.startsWith("weixin")) {
                                    msg = "未安装微信";
                                } else if (url.contains("alipay")) {
                                    msg = "未安装支付宝";
                                } else if (url.contains("mqqapi")) {
                                    msg = "未安装qq";
                                }
                                if (!TextUtils.isEmpty(msg)) {
                                    showToastDebounced(msg);
                                    dismissProgressDialog();
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                Log.e("pay reward", e.toString());
            }
            // URLs matching neither case are neither loaded nor launched, and any exception in
            // this method is only logged.
            return true;
        }

    }

    /**
     * The dialog is built once. The check mark is set from the saved mode only at creation, and
     * later changes move it in onClick.
     */
    private void showPayModeDialog() {
        if (payModeDialog == null) {
            payModeDialog = new Dialog(SupportUsActivity.this, R.style.dialog2);
            payModeDialog.setContentView(R.layout.dialog_pay_mode);
            payModeDialog.findViewById(R.id.rl_zfb).setOnClickListener(SupportUsActivity.this);
            payModeDialog.findViewById(R.id.rl_weixin).setOnClickListener(SupportUsActivity.this);
            String preMode = Utility2.getStringOrDefault(SupportUsActivity.this, "SP_LAST_PAY_MODE", "支付宝");
            switch (preMode) {
                case "支付宝":
                    payModeDialog.findViewById(R.id.pick_zfb).setVisibility(View.VISIBLE);
                    break;
                case "微信":
                    payModeDialog.findViewById(R.id.pick_weixin).setVisibility(View.VISIBLE);
                    break;
            }
        }
        payModeDialog.show();
    }

    @Override
    public boolean isStatusBarTinted() {
        // Tinting needs both the base class's answer and an API level above KitKat.
        return super.isStatusBarTinted() && Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT;
    }
}
