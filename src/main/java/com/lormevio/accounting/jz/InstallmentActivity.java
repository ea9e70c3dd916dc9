/*
 * Lets the user create, edit or delete a credit-card instalment plan for one bill month. Launched
 * with an account id, it starts a new plan: it loads the card's bill-day data, derives a default
 * bill month, and sets 3 instalments and today as the apply date. Launched with a non-empty charge
 * id, it loads the stored plan and fills the form. Three text watchers keep the count, amount and
 * rate inputs in range and refresh a preview of the per-period principal, fee and monthly entry,
 * while loadMonthDebt shows the bill period's debt. save validates the form and the dates, checks
 * the period debt asynchronously, then adds or modifies through the repayment DAO, broadcasts the
 * refreshed account and closes.
 */
package com.lormevio.accounting.jz;

import com.lormevio.accounting.data.MonthTotalData;

import io.reactivex.Single;
import io.reactivex.functions.BiFunction;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.Pair;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.ViewFinder;
import com.lormevio.accounting.dialog.CommonAlertDialog;
import com.lormevio.accounting.dialog.DatePickerDialog;
import com.lormevio.accounting.dialog.MonthPickerDialog;
import com.lormevio.accounting.db.CreditExtra;
import com.lormevio.accounting.db.CreditRepayment;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.exception.DataNotFoundException;
import com.lormevio.accounting.model.FundAccountSelection;
import com.lormevio.accounting.service.CreditRepaymentDao;
import com.lormevio.accounting.service.DaoManager2;
import com.lormevio.accounting.service.StatisticsDao;
import com.lormevio.accounting.ui.ClearEditText;
import com.lormevio.accounting.util.OptionalValue;
import com.lormevio.accounting.util.Utility2;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

/**
 * The activity is both the click handler for the form rows and the listener for its own date and
 * month pickers, so picked values flow back through onDateSet and onPicked, which write them into
 * repayment.
 */
public class InstallmentActivity extends BaseActivity implements View.OnClickListener, DatePickerDialog.OnDateSetListener, MonthPickerDialog.OnMonthPickListener {

    /**
     * Intent extra keys shared by createIntent and onCreate; a non-empty charge id extra switches
     * the screen into edit mode.
     */
    private static final String PARAM_ACCOUNT_ID_KEY = "PARAM_ACCOUNT_ID";
    private static final String PARAM_CHARGE_ID_KEY = "PARAM_CHARGE_ID";

    /**
     * Both pickers are created lazily on first use and then reused, so they keep their last
     * selected value between openings.
     */
    private DatePickerDialog datePicker;
    private MonthPickerDialog monthPicker;
    private View containerView;
    private EditText timesEdit;
    private ClearEditText moneyEdit;
    private EditText rateEdit;
    /**
     * The plan being built or edited. In create mode it exists from the start of onCreate; in edit
     * mode it stays null until the stored plan loads. Every input handler writes into it.
     */
    private CreditRepayment repayment;
    /**
     * True when a non-empty charge id was passed. It shows the delete button, keeps
     * setInstalmentCount from writing to the model, and makes save modify instead of add.
     */
    private boolean editing;
    /**
     * Snapshot of the loaded plan's amount, count and rate, taken before the user can edit. save
     * compares against it to skip the confirmation when none of them changed. Only set in edit
     * mode.
     */
    private CreditRepayment originalRepayment;

    /**
     * accountId is read only in create mode and chargeId only decides edit mode, so one of them
     * may be null.
     */
    public static Intent createIntent(Context context, String accountId, String chargeId) {
        Intent intent = new Intent(context, InstallmentActivity.class);
        intent.putExtra(PARAM_ACCOUNT_ID_KEY, accountId);
        intent.putExtra(PARAM_CHARGE_ID_KEY, chargeId);
        return intent;
    }

    /**
     * From a month of the credit account's installment list: a new installment of the account,
     * or the installment charge chargeId when given (the month only tells which row was picked).
     */
    public static Intent newIntent(Context context, MonthTotalData month, FundAccount account, String chargeId) {
        return createIntent(context, account == null ? null : account.getFundId(), chargeId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_installment);
        // An empty charge id and an absent one both count as create mode.
        editing = !TextUtils.isEmpty(getIntent().getStringExtra(PARAM_CHARGE_ID_KEY));
        // Views and watchers must exist before the defaults below, because setInstalmentCount and
        // setDefaultApplyDate write into the views.
        initViews();
        if (!editing) {
            // A fresh random id keeps the new plan apart from stored ones.
            repayment = new CreditRepayment(UUID.randomUUID().toString());
            repayment.setUser(JZApp.getCurrentUser());
            repayment.setOperatorType(0);
            // Asynchronous: the bill month and the debt text appear only once the card data
            // arrives. Until then repayment has no credit extra, and save stops with a toast.
            loadCreditExtra(getIntent().getStringExtra(PARAM_ACCOUNT_ID_KEY));
            // The default count and today's apply date go through the same paths as user input, so
            // the labels and the preview are filled the same way.
            setInstalmentCount(3);
            setDefaultApplyDate();
        } else {
            // Nothing is shown until the stored repayment arrives. If it is absent, a toast
            // appears and the screen closes.
            addSubscription(DaoManager2.getInstance().getRepaymentDao()
                    .getCreditRepaymentByChargeId(this, getIntent().getStringExtra(PARAM_CHARGE_ID_KEY))
                    .compose(JZApp.workerScheduler())
                    .subscribe(new Consumer<OptionalValue<CreditRepayment>>() {
                        @Override
                        public void accept(OptionalValue<CreditRepayment> result) {
                            // Both an absent result and an error show the toast and close the
                            // screen.
                            if (!result.isPresent()) {
                                showToastDebounced("读取失败!");
                                finish();
                            } else {
                                repayment = result.get();
                                // A separate object with a throwaway id holds only the three
                                // values that save compares. Copying them out keeps later edits to
                                // repayment from changing the snapshot.
                                originalRepayment = new CreditRepayment(UUID.randomUUID().toString());
                                originalRepayment.setRepaymentMoney(repayment.getRepaymentMoney());
                                originalRepayment.setInstalmentCount(repayment.getInstalmentCount());
                                originalRepayment.setPoundageRate(repayment.getPoundageRate());
                                // Binding sets the edit texts, which fires their watchers, before
                                // the preview and the debt text are loaded.
                                bindRepayment();
                            }
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) {
                            logger.d("getCreditRepaymentByChargeId failed->", throwable);
                            showToastDebounced("读取失败!");
                            finish();
                        }
                    }));
        }
    }

