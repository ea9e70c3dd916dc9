/*
 * Feedback form that checks content and contact locally, then submits them with the problem label,
 * contact type and device details through submitProposal. A progress dialog covers the request and
 * is dismissed on both outcomes. The screen closes only when the server reports success.
 */
package com.lormevio.accounting.jz;

import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.lormevio.accounting.R;
import com.lormevio.accounting.data.ApiResponse;
import com.lormevio.accounting.util.Analytics;
import com.lormevio.accounting.util.Utility2;

import io.reactivex.functions.Consumer;

/**
 * 意见反馈：问题类型、内容和联系方式（手机号/QQ/邮箱），提交到 productProposal 接口。
 */
public class SuggestActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Applies to the trimmed text, counted by String.length, so 500 characters pass and 501 are
     * rejected.
     */
    private static final int MAX_CONTENT_LENGTH = 500;

    private EditText contentEdit;
    private EditText contactEdit;
    private RadioGroup labelGroup;
    private RadioGroup contactTypeGroup;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_suggest);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        setTitle("意见反馈");
        contentEdit = (EditText) findViewById(R.id.suggest_content);
        contactEdit = (EditText) findViewById(R.id.suggest_contact);
        labelGroup = (RadioGroup) findViewById(R.id.suggest_label);
        contactTypeGroup = (RadioGroup) findViewById(R.id.suggest_contact_type);
        findViewById(R.id.btn_submit).setOnClickListener(this);
        // Pre-fills the contact field with the user's bound phone, if there is one; the user can
        // still edit it.
        String mobile = JZApp.loadCurrentUser().getMobileNo();
        if (!TextUtils.isEmpty(mobile)) {
            contactEdit.setText(mobile);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_submit) {
            submit();
        }
    }

    private void submit() {
        // Trimmed first, so input made only of whitespace counts as empty.
        String content = contentEdit.getText().toString().trim();
        if (TextUtils.isEmpty(content)) {
            showToastDebounced("请输入您的意见或建议");
            return;
        }
        if (content.length() > MAX_CONTENT_LENGTH) {
            showToastDebounced("内容不能超过" + MAX_CONTENT_LENGTH + "字");
            return;
        }
        String contact = contactEdit.getText().toString().trim();
        // The type is read before the empty check. Only type "1" (phone) gets a format check; QQ
        // and email values are sent as typed.
        String contactType = contactType();
        if (TextUtils.isEmpty(contact)) {
            showToastDebounced("请留下您的联系方式，方便我们回复您");
            return;
        }
        if ("1".equals(contactType) && !Utility2.isPhoneNumber(contact)) {
            showToastDebounced("手机号格式不正确");
            return;
        }
        // Checked before showProgressDialog, so a failed network check never leaves a progress
        // dialog showing.
        if (!checkNetwork()) {
            return;
        }
        showProgressDialog();
        // For example, an Android release string "9" gives "Android_9".
        String phoneOs = "Android_" + Build.VERSION.RELEASE;
        addDisposable(JZApp.getApiService().submitProposal(JZApp.getCurrentUserId(), contactType, contact,
                content, 1, Build.MODEL, "2.8.2", phoneOs, label())
                .compose(JZApp.<ApiResponse>getSingleIoTransformer())
                .subscribe(new Consumer<ApiResponse>() {
                    @Override
                    public void accept(ApiResponse response) throws Exception {
                        // Dismissed first in both callbacks, so the dialog never outlives the
                        // request.
                        dismissProgressDialog();
                        if (response.isSuccess()) {
                            Analytics.trackEvent(asContext(), "suggest_submit", "意见反馈-提交");
                            showToastDebounced("提交成功，感谢您的反馈！");
                            finish();
                        } else {
                            // Shows the server's description when it has one, otherwise the app's
                            // generic error string.
                            showToastDebounced(TextUtils.isEmpty(response.getDesc())
                                    ? getString(R.string.friendly_error_toast) : response.getDesc());
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        dismissProgressDialog();
                        showToastDebounced("网络异常, 请稍后重试!");
                        logger.d("submitProposal failed", throwable);
                    }
                }));
    }

    /**
     * 联系方式类型：1 手机号，2 QQ，3 邮箱
     */
    private String contactType() {
        // When nothing is checked, getCheckedRadioButtonId returns -1 and the code falls through
        // to "1", so phone is the default.
        int id = contactTypeGroup.getCheckedRadioButtonId();
        if (id == R.id.contact_qq) {
            return "2";
        } else if (id == R.id.contact_email) {
            return "3";
        }
        return "1";
    }

    private String label() {
        // Any id other than the bug and sync buttons, including nothing checked, gives "产品建议".
        int id = labelGroup.getCheckedRadioButtonId();
        if (id == R.id.label_bug) {
            return "功能异常";
        } else if (id == R.id.label_sync) {
            return "数据同步";
        }
        return "产品建议";
    }
}
