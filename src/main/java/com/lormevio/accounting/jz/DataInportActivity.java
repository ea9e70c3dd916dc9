/*
 * Explains how to import data through the website on a computer, and copies the site link to the
 * clipboard when its line is tapped. A caller can supply an Intent that is started when the user
 * leaves with back. The four overrides return fixed values that switch off the skin background,
 * the skin toolbar and swipe-back and ask for a dark status bar.
 */
package com.lormevio.accounting.jz;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.dialog.CommonAlertDialog;

public class DataInportActivity extends BaseActivity {

    public static String JUMP_INTENT_KEY = "jumpintent";

    /**
     * jumpIntent may be null, and then back only closes this screen.
     */
    public static Intent createIntent(Context context, Intent jumpIntent) {
        Intent intent = new Intent(context, DataInportActivity.class);
        intent.putExtra(JUMP_INTENT_KEY, jumpIntent);
        return intent;
    }

    public static Intent getStartIntent(Context context, Intent jumpIntent) {
        return createIntent(context, jumpIntent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_data_inport);
        initViews();
    }

    private void initViews() {
        Toolbar toolBar = findViewById(R.id.toolbar);
        setSupportActionBar(toolBar);
        TextView copyBtn = findViewById(R.id.copy_address);
        SpannableString ss = new SpannableString("在示例账本手机客户端2.8.0以上版本登录后，\n电脑登录示例账本官网\n（http://ledger.example 一键复制）");
        // The underline spans from length-6 up to, but not including, length-1: the space and the
        // four copy-prompt characters before the closing parenthesis.
        ss.setSpan(new UnderlineSpan(), "在示例账本手机客户端2.8.0以上版本登录后，\n电脑登录示例账本官网\n（http://ledger.example 一键复制）".length() - 6, "在示例账本手机客户端2.8.0以上版本登录后，\n电脑登录示例账本官网\n（http://ledger.example 一键复制）".length() - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        copyBtn.setText(ss);
        copyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                // Copies only the site link as plain text, then confirms with a dialog.
                cm.setPrimaryClip(ClipData.newPlainText("示例账本官网", "http://ledger.example"));
                new CommonAlertDialog(DataInportActivity.this)
                        .setMessage("复制成功，您可粘贴发送至QQ或微信，然后在电脑上打开链接即可。")
                        .setPositiveButton("知道了", null).show();
            }
        });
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
    protected boolean isSwipeBackEnabled() {
        return false;
    }


    @Override
    public void onBackPressed() {
        // The jump Intent starts before super.onBackPressed closes this screen, so back leads to
        // the caller's chosen screen.
        Intent jump = getIntent().getParcelableExtra(JUMP_INTENT_KEY);
        if (jump != null)
            startActivity(jump);
        super.onBackPressed();
    }
}