    /**
     * Finds the views once through the cached lookup on containerView, then attaches the input
     * watchers and click targets. It must run before anything that reads timesEdit, moneyEdit or
     * rateEdit.
     */
    private void initViews() {
        containerView = findViewById(R.id.container_view);
        setSupportActionBar(ViewFinder.findViewCached(containerView,R.id.toolbar));
        timesEdit = ViewFinder.findViewCached(containerView, R.id.times);
        moneyEdit = ViewFinder.findViewCached(containerView, R.id.money);
        rateEdit = ViewFinder.findViewCached(containerView, R.id.rate);

        timesEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Out-of-range counts are corrected at once. setText from inside the watcher fires
                // it again with the corrected text, which then passes the checks and updates the
                // preview.
                String timeStr = s.toString();
                if(timeStr.length()>0){
                    double times = Double.valueOf(timeStr);
                    // Below 1, for example after typing 0, the field is reset to 1.
                    if(times<1){
                        showToastDebounced("期数最小为1");
                        timesEdit.setText("1");
                        timesEdit.setSelection(timesEdit.length());
                        return;
                    }
                    // Above 36 the field keeps only the text before the edit position. With "3" in
                    // the field, typing "7" after it gives "37" with start 1, so the field goes
                    // back to "3".
                    if(times>36){
                        showToastDebounced("期数最大为36");
                        timesEdit.setText(s.subSequence(0, start));
                        timesEdit.setSelection(timesEdit.length());
                        return;
                    }
                }
                updatePreview();
            }

