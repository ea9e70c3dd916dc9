/*
 * Lets the user pick a repayment date or an installment date for a credit account and hands it
 * back to the caller. A caller builds the launch intent with createIntent and starts this screen
 * for a result. onCreate inflates the layout and calls setupDatePicker, which reads the extras
 * back, derives the bill day, pay day and selectable window for the given month, and passes them
 * to the CreditPayDatePicker. Picking a date returns its epoch milliseconds under
 * RESULT_REFUND_DATE with RESULT_OK and closes the screen.
 */
package com.lormevio.accounting.jz;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.CreditExtra;
import com.lormevio.accounting.ui.CreditPayDatePicker;

import java.util.Calendar;
import java.util.Date;

public class CreditSelDateActivity extends BaseActivity {
    public static final String PARAM_CREDIT_EXTRA = "PARAM_CREDIT_EXTRA";
    public static final String PARAM_MONTH = "PARAM_MONTH";
    public static final String PARAM_SEL_DATE = "PARAM_SEL_DATE";
    public static final String PARAM_IS_CREDIT_REFUND = "PARAM_IS_CREDIT_REFUND";
    public static final String RESULT_REFUND_DATE = "RESULT_REFUND_DATE";
    public static final String PARAM_FIRST_CHARGE_DATE = "PARAM_FIRST_CHARGE_DATE";

