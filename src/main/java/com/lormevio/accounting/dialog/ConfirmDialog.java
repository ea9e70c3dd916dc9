/*
 * Builder preset with the title "提示" and cancelable, and the caller adds message and buttons.
 */
package com.lormevio.accounting.dialog;

import android.content.Context;
import android.support.v7.app.AlertDialog;

/**
 * 确认对话框：标题“提示”，由调用方设置内容和按钮。
 */
public class ConfirmDialog extends AlertDialog.Builder {

    public ConfirmDialog(Context context) {
        super(context);
        setTitle("提示");
        setCancelable(true);
    }
}
