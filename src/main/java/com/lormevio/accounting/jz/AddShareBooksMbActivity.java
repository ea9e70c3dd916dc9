/*
 * Lets the user view, create and share a join code for the current user's current shared book. On
 * creation it asks the server for the book's stored key. showSecretKey then picks display mode,
 * with the key in a text view, or edit mode, with an editable field. The create button either
 * clears a shown key into edit mode or fills in a random code. sendCode checks the code, saves it
 * on the server, and shares it through the system chooser or ShareBooksDialog. onActivityResult
 * then turns the shared code back into display mode, using the shared fields code, randomCode,
 * hasSecretCode and secretKeyResponse.
 */
package com.lormevio.accounting.jz;

import io.reactivex.functions.Consumer;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lormevio.accounting.Config;
import com.lormevio.accounting.R;
import com.lormevio.accounting.dialog.ShareBooksDialog;
import com.lormevio.accounting.db.ShareBooks;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.data.ApiResponse;
import com.lormevio.accounting.net.data.KeyData;
import com.lormevio.accounting.net.data.OverTimeData;
import com.lormevio.accounting.util.AppConfig;
import com.lormevio.accounting.util.Analytics;
import com.lormevio.accounting.util.Utility2;
import com.youyu.yysharelib.ShareHelper;

import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.Random;

public class AddShareBooksMbActivity extends BaseActivity implements View.OnClickListener {
    private TextView codeText;
    private TextView createCodeButton;
    private TextView sendCodeButton;
    private EditText editCode;
    private TextView codeLeftTimeText;
    /**
     * Code last read by sendCode; onActivityResult compares it with the server's stored key after
     * a share.
     */
    private String code;
    /**
     * Last value put into the edit field by the random button, or null; sendCode compares against
     * it to log a random or a custom code.
     */
    private String randomCode;

    /**
     * Response of the initial key query, kept so a successful share can show that key again with
     * its expiry.
     */
    private ApiResponse<KeyData> secretKeyResponse;
    private ShareBooksDialog shareDialog;
    /**
     * True while a stored key is shown. It starts true and stays so if the query fails or is
     * skipped, so the first create tap then clears the field instead of generating a code.
     */
    private boolean hasSecretCode = true;

