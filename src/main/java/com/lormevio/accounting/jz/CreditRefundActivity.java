/*
 * Records, edits or deletes a repayment of a credit fund account's bill, shown as a form with an
 * amount, a memo, a bill month, a repayment date and a paying account. Setup starts from the
 * intent extras: a non-empty charge id switches to edit mode, and the account id names the account
 * being repaid. The bill day read from CreditExtra controls the default bill month, the billing
 * period summed for the outstanding-amount line, and the rule that payment cannot come before the
 * bill is issued. Every database call returns an RxJava Single that goes through JZApp's
 * transformer and is subscribed here, with results written back into fields and views. The
 * creditRepayment field must exist before the month or date setters run, because both write into
 * it.
 */
package com.lormevio.accounting.jz;

import io.reactivex.Single;
import io.reactivex.functions.BiFunction;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.util.Pair;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.ViewFinder;
import com.lormevio.accounting.db.CreditExtra;
import com.lormevio.accounting.db.CreditRepayment;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.data.MonthTotalData;
import android.support.annotation.Nullable;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.dialog.CommonAlertDialog;
import com.lormevio.accounting.dialog.DatePickerDialog;
import com.lormevio.accounting.dialog.FundAccountDialog;
import com.lormevio.accounting.dialog.MonthPickerDialog;
import com.lormevio.accounting.exception.DataNotFoundException;
import com.lormevio.accounting.model.FundAccountSelection;
import com.lormevio.accounting.service.CreditExtraDao;
import com.lormevio.accounting.service.CreditRepaymentDao;
import com.lormevio.accounting.service.DaoManager2;
import com.lormevio.accounting.service.StatisticsDao;
import com.lormevio.accounting.ui.ClearEditText;
import com.lormevio.accounting.ui.JZImageView;
import com.lormevio.accounting.util.OptionalValue;
import com.lormevio.accounting.util.Utility2;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * The screen is its own listener for clicks, the date picker, the month picker and the fund
 * account dialog, so every picker result arrives through the override methods below.
 */
public class CreditRefundActivity extends BaseActivity implements View.OnClickListener, DatePickerDialog.OnDateSetListener, FundAccountDialog.FundAccountSelectListener, MonthPickerDialog.OnMonthPickListener {

    /**
     * Root view for every ViewFinder.findViewCached lookup in this class.
     */
    private View containerView;
    /**
     * Set once in onCreate, from whether the charge id extra is non-empty; it decides whether the
     * repayment is created here or loaded from storage.
     */
    private boolean isEditMode;
    /**
     * Account loaded from the account id extra in new mode only; it is read by generateRepayCharge
     * and posted in a FundAccountSelection after each successful save or delete.
     */
    private FundAccount targetAccount;
    /**
     * Bill day of the month, copied from CreditExtra. It is used in showRepayMonthMoney and
     * saveRepayment, where it is capped to the length of the month.
     */
    private int billDay; //账单日
    /**
     * Account last chosen in the account picker (set by onFundSelected); it is passed to
     * generateRepayCharge and becomes mainCharge's account when an edit is saved.
     */
    private FundAccount accountType;
    private FundAccountDialog accountPicker;
    /**
     * Repayment date accepted by onDateSet, stored here and also copied onto creditRepayment and
     * onto the charges when they are saved.
     */
    private Date applyDate;
    /**
     * Created in onCreate in new mode and replaced by the stored record in loadChargeForEdit;
     * onPicked and onDateSet write the month and date into it.
     */
    private CreditRepayment creditRepayment;
    /**
     * In edit mode, the loaded repay charge whose bill id is not "3"; it takes the picked account
     * when an edit is saved.
     */
    private UserCharge mainCharge;
    /**
     * In edit mode, the loaded repay charge whose bill id is "3"; its fund account supplies the
     * fund id for the billing summary.
     */
    private UserCharge secondaryCharge;

    private DatePickerDialog datePicker;
    private MonthPickerDialog monthPicker;

    /**
     * Intent extra keys: the account id drives new-mode loading, and a non-empty charge id puts
     * the screen into edit mode.
     */
    private static final String ACCOUNT_ID_EXTRA = "PARAM_ACCOUNT_ID";
    private static final String CHARGE_ID_EXTRA = "PARAM_CHARGE_ID";

    /**
     * Builds the launch intent; pass a null or empty id to record a new repayment, or a charge id
     * to open that repayment for editing.
     */
    public static Intent newIntent(Context context, String fundId, String id){
        Intent intent = new Intent(context, CreditRefundActivity.class);
        intent.putExtra(ACCOUNT_ID_EXTRA,fundId);
        intent.putExtra(CHARGE_ID_EXTRA,id);
        return intent;
    }

