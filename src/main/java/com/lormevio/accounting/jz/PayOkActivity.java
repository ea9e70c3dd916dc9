/*
 * Thank-you screen whose only output is its activity result. RESULT_CANCELED is set up front, so
 * the back button and system back both report cancel. Only the show-awards button switches the
 * result to RESULT_OK before finishing.
 */
package com.lormevio.accounting.jz;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.lormevio.accounting.R;

/**
 * 打赏成功。"查看打赏记录" 以 RESULT_OK 返回，SupportUsActivity 随后展开打赏列表；
 * 直接返回则不展开。
 */
public class PayOkActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay_ok);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        setTitle("打赏成功");
        setResult(RESULT_CANCELED);
        findViewById(R.id.btn_show_awards).setOnClickListener(this);
        findViewById(R.id.btn_back).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_show_awards:
                // The result is set before finish so the caller receives it.
                setResult(RESULT_OK);
                finish();
                break;
            case R.id.btn_back:
                finish();
                break;
        }
    }
}
