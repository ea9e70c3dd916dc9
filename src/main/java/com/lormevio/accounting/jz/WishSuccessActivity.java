/*
 * Shows a screen on a transparent window background saying that the wish's target amount has been
 * reached. The ok button closes it through the base back-press handling, and both skin hooks
 * return false, so neither a skin background nor a skin toolbar is requested.
 */
package com.lormevio.accounting.jz;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.lormevio.accounting.R;

public class WishSuccessActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wish_success);
        getWindow().getDecorView().setBackgroundColor(android.graphics.Color.TRANSPARENT);
        ((TextView) findViewById(R.id.text)).setText("心愿目标金额已达成～");
        findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WishSuccessActivity.super.onBackPressed();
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
}
