/*
 * Shows a settled loan or debt record read-only and lets the user delete it. onCreate reads the id
 * and type extras, titles the screen from the type and asks the loan DAO for the record. When the
 * record arrives, the header views are bound and its charges are fetched into ChargeAdapter. The
 * loaded loanOwed is shared by chargeLabel, isLoan and the delete path, so they only make sense
 * after that first query succeeds. Deleting asks for confirmation, removes the record, posts a
 * ResultCode on the settings bus, schedules a sync and closes the screen.
 */
package com.lormevio.accounting.jz;

import io.reactivex.functions.Consumer;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.LoanOwed;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.dialog.CommonAlertDialog;
import com.lormevio.accounting.model.ResultCode;
import com.lormevio.accounting.service.DaoManager2;
import com.lormevio.accounting.util.OptionalValue;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Read-only detail of a settled loan or debt: person, dates, memo and every charge it produced.
 * The record can still be deleted here.
 */
public class LoanOwedEndDetailActivity extends BaseActivity {

    /**
     * createIntent writes both extras. The type extra only picks the title; the charge labels
     * later follow the loaded record's own type.
     */
    public static final String EXTRA_LOAN_OWED_ID = "PARAM_LOAN_OWED_ID";
    public static final String EXTRA_LOAN_OWED_TYPE = "PARAM_LOAN_OWED_TYPE";

    /**
     * Null until getLoanOwedById delivers a record. confirmDelete checks for null, but isLoan and
     * chargeLabel assume it is set.
     */
    private LoanOwed loanOwed;
    private ChargeAdapter chargeAdapter;
    /**
     * Always two decimals: 1234.5 shows as 1234.50 and 3 as 3.00.
     */
    private final DecimalFormat moneyFormat = new DecimalFormat("0.00");
    /**
     * Day-only pattern shared by the header and every list row; the time of day is dropped.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);

    public static Intent createIntent(Context context, String loanOwedId, int type) {
        Intent intent = new Intent(context, LoanOwedEndDetailActivity.class);
        intent.putExtra(EXTRA_LOAN_OWED_ID, loanOwedId);
        intent.putExtra(EXTRA_LOAN_OWED_TYPE, type);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loan_owed_end_detail);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        // If the type extra is missing it defaults to 0, so the screen is titled as a loan.
        boolean loan = getIntent().getIntExtra(EXTRA_LOAN_OWED_TYPE, 0) == 0;
        setTitle(loan ? "借出款详情" : "欠款详情");
        chargeAdapter = new ChargeAdapter(this);
        ((ListView) findViewById(R.id.change_list)).setAdapter(chargeAdapter);
        findViewById(R.id.delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmDelete();
            }
        });
        String loanId = getIntent().getStringExtra(EXTRA_LOAN_OWED_ID);
        // An absent record is treated like corrupt data: a toast is shown and the screen closes,
        // so views are never bound with null fields.
        addDisposable(DaoManager2.getInstance().getLoanOwedDao().getLoanOwedById(this, loanId)
                .compose(JZApp.<OptionalValue<LoanOwed>>getSingleTransformer())
                .subscribe(new Consumer<OptionalValue<LoanOwed>>() {
                    @Override
                    public void accept(OptionalValue<LoanOwed> result) {
                        loanOwed = result.isPresent() ? result.get() : null;
                        if (loanOwed == null) {
                            showToastDebounced("数据异常");
                            finish();
                        } else {
                            bindLoanOwed();
                            // Charges load only after the record is known, because
                            // getLoanOwedCharges takes the LoanOwed itself.
                            loadCharges();
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        logger.error("getLoanOwedById failed ->", throwable);
                        // On a query error the screen closes after logging, without a toast.
                        finish();
                    }
                }));
    }

    /**
     * Precondition: loanOwed must be loaded, otherwise this throws. Type 0 means a loan; any other
     * value is treated as a debt.
     */
    private boolean isLoan() {
        return loanOwed.getType() == 0;
    }

    private void bindLoanOwed() {
        ((TextView) findViewById(R.id.loan_owed_person)).setText(loanOwed.getLenderOrBorrower());
        ((TextView) findViewById(R.id.date_start)).setText(dateFormat.format(loanOwed.getLoanOwedDate()));
        ((TextView) findViewById(R.id.date_end)).setText(loanOwed.getEndDate() == null ? "" : dateFormat.format(loanOwed.getEndDate()));
        ((TextView) findViewById(R.id.loan_owed_money)).setText(moneyFormat.format(loanOwed.getLoanOwedMoney()));
        ((TextView) findViewById(R.id.status)).setText("已结清");
        TextView memo = (TextView) findViewById(R.id.memo);
        // The memo row is hidden when the memo is null or empty. The text is still assigned, so
        // the row is correct if it is shown later.
        findViewById(R.id.ll_memo).setVisibility(TextUtils.isEmpty(loanOwed.getMemo()) ? View.GONE : View.VISIBLE);
        memo.setText(loanOwed.getMemo());
    }