    /**
     * Repays the credit account's bill (month is the bill month shown by the caller; the month
     * is picked again on this screen), or edits the repayment charge when chargeId is given.
     */
    public static Intent newIntent(Context context, @Nullable MonthTotalData month, FundAccount account,
                                   @Nullable String chargeId) {
        // A null account gives a null account id extra; only the account's fund id and the charge
        // id reach the intent.
        return newIntent(context, account == null ? null : account.getFundId(), chargeId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_credit_refund);

        // This must be set before initView, which reads isEditMode to decide whether to load the
        // target account.
        isEditMode = !TextUtils.isEmpty(getIntent().getStringExtra(CHARGE_ID_EXTRA));

        initView();

        // The repayment object is created before setDateFromDate, because onDateSet writes the
        // apply date into creditRepayment.
        if (!isEditMode) {
            creditRepayment = new CreditRepayment(UUID.randomUUID().toString());
            creditRepayment.setUser(JZApp.loadCurrentUser());
            creditRepayment.setOperatorType(0);
            setDateFromDate(new Date());
            loadFundAccounts(null);
        }

        // Runs in both modes; the bill month (and in edit mode the whole form) is filled in only
        // after the bill day has been read.
        loadCreditExtra();

        // When a FundAccountSelection is posted on the settings bus, the picker list is reloaded
        // with that account preselected; other posted objects are ignored.
        addDisposable(JZApp.getSettings().toObservable()
                .subscribe(new Consumer<Object>() {
                    @Override
                    public void accept(Object o) {
                        if (o instanceof FundAccountSelection) {
                            loadFundAccounts(((FundAccountSelection) o).account);
                        }
                    }
                }));
    }

