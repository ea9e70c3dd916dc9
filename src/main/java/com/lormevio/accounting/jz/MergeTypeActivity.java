/*
 * Offers three merge options, each opening its own screen: book_merge opens MigrateBookActivity,
 * account_merge opens AccountMergeActivity and user_merge opens DataMergeActivity.
 */
package com.lormevio.accounting.jz;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.lormevio.accounting.R;

/**
 * 合并类型页面
 */
public class MergeTypeActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_merge_type);
        initViews();
    }

    private void initViews() {
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        findViewById(R.id.user_merge).setOnClickListener(this);
        findViewById(R.id.book_merge).setOnClickListener(this);
        findViewById(R.id.account_merge).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        // Each option starts its screen on top of this one without finishing it, so back returns
        // to this menu.
        switch (v.getId()) {
            case R.id.book_merge:
                intent = new Intent(this, MigrateBookActivity.class);
                startActivity(intent);
                break;
            case R.id.account_merge:
                intent = new Intent(this, AccountMergeActivity.class);
                startActivity(intent);
                break;
            case R.id.user_merge:
                intent = new Intent(this, DataMergeActivity.class);
                startActivity(intent);
                break;
        }
    }
}
