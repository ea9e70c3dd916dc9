/*
 * Shows a title and an amount field with OK and cancel buttons. setMoney fills the field and OK
 * parses it. On success the value goes to the listener and the dialog closes. Invalid text shows a
 * toast and keeps the dialog open.
 */
package com.lormevio.accounting.dialog;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lormevio.accounting.R;

import java.math.BigDecimal;

/**
 * 修改金额的对话框：输入新金额，确定后回调（保留两位小数）。
 */
public class MoneyEditDialog extends Dialog implements View.OnClickListener {

    public interface OnMoneyConfirmListener {
        void onMoneyConfirm(double value);
    }

    private final TextView titleView;
    private final EditText moneyInput;
    private OnMoneyConfirmListener listener;

    public MoneyEditDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_money_edit);
        titleView = (TextView) findViewById(R.id.title);
        moneyInput = (EditText) findViewById(R.id.money_input);
        findViewById(R.id.ok).setOnClickListener(this);
        findViewById(R.id.cancel).setOnClickListener(this);
    }

    public void setTitleText(String title) {
        titleView.setText(title);
    }

    public void setMoney(double money) {
        // BigDecimal rounds half up to two places and toPlainString avoids exponent notation, so
        // 2.5 shows as "2.50".
        String text = new BigDecimal(money).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString();
        moneyInput.setText(text);
        // Places the cursor after the text so typing continues at the end.
        moneyInput.setSelection(text.length());
    }

    public void setOnMoneyConfirmListener(OnMoneyConfirmListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.cancel) {
            dismiss();
            return;
        }
        String text = moneyInput.getText().toString().trim();
        double value;
        try {
            // Empty input confirms 0. Otherwise the value is rounded half up to two places, so
            // "3.456" gives 3.46.
            value = TextUtils.isEmpty(text) ? 0 : new BigDecimal(text).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
        } catch (NumberFormatException e) {
            Toast.makeText(getContext(), "请输入正确的金额", Toast.LENGTH_SHORT).show();
            return;
        }
        if (listener != null) {
            listener.onMoneyConfirm(value);
        }
        dismiss();
    }
}
