/*
 * Static screen that only inflates its layout, installs the toolbar as the action bar and sets its
 * title; it holds no state and handles no input.
 */
package com.lormevio.accounting.jz;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;

import com.lormevio.accounting.R;

/**
 * 数据导出的注意事项（从 DataExportActivity 打开），只有说明文字。
 */
public class NoticeActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notice);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        setTitle("注意事项");
    }
}