    /**
     * Finds the CreditExtra that supplies the bill day, then either loads the charge to edit or
     * picks the default bill month. An empty result only shows a toast, which leaves billDay at
     * zero and no month set.
     */
    private void loadCreditExtra(){
        final Context context = this.getApplication();
        final String id = this.getIntent().getStringExtra(CHARGE_ID_EXTRA);
        final CreditExtraDao creditExtraDao = DaoManager2.getInstance().getCreditExtraDao();

        // 查询信贷额外信息：没有chargeId时按账户id查询，否则根据chargeId去获取
        Single<OptionalValue<CreditExtra>> getCreditExtra;
        // New mode looks the record up directly by the account id extra.
        if (TextUtils.isEmpty(id)) {
            getCreditExtra = creditExtraDao.getCreditExtraByFundId(context, this.getIntent().getStringExtra(ACCOUNT_ID_EXTRA));
        } else {
            getCreditExtra = DaoManager2.getInstance().getLedgerDao().getUserChargeById(context, id)
                    .flatMap(new Function<OptionalValue<UserCharge>, Single<OptionalValue<CreditExtra>>>() {

                        @Override
                        public Single<OptionalValue<CreditExtra>> apply(OptionalValue<UserCharge> ouc) {
                            Single<OptionalValue<CreditExtra>> result;
                            if (!ouc.isPresent()) {
                                result = Single.just(OptionalValue.<CreditExtra>empty());
                            } else {
                                final UserCharge uc = ouc.get();
                                // The charge's parent account id decides which account holds the
                                // CreditExtra.
                                final String fundId = uc.getFundAccount().getParent().getFundId();
                                // 先根据chargeId和typeId查到关联的流水，再由其fundId从creditExtra表中去查询
                                if (!"3".equals(fundId) && !"16".equals(fundId)) {
                                    result = DaoManager2.getInstance().getCreditDao().getRelatedCharge(context,
                                            uc.getChargeId(), uc.getTypeId())
                                            .flatMap(new Function<OptionalValue<UserCharge>, Single<OptionalValue<CreditExtra>>>() {
                                                @Override
                                                public Single<OptionalValue<CreditExtra>> apply(OptionalValue<UserCharge> uc) {
                                                    if (!uc.isPresent()) {
                                                        // A missing related charge is turned into an error,
                                                        // so the subscriber's error handler shows the
                                                        // read-failure toast instead of receiving an empty
                                                        // value.
                                                        throw new RuntimeException("usercharge not found!");
                                                    }
                                                    return creditExtraDao.getCreditExtraByFundId(context, uc.get().getFundAccount().getFundId());
                                                }
                                            });
                                } else {
                                    // When the parent id is "3" or "16", the charge's own account
                                    // id is used directly.
                                    result = creditExtraDao.getCreditExtraByFundId(context, uc.getFundAccount().getFundId());
                                }
                            }
                            return result;
                        }

                    });
        }

        // Both branches end up here, so the bill day is set by one handler whichever lookup found
        // the record.
        addDisposable(getCreditExtra
                .compose(JZApp.getSingleTransformer())
                .subscribe(new Consumer<OptionalValue<CreditExtra>>() {
                    @Override
                    public void accept(OptionalValue<CreditExtra> extra) {
                        if (extra.isPresent()) {
                            billDay = extra.get().getBillDate();
                            // The edit form is loaded only after billDay is known, because
                            // setRepayMonthFromDate inside loadChargeForEdit computes the billing
                            // period from it.
                            if (isEditMode) {
                                loadChargeForEdit(id);
                            } else {
                                Calendar calendar = Calendar.getInstance();
                                // 未到账单日时默认为上一个月
                                calendar.add(Calendar.MONTH, calendar.get(Calendar.DAY_OF_MONTH) < billDay ? -1 : 0);
                                setRepayMonthFromDate(calendar.getTime());
                            }
                        } else {
                            // 没有找到信贷通用信息
                            showToastDebounced("您未设置账单还款日");
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        logger.d("getCreditMsgByFundId failed->", throwable);
                        showToastDebounced("读取失败!");
                    }
                }));
    }

    /**
     * Binds the toolbar, input filters, click listeners and the account dialog; in new mode it
     * also loads the target account named by the intent.
     */
    private void initView() {
        containerView = findViewById(R.id.container_view);
        Toolbar toolbar = ViewFinder.findViewCached(containerView, R.id.toolbar);
        setSupportActionBar(toolbar);

        // The delete button is shown only when a charge id was passed, which matches edit mode.
        if (TextUtils.isEmpty(getIntent().getStringExtra(CHARGE_ID_EXTRA))) {
            ViewFinder.findViewCached(containerView, R.id.delete).setVisibility(View.GONE);
        } else {
            ViewFinder.findViewCached(containerView, R.id.delete).setVisibility(View.VISIBLE);
        }

        final ClearEditText moneyView = ViewFinder.findViewCached(containerView, R.id.money);
        final ClearEditText memoView=ViewFinder.findViewCached(containerView,R.id.memo);

        // The dialog is filled later by loadFundAccounts and reports picks back through
        // onFundSelected.
        accountPicker = new FundAccountDialog(this, this);

        // Keeps the amount text in a money format by rewriting it on each change; each setText
        // re-enters this watcher with the corrected text.
        moneyView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // A second '.' cuts the text just after the first one; for example "1.2." becomes
                // "1.".
                if (s.toString().contains(".")) {
                    int pointCount = 0;
                    for (int index = 0; index < s.length(); index++) {
                        if (s.charAt(index) == '.') {
                            pointCount++;
                        }
                        if (pointCount > 1) {
                            s = s.subSequence(0, s.toString().indexOf('.') + 1);
                            moneyView.setText(s);
                            moneyView.setSelection(s.length());
                            break;
                        }
                    }

                    // Only two digits are kept after the point: "1.234" has 3 characters after
                    // '.', so it is cut to "1.23" and the method returns.
                    if (s.length() - 1 - s.toString().indexOf(".") > 2) {
                        s = s.toString().subSequence(0, s.toString().indexOf(".") + 2 + 1);
                        moneyView.setText(s);
                        moneyView.setSelection(s.length());
                        return;
                    }
                }
                // Text consisting only of "." becomes "0.", with the cursor placed after the
                // point.
                if (s.toString().trim().substring(0).equals(".")) {
                    if (s.toString().trim().substring(1).equals(".")) {
                        return;
                    }
                    s = "0" + s;
                    moneyView.setText(s);
                    moneyView.setSelection(2);
                }
                // A leading zero followed by another character is rewritten: "00" becomes "0" and
                // "05" becomes "5", while "0.5" matches neither branch and is kept.
                if (s.toString().startsWith("0") && s.toString().trim().length() > 1) {
                    if (s.toString().substring(1, 2).equals("0")) {
                        moneyView.setText(s.subSequence(0, 1));
                        moneyView.setSelection(1);
                    } else if (s.toString().substring(1, 2).matches("[1-9]")) {
                        moneyView.setText(s.subSequence(1, 2));
                        moneyView.setSelection(1);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        memoView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The memo is limited to 15 characters; longer text is cut back and a toast tells
                // the user about the limit.
                if (s.length()>15){
                    s=s.subSequence(0,15);
                    memoView.setText(s);
                    memoView.setSelection(s.length());
                    showToastDebounced("不能超过15个字哦");
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Every tappable row routes to onClick, which dispatches on the view id.
        ViewFinder.findViewCached(containerView, R.id.target_account).setOnClickListener(this);
        ViewFinder.findViewCached(containerView, R.id.ll_month).setOnClickListener(this);
        ViewFinder.findViewCached(containerView, R.id.ll_date).setOnClickListener(this);
        ViewFinder.findViewCached(containerView, R.id.ok).setOnClickListener(this);
        ViewFinder.findViewCached(containerView, R.id.delete).setOnClickListener(this);

        // In new mode the target account is loaded by the intent's account id. Its name fills the
        // account label, and its fund id is later used to fetch CreditExtra when saving.
        if(!isEditMode){
            addDisposable(DaoManager2.getInstance().getAccountDao().getFundAccountById(this,JZApp.loadCurrentUser(),getIntent().getStringExtra(ACCOUNT_ID_EXTRA))
                    .map(new Function<OptionalValue<FundAccount>, FundAccount>() {
                        @Override
                        public FundAccount apply(OptionalValue<FundAccount> op) throws Exception {
                            if (op.isPresent()){
                                return op.get();
                            }else {
                                // An absent account becomes an error, so the error handler shows
                                // the read-failure toast.
                                throw new DataNotFoundException();
                            }
                        }
                    })
                    .compose(JZApp.<FundAccount>getSingleTransformer())
                    .subscribe(new Consumer<FundAccount>() {
                        @Override
                        public void accept(FundAccount fundAccount) throws Exception {
                            targetAccount=fundAccount;
                            TextView textView=ViewFinder.findViewCached(containerView,R.id.account);
                            textView.setText(fundAccount.getAccountName());
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Exception {
                            logger.d("getFundAccountById failed->",throwable);
                            showToastDebounced("读取账户失败!");
                        }
                    }));
        }
    }


    /**
     * Keeps only the year and month of the date and hands them to onPicked, so the month label,
     * creditRepayment and the summary update together.
     */
    private void setRepayMonthFromDate(Date date) {
        Calendar calendar = Calendar.getInstance();
        Utility2.clearTime(calendar);
        calendar.setTime(date);
        onPicked(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH));
    }

    /**
     * Splits the date into year, month and day and passes them through onDateSet, so the same
     * future-date check and field updates apply.
     */
    private void setDateFromDate(Date date) {
        Calendar calendar = Calendar.getInstance();
        Utility2.clearTime(calendar);
        calendar.setTime(date);
        onDateSet(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * Loads the user's fund accounts into the picker and selects one. The given selection is used
     * if non-null, otherwise the first account is used, and onFundSelected then updates
     * accountType.
     */
    private void loadFundAccounts(final FundAccount selection) {
        addDisposable(DaoManager2.getInstance().getAccountDao().getUserFundAccounts(getApplicationContext(), JZApp.loadCurrentUser())
                .map(new Function<List<FundAccount>, List<FundAccount>>() {
                    @Override
                    public List<FundAccount> apply(List<FundAccount> fundAccounts) {
                        List<FundAccount> temp = new ArrayList<>();
                        for (FundAccount fundAccount : fundAccounts) {
                            String typeId = fundAccount.getParent().getFundId();
                            // Accounts whose parent fund id is "3" or "16" are left out of the
                            // picker.
                            if (!typeId.equals("3") && !typeId.equals("16")) {
                                temp.add(fundAccount);
                            }
                        }
                        return temp;
                    }
                })
                .compose(JZApp.<List<FundAccount>>getSingleTransformer())
                .subscribe(new Consumer<List<FundAccount>>() {
                    @Override
                    public void accept(List<FundAccount> fundAccounts) {
                        // With no remaining accounts the picker is not updated and accountType
                        // keeps its previous value.
                        if (fundAccounts.size() > 0) {
                            accountPicker.setFunds(fundAccounts, selection);
                            accountPicker.selectFund(selection == null ? fundAccounts.get(0) : selection);
                            onFundSelected(selection == null ? fundAccounts.get(0) : selection);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        logger.d("load FundAccount failed ->", throwable);
                        showToastDebounced("读取账户失败!");
                    }
                }));
    }

    /**
     * Fills the outstanding-amount line for the bill month in date. It sums the account's outflow
     * over the billing period, applies the month adjustment, and then shows the already-repaid
     * (instalment) amount next to it.
     */
    private void showRepayMonthMoney(Date date) {
        Calendar calendar = Calendar.getInstance();
        Utility2.clearTime(calendar);
        calendar.setTime(date);//时间为选择的月份时间
        // With billDay 10 and March picked, endDate is March 9 and startDate is February 10. With
        // billDay 31 in February, the day is capped at 28, so endDate is February 27 and startDate
        // is January 28.
        calendar.set(Calendar.DAY_OF_MONTH, Math.min(billDay, calendar.getActualMaximum(Calendar.DAY_OF_MONTH)));
        calendar.add(Calendar.DAY_OF_MONTH, -1);
        Date endDate = calendar.getTime();
        calendar.add(Calendar.MONTH, -1);
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        Date startDate = calendar.getTime();
        final User user = JZApp.loadCurrentUser();
        final String fundId;
        // In edit mode the fund id comes from secondaryCharge, so this requires loadChargeForEdit
        // to have assigned it first; new mode uses the intent's account id.
        if (isEditMode) {
            fundId=secondaryCharge.getFundAccount().getFundId();
        } else {
            fundId = getIntent().getStringExtra(ACCOUNT_ID_EXTRA);
        }

        final StatisticsDao statisticsDao = DaoManager2.getInstance().getStatisticsDao();
        // The adjustment query is keyed by the month stored in creditRepayment, which onPicked
        // sets just before calling this method.
        addDisposable(statisticsDao.getPeriodOutMoney(CreditRefundActivity.this, user, startDate, endDate, fundId)
                .zipWith(statisticsDao.getRepayMonthAdjust(CreditRefundActivity.this, user, creditRepayment.getRepaymentMonth(), fundId, billDay), new BiFunction<Double, double[], Double>() {
                    @Override
                    public Double apply(Double doubles, double[] doubles2) {
                        double expense = doubles2[0];
                        double expenseAdd = doubles2[1];
                        // The period outflow minus element 0 plus element 1 of the adjustment
                        // array gives the month's total, where a negative value means money is
                        // owed.
                        return doubles - expense + expenseAdd;
                    }
                })
                .zipWith(DaoManager2.getInstance().getCreditDao().getRepaymentByMonth(CreditRefundActivity.this, user, fundId, date), new BiFunction<Double, OptionalValue<CreditRepayment>, Pair<Double, Double>>() {//已还款金额

                    @Override
                    public Pair<Double, Double> apply(Double aDouble, OptionalValue<CreditRepayment> creditRepaymentOptionalValue) {
                        if (!creditRepaymentOptionalValue.isPresent()) {
                            return Pair.create(aDouble, 0.0);
                        } else {
                            return Pair.create(aDouble, creditRepaymentOptionalValue.get().getRepaymentMoney());
                        }
                    }
                })
                .compose(JZApp.<Pair<Double, Double>>getSingleTransformer())
                .subscribe(new Consumer<Pair<Double, Double>>() {
                    @Override
                    public void accept(Pair<Double, Double> doubleDoubleL) throws Exception {
                        double deltaMonth = doubleDoubleL.first;
                        double delta = doubleDoubleL.second;//已还金额
                        DecimalFormat decimalFormat = new DecimalFormat("0.00");
                        // A skin color of -1 is treated as unset, and the app's color resource is
                        // used instead.
                        int textColor = com.skin.core.SkinManager.getInstance().getSkinConfig().getColor("skin_color_text_third");
                        if (textColor == -1) {
                            textColor = android.support.v4.content.ContextCompat.getColor(asContext(), R.color.skin_color_text_third);
                        }
                        SpannableString spannableString;
                        // With nothing repaid, a total of zero or more is shown as 0.00 and a
                        // negative total is shown by its absolute value.
                        if (delta == 0) {
                            if (deltaMonth >= 0) {
                                spannableString = new SpannableString("该账单周期内总欠款为0.00元!");
                                // The fixed prefix before the number is 10 characters long, so
                                // "0.00" is colored from index 10 to 14.
                                spannableString.setSpan(new ForegroundColorSpan(textColor), 10, 13 + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            } else {
                                String spannableHead = String.format("该账单周期内总欠款为%s元!", decimalFormat.format(Math.abs(deltaMonth)));
                                spannableString = new SpannableString(spannableHead);
                                int start = decimalFormat.format(Math.abs(deltaMonth)).length();
                                // For example, a total of -123.4 is formatted as "123.40", which
                                // is 6 characters, so the span runs from 10 to 16.
                                spannableString.setSpan(new ForegroundColorSpan(textColor), 10, start + 10, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            }
                        } else {
                            // The repaid amount is subtracted from the absolute total and the
                            // result is clamped at zero: a total of -500 with 200 repaid shows
                            // 300.00 and 200.00.
                            deltaMonth = Math.abs(deltaMonth) - delta >= 0 ? Math.abs(deltaMonth) - delta : 0;
                            String spannableHead = decimalFormat.format(deltaMonth);
                            String spannableMiddle = decimalFormat.format(delta);
                            String spannableFoot = String.format("该账单周期内总欠款为%s元,分期%s元!", spannableHead, spannableMiddle);
                            spannableString = new SpannableString(spannableFoot);
                            int start1 = spannableHead.length();
                            int start2 = spannableMiddle.length();
                            spannableString.setSpan(new ForegroundColorSpan(textColor), 10, start1 + 10, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            // The second number starts 4 characters after the first one ends,
                            // which is the width of the text between them, so it begins at 14 plus
                            // the first number's length.
                            spannableString.setSpan(new ForegroundColorSpan(textColor), 14 + start1, 14 + start1 + start2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                        TextView textView = ViewFinder.findViewCached(containerView, R.id.month_out_in);
                        textView.setText(spannableString);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        logger.d("setRepayMonthMoney failed !", throwable);
                    }
                }));
    }

    /**
     * Loads the repay charges and the repayment record for the charge id, splits the charges into
     * the two roles, and fills the form from them.
     */
    private void loadChargeForEdit(final String id) {

        final CreditRepaymentDao dao = DaoManager2.getInstance().getCreditDao();
        addDisposable(dao.getRepayCharges(this, JZApp.loadCurrentUser(), id)
                .zipWith(
                        dao.getRepaymentById(this, id),
                        new BiFunction<List<UserCharge>, OptionalValue<CreditRepayment>, Pair<List<UserCharge>, CreditRepayment>>() {
                            @Override
                            public Pair<List<UserCharge>, CreditRepayment> apply(List<UserCharge> userCharges, OptionalValue<CreditRepayment> creditRepayment) {
                                return Pair.create(userCharges, creditRepayment.orNull());
                            }
                        }
                )
                .compose(JZApp.<Pair<List<UserCharge>, CreditRepayment>>getSingleTransformer())
                .subscribe(new Consumer<Pair<List<UserCharge>, CreditRepayment>>() {
                    @Override
                    public void accept(Pair<List<UserCharge>, CreditRepayment> listCreditRepaymentl) {
                        List<UserCharge> userChargeList = listCreditRepaymentl.first;
                        creditRepayment = listCreditRepaymentl.second;
                        // Without charges or a repayment record the screen closes, and nothing
                        // else is loaded.
                        if (userChargeList == null || userChargeList.size() == 0 || creditRepayment == null) {
                            finish();
                            return;
                        }
                        UserCharge chargeFrom = null;
                        UserCharge chargeTo = null;
                        // A charge with bill id "3" becomes chargeFrom and any other charge
                        // becomes chargeTo; if several charges share a role, the last one in the
                        // list wins.
                        for (UserCharge userCharge : userChargeList){
                            if ("3".equals(userCharge.getBillId())) {
                                chargeFrom = userCharge;
                            } else {
                                chargeTo = userCharge;
                            }
                        }
                        // chargeTo supplies the amount (formatted to two decimals), the memo (null
                        // shown as empty), the paying account and the date.
                        if (chargeTo != null) {
                            DecimalFormat decimalFormat = new DecimalFormat("0.00");
                            ClearEditText moneyView = ViewFinder.findViewCached(containerView, R.id.money);
                            ClearEditText memoView = ViewFinder.findViewCached(containerView, R.id.memo);
                            moneyView.setText(decimalFormat.format(chargeTo.getMoney()));
                            memoView.setText(chargeTo.getMemo() == null ? "" : chargeTo.getMemo());
                            onFundSelected(chargeTo.getFundAccount());
                            setDateFromDate(chargeTo.getDate());
                        }
                        if (chargeFrom != null) {
                            TextView textView = ViewFinder.findViewCached(containerView, R.id.account);
                            textView.setText(chargeFrom.getFundAccount().getAccountName());
                        }
                        // Both charges are stored before setRepayMonthFromDate, because
                        // showRepayMonthMoney reads secondaryCharge in edit mode.
                        mainCharge=chargeTo;
                        secondaryCharge=chargeFrom;
                        setRepayMonthFromDate(creditRepayment.getRepaymentMonth());
                        // The picker is reloaded with the charge's own account preselected, so the
                        // dialog and accountType match the loaded record.
                        loadFundAccounts(mainCharge.getFundAccount());
                    }
                })
        );
    }

    @Override
    public void onFundSelected(FundAccount account) {
        if (account != null) {
            ((TextView) this.findViewById(R.id.account_type_name)).setText(account.getAccountName());
            ((JZImageView) this.findViewById(R.id.account_type_icon)).setImageName(account.getIcon());
            accountType = account;
        }
    }

    @Override
    public void onPicked(int year, int month) {
        Calendar calendar = Calendar.getInstance();
        Utility2.clearTime(calendar);
        calendar.set(year, month, 1);
        TextView textView = (TextView) ViewFinder.findViewCached(containerView, R.id.month);
        textView.setText(new SimpleDateFormat("yyyy年MM月", Locale.CHINA).format(calendar.getTime()));
        creditRepayment.setRepaymentMonth(calendar.getTime());
        showRepayMonthMoney(calendar.getTime());
        // The month dialog may be created here before it is ever shown, so that it opens on the
        // month already picked.
        if(monthPicker == null) {
            monthPicker = new MonthPickerDialog(this,this);
        }
        monthPicker.setDate(year, month);
    }

    @Override
    public void onDateSet(int year, int month, int dayOfMonth) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(year, month, dayOfMonth);
        Utility2.clearTime(calendar);
        Calendar cal=Calendar.getInstance();
        Utility2.clearTime(cal);
        // A rejected date leaves applyDate and the label unchanged and shows a toast.
        if (calendar.after(cal)){
            showToastDebounced("还款日期不能大于当前时间哦");
            return;
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
        TextView textView = (TextView) ViewFinder.findViewCached(containerView, R.id.date);
        textView.setText(format.format(calendar.getTime()));
        applyDate = calendar.getTime();
        // The accepted date is kept both in applyDate and on creditRepayment.
        creditRepayment.setApplyDate(applyDate);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.target_account:
                accountPicker.show();
                break;
            case R.id.ll_month:
                showMonthPicker();
                break;
            case R.id.ll_date:
                showDatePicker();
                break;
            case R.id.ok:
                saveRepayment();
                break;
            case R.id.delete:
                confirmDelete();
                break;
        }
    }

    /**
     * The dialog is created on first use and then reused, so it keeps the last month set by
     * onPicked.
     */
    private void showMonthPicker(){
        if(monthPicker == null){
            monthPicker = new MonthPickerDialog(this,this);
            monthPicker.setTitleText("账单月份");
        }
        monthPicker.show();
    }

    /**
     * Created on first use and reused; picks return through onDateSet.
     */
    private void showDatePicker(){
        if(datePicker == null){
            datePicker = new DatePickerDialog(this,this);
            datePicker.setTitle("还款日期");
        }
        datePicker.show();
    }

    /**
     * Asks for confirmation before deleting; cancelling only closes the dialog.
     */
    private void confirmDelete() {
        CommonAlertDialog alertDialog = new CommonAlertDialog(this);
        alertDialog.setMessage("您确定删除该条数据吗?")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The delete path sends both charges to the DAO with the flag set to
                        // false; the amount and memo arguments are not read on that path.
                        saveOrDeleteRepayCharge(0, null, false);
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
     * Checks the amount, the month and the date against the bill day. New mode then fetches
     * CreditExtra for the target account and creates the charges, while edit mode updates the
     * loaded charges.
     */
    private void saveRepayment() {
        final ClearEditText moneyText = ViewFinder.findViewCached(containerView, R.id.money);
        final ClearEditText memoText = ViewFinder.findViewCached(containerView, R.id.memo);
        String moneyString = moneyText.getText().toString();
        if (TextUtils.isEmpty(moneyString)) {
            showToastDebounced("请输入有效金额");
            return;
        } else if (moneyString.length() > 0 && Double.valueOf(moneyString) == 0) {
            showToastDebounced("请输入有效金额");
            return;
        }
        // The month is unset when no CreditExtra was found, because the default month is set only
        // after the bill day loads.
        if (creditRepayment.getRepaymentMonth() == null) {
            showToastDebounced("请选择账单月份");
            return;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(creditRepayment.getRepaymentMonth());
        Calendar _calendar = Calendar.getInstance();
        Utility2.clearTime(_calendar);
        _calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), 1);
        // Payment cannot come before this month's bill day, capped to the month's length. With
        // April and billDay 31 the limit is April 30, so a date of April 29 is refused.
        _calendar.set(Calendar.DAY_OF_MONTH, Math.min(billDay, _calendar.getActualMaximum(Calendar.DAY_OF_MONTH)));
        if (applyDate.before(_calendar.getTime())) {
            showToastDebounced("本期账单还未出不能还款哦");
            return;
        }
        // The parsed amount is stored on creditRepayment in both modes before the DAO call.
        final double money = Double.valueOf(moneyString);
        final String memo = memoText.getText().toString();
        creditRepayment.setRepaymentMoney(money);
        // New repayments need the CreditExtra attached to creditRepayment before the charges are
        // generated; a missing record shows the repayment-failure toast.
        if (!isEditMode) {
            DaoManager2.getInstance().getCreditExtraDao().getCreditExtraByFundId(CreditRefundActivity.this, targetAccount.getFundId())
                    .map(new Function<OptionalValue<CreditExtra>, CreditExtra>() {
                        @Override
                        public CreditExtra apply(OptionalValue<CreditExtra> op) throws Exception {
                            if (op.isPresent()){
                                return op.get();
                            }else {
                                throw new DataNotFoundException();
                            }
                        }
                    })
                    .compose(JZApp.<CreditExtra>getSingleTransformer())
                    .subscribe(new Consumer<CreditExtra>() {
                        @Override
                        public void accept(CreditExtra creditExtra) {
                            creditRepayment.setCreditExtra(creditExtra);
                            generateRepayCharge(money, memo);
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) {
                            logger.d("getCreditExtraByFundId failed->", throwable);
                            showToastDebounced("还款失败!");
                        }
                    });
        } else {
            saveOrDeleteRepayCharge(money, memo, true);
        }
    }

    /**
     * Asks the DAO to create the repayment charges between the picked account and the target
     * account. A positive count means success: it shows a toast, schedules a sync, notifies
     * listeners and closes.
     */
    private void generateRepayCharge(double money, String memo) {
        DaoManager2.getInstance().getCreditDao()
        .generateCreditRepayCharge(this, creditRepayment,
                accountType,
                targetAccount,
                money,
                memo,
                applyDate
        )
        .compose(JZApp.<Integer>getSingleTransformer())
        .subscribe(new Consumer<Integer>() {
            @Override
            public void accept(Integer integer) {
                // A count of zero or less gives no message and leaves the screen open.
                if(integer > 0){
                    showToastDebounced("还款成功");
                    JZApp.scheduleSync();
                    // Posting the target account through settings lets any subscriber to the
                    // settings bus refresh for that account.
                    JZApp.getSettings().post(new FundAccountSelection(CreditRefundActivity.this.targetAccount,1));
                    finish();
                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) {
                logger.d("generateCreditRepayCharge failed->", throwable);
                showToastDebounced("还款失败!");
            }
        });
    }

    /**
     * Updates or deletes the two loaded charges together with creditRepayment, depending on
     * shouldModify; both paths report a positive count as success, then sync and close.
     */
    private void saveOrDeleteRepayCharge(double money, String memo, boolean shouldModify) {

        CreditRepaymentDao dao = DaoManager2.getInstance().getCreditDao();

        if (shouldModify) {
            // Only mainCharge takes the newly picked account; both charges take the same amount,
            // memo and date, so the pair stays equal.
            mainCharge.setFundAccount(accountType);
            mainCharge.setMoney(money);
            mainCharge.setMemo(memo);
            mainCharge.setDate(applyDate);
            secondaryCharge.setMoney(money);
            secondaryCharge.setMemo(memo);
            secondaryCharge.setDate(applyDate);
            dao.modifyOrDeleteCreditRepayCharge(this, creditRepayment, mainCharge, secondaryCharge, true)
            .compose(JZApp.<Integer>getSingleTransformer())
            .subscribe(new Consumer<Integer>() {
                @Override
                public void accept(Integer integer) {
                    // A zero count leaves the screen open without a message.
                    if (integer > 0) {
                        showToastDebounced("修改成功!");
                        JZApp.scheduleSync();
                        JZApp.getSettings().post(new FundAccountSelection(CreditRefundActivity.this.targetAccount, 1));
                        finish();
                    }
                }
            }, new Consumer<Throwable>() {
                @Override
                public void accept(Throwable throwable) {
                    logger.d("modifyOrDeleteCreditRepayCharge failed->", throwable);
                    showToastDebounced("修改失败!");
                }
            });
        } else {
            // Deletion passes the charges as they were loaded, with the flag set to false.
            dao.modifyOrDeleteCreditRepayCharge(this, creditRepayment, mainCharge, secondaryCharge, false)
            .compose(JZApp.<Integer>getSingleTransformer())
            .subscribe(new Consumer<Integer>() {
                @Override
                public void accept(Integer integer) {
                    if (integer > 0) {
                        showToastDebounced("删除成功!");
                        JZApp.scheduleSync();
                        JZApp.getSettings().post(new FundAccountSelection(CreditRefundActivity.this.targetAccount, 1));
                        finish();
                    }
                }
            }, new Consumer<Throwable>() {
                @Override
                public void accept(Throwable throwable) {
                    logger.d("modifyOrDeleteCreditRepayCharge failed->", throwable);
                    showToastDebounced("删除失败!");
                }
            });
        }

    }
}
