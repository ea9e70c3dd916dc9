/*
 * Lists loan-out or debt records held by BaseListAdapter; recordType, fixed at construction,
 * chooses the wording for the name and the second date. Each row shows the party, amount, dates,
 * memo and settled status, and a tap opens the ended-detail screen for settled records or the
 * detail screen otherwise.
 */
package com.lormevio.accounting.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.LoanOwed;
import com.lormevio.accounting.jz.LoanOwedDetailActivity;
import com.lormevio.accounting.jz.LoanOwedEndDetailActivity;
import com.lormevio.accounting.util.Utility2;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * 借出款/欠款记录列表，点击进入详情
 */
public class LoanOwedAdapter extends BaseListAdapter<LoanOwed> {

    /** 0 借出款，1 欠款 */
    private final int recordType;
    /**
     * Used for both the loan date and the collection or repayment date.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

    public LoanOwedAdapter(Context context, int recordType) {
        super(context);
        this.recordType = recordType;
    }

    public int getRecordType() {
        return recordType;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = getInflater().inflate(R.layout.item_loan_owed, parent, false);
        }
        // The record is captured as final because the click listener below reads it.
        final LoanOwed loanOwed = getItems().get(position);
        String who = loanOwed.getLenderOrBorrower();
        ((TextView) ViewFinder.findViewCached(convertView, R.id.loan_name))
                .setText(recordType == 0 ? "被" + who + "借" : "欠" + who);
        ((TextView) ViewFinder.findViewCached(convertView, R.id.loan_money))
                .setText(Utility2.formatMoney(loanOwed.getLoanOwedMoney(), false, true));
        // Holds up to two dates; when both are null the field is set to empty text.
        StringBuilder date = new StringBuilder();
        if (loanOwed.getLoanOwedDate() != null) {
            date.append(dateFormat.format(loanOwed.getLoanOwedDate()));
        }
        if (loanOwed.getRecoverOrRePayDate() != null) {
            // The second date is labelled as a collection date for type 0 and as a repayment date
            // otherwise.
            date.append(recordType == 0 ? "  收款日 " : "  还款日 ").append(dateFormat.format(loanOwed.getRecoverOrRePayDate()));
        }
        ((TextView) ViewFinder.findViewCached(convertView, R.id.loan_date)).setText(date);
        TextView memo = ViewFinder.findViewCached(convertView, R.id.loan_memo);
        memo.setText(loanOwed.getMemo());
        // An empty memo collapses its line, which also hides text left from a recycled row.
        memo.setVisibility(TextUtils.isEmpty(loanOwed.getMemo()) ? View.GONE : View.VISIBLE);
        ((TextView) ViewFinder.findViewCached(convertView, R.id.loan_status))
                .setText(loanOwed.getIsEnd() == 1 ? "已结清" : "未结清");
        // A new listener is set on each bind so that a reused view opens the record it currently
        // shows.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 已结清的记录进入结清详情，未结清的进入详情（详情页对已结清的记录会直接关闭）
                getContext().startActivity(loanOwed.getIsEnd() == 1
                        ? LoanOwedEndDetailActivity.createIntent(getContext(), loanOwed.getLoanId(), loanOwed.getType())
                        : LoanOwedDetailActivity.createIntent(getContext(), loanOwed.getLoanId(), loanOwed.getType()));
            }
        });
        return convertView;
    }
}
