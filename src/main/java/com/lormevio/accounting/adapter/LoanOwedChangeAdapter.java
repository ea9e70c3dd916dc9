/*
 * Renders each change record of one loan or debt as a list row: a label chosen from the charge's
 * bill id and the current type, the date, an optional memo and the formatted amount. setType picks
 * which label table applies and redraws every row. Until setType is called, type stays 0 and the
 * lending table is used.
 */
package com.lormevio.accounting.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.util.Utility2;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * 借出款/欠款详情页的变更记录：追加、收款/还款、利息等流水
 */
public class LoanOwedChangeAdapter extends BaseListAdapter<UserCharge> {

    /** 0 借出款，1 欠款 */
    private int type;
    /**
     * One formatter per adapter, built with the device locale at construction. It is only used
     * from getView, so it is not shared across threads.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

    public LoanOwedChangeAdapter(Context context) {
        super(context);
    }

    public void setType(int type) {
        this.type = type;
        notifyDataSetChanged();
    }

    /**
     * The same bill id means different things per type: with type 0, "7" is an extra loan and "8"
     * a collection, while with any other type "8" is extra debt and "7" a repayment. Ids neither
     * switch matches fall through: "9" and "10" give the balance-change label in both modes, and
     * anything else gives the generic label. For example, type 1 with id "5" ends in "变更".
     */
    private String labelOf(String billId) {
        if (billId == null) {
            return "变更";
        }
        // Any type other than 0, not just 1, takes the debt table.
        if (type == 0) {
            switch (billId) {
                case "3":
                    return "借出";
                case "7":
                    return "追加借出";
                case "8":
                    return "收款";
                case "5":
                    return "利息收入";
            }
        } else {
            switch (billId) {
                case "4":
                    return "欠款";
                case "8":
                    return "追加欠款";
                case "7":
                    return "还款";
                case "6":
                    return "利息支出";
            }
        }
        return "9".equals(billId) || "10".equals(billId) ? "余额变更" : "变更";
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = getInflater().inflate(R.layout.item_loan_owed, parent, false);
        }
        // Every field is set on each call because convertView may be a recycled row that still
        // shows another charge.
        UserCharge charge = getItems().get(position);
        ((TextView) ViewFinder.findViewCached(convertView, R.id.loan_name)).setText(labelOf(charge.getBillId()));
        ((TextView) ViewFinder.findViewCached(convertView, R.id.loan_date))
                .setText(charge.getDate() == null ? "" : dateFormat.format(charge.getDate()));
        TextView memo = ViewFinder.findViewCached(convertView, R.id.loan_memo);
        memo.setText(charge.getMemo());
        // The memo is hidden when it is null or empty and made visible again otherwise, so a
        // recycled row never keeps the previous row's visibility.
        memo.setVisibility(TextUtils.isEmpty(charge.getMemo()) ? View.GONE : View.VISIBLE);
        ((TextView) ViewFinder.findViewCached(convertView, R.id.loan_money))
                .setText(Utility2.formatMoney(charge.getMoney(), false, true));
        ((TextView) ViewFinder.findViewCached(convertView, R.id.loan_status)).setText("");
        return convertView;
    }
}
