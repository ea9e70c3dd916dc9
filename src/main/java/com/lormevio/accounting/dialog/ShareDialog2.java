/*
 * Bottom sheet with show-money, hide-money and close buttons. Every click dismisses the sheet, and
 * only the two share buttons pass their view id on to the listener.
 */
package com.lormevio.accounting.dialog;

import android.content.Context;
import android.view.View;

import com.lormevio.accounting.R;

/**
 * 报表分享：选择显示金额或隐藏金额后分享，回调所点按钮的 id。
 */
public class ShareDialog2 extends BaseBottomSheetDialog implements View.OnClickListener {

    public interface OnShareClickListener {
        void onClick(int res);
    }

    private final OnShareClickListener listener;

    public ShareDialog2(Context context, OnShareClickListener listener) {
        super(context);
        this.listener = listener;
        setContentView(R.layout.dialog_share_money);
        findViewById(R.id.btn_show_money).setOnClickListener(this);
        findViewById(R.id.btn_hide_money).setOnClickListener(this);
        findViewById(R.id.close).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The sheet is dismissed before the callback, so the listener can open another screen
        // without this sheet still showing. A null listener or the close button only dismisses.
        dismiss();
        if (v.getId() != R.id.close && listener != null) {
            listener.onClick(v.getId());
        }
    }
}