    private void loadCharges() {
        addDisposable(DaoManager2.getInstance().getLoanOwedDao()
                .getLoanOwedCharges(this, JZApp.loadCurrentUser(), loanOwed)
                .compose(JZApp.<List<UserCharge>>getSingleTransformer())
                .subscribe(new Consumer<List<UserCharge>>() {
                    @Override
                    public void accept(List<UserCharge> charges) {
                        // On failure only a log line is written, and the list stays empty.
                        chargeAdapter.setItems(charges);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        logger.error("getLoanOwedCharges failed ->", throwable);
                    }
                }));
    }

    /**
     * Bill ids 3/4 open a loan/debt or settle it, 7/8 add to or pay it back, 5/6 are interest
     * income/expense. On the loan's own fund a loan opens with 3 and settles with 4, a debt the
     * other way round.
     */
    private String chargeLabel(UserCharge charge) {
        // Worked case for a loan (isLoan true): bill 3 gives true != true, which is false, so it
        // is labelled 借出; bill 4 gives false != true, so 借出款结清. For a debt, bill 4 is the opening
        // 借入 and bill 3 is the settlement 欠款结清.
        String billId = charge.getBillId();
        if ("3".equals(billId) || "4".equals(billId)) {
            if ("3".equals(billId) != isLoan()) {
                return isLoan() ? "借出款结清" : "欠款结清";
            }
            return isLoan() ? "借出" : "借入";
        } else if ("5".equals(billId)) {
            return "利息收入";
        } else if ("6".equals(billId)) {
            return "利息支出";
        } else if ("7".equals(billId)) {
            return isLoan() ? "追加借出" : "还款";
        } else if ("8".equals(billId)) {
            return isLoan() ? "收款" : "追加欠款";
        }
        // Any other bill id, including null, falls back to a generic balance-change label.
        return "余额变更";
    }

    private void confirmDelete() {
        // The delete button is wired before the record loads, so a tap during loading does
        // nothing.
        if (loanOwed == null) {
            return;
        }
        new CommonAlertDialog(this)
                .setMessage("删除后该记录及其流水将一并删除，确定删除吗?")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        deleteLoanOwed();
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
    }

    private void deleteLoanOwed() {
        addDisposable(DaoManager2.getInstance().getLoanOwedDao().deleteLoanOwed(this, loanOwed)
                .compose(JZApp.<Integer>getSingleTransformer())
                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer count) {
                        // A count of zero means nothing was removed. The screen stays open so the
                        // user can try again.
                        if (count > 0) {
                            showToastDebounced("删除成功");
                            // The event carries the deleted record's loan id to listeners on the
                            // settings bus. Sync is scheduled before finish so the change is
                            // queued even though the screen goes away.
                            JZApp.getSettings().post(new ResultCode(2, loanOwed.getLoanId()));
                            JZApp.scheduleSync();
                            finish();
                        } else {
                            showToastDebounced("删除失败");
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        logger.error("deleteLoanOwed failed ->", throwable);
                        showToastDebounced("删除失败");
                    }
                }));
    }

    /**
     * Keeps its own copy of the charges. Recycled rows are rebound field by field in getView, so
     * every view in a row must be set there.
     */
    private class ChargeAdapter extends BaseAdapter {
        private final LayoutInflater inflater;
        private final List<UserCharge> items = new ArrayList<>();

        ChargeAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        /**
         * A null list clears the rows instead of throwing.
         */
        void setItems(List<UserCharge> charges) {
            items.clear();
            if (charges != null) {
                items.addAll(charges);
            }
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public UserCharge getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position serves as the id, so ids are not stable across reloads.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView != null ? convertView
                    : inflater.inflate(R.layout.list_loan_owed_end_charge, parent, false);
            UserCharge charge = getItem(position);
            ((TextView) v.findViewById(R.id.charge_date)).setText(dateFormat.format(charge.getDate()));
            ((TextView) v.findViewById(R.id.charge_name)).setText(chargeLabel(charge));
            ((TextView) v.findViewById(R.id.charge_money)).setText(moneyFormat.format(charge.getMoney()));
            return v;
        }
    }
}