    public static Intent createIntent(Context context) {
        return new Intent(context, AddShareBooksMbActivity.class);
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
    protected boolean isStatusBarDark() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_share_books_member);
        getWindow().setBackgroundDrawableResource(R.drawable.bg_share_books_mb);
        initViews();
        loadSecretKey();
    }

    private void initViews() {
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        editCode = (EditText) findViewById(R.id.edit_code);

        codeText = (TextView) findViewById(R.id.text_code);
        createCodeButton = (TextView) findViewById(R.id.create_code);
        codeLeftTimeText = (TextView) findViewById(R.id.code_lefttime);
        sendCodeButton = (TextView) findViewById(R.id.send_code);

        editCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Only the lower bound of 4 is checked here. For example, "12345678901" enables
                // the button, but sendCode still rejects it for length.
                if(s.length()>=4){
                    sendCodeButton.setBackgroundResource(R.drawable.bg_btn_share_books_code_sel);
                    // Padding is set again after each background change because a new background
                    // drawable can replace the view's padding.
                    sendCodeButton.setPadding(0, Utility2.dpToPx(asContext(), 8.0F), 0, 0);
                    sendCodeButton.setEnabled(true);
                }else{
                    sendCodeButton.setBackgroundResource(R.drawable.bg_btn_share_books_code_nor);
                    sendCodeButton.setPadding(0, Utility2.dpToPx(asContext(), 8.0F), 0, 0);
                    sendCodeButton.setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        createCodeButton.setOnClickListener(this);
        sendCodeButton.setOnClickListener(this);
        this.findViewById(R.id.anhao_helper).setOnClickListener(this);
    }

    private void loadSecretKey() {
        if (Utility2.isNetworkAvailable(this)) {
            showProgressDialog();
            // Blocks cancelling so the screen stays covered until the query result arrives.
            setProgressCancelable(false);
            // The current user is loaded without a null check here. Without a current shared book
            // nothing is queried, as in sendCode.
            final User user = JZApp.loadCurrentUser();
            String userId = user.getUserId();
            ShareBooks curShareBooks = user.getUserExtra().getCurShareBooks();
            if (curShareBooks == null) {
                dismissProgressDialog();
                return;
            }
            String bookId = curShareBooks.getBooksId();
            // querySecretKey results come back through the app's single IO transformer. The
            // success path both caches the response and renders it.
            addSubscription(JZApp.getApiService().querySecretKey(userId, bookId)
                    .compose(JZApp.getSingleIoTransformer())
                    .subscribe(new Consumer<ApiResponse<KeyData>>() {
                        @Override
                        public void accept(ApiResponse<KeyData> response) throws Exception {
                            secretKeyResponse = response;
                            showSecretKey(response);
                            dismissProgressDialog();
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Exception {
                            logger.d("doQuerySecretKey failed->", throwable);
                            // On failure secretKeyResponse stays null, so a later successful share
                            // takes the showCode(null) branch.
                            showToastDebounced("暗号查询失败，result=" + throwable.getMessage());
                            dismissProgressDialog();
                        }
                    })
            );
        } else {
            showToastDebounced(getResources().getString(R.string.network_not_connected));
        }
    }

    /**
     * Display mode needs a successful response with non-null data and a non-empty key; anything
     * else gives edit mode. For example, success with key "AB12CD" shows "AB12CD" plus its
     * overTime, while a failed response shows the empty field and the default expiry text. A null
     * response changes nothing.
     */
    private void showSecretKey(ApiResponse<KeyData> response) {
        if (response != null){
            KeyData data = null;
            // This local shadows the field; the field is assigned from needRequest further down.
            boolean hasSecretCode = false;
            boolean success = response.isSuccess();
            if (success) {
                data = response.getData();
                if (data != null) {
                    hasSecretCode = !TextUtils.isEmpty(data.getSecretKey());
                }
            }
            boolean needRequest = hasSecretCode && success;
            codeText.setVisibility(needRequest ? View.VISIBLE : View.GONE);
            editCode.setVisibility(needRequest ? View.GONE : View.VISIBLE);
            // data is non-null whenever needRequest is true, since the key check only runs on
            // non-null data.
            codeText.setText(needRequest ? data.getSecretKey() : null);
            createCodeButton.setText(needRequest ? "重新生成" : "随机生成");

            this.hasSecretCode = needRequest;
            sendCodeButton.setText(needRequest ? "发送暗号" : "确认用此暗号");

            sendCodeButton.setBackgroundResource(needRequest ? R.drawable.bg_btn_share_books_code_sel : R.drawable.bg_btn_share_books_code_nor);
            sendCodeButton.setPadding(0, Utility2.dpToPx(asContext(), 8.0F), 0, 0);
            showExpireTime(needRequest ? data.getOverTime() : null);
            if (editCode.getVisibility() == View.VISIBLE) {
                editCode.requestFocus();
            }
        }
    }



    /**
     * Switches to display mode showing the given code, or the edit field's current text when the
     * argument is null or empty. It does not change hasSecretCode.
     */
    private void showCode(String code) {
        codeText.setVisibility(View.VISIBLE);
        if (!TextUtils.isEmpty(code)) {
            codeText.setText(code);
        } else {
            codeText.setText(editCode.getText().toString());
        }
        editCode.setVisibility(View.GONE);
        createCodeButton.setText("重新生成");
        sendCodeButton.setText("发送暗号");
        sendCodeButton.setBackgroundResource(R.drawable.bg_btn_share_books_code_sel);
        sendCodeButton.setPadding(0, Utility2.dpToPx(asContext(), 8.0F), 0, 0);
    }

    /**
     * A null or empty end time gives the fixed default-duration text; otherwise the server's end
     * time is shown as given.
     */
    private void showExpireTime(String endTime) {
        if (TextUtils.isEmpty(endTime)) {
            codeLeftTimeText.setText(String.format("暗号有效期为%s小时", 12));
        } else {
            codeLeftTimeText.setText(String.format("暗号于%s前有效", endTime));
        }
    }

    /**
     * Setting the text fires the TextWatcher. A 6-character random code therefore enables the send
     * button, and null clears the field and disables it.
     */
    private void setRandomCode(String randomCode) {
        this.randomCode = randomCode;
        boolean isEmpty = TextUtils.isEmpty(randomCode);
        editCode.setText(isEmpty ? null : randomCode);
        editCode.setSelection(isEmpty ? 0 : randomCode.length());
        createCodeButton.setText("随机生成");
        if (editCode.getVisibility() == View.VISIBLE) {
            editCode.requestFocus();
        }
        // For a cleared field the label and background are reset here too, because the watcher
        // only sets background and enabled state.
        if(isEmpty){
            sendCodeButton.setText("确认用此暗号");
            sendCodeButton.setBackgroundResource(R.drawable.bg_btn_share_books_code_nor);
            sendCodeButton.setPadding(0, Utility2.dpToPx(asContext(), 8.0F), 0, 0);
            sendCodeButton.setEnabled(false);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The expiry text goes back to the default because the new code has not been saved
            // yet.
            case R.id.create_code:
                showExpireTime(null);
                codeText.setVisibility(View.GONE);
                editCode.setVisibility(View.VISIBLE);
                // The first tap while a stored key is shown only clears into edit mode. Every
                // later tap generates a fresh random code.
                if(hasSecretCode){
                    hasSecretCode = false;
                    setRandomCode(null);
                    Analytics.trackEvent(JZApp.getAppContext(), "sb_anhao_redefine","共享记账-点击重新生成暗号");
                }else{
                    setRandomCode(generateRandomCode());
                    Analytics.trackEvent(JZApp.getAppContext(), "sb_anhao_suiji","共享记账-点击随机生成暗号");
                }
                break;
            case R.id.send_code:
                sendCode();
                break;
            case R.id.anhao_helper:
                {
                    Intent intent = new Intent(this, ShareBooksHelperActivity.class);
                    startActivity(intent);
                }
                break;
        }
    }

    /**
     * Builds 6 characters drawn uniformly from 36 digits and uppercase letters with SecureRandom,
     * giving 36^6 = 2,176,782,336 possible codes. A result can be all digits, e.g. "482913", which
     * sendCode then rejects.
     */
    private String generateRandomCode() {
        String chars = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";
        int charsLen = chars.length();

        Random random = new SecureRandom();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 6; i++) {
            int index = random.nextInt(charsLen);
            sb.append(chars.charAt(index));
        }
        return sb.toString();
    }

    /**
     * Reads whichever view is visible, then checks in order: length 4 to 10, not all digits,
     * network present. For example, "abc" fails on length, "1234" on the digit rule, and "ab12"
     * passes.
     */
    private void sendCode() {
        if(codeText.getVisibility() == View.VISIBLE){
            code = codeText.getText().toString().trim();
        }else{
            code = editCode.getText().toString().trim();
        }
        if (TextUtils.isEmpty(code) || code.length() < 4 || code.length() > 10) {
            showToastDebounced("暗号必须为4~10位哦");
        } else if (code.matches("[0-9]*")){
            showToastDebounced("暗号不能为纯数字哦");
        }else if (!Utility2.isNetworkAvailable(this)) {
            showToastDebounced(getResources().getString(R.string.network_not_connected));
        } else {
            // TextUtils.equals is null-safe. A typed code equal to the last random one is counted
            // as random.
            if(!TextUtils.equals(randomCode,code)){
                Analytics.trackEvent(JZApp.getAppContext(), "sb_anhao_define","共享记账-自定义暗号");
            }else{
                Analytics.trackEvent(JZApp.getAppContext(), "sb_anhao_random","共享记账-随机生成暗号");
            }
            Analytics.trackEvent(JZApp.getAppContext(), "sb_anhao_share","共享记账-点击发送暗号");
            showProgressDialog();
            final User user = JZApp.loadCurrentUser();
            final ShareBooks shareBooks = user.getUserExtra().getCurShareBooks();
            String userId = user.getUserId();
            if (shareBooks != null) {
                String bookId = shareBooks.getBooksId();
                addSubscription(JZApp.getApiService().saveSecretKey(userId, bookId, code)
                        .compose(JZApp.getSingleIoTransformer())
                        .subscribe(new Consumer<ApiResponse<OverTimeData>>() {
                            @Override
                            public void accept(ApiResponse<OverTimeData> response) throws Exception {
                                // On success the icon path is made absolute and the name falls
                                // back to the mobile number before sharing.
                                if (response.isSuccess()) {
                                    Analytics.trackEvent(asContext(), "sb_anhao_success","共享记账-暗号成功");
                                    String icon = user.getIcon();
                                    // Values already starting with "http", which includes "https",
                                    // are kept as they are.
                                    if(!TextUtils.isEmpty(icon) && !icon.startsWith("http")){
                                        icon = AppConfig.getHttpDomain().concat(icon);
                                    }
                                    String userName = user.getRealName();
                                    if(TextUtils.isEmpty(userName)){
                                        userName = user.getMobileNo();
                                    }
                                    // either the system share chooser or the in-app share dialog
                                    if(Config.useSystemShare) {
                                        // The expiry passed on comes from the save response, not
                                        // the earlier query, so it matches the newly saved code.
                                        shareCode(userName, shareBooks.getName(), code, icon, response.getData().getOverTime());
                                    }else{
                                        showShareDialog(userName, shareBooks.getName(), code, icon, response.getData().getOverTime());
                                    }
                                } else {
                                    showToastDebounced(response.getMessage());
                                }
                                dismissProgressDialog();
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) throws Exception {
                                showToastDebounced("发送失败");
                                logger.d("save secret key code failed->", throwable);
                                dismissProgressDialog();
                            }
                        })
                );
            }
        }
    }

    /**
     * Sends a plain-text message through the system chooser. It contains an invite link whose
     * query parameters carry the URL-encoded name, icon, code, book name and end time.
     */
    private void shareCode(String userName,String shareBookName,String code,String icon,String overtime){
        Intent intent = new Intent();
        String msg = String.format("Hi，我是%s,邀请你加入【%s】，希望和你开启共享记账之旅，加入链接为%s，快来！", userName,shareBookName,"http://share.example/5/invite/index.html".concat(String.format("?name=%s&pic=%s&code=%s&books=%s&endtime=%s", urlEncode(userName), urlEncode(icon), urlEncode(code), urlEncode(shareBookName), urlEncode(overtime))));
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, msg);
        intent.setType("text/plain");
        startActivity(Intent.createChooser(intent, "分享暗号"));

    }

    /**
     * Encodes as UTF-8 form data, with spaces turned into '+'. If encoding throws, the input is
     * returned unchanged.
     */
    private String urlEncode(String src){
        try {
            src = URLEncoder.encode(src, "utf-8");
        }catch (Exception e){

        }
        return src;
    }

    private void showShareDialog(String userName,String shareBookName,String code,String icon,String overtime){
        // A single dialog instance is created once and reused, with its share info replaced on
        // later sends.
        if(shareDialog == null){
            shareDialog = new ShareBooksDialog(this,userName,shareBookName,code,icon,overtime);
        }else {
            shareDialog.setShareInfo(userName,shareBookName,code,icon,overtime);
        }
        shareDialog.showFrom(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        ShareHelper.handleShareResult(requestCode, resultCode, data, new ShareHelper.ShareCallback() {
            @Override
            public void onShareResult(int shareID, int result) {
                // result: 0 success, 2 error, 1 cancelled
                if(result == 0){
                    Toast.makeText(asContext(),"分享成功", Toast.LENGTH_SHORT).show();
                    if(secretKeyResponse != null && secretKeyResponse.getData() != null){
                        String lastCode = secretKeyResponse.getData().getSecretKey();
                        if(TextUtils.equals(code,lastCode)){
                            showSecretKey(secretKeyResponse);
                        }else{
                            showCode(code);
                        }
                    }else{
                        // Without a cached key, showCode falls back to the edit field's current
                        // text.
                        showCode((String)null);
                    }
                }else if(result == 2){
                    Toast.makeText(asContext(),"分享出错", Toast.LENGTH_SHORT).show();
                }else if(result == 1){
                    Toast.makeText(asContext(),"分享取消", Toast.LENGTH_SHORT).show();
                }else {
                    Log.e("share","???????");
                }
                shareDialog.dismiss();
            }
        });
        // The superclass is still called after the share handling so its own result handling runs
        // too.
        super.onActivityResult(requestCode, resultCode, data);
    }
}
