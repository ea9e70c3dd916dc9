/*
 * Plain dialog telling the user an item went to the recycle bin. It picks its message from the
 * type passed in and closes when OK is tapped.
 */
package com.lormevio.accounting.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.lormevio.accounting.R;

public class RecycleBinTipDialog extends Dialog {

    public static final int TYPE_FUND_ACCOUNT = 0;
    public static final int TYPE_FUND_ACCOUNT_ALT = 1;

    public RecycleBinTipDialog(@android.support.annotation.NonNull Context context, int type) {
        super(context, R.style.dialog2);
        setContentView(R.layout.view_tip_to_recycle_bin);
        ((TextView) findViewById(R.id.tip_title)).setText(getTipText(type));
        findViewById(R.id.tip_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    /**
     * Both fund-account types resolve to the same fund-account string; any other value, e.g. 2,
     * falls through to the generic text.
     */
    private String getTipText(int type) {
        String text;
        switch (type) {
            case TYPE_FUND_ACCOUNT:
                text = getContext().getString(R.string.tip_to_recycle_bin_fundAccount);
                break;
            case TYPE_FUND_ACCOUNT_ALT:
                text = getContext().getString(R.string.tip_to_recycle_bin_fundAccount);
                break;
            default:
                text = getContext().getString(R.string.tip_to_recycle_bin_other);
        }
        return text;
    }
}
