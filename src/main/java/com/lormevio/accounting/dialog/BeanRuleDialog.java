/*
 * Shows the rules text in a titleless dialog that closes on the OK button or on a touch outside.
 */
package com.lormevio.accounting.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.Window;

import com.lormevio.accounting.R;

/**
 * 金豆规则说明。
 */
public class BeanRuleDialog extends Dialog {

    public BeanRuleDialog(Activity activity) {
        super(activity);
        // Must be called before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_bean_rule);
        setCanceledOnTouchOutside(true);
        findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}