    /**
     * month, selDate and firstChargeDate are epoch milliseconds. setupDatePicker treats 0 in month
     * or firstChargeDate as invalid, and 0 in selDate as no preselection.
     */
    public static Intent createIntent(Context context, CreditExtra extra, long month,
                                      long selDate, boolean isCreditRefund, long firstChargeDate) {
        Intent intent = new Intent(context, CreditSelDateActivity.class);
        intent.putExtra(PARAM_CREDIT_EXTRA, extra);
        intent.putExtra(PARAM_MONTH, month);
        intent.putExtra(PARAM_SEL_DATE, selDate);
        intent.putExtra(PARAM_IS_CREDIT_REFUND, isCreditRefund);
        intent.putExtra(PARAM_FIRST_CHARGE_DATE, firstChargeDate);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_credit_refund_sel_date);
        setupDatePicker();
    }

    private void setupDatePicker() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The refund flag picks the title (select repayment day or select installment day) and
        // which of the two range-building branches below runs.
        boolean isCreditRefund = getIntent().getBooleanExtra(PARAM_IS_CREDIT_REFUND, false);
        setTitle(isCreditRefund ? "选择还款日" : "选择分期日");
        CreditPayDatePicker datePicker = (CreditPayDatePicker) findViewById(R.id.date_picker);
        Intent intent = getIntent();
        final CreditExtra extra = intent.getParcelableExtra(PARAM_CREDIT_EXTRA);
        long t = intent.getLongExtra(PARAM_MONTH, 0);
        long firstChargeDate = intent.getLongExtra(PARAM_FIRST_CHARGE_DATE, 0);
        // Without the account, month or first charge date the ranges below cannot be computed. The
        // screen shows a data-error toast and closes without setting a result, and the return
        // skips the rest of setup.
        if (extra == null || t == 0 || firstChargeDate == 0) {
            showToast("数据异常");
            finish();
            return;
        }

        Date date = new Date(t); // 当前账单月份
        Date firstChageDate = new Date(firstChargeDate);
        int iBillDay = extra.getBillDate(); // 账单日
        int iPayDay = extra.getPaymentDueDate(); // 还款日
        Calendar calendar = Calendar.getInstance();
        if (extra.getType() == 2) { // 类型2：还款日取账单日后第9天
            // Example: bill day 25 in a 30-day month gives the 25th, and adding 9 days gives the
            // 4th of the next month. iPayDay becomes 4, which is below the bill day, so the later
            // iBillDay <= iPayDay tests take the cross-month branch.
            calendar.setTime(date);
            calendar.set(Calendar.DATE, iBillDay);
            calendar.add(Calendar.DATE, 9);
            iPayDay = calendar.get(Calendar.DATE); // 此处为1-31
        }
        Calendar billMonthStart = Calendar.getInstance();
        Calendar billMonthEnd = Calendar.getInstance();
        Calendar flexibleDateStart = Calendar.getInstance();

        if (isCreditRefund) { // 还款
            if (extra.getType() == 0 || extra.getType() == 2) {
                // Bill day and pay day fall in the same month. Example with type 0, bill day 5,
                // pay day 20 and a March timestamp: bill day March 5, pay day March 20, window end
                // March 23, and window start one month back in February.
                if (iBillDay <= iPayDay) {
                    billMonthEnd.setTime(date);
                    billMonthStart.setTime(billMonthEnd.getTime());
                    billMonthStart.add(Calendar.MONTH, -1);
                    billMonthEnd.set(Calendar.DATE, iBillDay);
                    Date billDay = billMonthEnd.getTime();
                    billMonthEnd.set(Calendar.DATE, iPayDay);
                    Date payDay = billMonthEnd.getTime();
                    // Type 2 lets the window run to the last day of the pay-day month, while type
                    // 0 ends three days after the pay day. Calendar is lenient by default, so an
                    // end past month end rolls over: pay day 30 in April gives May 3.
                    if (extra.getType() == 2) {
                        billMonthEnd.set(Calendar.DATE, billMonthEnd.getActualMaximum(Calendar.DAY_OF_MONTH));
                    } else {
                        billMonthEnd.set(Calendar.DATE, iPayDay + 3);
                    }
                    Date endDay = billMonthEnd.getTime();
                    datePicker.setDateMsg(billMonthStart.getTime(), billMonthEnd.getTime(), billDay, payDay,
                            firstChageDate, endDay);
                } else {
                    // Pay day falls in the month after the bill day. Example: bill day 25, pay day
                    // 10, March timestamp gives bill day March 25 and pay day April 10. The window
                    // end is April 13 for type 0 or April 30 for type 2.
                    flexibleDateStart.setTime(date);
                    billMonthStart.setTime(flexibleDateStart.getTime());
                    billMonthStart.add(Calendar.MONTH, -1);
                    billMonthEnd.setTime(flexibleDateStart.getTime());
                    billMonthEnd.add(Calendar.MONTH, 1);
                    flexibleDateStart.set(Calendar.DATE, iBillDay);
                    Date billDay = flexibleDateStart.getTime();
                    billMonthEnd.set(Calendar.DATE, iPayDay);
                    Date payDay = billMonthEnd.getTime();
                    if (extra.getType() == 2) {
                        billMonthEnd.set(Calendar.DATE, billMonthEnd.getActualMaximum(Calendar.DAY_OF_MONTH));
                    } else {
                        billMonthEnd.set(Calendar.DATE, iPayDay + 3);
                    }
                    Date endDay = billMonthEnd.getTime();
                    datePicker.setDateMsg(billMonthStart.getTime(), billMonthEnd.getTime(), billDay,
                            payDay, firstChageDate, endDay);
                }
            } else {
                // Other types skip the same-month test. The window starts on the bill day of the
                // previous month, and the bill day, pay day and end three days after the pay day
                // are placed in the timestamp's month.
                billMonthStart.setTime(date);
                billMonthStart.add(Calendar.MONTH, -1);
                billMonthStart.set(Calendar.DATE, iBillDay);
                billMonthEnd.setTime(billMonthStart.getTime());
                billMonthEnd.add(Calendar.MONTH, 1);
                billMonthEnd.set(Calendar.DATE, iBillDay);
                Date billDay = billMonthEnd.getTime();
                billMonthEnd.set(Calendar.DATE, iPayDay);
                Date payDay = billMonthEnd.getTime();
                billMonthEnd.set(Calendar.DATE, iPayDay + 3);
                Date endDay = billMonthEnd.getTime();
                datePicker.setDateMsg(billMonthStart.getTime(), billMonthEnd.getTime(), billDay, payDay,
                        firstChageDate, endDay);
            }
        } else {
            if (extra.getType() == 0 || extra.getType() == 2) {
                if (iBillDay <= iPayDay) {
                    billMonthStart.setTime(date);
                    billMonthStart.set(Calendar.DATE, iBillDay);
                    Date billDay = billMonthStart.getTime();
                    billMonthStart.set(Calendar.DATE, iPayDay);
                    Date payDay = billMonthStart.getTime();

                    billMonthStart.setTime(billDay);
                    // Type 0 makes the first selectable day the day after the bill day, and type 2
                    // the bill day itself. With bill day 5 in March that is March 6 or March 5.
                    if (extra.getType() == 0) {
                        billMonthStart.add(Calendar.DATE, 1);
                    }
                    Date firstDay = billMonthStart.getTime();

                    datePicker.setDateMsg(billMonthStart.getTime(), null,
                            billDay, payDay, firstDay, payDay);
                } else {
                    billMonthStart.setTime(date);
                    billMonthStart.set(Calendar.DATE, iBillDay);
                    Date billDay = billMonthStart.getTime();
                    // Here the pay day lies in the next month, so billMonthEnd carries it and is
                    // passed as the end bound instead of null.
                    billMonthEnd.setTime(date);
                    billMonthEnd.add(Calendar.MONTH, 1);
                    billMonthEnd.set(Calendar.DATE, iPayDay);
                    Date payDay = billMonthEnd.getTime();
                    billMonthStart.setTime(billDay);
                    if (extra.getType() == 0) {
                        billMonthStart.add(Calendar.DATE, 1);
                    }
                    Date firstDay = billMonthStart.getTime();
                    datePicker.setDateMsg(billMonthStart.getTime(), billMonthEnd.getTime(),
                            billDay, payDay, firstDay, payDay);
                }
            } else {
                // After these steps billMonthStart holds the pay day, so the first argument is the
                // pay day while the bill day is passed as the first selectable day.
                billMonthStart.setTime(date);
                billMonthStart.set(Calendar.DATE, iBillDay);
                Date billDay = billMonthStart.getTime();
                billMonthStart.set(Calendar.DATE, iPayDay);
                Date payDay = billMonthStart.getTime();
                datePicker.setDateMsg(billMonthStart.getTime(), null, billDay, payDay, billDay, payDay);
            }
        }
        if (intent.getLongExtra(PARAM_SEL_DATE, 0) != 0) {
            datePicker.setSelDate(new Date(intent.getLongExtra(PARAM_SEL_DATE, 0)));
        }
        // Only this listener sets a result. The early exit above and a back press leave the caller
        // with the default cancelled result.
        datePicker.setOnDatePickerListener(new CreditPayDatePicker.DatePickListener() {
            @Override
            public void onDateSelected(Date selectDate) {
                Intent intent = new Intent();
                intent.putExtra(RESULT_REFUND_DATE, selectDate.getTime());
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }
}