            @Override
            public void afterTextChanged(Editable s) {
                // When the field has just been cleared, the preview falls back to default text.
                // updatePreview then returns early because an input is empty, so the default text
                // stays.
                showDefaultPreview(s, timesEdit);
                updatePreview();

            }
        });
        moneyEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {


            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // The amount is trimmed to a valid two-decimal form before the preview reads it.
                limitDecimalInput(moneyEdit, charSequence);
                updatePreview();
            }

            @Override
            public void afterTextChanged(Editable editable) {
                showDefaultPreview(editable, moneyEdit);
                updatePreview();
            }
        });
        rateEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int i1, int i2) {
                // The decimal rule runs first; after it the percent must stay below 100.
                limitDecimalInput(rateEdit, charSequence);
                if(rateEdit.length()>0){
                    double rate= Double.valueOf(rateEdit.getText().toString());
                    // A rate of 100 or more is cut back to the text before the edit position. With
                    // "99" in the field, typing another 9 gives start 2, so the field returns to
                    // "99".
                    if(rate>=100){
                        showToastDebounced("费率不能超过100%哦");
                        rateEdit.setText(rateEdit.getText().toString().subSequence(0, start));
                        rateEdit.setSelection(rateEdit.length());
                        return;
                    }
                }
                updatePreview();
            }



            @Override
            public void afterTextChanged(Editable editable) {
                showDefaultPreview(editable, rateEdit);
                updatePreview();
            }
        });

        // Deleting applies only to a stored plan.
        ViewFinder.findViewCached(containerView, R.id.delete).setVisibility(editing ? View.VISIBLE : View.GONE);

        ViewFinder.findViewCached(containerView, R.id.ll_month).setOnClickListener(this);
        ViewFinder.findViewCached(containerView, R.id.minus_time).setOnClickListener(this);
        ViewFinder.findViewCached(containerView, R.id.add_time).setOnClickListener(this);
        ViewFinder.findViewCached(containerView, R.id.ll_date).setOnClickListener(this);
        ViewFinder.findViewCached(containerView, R.id.ok).setOnClickListener(this);
        ViewFinder.findViewCached(containerView, R.id.delete).setOnClickListener(this);
    }

    /**
     * Turns any date into its year and month and reuses onPicked, so a computed default month
     * takes the same path as a user's pick.
     */
    private void initMonthFromDate(Date date) {
        Calendar calendar = Calendar.getInstance();
        Utility2.clearTime(calendar);
        calendar.setTime(date);
        onPicked(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH));
    }

    /**
     * Loads and shows the total debt of the selected bill month. It also
     * shows any instalment already recorded for that month. It does nothing until both the month
     * and the card's extra data are known.
     */
    private void loadMonthDebt() {
        // Both guards matter: repaymentMonth is null until a month is set, and creditExtra is null
        // in create mode until loadCreditExtra returns.
        Date month = repayment.getRepaymentMonth();
        if (month != null) {
            CreditExtra extra = repayment.getCreditExtra();
            if (extra != null) {
                int billDay = repayment.getCreditExtra().getBillDate();
                // Bill period: from the bill day of the previous month up to the day before this month's bill day
                Calendar c = Calendar.getInstance();
                Utility2.clearTime(c);
                c.setTime(month);
                // The bill day is clamped to the month's length, so bill day 31 in a 30-day month
                // uses day 30. With bill day 5, last becomes day 4 of the month and first becomes
                // day 5 of the previous month.
                c.set(Calendar.DATE, Math.min(billDay, c.getActualMaximum(Calendar.DAY_OF_MONTH)));
                c.add(Calendar.DAY_OF_MONTH, -1);
                Date last = c.getTime();
                // Going back a month and then forward a day turns the day before this bill day
                // into the previous month's bill day.
                c.add(Calendar.MONTH, -1);
                c.add(Calendar.DAY_OF_MONTH, 1);
                Date first = c.getTime();
                User user = JZApp.getCurrentUser();
                String accountId = extra.getFundAccount().getFundId();
                StatisticsDao dao = DaoManager2.getInstance().getStatisticsDao();
                CreditRepaymentDao creditRepaymentDao = DaoManager2.getInstance().getRepaymentDao();
                // Three queries are zipped, so the text is built only after all of them answer:
                // the money in the date range, the bill-period pair, and any instalment already
                // stored for the month. Any failure goes to the single error handler.
                addSubscription(dao.getFundMoneyInRange(this, user, first, last, accountId)
                        .zipWith(dao.getBillPeriodMoney(this, user, repayment.getRepaymentMonth(), accountId, billDay), new BiFunction<Double, double[], Double>() {
                            @Override
                            public Double apply(Double aDouble, double[] doubles) {
                                // The range total minus the first element and plus the second
                                // element of the bill-period array. A negative result is treated
                                // as debt below.
                                return aDouble - doubles[0] + doubles[1];
                            }
                        }).zipWith(creditRepaymentDao.getMonthCreditRepayment(this, user, accountId, month), new BiFunction<Double, OptionalValue<CreditRepayment>, Pair<Double, OptionalValue<CreditRepayment>>>() {
                            @Override
                            public Pair<Double, OptionalValue<CreditRepayment>> apply(Double aDouble, OptionalValue<CreditRepayment> repaymentOptionalValue) {
                                return new Pair<>(aDouble, repaymentOptionalValue);
                            }
                        }).compose(JZApp.workerScheduler())
                        .subscribe(new Consumer<Pair<Double, OptionalValue<CreditRepayment>>>() {
                            @Override
                            public void accept(Pair<Double, OptionalValue<CreditRepayment>> pair) throws Exception {
                                double number = pair.first;
                                // Present when the month already has a stored instalment.
                                boolean isEnd = pair.second.isPresent();
                                if (isEnd) {
                                    CreditRepayment dbRepayment = pair.second.get();
                                    // Adds the stored instalment amount to the balance. With a
                                    // balance of -1000 and a stored 300, the text shows 700.00.
                                    number += dbRepayment.getRepaymentMoney();
                                }
                                DecimalFormat df = new DecimalFormat("0.00");
                                // The highlight colour comes from the skin config. A result of -1
                                // falls back to the app's colour resource.
                                int color = com.skin.core.SkinManager.getInstance().getSkinConfig().getColor("skin_color_text_third");
                                if (color == -1) {
                                    color = ContextCompat.getColor(asContext(), R.color.skin_color_text_third);
                                }
                                SpannableString span;
                                // A positive balance shows the amount fixed at 0.00. The prefix is
                                // ten characters long, so indices 10 to 14 cover exactly the four
                                // characters of "0.00".
                                if (number > 0) {
                                    span = new SpannableString("该账单周期内总欠款为0.00元");
                                    span.setSpan(new ForegroundColorSpan(color), 10, 14, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                } else {

                                    // Otherwise the absolute balance is shown, followed by the
                                    // already-split amount when a stored instalment exists. The
                                    // highlight covers only the balance; for "1234.50" that is
                                    // indices 10 to 17.
                                    String str = String.format("该账单周期内总欠款为%s元", df.format(Math.abs(number)));
                                    if (isEnd) {
                                        str += "，已分期" + df.format(pair.second.get().getRepaymentMoney()) + "元。";
                                    }
                                    span = new SpannableString(str);
                                    int len = df.format(Math.abs(number)).length();
                                    span.setSpan(new ForegroundColorSpan(color), 10, 10 + len, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                }
                                TextView textView = ViewFinder.findViewCached(containerView, R.id.month_out_in);
                                textView.setText(span);
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) throws Exception {
                                logger.d("setRepayMonthMoney failed->", throwable);
                                showToastDebounced("读取失败!");
                            }
                        }));
            }
        }
    }

    /**
     * Only create mode writes the count into the model here. In edit mode the model keeps its
     * stored count until save reads the field.
     */
    private void setInstalmentCount(int count) {
        timesEdit.setText(String.valueOf(count));
        timesEdit.setSelection(timesEdit.length());
        if (!editing) {
            repayment.setInstalmentCount(count);
        }
    }

    /**
     * Feeds today's date through onDateSet, so the label, the model and the preview are set the
     * same way a pick would set them.
     */
    private void setDefaultApplyDate() {
        Calendar calendar = Calendar.getInstance();
        Utility2.clearTime(calendar);
        onDateSet(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
    }


    // Allows a single decimal point with at most two decimals and normalizes a leading "." or "0"
    private void limitDecimalInput(EditText text, CharSequence s) {
        if (s.toString().contains(".")) {
            // Counts dots while walking the text. At the second dot the text is cut just after the
            // first dot, so "1.2." becomes "1.".
            int count = 0;
            for (int i = 0; i < s.length(); i++) {
                if (s.charAt(i) == '.') {
                    count++;
                }
                if (count > 1) {
                    s = s.subSequence(0, s.toString().indexOf('.') + 1);
                    text.setText(s);
                    text.setSelection(s.length());
                    break;
                }
            }
            // More than two digits after the dot are cut to two: "1.234" has three digits after
            // index 1, so it becomes "1.23". setText runs the watcher again, and that pass applies
            // the remaining rules to the shortened text.
            if (s.length() - 1 - s.toString().indexOf(".") > 2) {
                s = s.toString().subSequence(0,
                        s.toString().indexOf(".") + 3);
                text.setText(s);
                text.setSelection(s.length());
                return;
            }
        }
        // A leading dot gets a zero in front: ".5" becomes "0.5", with the cursor after "0.". Text
        // whose part after the first character is a single dot is left as it is.
        if (s.toString().startsWith(".")) {
            String ns = s.toString().trim().substring(1);
            if(ns.equals(".")){
                return;
            }else {
                s = "0" + s;
                text.setText(s);
                text.setSelection(2);
            }

        }
        // A leading zero followed by another zero collapses to "0". A leading zero followed by a
        // digit from 1 to 9 is dropped, so "05" becomes "5". "0." is kept.
        if (s.toString().startsWith("0")
                && s.toString().trim().length() > 1) {
            if(s.toString().substring(1, 2).equals("0")){
                text.setText(s.subSequence(0, 1));
                text.setSelection(1);
            }else {
                if(s.toString().substring(1, 2).matches("[1-9]")){
                    text.setText(s.subSequence(1,2));
                    text.setSelection(1);
                }
            }

        }
    }


    /**
     * Recomputes both preview lines from the three fields and the apply date. When any field is
     * empty it returns without touching the views, so the preview keeps whatever was last shown.
     */
    private void updatePreview() {
        TextView v1 = ViewFinder.findViewCached(containerView, R.id.part_repay_money);
        TextView v2 = ViewFinder.findViewCached(containerView, R.id.total_repay_money);
        DecimalFormat df = new DecimalFormat("0.00");
        String timeStr = timesEdit.getText().toString();
        String moneyStr = moneyEdit.getText().toString();
        String rateStr = rateEdit.getText().toString();
        if ("".equals(timeStr) || "".equals(moneyStr) || "".equals(rateStr)) {
            return;
        }
        int times = Integer.valueOf(timeStr);
        double money = Double.valueOf(moneyStr);
        // The field holds a percent, so 0.6 becomes 0.006.
        double rate = Double.valueOf(rateStr) / 100;
        // Example: amount 1200, 3 periods and rate 0.6 give a principal of 400.00 per period and a
        // fee of 7.20. The fee is the rate on the whole amount, not on one period's share.
        String partStr = df.format(money / times);
        String poundageStr = df.format(money * rate);
        int color = com.skin.core.SkinManager.getInstance().getSkinConfig().getColor("skin_color_text_third");
        if (color == -1) {
            color = ContextCompat.getColor(asContext(), R.color.skin_color_text_third);
        }
        SpannableString span = new SpannableString(String
                .format("每期应还本金%s元，手续费%s元", partStr, poundageStr));
        // Both numbers are highlighted. The text before the principal is 6 characters and the text
        // between the two numbers is 5, so with "400.00" the fee starts at index 6 + 6 + 5 = 17.
        span.setSpan(new ForegroundColorSpan(color), 6, 6 + partStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        span.setSpan(new ForegroundColorSpan(color), 6 + partStr.length() + 5, 6 + partStr.length() + 5 + poundageStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        v1.setText(span);

        // The monthly entry is one period's principal plus the fee; with the example values, 400 +
        // 7.2 gives 407.20.
        String monthlyStr = df.format(money / times + rate * money);
        String date;
        if (repayment.getApplyDate() == null) {
            date = "申请";
        } else {
            // Only the day of the month is shown, read through Date.getDate. Before an apply date
            // exists, a placeholder word is used instead.
            date = String.valueOf(repayment.getApplyDate().getDate());
        }
        SpannableString span2 = new SpannableString(String
                .format("每月%s日信用卡账户将自动生成%s元的分期流水", date, monthlyStr));
        // The text before the amount is 2 characters, then the day, then 11 characters. A day of
        // "15" therefore puts the amount at index 2 + 2 + 11 = 15.
        span2.setSpan(new ForegroundColorSpan(color), 2 + date.length() + 11,
                2 + date.length() + 11 + monthlyStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        v2.setText(span2);
    }

    // Refreshes the preview texts after one of the inputs was cleared
    private void showDefaultPreview(CharSequence charSequence, EditText editText) {
        if ("".equals(charSequence.toString())) {
            TextView v1 = ViewFinder.findViewCached(containerView, R.id.part_repay_money);
            TextView v2 = ViewFinder.findViewCached(containerView, R.id.total_repay_money);
            DecimalFormat df = new DecimalFormat("0.00");
            int color = com.skin.core.SkinManager.getInstance().getSkinConfig().getColor("skin_color_text_third");
            if (color == -1) {
                color = ContextCompat.getColor(asContext(), R.color.skin_color_text_third);
            }
            String date;
            if (repayment.getApplyDate() == null) {
                date = "申请";
            } else {
                date = String.valueOf(repayment.getApplyDate().getDate());
            }
            // Only the rate field reaches this branch, because the amount and count fields are
            // excluded. It still needs both of the other fields to compute a principal and returns
            // unchanged without them.
            if (editText != moneyEdit && editText != timesEdit) {
                if ("".equals(timesEdit.getText().toString()) || "".equals(moneyEdit.getText().toString())) {
                    return;
                }
                int period = Integer.valueOf(timesEdit.getText().toString());
                String repay = df.format(Double.valueOf(moneyEdit.getText().toString()) / period);
                String str1 = String.format("每期应还本金%s元，手续费%s元", repay, "0.00");
                SpannableString span1 = new SpannableString(str1);
                span1.setSpan(new ForegroundColorSpan(color), 6, 6 + repay.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                v1.setText(span1);
                String str2 = String.format("每月%s日信用卡账户将自动生成%s元的分期流水", date, repay);
                SpannableString span2 = new SpannableString(str2);
                span2.setSpan(new ForegroundColorSpan(color), 2 + date.length() + 11,
                        2 + date.length() + 11 + repay.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                v2.setText(span2);
            } else {
                String str2 = String.format("每月%s日信用卡账户将自动生成%s元的分期流水", date, "0.00");
                v1.setText("每期应还本金0.00元，手续费0.00元");
                v2.setText(str2);
            }
        }
    }

    /**
     * Loads the card data for the account and derives the default bill month from its bill day. An
     * absent value becomes a DataNotFoundException, so it ends in the error toast and the month
     * stays unset.
     */
    private void loadCreditExtra(String accountId) {
        DaoManager2.getInstance()
                .getCreditExtraDao().getCreditExtraByFundId(this, accountId)
                .map(new Function<OptionalValue<CreditExtra>, CreditExtra>() {
                    @Override
                    public CreditExtra apply(OptionalValue<CreditExtra> creditExtraOptionalValue) throws Exception {
                        if (creditExtraOptionalValue.get() == null) {
                            throw new DataNotFoundException();
                        }
                        return creditExtraOptionalValue.get();
                    }
                })
                .compose(JZApp.workerScheduler())
                .subscribe(new Consumer<CreditExtra>() {
                    @Override
                    public void accept(CreditExtra extra) {
                        repayment.setCreditExtra(extra);
                        Calendar calendar = Calendar.getInstance();
                        int day = calendar.get(Calendar.DAY_OF_MONTH);
                        // Before the bill day, this month's bill is not out yet, so the previous
                        // month is used. With bill day 10, the 7th picks last month and the 15th
                        // picks this month.
                        calendar.add(Calendar.MONTH, day < extra.getBillDate() ? -1 : 0);
                        // The credit extra is stored before the month is set, so loadMonthDebt,
                        // run from onPicked, passes both of its checks.
                        initMonthFromDate(calendar.getTime());
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        logger.d("getCreditMsgByFundId failed->", throwable);
                        showToastDebounced("读取信用卡信息失败!");
                    }
                });
    }


    /**
     * Copies the loaded plan into the form: month, count, amount, rate as a percent (0.006 shows
     * as 0.60) and apply date. Setting the texts runs the watchers; the calls at the end then fill
     * the preview and the debt line.
     */
    private void bindRepayment() {
        if (repayment == null) {
            logger.d("mCreditRepay is null");
            finish();
        } else {
            TextView month = ViewFinder.findViewCached(containerView, R.id.month);
            EditText times = ViewFinder.findViewCached(containerView, R.id.times);
            EditText money = ViewFinder.findViewCached(containerView, R.id.money);
            EditText rate = ViewFinder.findViewCached(containerView, R.id.rate);
            TextView date = ViewFinder.findViewCached(containerView, R.id.date);
            DecimalFormat df = new DecimalFormat("0.00");
            month.setText(new SimpleDateFormat("yyyy年MM月", Locale.CHINA).format(repayment.getRepaymentMonth()));
            times.setText(String.valueOf(repayment.getInstalmentCount()));
            times.setSelection(times.length());
            money.setText(df.format(repayment.getRepaymentMoney()));
            money.setSelection(money.length());
            rate.setText(df.format(repayment.getPoundageRate() * 100));
            rate.setSelection(rate.length());
            date.setText(new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(repayment.getApplyDate()));
            updatePreview();
            loadMonthDebt();
        }
    }

    /**
     * Dispatches taps on the form rows and buttons; any other id is ignored.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_month:
                showMonthPicker();
                break;
            case R.id.ll_date:
                showApplyDatePicker();
                break;
            case R.id.minus_time:
                adjustInstalmentCount(false);
                break;
            case R.id.add_time:
                adjustInstalmentCount(true);
                break;
            case R.id.ok:
                save();
                break;
            case R.id.delete:
                confirmDelete();
                break;
            default:
                break;

        }
    }

    private void showMonthPicker() {
        if (monthPicker == null) {
            monthPicker = new MonthPickerDialog(this, this);
        }
        monthPicker.show();
    }

    /**
     * Minus on an empty field does nothing, while plus on an empty field counts from 0 and gives
     * 1. The result is clamped to 1..36 with a toast, so pressing plus at 36 keeps 36.
     */
    private void adjustInstalmentCount(boolean add) {
        String timeStr = timesEdit.getText().toString();
        if (!add && TextUtils.isEmpty(timeStr)) {
            return;
        }
        int times = Integer.valueOf(add && TextUtils.isEmpty(timeStr) ? "0" : timeStr);
        if (add) {
            times++;
        } else {
            times--;
        }
        if (times < 1) {
            showToastDebounced("期数不能小于1");
            times = 1;
        }
        if (times > 36) {
            showToastDebounced("期数不能大于36");
            times = 36;
        }
        timesEdit.setText(String.valueOf(times));
        timesEdit.setSelection(timesEdit.length());
        updatePreview();
    }

    /**
     * The title is set once, when the dialog is first built.
     */
    private void showApplyDatePicker() {
        if (datePicker == null) {
            datePicker = new DatePickerDialog(this, this);
            datePicker.setTitle("分期申请日");
        }
        datePicker.show();
    }

    /**
     * Only a confirmed tap deletes, through modifyOrDelete(false); cancel just closes the dialog.
     */
    private void confirmDelete() {
        new CommonAlertDialog(this)
                .setMessage("您确定要删除此分期设置吗?删除后先前生前的分期本金和手续费流水将被一并删除哦?")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        modifyOrDelete(false);
                        dialog.dismiss();
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }


    /**
     * Stores the first day of the picked month as repaymentMonth, shows it, and reloads the debt
     * text. It also keeps the month picker on that month, creating the picker when a default month
     * arrives before the picker was ever opened.
     */
    @Override
    public void onPicked(int year, int month) {
        Calendar calendar = Calendar.getInstance();
        Utility2.clearTime(calendar);
        // set(year, month, 1) leaves the cleared time alone, so the stored month sits at midnight
        // of day 1. month is zero-based, as in Calendar.
        calendar.set(year, month, 1);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月", Locale.CHINA);
        ((TextView) ViewFinder.findViewCached(containerView, R.id.month)).setText(sdf.format(calendar.getTime()));
        repayment.setRepaymentMonth(calendar.getTime());
        loadMonthDebt();
        if (monthPicker == null) {
            monthPicker = new MonthPickerDialog(this, this);
        }
        monthPicker.setDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH));
    }

    /**
     * Stores the picked day at midnight as the apply date, shows it as year-month-day, and
     * refreshes the preview, which prints that day of the month.
     */
    @Override
    public void onDateSet(int year, int month, int day) {
        Calendar calendar = Calendar.getInstance();
        Utility2.clearTime(calendar);
        calendar.set(year, month, day);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
        ((TextView) ViewFinder.findViewCached(containerView, R.id.date)).setText(sdf.format(calendar.getTime()));
        repayment.setApplyDate(calendar.getTime());
        updatePreview();
    }

    /**
     * Checks the form in order and stops at the first problem with a toast: count, amount (empty
     * or zero), rate, apply date, then card data and month. Count, amount and rate are written
     * into repayment as each one passes. The date rules come next, and only after them does the
     * asynchronous debt check choose between adding, saving at once, or asking first.
     */
    private void save() {

        String timesStr = timesEdit.getText().toString();
        String moneyStr = moneyEdit.getText().toString();
        String rateStr = rateEdit.getText().toString();
        if ("".equals(timesStr)) {
            showToastDebounced("请输入期数!");
            return;
        }
        int times = Integer.valueOf(timesStr);
        repayment.setInstalmentCount(times);
        if ("".equals(moneyStr)) {
            showToastDebounced("请输入有效金额!");
            return;
        }
        double money = Double.valueOf(moneyStr);
        if (money == 0) {
            showToastDebounced("请输入有效金额!");
            return;
        } else {
            repayment.setRepaymentMoney(money);
        }
        if ("".equals(rateStr)) {
            showToastDebounced("请输入有效费率!");
            return;
        }
        double rate = Double.valueOf(rateStr);
        // The model keeps the rate as a fraction, while the field holds a percent.
        repayment.setPoundageRate(rate / 100);
        if (repayment.getApplyDate() == null) {
            showToastDebounced("请选择分期申请日!");
            return;
        }
        CreditExtra creditExtra = repayment.getCreditExtra();
        if (creditExtra == null || repayment.getRepaymentMonth() == null) {
            showToastDebounced("读取信用卡信息失败!");
            return;
        }
        int billDay = creditExtra.getBillDate();
        int payDay = creditExtra.getPaymentDueDate();
        Calendar billCalendar = Calendar.getInstance();
        Utility2.clearTime(billCalendar);
        billCalendar.setTime(repayment.getRepaymentMonth());
        Calendar repaymentCalendar = Calendar.getInstance();
        Utility2.clearTime(repaymentCalendar);
        repaymentCalendar.setTime(repayment.getRepaymentMonth());
        // The apply window runs from the bill day of the bill month up to the due date. Both ends
        // are allowed, since only dates before or after them are rejected.
        billCalendar.set(Calendar.DAY_OF_MONTH, Math.min(billDay, billCalendar.getActualMaximum(Calendar.DAY_OF_MONTH)));
        repaymentCalendar.set(Calendar.DAY_OF_MONTH, payDay);
        // The due date falls into the next month when it is not after the bill day
        repaymentCalendar.add(Calendar.MONTH, billDay >= payDay ? 1 : 0);
        // Example: bill day 5 and pay day 25 allow days 5 to 25 of the month; bill day 20 and pay
        // day 8 allow day 20 of the month up to day 8 of the next.
        Date applyDate = repayment.getApplyDate();
        if (applyDate.before(billCalendar.getTime()) || applyDate.after(repaymentCalendar.getTime())) {
            showToastDebounced("申请日须在账单日之后,还款日之前!");
            return;
        }
        Calendar checkCalendar = Calendar.getInstance();
        Utility2.clearTime(checkCalendar);
        checkCalendar.setTime(repayment.getRepaymentMonth());
        checkCalendar.set(Calendar.DATE, Math.min(billDay, checkCalendar.getActualMaximum(Calendar.DAY_OF_MONTH)));
        Calendar today = Calendar.getInstance();
        Utility2.clearTime(today);
        // If today is before the bill day of the chosen month, that bill is not issued yet and no
        // plan can be made for it.
        if (today.getTime().before(checkCalendar.getTime())) {
            showToastDebounced("本期账单还没出,不能分期哦!");
            return;
        }

        // This uses the same period bounds as in loadMonthDebt: from the day after the
        // previous bill day up to the day before this one.
        checkCalendar.add(Calendar.DAY_OF_MONTH, -1);
        Date last = checkCalendar.getTime();
        checkCalendar.add(Calendar.MONTH, -1);
        checkCalendar.add(Calendar.DAY_OF_MONTH, 1);
        Date first = checkCalendar.getTime();
        User user = JZApp.getCurrentUser();
        DaoManager2 daoManager2 = DaoManager2.getInstance();
        String accountId = repayment.getCreditExtra().getFundAccount().getFundId();
        // Uses the same three zipped queries as loadMonthDebt, but the balance here is used as it
        // is, without adding a stored instalment to it.
        addSubscription(daoManager2
                .getStatisticsDao().getFundMoneyInRange(this, user, first, last, accountId)
                .zipWith(daoManager2.getStatisticsDao().getBillPeriodMoney(this, user, repayment.getRepaymentMonth(), accountId, billDay), new BiFunction<Double, double[], Double>() {
                    @Override
                    public Double apply(Double aDouble, double[] doubles) {
                        return aDouble - doubles[0] + doubles[1];
                    }
                })
                .zipWith(daoManager2.getRepaymentDao().getMonthCreditRepayment(this, user, accountId, repayment.getRepaymentMonth()), new BiFunction<Double, OptionalValue<CreditRepayment>, Pair<Double, OptionalValue<CreditRepayment>>>() {
                    @Override
                    public Pair<Double, OptionalValue<CreditRepayment>> apply(Double aDouble, OptionalValue<CreditRepayment> repaymentOptionalValue) {
                        return Pair.create(aDouble, repaymentOptionalValue);
                    }
                })
                .compose(JZApp.workerScheduler()).subscribe(new Consumer<Pair<Double, OptionalValue<CreditRepayment>>>() {
                    @Override
                    public void accept(Pair<Double, OptionalValue<CreditRepayment>> pair) {
                        double monthBalance = pair.first;
                        // A positive balance means there is no debt to split. The amount may not
                        // exceed the debt either, so a balance of -500 rejects an amount of 600.
                        if (monthBalance > 0) {
                            showToastDebounced("本月账单欠款已为0，不能分期哦");
                            return;
                        }
                        if (repayment.getRepaymentMoney() > Math.abs(pair.first)) {
                            showExceedMoneyDialog(pair.first);
                            return;
                        }
                        // In create mode a month that already has a stored plan is refused; in
                        // edit mode the stored plan is the one being changed.
                        if (!editing && pair.second.isPresent()) {
                            showToastDebounced("该月账单已分期");
                            return;
                        }
                        if (editing) {
                            // When count, amount and rate all equal the loaded snapshot, the plan
                            // is saved at once; otherwise the user is warned that the generated
                            // entries will be rebuilt. The rate is compared as the same fraction
                            // that is stored in the model.
                            if (times == originalRepayment.getInstalmentCount()
                                    && money == originalRepayment.getRepaymentMoney()
                                    && rate / 100 == originalRepayment.getPoundageRate()) {

                                modifyOrDelete(true);
                            } else {
                                confirmModify();
                            }
                        } else {
                            addRepayment();
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        logger.d("getChargeInCreditBillPeriod failed->", throwable);
                        showToastDebounced("读取失败!");
                    }
                }));

    }

    /**
     * Shows the month 1-based, since Date.getMonth counts from 0, together with the value passed
     * in as the limit.
     */
    private void showExceedMoneyDialog(double repaid) {
        String msg = String.format("您%s月账单支出金额为%s元,分期金额须≤支出金额哦!", repayment.getRepaymentMonth().getMonth() + 1, repaid);
        new CommonAlertDialog(this)
                .setMessage(msg)
                .setPositiveButton("知道了", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * A confirmed tap saves the changed plan through modifyOrDelete(true); cancel leaves
     * everything as it is.
     */
    private void confirmModify() {
        new CommonAlertDialog(this)
                .setMessage("若修改分期还款，则先前生成的相关流水将被删除并根据新的设置重新生成哦，你确定要执行吗?")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        modifyOrDelete(true);
                        dialog.dismiss();
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * Inserts the plan, then reloads the card's fund account so it can be broadcast. A result
     * count of zero or less from the insert is turned into an exception, and an absent account
     * fails the same way, so both reach the failure toast. On success the app is told its data
     * changed, the refreshed account is posted on the event bus and the screen closes.
     */
    private void addRepayment() {
        DaoManager2.getInstance().getRepaymentDao().addCreditRepayment(this, repayment)
                .flatMap(new Function<Integer, Single<OptionalValue<FundAccount>>>() {
                    @Override
                    public Single<OptionalValue<FundAccount>> apply(Integer integer) {
                        if (integer <= 0) {
                            throw new RuntimeException("addCreditRepayment failed!");
                        }
                        String fundId = repayment.getCreditExtra().getFundAccount().getFundId();
                        return DaoManager2
                                .getInstance().getFundAccountDao().getFundAccount(getApplication(), JZApp.getCurrentUser(), fundId);
                    }
                }).map(new Function<OptionalValue<FundAccount>, FundAccount>() {
            @Override
            public FundAccount apply(OptionalValue<FundAccount> fundAccountOptionalValue) throws Exception {
                if (fundAccountOptionalValue.get() == null) {
                    throw new DataNotFoundException();
                }
                return fundAccountOptionalValue.get();
            }
        }).compose(JZApp.workerScheduler()).subscribe(new Consumer<FundAccount>() {
            @Override
            public void accept(FundAccount account) {
                if (account != null) {
                    showToastDebounced("添加成功");
                    JZApp.onUserDataChanged();
                    JZApp.getEventBus().post(new FundAccountSelection(account, 1));
                    finish();
                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) {
                logger.d("addCreditRepayment failed->", throwable);
                showToastDebounced("添加失败!");
            }
        });
    }

    /**
     * Shared by save and delete: modify true updates the stored plan, false deletes it. A result
     * count of zero or less becomes an exception and ends in that action's failure toast.
     * Otherwise it follows the same reload, broadcast and close steps as addRepayment.
     */
    private void modifyOrDelete(final boolean modify) {
        addSubscription(DaoManager2.getInstance().getRepaymentDao().modifyOrDeleteCreditRepayment(this, repayment, modify)
                .flatMap(new Function<Integer, Single<OptionalValue<FundAccount>>>() {
                    @Override
                    public Single<OptionalValue<FundAccount>> apply(Integer integer) {
                        if (integer <= 0) {
                            throw new RuntimeException("modifyOrDeleteCreditRepayment failed!");
                        }
                        String fundId = repayment.getCreditExtra().getFundAccount().getFundId();
                        return DaoManager2
                                .getInstance().getFundAccountDao().getFundAccount(getApplication(), JZApp.getCurrentUser(), fundId);
                    }
                }).map(new Function<OptionalValue<FundAccount>, FundAccount>() {
                    @Override
                    public FundAccount apply(OptionalValue<FundAccount> fundAccountOptionalValue) throws Exception {
                        if (fundAccountOptionalValue.get() == null) {
                            throw new DataNotFoundException();
                        }
                        return fundAccountOptionalValue.get();
                    }
                }).compose(JZApp.workerScheduler()).subscribe(new Consumer<FundAccount>() {
            @Override
            public void accept(FundAccount account) {
                if (account != null) {
                    JZApp.onUserDataChanged();
                    showToastDebounced(modify ? "修改成功" : "删除成功");
                    JZApp.getEventBus().post(new FundAccountSelection(account, 1));
                    finish();
                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) {
                logger.d("modifyOrDeleteCreditRepayment failed->", throwable);
                showToastDebounced(modify ? "修改失败" : "删除失败");
            }
        }));
    }
}
