/*
 * Activity where the user enters a code to join a shared account book. The code from the launching
 * intent is prefilled, and the input stays disabled until the server answers the secret-input
 * state check. The send button is enabled only when the text is at least 4 characters long. A
 * successful joinBook response is validated and saved through the share-books DAO; a positive
 * saved count posts a TypeLabel event on the global bus and closes the screen. Each request's
 * subscription is handed to addDisposable.
 */
package com.lormevio.accounting.jz;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.ShareBooks;
import com.lormevio.accounting.db.ShareBooksFriendsMark;
import com.lormevio.accounting.db.ShareBooksMember;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.model.TypeLabel;
import com.lormevio.accounting.data.ApiResponse;
import com.lormevio.accounting.net.data.ShareBookData;
import com.lormevio.accounting.service.DaoManager2;
import com.lormevio.accounting.util.Analytics;
import com.lormevio.accounting.util.Utility2;

import java.util.List;

import io.reactivex.functions.Consumer;

public class JoinShareBooksActivity extends BaseActivity {
    public static final String EXTRA_CODE = "PARAM_CODE";

    /**
     * Without a code the extra is absent, getStringExtra returns null, and the input starts empty
     * with the send button disabled.
     */
    public static Intent newIntent(Context context) {
        return new Intent(context, JoinShareBooksActivity.class);
    }

    public static Intent newIntent(Context context, String code) {
        Intent intent = new Intent(context, JoinShareBooksActivity.class);
        intent.putExtra(EXTRA_CODE, code);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_join_share_books);
        getWindow().setBackgroundDrawableResource(R.drawable.bg_share_books_mb);
        initViews();
        //提交查秘状态
        checkSecretInputState();
    }

    private void initViews() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        final String code = getIntent().getStringExtra(EXTRA_CODE);
        EditText editCode = (EditText) findViewById(R.id.edit_code);
        editCode.setText(code);
        editCode.setSelection(editCode.length());
        updateSendButton(editCode.length());
        // Disabled until checkSecretInputState decides whether the user may type or send a code.
        editCode.setEnabled(false);
        // Keeps the send button's state in step with the text length as the user types.
        editCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateSendButton(s.length());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        findViewById(R.id.send_code).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitJoinCode();
            }
        });
    }

    /**
     * On success, typing is allowed. On a refusal, the server's message is shown inside the input
     * itself at 13 dip and the button is disabled by passing length 0. On a network error the
     * input is enabled, so a failed check does not lock the user out.
     */
    private void checkSecretInputState() {
        final EditText codeInput = (EditText) findViewById(R.id.edit_code);
        addDisposable(JZApp.getApiService()
                .getSecretInputState(JZApp.loadCurrentUser().getUserId())
                .compose(JZApp.<ApiResponse>getSingleIoTransformer())
                .subscribe(new Consumer<ApiResponse>() {
                    @Override
                    public void accept(ApiResponse response) throws Exception {
                        if (response.isSuccess())
                            codeInput.setEnabled(true);
                        else {
                            codeInput.setEnabled(false);
                            codeInput.setText(response.getMessage());
                            codeInput.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
                            updateSendButton(0);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        logger.error("checkSecretInputState failed!", throwable);
                        codeInput.setEnabled(true);
                    }
                }));
    }

    /**
     * The 4-character threshold matches the one in submitJoinCode: "abc" disables the button and
     * "abcd" enables it. The same padding is set again after each background change, because
     * setting a background can replace a view's padding with the drawable's padding.
     */
    private void updateSendButton(int length) {
        TextView sendCode = (TextView) findViewById(R.id.send_code);
        if (length >= 4) {
            sendCode.setBackgroundResource(R.drawable.bg_btn_share_books_code_sel);
            sendCode.setPadding(0, Utility2.dpToPx(asContext(), 8), 0, 0);
            sendCode.setEnabled(true);
        } else {
            sendCode.setBackgroundResource(R.drawable.bg_btn_share_books_code_nor);
            sendCode.setPadding(0, Utility2.dpToPx(asContext(), 8), 0, 0);
            sendCode.setEnabled(false);
        }
    }

    private void submitJoinCode() {
        EditText editText = (EditText) findViewById(R.id.edit_code);
        // Trimming happens before the length check, so "  ab " counts as 2 characters and is
        // refused, while " ab cd " becomes "ab cd" (5) and is sent.
        String code = editText.getText().toString().trim();
        if (!TextUtils.isEmpty(code) && code.length() >= 4) {
            Analytics.trackEvent(asContext(), "sb_anhao_zhimakaimen", "");
            showProgressDialog();
            String userId = JZApp.loadCurrentUser().getUserId();
            addDisposable(JZApp.getApiService().joinBook(userId, code)
                    .compose(JZApp.<ApiResponse<ShareBookData>>getSingleIoTransformer())
                    .subscribe(new Consumer<ApiResponse<ShareBookData>>() {
                        @Override
                        public void accept(ApiResponse<ShareBookData> response) throws Exception {
                            if (response.isSuccess()) {
                                ShareBookData data = response.getData();
                                if (data != null) {
                                    Analytics.trackEvent(asContext(), "sb_join_success", "共享记账-成功加入");
                                    saveSharedBooks(data);
                                } else
                                    showToastDebounced("");
                            } else {
                                logger.error("check code failed " + response.getCode());
                                showToastDebounced(response.getMessage());
                            }
                            // The progress dialog is dismissed on every response and error path;
                            // saveSharedBooks only starts its own save and does not wait here.
                            dismissProgressDialog();
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Exception {
                            logger.error("joinBooks failed->", throwable);
                            showToastDebounced("" + throwable.getMessage());
                            dismissProgressDialog();
                        }
                    }));
        } else
            showToastDebounced("暗号至少为4位哦");

    }

    /**
     * The book and non-empty member and friends-mark lists are required, and a toast is shown
     * otherwise. Charges may be null or empty and are passed through to the DAO as received.
     */
    private void saveSharedBooks(ShareBookData shareBooksData) {
        String user_id = JZApp.loadCurrentUser().getUserId();
        final ShareBooks shareBooks = shareBooksData.getShareBook();
        List<ShareBooksMember> shareBooksMemberList = shareBooksData.getShareMember();
        List<UserCharge> shareCharges = shareBooksData.getShareCharge();
        List<ShareBooksFriendsMark> shareFriendsMarkList = shareBooksData.getShareFriendsMark();
        if (shareBooks == null || shareBooksMemberList == null || shareBooksMemberList.size() == 0 || shareFriendsMarkList == null || shareFriendsMarkList.size() == 0) {
            showToastDebounced("");
            return;
        }
        addDisposable(DaoManager2.getInstance().getShareBooksDao().addShareBooks(this, user_id, shareBooks,
                shareBooksMemberList, shareCharges, shareFriendsMarkList)
                .compose(JZApp.<Integer>getSingleTransformer())
                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer integer) throws Exception {
                        // Only a positive count from the DAO posts the refresh event and closes
                        // the screen; 0 leaves the screen open with no message.
                        if (integer > 0) {
                            JZApp.getSettings().post(new TypeLabel(shareBooks.getBooksId(), 0));
                            finish();
                        }
                    }
                }));
    }

    /**
     * The window background set in onCreate takes the place of a skin background, and the toolbar
     * is not skinned.
     */
    @Override
    protected boolean usesSkinBackground() {
        return false;
    }

    @Override
    protected boolean isStatusBarDark() {
        return true;
    }

    @Override
    protected boolean hasSkinToolbar() {
        return false;
    }
}
