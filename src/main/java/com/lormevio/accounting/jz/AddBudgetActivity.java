/*
 * Builds and saves one budget for the current user's current books type, either a new one or an
 * existing one loaded by id. onCreate picks the mode and fills the shared budget field with
 * defaults or the stored row. After that, the switches, cycle dialog, end-date pickers and
 * bill-type picker each write their choice into that same object and mirror it in the views.
 * Saving runs saveBudget, then validateNewBudget or validateModifiedBudget, which may go through
 * checkBillTypeConflict and the repeat or over-budget dialogs before insertBudget, sometimes after
 * updateBudget raises a total budget. Every DAO query is an RxJava Single composed with
 * JZApp.getSingleTransformer().
 */
package com.lormevio.accounting.jz;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.Switch;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.ViewFinder;
import com.lormevio.accounting.db.Budget;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserBillType;
import com.lormevio.accounting.dialog.BudgetCycleDialog;
import com.lormevio.accounting.dialog.CommonAlertDialog;
import com.lormevio.accounting.dialog.EndDateWeekMonthPickerDialog;
import com.lormevio.accounting.dialog.EndDateYearPickerDialog;
import com.lormevio.accounting.model.BudgetChangedEvent;
import com.lormevio.accounting.service.BudgetDao;
import com.lormevio.accounting.service.DaoManager2;
import com.lormevio.accounting.util.AdjustResizeHelper;
import com.lormevio.accounting.util.Analytics;
import com.lormevio.accounting.util.OptionalValue;
import com.lormevio.accounting.util.Utility2;
import com.skin.core.SkinConfig;
import com.skin.core.SkinManager;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import io.reactivex.disposables.Disposable;
import io.reactivex.functions.BiFunction;
import io.reactivex.functions.Consumer;

/**
 * Implements the cycle, end-date and switch callbacks itself, so each picker writes straight into
 * the budget field.
 */
public class AddBudgetActivity extends BaseActivity implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener,
        BudgetCycleDialog.OnCycleSelectListener,
        EndDateWeekMonthPickerDialog.OnEndDateWeekMonthPickListener,
        EndDateYearPickerDialog.OnEndDatePickListener {

    /**
     * Intent extra carrying the id to edit; a non-empty value puts onCreate into edit mode.
     */
    private final static String EXTRA_BUDGET_ID = "PARAM_BUDGET_ID";
    /**
     * Bill-type value for a budget covering every category; any other value is a comma-separated
     * list of category ids, and isAllBillType compares against this exact string.
     */
    private static final String BILL_TYPE_ALL = "all";
    /**
     * Request code for SelectBillTypeActivity; onActivityResult reads the result only when this
     * code returns with RESULT_OK.
     */
    public static final int REQUEST_CODE_BILL_TYPE = 2;

    /**
     * Root under which ViewFinder.findViewCached looks up every child; it is set first in
     * initViews, so no lookup may run before that.
     */
    private View rootView;
    /**
     * True when an id arrived in the intent. It selects the validation path, which screen
     * insertBudget opens, whether delete is visible, and how refreshCycleView seeds the pickers.
     */
    private boolean editMode;
    /**
     * Mirrors the auto-renew switch so onCheckedChanged can tell a switch-off (ask first) from a
     * switch-on (apply at once); the listener never reads isChecked.
     */
    private boolean autoRenew;
    /**
     * Mirrors the reminder switch; each toggle flips it and keeps budget.setRemind and the ratio
     * row's visibility in step.
     */
    private boolean remindEnabled;
    /**
     * The budget being created or edited; every picker, switch and the save path read and write
     * this one object, and in edit mode it is only assigned once loadBudget's query returns.
     */
    private Budget budget;
    private BudgetCycleDialog cycleDialog;
    /**
     * The three end-date pickers are created on first use in showCycleDialog and reused, so
     * refreshCycleView checks each for null.
     */
    private EndDateWeekMonthPickerDialog weekDialog;
    private EndDateWeekMonthPickerDialog monthDialog;
    private EndDateYearPickerDialog yearDialog;
    /**
     * Set when the user cancels the turn-off prompt, so the switch's own re-check callback is
     * swallowed once instead of reopening the prompt.
     */
    private boolean skipAutoRenewPrompt;
    private SkinConfig disposables2 = SkinManager.getInstance().getSkinConfig();

    /**
     * Builds an intent that opens this screen in edit mode for the given budget id.
     */
    public static Intent createEditIntent(Context context, String budgetId) {
        Intent intent = new Intent(context, AddBudgetActivity.class);
        intent.putExtra(EXTRA_BUDGET_ID, budgetId);
        return intent;
    }

    /**
     * Builds an intent for a new budget preloaded with a bill-type list, either the all value or
     * comma-separated ids; onCreate normalizes it and applies it after the defaults.
     */
    public static Intent createBillTypeIntent(Context context, String billTypeList) {
        Intent intent = new Intent(context, AddBudgetActivity.class);
        intent.putExtra("PARAM_BILL_TYPE_LIST", billTypeList);
        return intent;
    }

    /**
     * initViews must run before either branch, because both look views up through rootView. A new
     * budget gets a random UUID and defaults (state 1, remind 1, last-day flag 1, all bill types,
     * operation type 0) before showNewBudgetDefaults fills the form; an edit starts an async load.
     * The bill-type extra is handled last so it replaces the all default.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_budget);
        AdjustResizeHelper.install(this);
        Intent intent = getIntent();
        String budgetId = intent.getStringExtra(EXTRA_BUDGET_ID);
        // A missing and an empty id both count as new-budget mode.
        editMode = !TextUtils.isEmpty(budgetId);

        initViews();
        if (!editMode) {
            setTitle("添加预算");
            budget = new Budget(UUID.randomUUID().toString());
            budget.setUser(JZApp.loadCurrentUser());
            budget.setBooksType(JZApp.loadCurrentUser().getUserExtra().getCurBooksType());
            budget.setOperationType(0);
            budget.setHasRemind(0);
            budget.setBillType(BILL_TYPE_ALL);
            budget.setState(1);
            budget.setRemind(1);
            budget.setIsLastDay(1);

            showNewBudgetDefaults();
        } else {
            setTitle("编辑预算");
            loadBudget(budgetId);
        }
        String billTypes = getIntent().getStringExtra("PARAM_BILL_TYPE_LIST");
        if (!TextUtils.isEmpty(billTypes)) {
            billTypes = normalizeBillTypes(billTypes);
            if (!TextUtils.isEmpty(billTypes)) showBillTypeText(billTypes);
        }
    }

    @Override
    public boolean isStatusBarTinted() {
        // Tinting needs both the base class's consent and an API level above KitKat; initViews
        // uses the result to add status-bar padding to the toolbar.
        return super.isStatusBarTinted() && Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT;
    }

    /**
     * Fills the form for a new budget. The hints act as the default values (3000 and 10 percent),
     * both switches start on with their flags matching, and onCycleSelected(1) picks the monthly
     * cycle, which sets start and end dates through refreshCycleView.
     */
    private void showNewBudgetDefaults() {
        EditText et_word = ViewFinder.findViewCached(rootView, R.id.budget_money);
        EditText et_ratio = ViewFinder.findViewCached(rootView, R.id.budget_ratio);
        et_word.setHint(String.valueOf(3000));
        et_ratio.setHint(String.valueOf(10));
        updateRemindText(et_word, et_ratio);

        TextView bill_type = ViewFinder.findViewCached(rootView, R.id.bill_type);
        bill_type.setText("所有支出类别");

        Switch automate_use = ViewFinder.findViewCached(rootView, R.id.automate_use);
        Switch budget_remind = ViewFinder.findViewCached(rootView, R.id.budget_remind);

        // The flags are assigned after each setChecked, so both end up true whether or not the
        // two-argument setChecked reaches onCheckedChanged, whose off branches would also set them
        // true.
        automate_use.setChecked(true, false);
        autoRenew = true;
        budget_remind.setChecked(true, false);
        remindEnabled = true;

        // For a new budget the monthly refresh chooses the last-day option, so the period runs
        // from the 1st to the final day of the current month.
        onCycleSelected(1);
    }

    /**
     * Computes the reminder amount from the two hints, not the typed text, so it matches the form
     * only while both fields are empty. For example, hints 3000 and 10 give 3000 * 10 / 100 = 300.
     * Both hints must parse as numbers, or Double.valueOf throws.
     */
    private void updateRemindText(EditText et_word, EditText et_ratio) {
        String BudgetMoney = et_word.getHint().toString();
        double dBudgetMoney = Double.valueOf(BudgetMoney);
        String BudgetRatio = et_ratio.getHint().toString();
        double dBudgetRatio = Double.valueOf(BudgetRatio);
        String RemindMoneyString = Utility2.formatDecimal(dBudgetMoney * dBudgetRatio / 100);
        TextView tv_remind_money = ViewFinder.findViewCached(rootView, R.id.tv_remind_money);
        tv_remind_money.setText(Utility2.highlightFormatted(this, "当预算金额剩余%s元时，即会提醒您哦", RemindMoneyString));
    }

    /**
     * Wires the views once: toolbar, switch listeners, books name, cycle dialog, live
     * reminder-amount watchers on the money and ratio fields, and the row click handlers.
     */
    private void initViews() {
        rootView = findViewById(R.id.add_or_edit_budget);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // When the status bar is tinted, the toolbar is pushed down by the status bar height.
        if (isStatusBarTinted()) {
            toolbar.setPadding(0, Utility2.getStatusBarHeight(this), 0, 0);
        }
        setSupportActionBar(toolbar);

        Switch automate_use = ViewFinder.findViewCached(rootView, R.id.automate_use);
        Switch budget_remind = ViewFinder.findViewCached(rootView, R.id.budget_remind);
        automate_use.setOnCheckedChangeListener(this);
        budget_remind.setOnCheckedChangeListener(this);

        TextView book_type = ViewFinder.findViewCached(rootView, R.id.book_type);
        book_type.setText(JZApp.loadCurrentUser().getUserExtra().getCurBooksType().getName());

        // Created eagerly because loadBudget and the cycle row both call selectCycle on it.
        cycleDialog = new BudgetCycleDialog(this, this);

        final EditText et_word = ViewFinder.findViewCached(rootView, R.id.budget_money);
        final EditText et_ratio = ViewFinder.findViewCached(rootView, R.id.budget_ratio);
        // Recomputes the reminder amount on each money edit, and an empty ratio falls back to its
        // hint. For example, typed 2000 with ratio hint 10 gives 2000 * 0.1 = 200; clearing the
        // field leaves both factors at 0, so the text shows 0.
        et_word.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                double BudgetMoney;
                double BudgetRatio = 0.0;
                Utility2.limitDecimalInput(et_word, s, 2);
                if (s.toString().length() > 0) {
                    BudgetMoney = Double.valueOf(s.toString());

                    if (TextUtils.isEmpty(et_ratio.getText().toString())) {
                        String getratio = et_ratio.getHint().toString();
                        BudgetRatio = Double.valueOf(getratio) / 100;
                    } else {
                        BudgetRatio = Double.valueOf(et_ratio.getText().toString()) / 100;
                    }
                } else {
                    BudgetMoney = 0;
                }

                String RemindMoneyString = Utility2.formatDecimal(BudgetMoney * BudgetRatio);
                TextView tv_remind_money = ViewFinder.findViewCached(rootView, R.id.tv_remind_money);

                tv_remind_money.setText(Utility2.highlightFormatted(asContext(), "当预算金额剩余%s元时，即会提醒您哦", RemindMoneyString));
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Once the field is cleared its hint becomes 0.00, so saveBudget reads a zero hint
                // and rejects the save instead of falling back to the earlier default.
                if (TextUtils.isEmpty(s.toString())) {
                    et_word.setHint("0.00");
                    TextView tv_remind_money = ViewFinder.findViewCached(rootView, R.id.tv_remind_money);
                    tv_remind_money.setText("当预算金额剩余0.00元时，即会提醒您哦！");
                }

            }
        });
        // Mirrors the money watcher for the percentage, with an upper limit below 100.
        et_ratio.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                double BudgetMoney = 0.0;
                double BudgetRatio = 0.0;
                Utility2.limitDecimalInput(et_ratio, s, 2);
                // A value of 100 or more is cut back to the text before the edit start, which
                // drops the inserted characters and anything after them. For example, typing 0
                // after 10 gives start 2 and restores 10. The setText re-enters this watcher with
                // the shorter text, which then recomputes the amount.
                if (s.length() > 0 && Double.valueOf(s.toString()) >= 100) {
                    showToastDebounced("预算百分比不能超过100%哦");
                    et_ratio.setText(s.subSequence(0, start));
                    et_ratio.setSelection(et_ratio.length());
                } else {
                    // An empty ratio leaves both factors at 0, so the amount shows 0 even when the
                    // money field has a value.
                    if (s.toString().length() > 0) {
                        BudgetRatio = Double.valueOf(s.toString()) / 100;
                        if (TextUtils.isEmpty(et_word.getText().toString())) {
                            BudgetMoney = Double.valueOf(et_word.getHint().toString());
                        } else {
                            BudgetMoney = Double.valueOf(et_word.getText().toString());
                        }
                    }
                    TextView tv_remind_money = ViewFinder.findViewCached(rootView, R.id.tv_remind_money);
                    String RemindMoneyString = Utility2.formatDecimal(BudgetMoney * BudgetRatio);
                    tv_remind_money.setText(Utility2.highlightFormatted(asContext(), "当预算金额剩余%s元时，即会提醒您哦", RemindMoneyString));
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Clearing the ratio sets its hint to 0.0, which saveBudget rejects while
                // reminders are on.
                if (TextUtils.isEmpty(s.toString())) {
                    et_ratio.setHint("0.0");
                    TextView tv_remind_money = ViewFinder.findViewCached(rootView, R.id.tv_remind_money);
                    tv_remind_money.setText("当预算金额剩余0.00元时，即会提醒您哦！");
                }
            }
        });
        ViewFinder.findViewCached(rootView, R.id.rl_ratio).setOnClickListener(this);
        ViewFinder.findViewCached(rootView, R.id.rl_cycle).setOnClickListener(this);
        ViewFinder.findViewCached(rootView, R.id.save_budget).setOnClickListener(this);
        ViewFinder.findViewCached(rootView, R.id.rl_bill_type).setOnClickListener(this);
        ViewFinder.findViewCached(rootView, R.id.delete_budget).setOnClickListener(this);
        ViewFinder.findViewCached(rootView, R.id.rl_settlement_date).setOnClickListener(this);
        // Delete is offered only for a stored budget, that is, in edit mode.
        ViewFinder.findViewCached(rootView, R.id.delete_budget).setVisibility(editMode ? View.VISIBLE : View.GONE);
    }

    /**
     * Shown when auto-renew is switched off. Confirming keeps the switch off and sets state 0;
     * cancelling restores state 1 and re-checks the switch. setCancelable(false) means back cannot
     * close it without a choice.
     */
    private void showDisableAutoRenewDialog() {
        CommonAlertDialog dialog = new CommonAlertDialog(this);
        dialog.setCancelable(false);
        dialog.setMessage("您确认关闭预算自动续用功\n能，设置此预算仅用一次？");
        dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                autoRenew = false;
                budget.setState(0);
                dialog.dismiss();
            }
        });
        dialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                autoRenew = true;
                // The flag is set before setChecked(true) because that call fires onCheckedChanged
                // with autoRenew already true; the flag makes that callback skip the prompt and
                // clear itself.
                skipAutoRenewPrompt = true;
                budget.setState(1);
                Switch mSwitch = ViewFinder.findViewCached(rootView, R.id.automate_use);
                mSwitch.setChecked(true);
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    //点击删除按钮时，显示删除弹窗
    private void showDeleteConfirmDialog() {
        CommonAlertDialog mDialog = new CommonAlertDialog(this);
        mDialog.setCancelable(false);
        mDialog.setMessage("您确定要删除此预算吗");
        mDialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                deleteBudget(budget);
                dialog.dismiss();
            }
        });
        mDialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        mDialog.show();
    }

    /**
     * Loads the budget by id and closes the screen if none is found. Otherwise the stored values
     * become hints and switch states, the cycle dialog is preselected, and the settlement text and
     * bill types are shown. The disposable is registered with addDisposable.
     */
    private void loadBudget(String budgetId) {
        User user = JZApp.loadCurrentUser();
        Disposable disposable = DaoManager2.getInstance().getBudgetDao()
                .queryBudgetById(this, user, budgetId)
                .compose(JZApp.<OptionalValue<Budget>>getSingleTransformer())
                .subscribe(new Consumer<OptionalValue<Budget>>() {
                    @Override
                    public void accept(OptionalValue<Budget> budgetOptionalValue) {
                        if (!budgetOptionalValue.isPresent()) {
                            logger.d("the budget is null");
                            finish();
                        } else {
                            budget = budgetOptionalValue.get();
                            // Edits are saved with operation type 1, while new budgets get 0 in
                            // onCreate.
                            budget.setOperationType(1);

                            final EditText et_word = ViewFinder.findViewCached(rootView, R.id.budget_money);
                            EditText et_ratio = ViewFinder.findViewCached(rootView, R.id.budget_ratio);
                            Switch automate_use = ViewFinder.findViewCached(rootView, R.id.automate_use);
                            Switch budget_remind = ViewFinder.findViewCached(rootView, R.id.budget_remind);
                            TextView budget_cycle = ViewFinder.findViewCached(rootView, R.id.budget_cycle);
                            TextView settlement_date = ViewFinder.findViewCached(rootView, R.id.settlement_date);
                            // autoRenew is still false here. A CompoundButton notifies only on a
                            // real change, so a stored state of 1 checks the switch, and
                            // onCheckedChanged's on branch then sets autoRenew true and state 1. A
                            // stored state of 0 causes no change, so autoRenew stays false.
                            automate_use.setChecked(budget.getState() == 1);

                            // Stored amounts are shown as hints, so an untouched field saves the
                            // stored value again.
                            et_word.setHint(Utility2.formatDecimal(budget.getBudgetMoney()));
                            if (budget.getRemind() == 1) {
                                budget_remind.setChecked(true, false);
                                remindEnabled = true;
                                ViewFinder.findViewCached(rootView, R.id.rl_ratio).setVisibility(View.VISIBLE);
                            } else {
                                budget_remind.setChecked(false, false);
                                ViewFinder.findViewCached(rootView, R.id.rl_ratio).setVisibility(View.GONE);
                            }
                            DecimalFormat df = new DecimalFormat("0.0");
                            // Recovers the percentage from the stored amounts; for example, remind
                            // money 300 of 3000 gives 100 * 0.1 = 10.0, formatted with one
                            // decimal.
                            double remindratio = 100 * (budget.getRemindMoney() / budget.getBudgetMoney());
                            et_ratio.setHint(df.format(remindratio));

                            updateRemindText(et_word, et_ratio);
                            // Types 0, 1 and anything else map to weekly, monthly and yearly,
                            // matching the index passed to cycleDialog.selectCycle.
                            if (budget.getType() == 0) {
                                budget_cycle.setText("每周");
                                settlement_date.setText(getWeekdayText(budget.getEndDate()));
                                cycleDialog.selectCycle(0);
                            } else if (budget.getType() == 1) {
                                budget_cycle.setText("每月");
                                settlement_date.setText(getMonthDayText(budget.getEndDate()));
                                cycleDialog.selectCycle(1);
                            } else {
                                budget_cycle.setText("每年");
                                settlement_date.setText(getYearDateText(budget.getEndDate()));
                                cycleDialog.selectCycle(2);
                            }

                            showBillTypeText(budget.getBillType());
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        logger.d("getBudgetById failed ->", throwable);
                    }
                });
        addDisposable(disposable);
    }

    /**
     * Stores the bill types on budget at once; only the label waits for the async name lookup.
     * Empty or null input changes nothing.
     */
    private void showBillTypeText(final String billType) {
        final TextView tvBillType = ViewFinder.findViewCached(rootView, R.id.bill_type);
        if (!TextUtils.isEmpty(billType)) {
            if (billType.equals(BILL_TYPE_ALL)) {
                budget.setBillType(BILL_TYPE_ALL);
                tvBillType.setText("所有支出类型");
            } else {
                budget.setBillType(billType);
                // The split ids go to the lookup together with the current user's id and books id.
                String[] billTypeIds = billType.split(",");
                //根据类别查询
                User user = JZApp.loadCurrentUser();
                Disposable mDisposable = DaoManager2.getInstance().getUserBillTypeService().queryUserBillTypesByIds(this, user.getUserId()
                        , user.getBooksType().getBooksId(), billTypeIds)
                        .compose(JZApp.<List<UserBillType>>getSingleTransformer())
                        .subscribe(new Consumer<List<UserBillType>>() {
                            @Override
                            public void accept(List<UserBillType> userBillTypes) {
                                // Fewer than five returned names are listed comma-separated; five
                                // or more are replaced by their count followed by the category
                                // suffix, e.g. 6 rows give a label starting with 6.
                                if (userBillTypes.size() < 5) {
                                    StringBuilder sb = new StringBuilder();
                                    for (int i = 0; i < userBillTypes.size(); i++) {
                                        sb.append(userBillTypes.get(i).getName());
                                        if (i < userBillTypes.size() - 1) sb.append(",");
                                    }
                                    tvBillType.setText(sb.toString());
                                } else {
                                    tvBillType.setText(userBillTypes.size() + "个类别");
                                }
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) {
                                logger.d("setBillTypeText failed ->", throwable);
                            }
                        });
            }
        }
    }


    /**
     * 返回指定日期星期几
     */
    private String getWeekdayText(Date date) {
        // Calendar.DAY_OF_WEEK yields 1 to 7, so one of the seven cases matches and text is not
        // left null.
        String text = null;
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        int weekday = calendar.get(Calendar.DAY_OF_WEEK);
        switch (weekday) {
            case Calendar.SUNDAY:
                text = "周日";
                break;
            case Calendar.MONDAY:
                text = "周一";
                break;
            case Calendar.TUESDAY:
                text = "周二";
                break;
            case Calendar.WEDNESDAY:
                text = "周三";
                break;
            case Calendar.THURSDAY:
                text = "周四";
                break;
            case Calendar.FRIDAY:
                text = "周五";
                break;
            case Calendar.SATURDAY:
                text = "周六";
                break;

        }
        return text;
    }

    /**
     * The local named month holds the day of month. Days 1 to 28 are shown as that day, and
     * anything above 28 gets the last-day label; for example, end day 30 shows the last-day text.
     */
    private String getMonthDayText(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        int month = calendar.get(Calendar.DATE);
        String text;
        if (month <= 28) {
            text = "每月" + month + "日";
        } else {
            text = "每月最后一天";
        }
        return text;
    }

    /**
     * Calendar.MONTH is zero-based, hence the +1: month 11, day 31 shows as 12 and 31. Unlike the
     * weekly and monthly labels, this text includes the year.
     */
    private String getYearDateText(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        return year + "年" + (month + 1) + "月" + day + "日";
    }


    /**
     * Reads the amount from the text, or from the hint when the text is empty, and rejects zero;
     * for example, empty text with hint 3000 saves 3000. Only after the amount and reminder money
     * are set on budget does checkAndSave decide whether to insert, ask or refuse.
     */
    private void saveBudget() {
        EditText budget_money = ViewFinder.findViewCached(rootView, R.id.budget_money);
        EditText budget_ratio = ViewFinder.findViewCached(rootView, R.id.budget_ratio);
        String nomalRealBudgetMoney = budget_money.getText().toString();
        String nomalHintBudgetMoney = budget_money.getHint().toString();
        if (TextUtils.isEmpty(nomalRealBudgetMoney)) {
            if (Double.valueOf(nomalHintBudgetMoney) == 0) {
                showToastDebounced("请输入有效金额");
                return;
            } else {
                budget.setBudgetMoney(Double.valueOf(nomalHintBudgetMoney));
            }
        } else {
            double realBudgetMoney = Double.valueOf(nomalRealBudgetMoney);
            if (realBudgetMoney == 0) {
                showToastDebounced("请输入有效金额");
                return;
            } else {
                budget.setBudgetMoney(realBudgetMoney);
            }
        }

        // The ratio is checked only when reminders are on, read the same way as the amount, and
        // applied to the same amount source. For example, 3000 with ratio 10 gives remind money
        // 300; with reminders off it is 0.
        if (budget.getRemind() == 1) {
            String nomalRealBudgetRatio = budget_ratio.getText().toString();
            if (TextUtils.isEmpty(nomalRealBudgetRatio)) {
                double realBudgetRatio = Double.valueOf(budget_ratio.getHint().toString());
                if (realBudgetRatio == 0) {
                    showToastDebounced("请输入正确的预算剩余占比");
                    return;
                } else {
                    if (TextUtils.isEmpty(nomalRealBudgetMoney)) {
                        budget.setRemindMoney(Double.valueOf(nomalHintBudgetMoney) * realBudgetRatio / 100);
                    } else {
                        budget.setRemindMoney(Double.valueOf(nomalRealBudgetMoney) * realBudgetRatio / 100);
                    }
                }
            } else {
                double realBudgetRatio = Double.valueOf(nomalRealBudgetRatio);
                if (realBudgetRatio == 0) {
                    showToastDebounced("请输入正确的预算剩余占比");
                    return;
                } else {
                    if (TextUtils.isEmpty(nomalRealBudgetMoney)) {
                        budget.setRemindMoney(Double.valueOf(nomalHintBudgetMoney) * realBudgetRatio / 100);
                    } else {
                        budget.setRemindMoney(Double.valueOf(nomalRealBudgetMoney) * realBudgetRatio / 100);
                    }
                }

            }
        } else {
            budget.setRemindMoney(0.0);
        }
        // One analytics event per cycle type is sent before validation, so it fires even when the
        // checks later refuse the save.
        if (budget.getType() == 2) {
            Analytics.trackEvent(this.getApplicationContext(), "budget_cycle_year", "自定义年结算日");
        } else if (budget.getType() == 1) {
            Analytics.trackEvent(this.getApplicationContext(), "budget_cycle_month", "自定义月结算日");
        } else if (budget.getType() == 0) {
            Analytics.trackEvent(this.getApplicationContext(), "budget_cycle_week", "自定义周结算日");
        }
        checkAndSave();
    }

    /**
     * New budgets are checked against every budget of the current books type for today; edits
     * against today's budgets and today's budgets of the same cycle type.
     */
    private void checkAndSave() {
        if (!editMode) {
            validateNewBudget();
        } else {
            validateModifiedBudget();
        }
    }


    /**
     * The argument order matters: the result is true only when the first is a category budget and
     * the second a total (bill type all) of the same cycle type, with identical start and end
     * dates. A null on either side gives false. For example, isSameCycle(category, total) can be
     * true, while isSameCycle(total, category) never is.
     */
    private boolean isSameCycle(Budget oddOne, Budget evenOne) {
        return oddOne != null
                && evenOne != null
                && !isAllBillType(oddOne)
                && isAllBillType(evenOne)
                && oddOne.getType() == evenOne.getType()
                && oddOne.getStartDate().equals(evenOne.getStartDate())
                && oddOne.getEndDate().equals(evenOne.getEndDate());
    }

    /**
     * A new total budget is refused if an existing total of the same type overlaps its period.
     * Otherwise category budgets in exactly the same cycle are summed, and a sum above the new
     * total opens the over-budget dialog. A new category budget goes through
     * checkBillTypeConflict, and with no budgets found it is inserted directly.
     */
    private void validateNewBudget() {
        if (!BILL_TYPE_ALL.equals(budget.getBillType()))
            Analytics.trackEvent(this.getApplicationContext(), "budget_add_part", "添加分类预算");
        User user = JZApp.loadCurrentUser();
        DaoManager2 mDaoManager2 = DaoManager2.getInstance();
        Disposable d = mDaoManager2.getBudgetDao().queryBudgetsByBooksTypeAndDate(this, user, user.getUserExtra().getCurBooksType(), new Date())
                .compose(JZApp.<List<Budget>>getSingleTransformer())
                .subscribe(new Consumer<List<Budget>>() {
                    @Override
                    public void accept(List<Budget> budgetList) {
                        if (budgetList.size() > 0) {
                            if (isAllBillType(budget)) {
                                double sum = 0.0;
                                for (Budget b : budgetList) {
                                    if (isAllBillType(b)) {
                                        if (isPeriodOverlap(budget, b)) {
                                            if (budget.getType() == 0) {
                                                showToastDebounced("每周只能添加一条总预算哦");
                                            } else if (budget.getType() == 1) {
                                                showToastDebounced("每月只能添加一条总预算哦");
                                            } else {
                                                showToastDebounced("每年只能添加一条总预算哦");
                                            }
                                            return;
                                        }
                                    } else {
                                        if (!isAllBillType(b) && isSameCycle(b, budget)) {
                                            sum += b.getBudgetMoney();
                                        }
                                    }
                                }

                                // For example, categories of 1500 and 2000 in the same month
                                // against a new total of 3000 give 3500 > 3000, so the dialog
                                // offers to raise the total to 3500; a sum equal to the total is
                                // accepted.
                                if (sum > budget.getBudgetMoney()) {
                                    showOverBudgetDialog(sum, budget);
                                } else {
                                    insertBudget();
                                }
                            } else {
                                checkBillTypeConflict(budgetList);
                            }
                        } else {
                            insertBudget();
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        logger.d("getBudgetBetweenDate failed ->", throwable);
                        showToastDebounced("添加失败");
                    }
                });
    }


    /**
     * 判断两个预算周期是否有重叠
     */
    private boolean isPeriodOverlap(Budget oddOne, Budget evenOne) {
        // Budgets of different cycle types never overlap. The swap leaves oddOne with the later or
        // equal start, so the test reduces to whether that start falls on or before evenOne's end.
        // Bounds are inclusive, so an end and a start on the same millisecond overlap. Only the
        // local parameters are reassigned.
        if (oddOne.getType() != evenOne.getType()) return false;

        if (oddOne.getStartDate().getTime() <= evenOne.getStartDate().getTime()) {
            Budget tempBudget = oddOne;
            oddOne = evenOne;
            evenOne = tempBudget;
        }

        Date oddStart = oddOne.getStartDate();
        Date oddEnd = oddOne.getEndDate();
        Date evenStart = evenOne.getStartDate();
        Date evenEnd = evenOne.getEndDate();

        return oddStart.getTime() >= evenStart.getTime()
                && oddStart.getTime() <= evenEnd.getTime()
                || evenEnd.getTime() >= oddStart.getTime()
                && evenEnd.getTime() <= oddEnd.getTime();
    }

    /**
     * Collects overlapping same-type budgets, skipping any with this budget's own id so an edit
     * does not clash with its stored row. Any category id shared with one of them goes to
     * queryConflictBillTypes. Otherwise the amount plus the same-cycle category sum is compared
     * with the total: total 3000, others 2000, this 800 gives 2800 and saves, while 1200 gives
     * 3200 and opens the over-budget dialog.
     */
    private void checkBillTypeConflict(List<Budget> budgetList) {
        List<Budget> tempList = new ArrayList<>();
        for (Budget b : budgetList) {
            if (isPeriodOverlap(b, budget) && !b.getBudgetId().equals(budget.getBudgetId())) {
                tempList.add(b);
            }
        }
        if (tempList.size() > 0) {
            //获取冲突的分类id
            Set<String> billTypeIds = new HashSet<>();
            Set<String> repeatbilltypes = new HashSet<>();

            for (int i = 0; i < tempList.size(); i++) {

                Budget b = tempList.get(i);
                if (!isAllBillType(b)) {
                    String[] ids = b.getBillType().split(",");
                    for (int j = 0; j < ids.length; j++) {
                        billTypeIds.add(ids[j]);
                    }
                }
            }

            //判断是否和当前预算分类冲突
            String nowbilltypeids[] = budget.getBillType().split(",");
            // The nested scan intersects the two id sets; for example, this budget's 3,7 against
            // stored ids 7,9 yields {7}.
            Object[] billTypeId = billTypeIds.toArray();
            for (int i = 0; i < nowbilltypeids.length; i++) {
                for (int j = 0; j < billTypeId.length; j++) {
                    String billtypeid = (String) billTypeId[j];
                    if (nowbilltypeids[i].equals(billtypeid)) {
                        repeatbilltypes.add(billtypeid);
                    }
                }
            }

            if (repeatbilltypes.size() > 0) {
                //预算分类重复
                queryConflictBillTypes(repeatbilltypes);
            } else {
                Budget totalBudget = null;
                double sum = 0.0;
                double totalsum = 0.0;
                for (Budget b : tempList) {
                    if (isAllBillType(b) && isSameCycle(budget, b)) totalBudget = b;
                }
                for (Budget b : tempList) {
                    if (isAllBillType(b)) {
                        if (isSameCycle(budget, b)) {
                            totalBudget = b;
                            totalsum = b.getBudgetMoney();
                        }
                    } else {
                        // totalBudget is found before this loop, so category budgets are summed
                        // wherever they appear in tempList.
                        if (isSameCycle(b, totalBudget)) {
                            sum += b.getBudgetMoney();
                        }
                    }
                }

                // totalsum stays 0 when no same-cycle total exists, or when that total's amount is
                // 0; the budget then saves with no upper limit. The dialog receives the other
                // categories' sum without this budget's amount.
                if (totalsum > 0.0) {
                    if (sum + budget.getBudgetMoney() <= totalsum) {
                        insertBudget();
                    } else {
                        showOverBudgetDialog(sum, totalBudget);
                    }
                } else {
                    insertBudget();
                }
            }
        } else {
            insertBudget();
        }

    }


    /**
     * Resolves the conflicting ids to bill-type rows and shows their names. If no rows come back,
     * no dialog appears and nothing is saved.
     */
    private void queryConflictBillTypes(Set<String> billTypeIds) {
        String[] billTypeIdAs = billTypeIds.toArray(new String[billTypeIds.size()]);
        User user = JZApp.loadCurrentUser();
        Disposable disposable = DaoManager2.getInstance().getUserBillTypeService().queryUserBillTypesByIds(this,
                user.getUserId(), user.getBooksType().getBooksId(), billTypeIdAs)
                .compose(JZApp.<List<UserBillType>>getSingleTransformer())
                .subscribe(new Consumer<List<UserBillType>>() {
                    @Override
                    public void accept(List<UserBillType> userBillTypes) {
                        if (userBillTypes.size() > 0) {
                            showRepeatBillTypeDialog(userBillTypes);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        logger.d("getUserBillTypeById failed ->", throwable);
                    }
                });
    }

    /**
     * Names are joined with commas and cut off at the fourth. Five names A to E give A,B,C,D
     * followed by 等; exactly four give A,B,C和D; three or fewer keep plain commas.
     */
    private void showRepeatBillTypeDialog(List<UserBillType> userBillTypes) {
        final Dialog dialog = new Dialog(this, R.style.dialog2);
        dialog.setContentView(R.layout.view_budget_bt_repeat);
        TextView dialogTitle = (TextView) dialog.findViewById(R.id.dialog_title);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < userBillTypes.size(); i++) {
            sb.append(userBillTypes.get(i).getName());
            if (i < userBillTypes.size() - 1) sb.append(",");
            if (i == 3) {
                //只显示前四个：末尾是逗号时替换为"等"，否则把最后一个逗号替换为"和"
                if (sb.charAt(sb.length() - 1) == ',') {
                    int length = sb.lastIndexOf(",");
                    sb.replace(length, length + 1, "等");
                } else {
                    int length = sb.lastIndexOf(",");
                    sb.replace(length, length + 1, "和");
                }
                break;
            }
        }
        dialogTitle.setText(String.format("同周期的分类预算不能重复哦，您已设置过%s分类了，换个类别吧！", sb.toString()));
        dialog.findViewById(R.id.know_already).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Serves both kinds of budget. For a total, totalBudget is the budget itself and sum is the
     * category total above it: 3500 against 3000 shows a gap of 500. For a category, sum excludes
     * this budget, so the text uses amount + sum: 2000 + 1200 = 3200 against 3000 shows 200.
     */
    private void showOverBudgetDialog(final double sum, final Budget totalBudget) {
        final Dialog dialog = new Dialog(this, R.style.dialog2);
        dialog.setContentView(R.layout.view_check_budget);
        TextView dialogTitle = (TextView) dialog.findViewById(R.id.dialog_title);
        dialogTitle.setText(isAllBillType(budget) ?
                "您设置的总预算金额低于各分类预算之和￥" + Utility2.formatDecimal(sum) +
                        "。是否将低于的￥" + Utility2.formatDecimal(Math.abs(sum - totalBudget.getBudgetMoney())) + "计入总预算，或更改该分预算金额？" :
                "您设置的各分类预算之和￥" + Utility2.formatDecimal(budget.getBudgetMoney() + sum) +
                        "高于总预算金额。是否将高于的￥" + Utility2.formatDecimal(Math.abs(budget.getBudgetMoney() + sum - totalBudget.getBudgetMoney()))
                        + "计入总预算，或更改该分预算金额？");
        // For a total budget this opens the budget list; for a category budget it only closes the
        // dialog so the amount can be changed.
        dialog.findViewById(R.id.modify_part).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isAllBillType(budget))
                    startActivity(new Intent(AddBudgetActivity.this, BudgetActivity.class));
                dialog.dismiss();
            }
        });
        // Raises the total to cover the categories (3500 or 3200 in the examples above) and writes
        // it with updateBudget, whose success handler then inserts this screen's budget.
        dialog.findViewById(R.id.add_to_total).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //计入总预算
                double totalNum = 0.0;
                if (isAllBillType(budget)) {
                    totalNum = sum;
                    totalBudget.setBudgetMoney(totalNum);
                } else {
                    totalNum = sum + budget.getBudgetMoney();
                    totalBudget.setBudgetMoney(totalNum);
                }
                updateBudget(totalBudget);
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Zips two queries into one pair: today's budgets, and today's budgets of this budget's cycle
     * type.
     */
    private void validateModifiedBudget() {
        DaoManager2 daoManager2 = DaoManager2.getInstance();
        BudgetDao budgetDao = daoManager2.getBudgetDao();
        User user = JZApp.loadCurrentUser();
        Date date = new Date();
        Disposable d = budgetDao.queryBudgetsByDate(this, user, date)
                .zipWith(budgetDao.queryBudgetsByDateAndType(this, user, date, budget.getType()),
                        new BiFunction<List<Budget>, List<Budget>, List<List<Budget>>>() {
                            @Override
                            public List<List<Budget>> apply(List<Budget> budgets, List<Budget> budgets2) {
                                List<List<Budget>> l = new ArrayList<>();
                                l.add(budgets);
                                l.add(budgets2);
                                return l;
                            }
                        })
                .compose(JZApp.<List<List<Budget>>>getSingleTransformer())
                .subscribe(new Consumer<List<List<Budget>>>() {
                    @Override
                    public void accept(List<List<Budget>> lists) {
                        List<Budget> mTempBudgetList = lists.get(0);
                        List<Budget> mCycleBudgetList = lists.get(1);
                        if (isAllBillType(budget)) {
                            if (mTempBudgetList.size() > 0) {
                                //检测周、月、年
                                Budget yearBudget = null;
                                Budget monthBudget = null;
                                Budget weekBudget = null;

                                // Category budgets are skipped, and the last total seen for each
                                // type wins.
                                for (Budget b : mTempBudgetList) {
                                    if (!isAllBillType(b)) continue;
                                    if (b.getType() == 0) {
                                        weekBudget = b;
                                    } else if (b.getType() == 1) {
                                        monthBudget = b;
                                    } else if (b.getType() == 2) {
                                        yearBudget = b;
                                    }
                                }

                                // Another total of the same type, found by date rather than by
                                // overlap, blocks the save. The stored copy of this budget has the
                                // same id and is let through.
                                if (weekBudget != null && budget.getType() == 0
                                        && !weekBudget.getBudgetId().equals(budget.getBudgetId())) {
                                    showToastDebounced("每周只能添加一条总预算哦");
                                    return;
                                } else if (monthBudget != null && budget.getType() == 1
                                        && !monthBudget.getBudgetId().equals(budget.getBudgetId())) {
                                    showToastDebounced("每月只能添加一条总预算哦");
                                    return;
                                } else if (yearBudget != null && budget.getType() == 2
                                        && !yearBudget.getBudgetId().equals(budget.getBudgetId())) {
                                    showToastDebounced("每年只能添加一条总预算哦");
                                    return;
                                }
                            }

                            // Same rule as for a new total: same-cycle categories from the
                            // type-filtered list are summed, and a sum above the edited amount
                            // opens the over-budget dialog.
                            double num = 0.0;
                            if (mCycleBudgetList.size() > 0) {
                                for (Budget b : mCycleBudgetList) {
                                    if (!isAllBillType(b) && isSameCycle(b, budget)) {
                                        num += b.getBudgetMoney();
                                    }
                                }
                                if (num > budget.getBudgetMoney()) {
                                    showOverBudgetDialog(num, budget);
                                } else {
                                    insertBudget();
                                }
                            } else {
                                insertBudget();
                            }
                        } else {
                            //检测分类预算和总预算的关系
                            checkBillTypeConflict(mCycleBudgetList);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        logger.d("checkModifyBudget failed ->", throwable);
                        showToastDebounced("修改失败");
                    }
                });
    }

    /**
     * Writes the given total budget (the parameter, which shadows the field) and, on success,
     * saves the field budget through insertBudget. On failure nothing is saved.
     */
    private void updateBudget(Budget budget) {
        DaoManager2 mDaoManager2 = DaoManager2.getInstance();
        BudgetDao dao = mDaoManager2.getBudgetDao();
        Disposable d = dao.updateBudget(this, budget)
                .compose(JZApp.<Integer>getSingleTransformer())
                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer integer) {
                        showToastDebounced("修改总预算成功");
                        insertBudget();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        showToastDebounced("修改总预算失败");
                        logger.d("updateBudget failed->", throwable);
                    }
                });
    }

    /**
     * Exact match against the all value; a comma list is treated as a category budget whatever ids
     * it holds.
     */
    private boolean isAllBillType(Budget b) {
        return b.getBillType().equals(BILL_TYPE_ALL);
    }

    /**
     * Saves the field budget for both new and edited budgets, and a result of 0 or less counts as
     * failure. After a new budget the list screen opens, event code 0 is posted with the id, and
     * this screen finishes. After an edit the detail screen opens, code 1 is posted, and this
     * screen stays open.
     */
    private void insertBudget() {
        DaoManager2 mDaoManager2 = DaoManager2.getInstance();
        BudgetDao dao = mDaoManager2.getBudgetDao();
        Disposable d = dao.saveBudget(this.getApplicationContext(), budget)
                .compose(JZApp.<Integer>getSingleTransformer())
                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer integer) {
                        if (integer <= 0) {
                            showToastDebounced("保存失败");
                        } else {
                            if (!editMode) {//添加
                                startActivity(new Intent(AddBudgetActivity.this, BudgetActivity.class));
                                JZApp.getSettings().post(new BudgetChangedEvent(0, budget.getBudgetId()));
                                finish();
                            } else {
                                startActivity(new Intent(AddBudgetActivity.this, BudgetDetailActivity.class));
                                JZApp.getSettings().post(new BudgetChangedEvent(1, budget.getBudgetId()));
                            }
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        showToastDebounced("保存失败");
                    }
                });
        addDisposable(d);
    }


    /**
     * Save runs validation, bill type opens the picker with the current selection and mode, and
     * cycle opens the cycle dialog with the current type preselected. Settlement date opens the
     * end-date picker for that type, and delete asks for confirmation.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.save_budget: {
                saveBudget();
                break;
            }
            case R.id.rl_bill_type: {
                Analytics.trackEvent(this.getApplicationContext(), "budget_pick_bill_type", "预算-选择类别");
                startActivityForResult(SelectBillTypeActivity.createIntent(this, budget.getBillType(), editMode), REQUEST_CODE_BILL_TYPE);
                break;
            }
            case R.id.rl_cycle: {
                cycleDialog.selectCycle(budget.getType());

                // The isShowing check keeps a second tap from showing the open dialog again.
                if (!cycleDialog.isShowing()) cycleDialog.show();
                break;
            }
            case R.id.rl_settlement_date: {
                showCycleDialog();
                break;
            }
            case R.id.delete_budget: {
                //弹出确认删除弹窗
                showDeleteConfirmDialog();
                break;
            }
            default:
                break;
        }
    }

    /**
     * Opens the end-date picker for the cycle type (1 monthly, 0 weekly, anything else yearly).
     * refreshCycleView runs after show, so opening a picker resets its selection and the budget
     * dates to the defaults.
     */
    private void showCycleDialog() {

        if (budget.getType() == 1) {
            if (monthDialog == null) {
                monthDialog = new EndDateWeekMonthPickerDialog(this, this, 1);
            }
            monthDialog.show();
        } else if (budget.getType() == 0) {
            if (weekDialog == null) {
                weekDialog = new EndDateWeekMonthPickerDialog(this, this, 0);
            }
            weekDialog.show();
        } else {
            if (yearDialog == null) {
                yearDialog = new EndDateYearPickerDialog(this, this);
            }
            yearDialog.show();
        }
        refreshCycleView();
    }

    /**
     * For types 0 to 2, seeds the matching picker from the stored end date, or today when none is
     * set, and applies that choice at once through the pick callbacks, which recompute budget's
     * start and end dates.
     */
    private void refreshCycleView() {
        Date date = budget.getEndDate() == null ? new Date() : budget.getEndDate();
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        TextView budget_cycle = ViewFinder.findViewCached(rootView, R.id.budget_cycle);

        switch (budget.getType()) {
            case 1: {
                int defaultSelectedDay;
                boolean isLastDay;
                // New and last-day budgets select index 28 with the last-day flag, so onPicked
                // ignores the day and uses the month's final date. Otherwise the index is the
                // stored day minus 1; for example, day 15 gives index 14 and onPicked(15, false).
                if (!editMode || budget.getIsLastDay() == 1) {
                    defaultSelectedDay = 28;
                    isLastDay = true;
                } else {
                    defaultSelectedDay = c.get(Calendar.DAY_OF_MONTH) - 1;
                    isLastDay = false;
                }

                if (monthDialog != null) {
                    monthDialog.selectDay(defaultSelectedDay);
                }
                onPicked(defaultSelectedDay + 1, isLastDay);
                budget_cycle.setText("每月");
                break;
            }
            case 0: {
                // Converts Calendar's Sunday-first 1 to 7 into a Monday-first index 0 to 6: Monday
                // 2 gives 7 % 7 = 0 and Sunday 1 gives 6, so onWeekPicked receives 1 to 7.
                int defaultSelectedDay = (c.get(Calendar.DAY_OF_WEEK) + 5) % 7;
                if (weekDialog != null) {
                    weekDialog.selectDay(defaultSelectedDay);
                }
                onWeekPicked(defaultSelectedDay + 1);
                budget_cycle.setText("每周");
                break;
            }
            case 2: {
                // A new yearly budget defaults to the last day of the current year (month index
                // 11, day 31), while an edit keeps the stored date.
                if (!editMode)
                    c.set(Calendar.DAY_OF_YEAR, c.getActualMaximum(Calendar.DAY_OF_YEAR));
                int month = c.get(Calendar.MONTH);
                int day = c.get(Calendar.DAY_OF_MONTH);
                if (yearDialog != null) {
                    yearDialog.setDate(month, day - 1);
                }
                // The last-day flag is true only on February's final day, e.g. the 29th in a leap
                // year. The picker gets a zero-based day and the callback a one-based month.
                onPicked(month + 1, day, month == 1 && day == c.getActualMaximum(Calendar.DAY_OF_MONTH));
                budget_cycle.setText("每年");
                break;
            }
        }
    }

    /**
     * A positive delete count shows success and chooses the next screen; a count of 0 shows
     * nothing and leaves the screen as it is.
     */
    private void deleteBudget(final Budget nbudget) {
        DaoManager2 mDaoManager2 = DaoManager2.getInstance();
        BudgetDao budgetDao = mDaoManager2.getBudgetDao();
        Disposable disposable = budgetDao.deleteBudget(this, nbudget)
                .compose(JZApp.<Integer>getSingleTransformer())
                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer result) {
                        if (result > 0) {
                            showToastDebounced("删除成功！");
                            navigateAfterDelete();
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        showToastDebounced("删除失败！");
                    }
                });
        addDisposable(disposable);
    }

    /**
     * If no budgets remain today for the current books type, the main screen opens with the
     * account fragment extra and this screen finishes. Otherwise the budget list opens and this
     * screen stays open. Both paths post event code 2.
     */
    private void navigateAfterDelete() {
        User user = JZApp.loadCurrentUser();
        Disposable disposable = DaoManager2.getInstance().getBudgetDao()
                .queryBudgetsByBooksTypeAndDate(this, user, user.getUserExtra().getCurBooksType(), new Date())
                .compose(JZApp.<List<Budget>>getSingleTransformer())
                .subscribe(new Consumer<List<Budget>>() {
                    @Override
                    public void accept(List<Budget> list) {
                        if (list.size() == 0) {
                            Intent intent = new Intent(AddBudgetActivity.this, MainActivity.class);
                            intent.putExtra("fragment", "accountFragment");
                            startActivity(intent);
                            finish();
                        } else {
                            startActivity(new Intent(AddBudgetActivity.this, BudgetActivity.class));
                        }
                        JZApp.getSettings().post(new BudgetChangedEvent(2));
                    }
                });
        addDisposable(disposable);
    }


    /**
     * Called by the cycle dialog and by showNewBudgetDefaults; values other than 0 to 2 change
     * nothing.
     */
    @Override
    public void onCycleSelected(int cycle) {
        TextView budget_cycle = ViewFinder.findViewCached(rootView, R.id.budget_cycle);
        switch (cycle) {
            case 0: {
                budget_cycle.setText("每周");
                budget.setType(0);
                refreshCycleView();
                break;
            }
            case 1: {
                budget_cycle.setText("每月");
                budget.setType(1);
                refreshCycleView();
                break;
            }
            case 2: {
                budget_cycle.setText("每年");
                budget.setType(2);
                refreshCycleView();
                break;
            }
        }
    }

    /**
     * Both branches toggle from the stored flag rather than isChecked, so each flag must stay in
     * step with its switch. Turning auto-renew off goes through the confirm dialog, which sets
     * state 0; turning it on sets state 1 at once.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {
            case R.id.automate_use: {
                if (autoRenew) {
                    // A suppressed prompt still clears the flag, so only the one callback caused
                    // by the cancel is skipped.
                    if (!skipAutoRenewPrompt) showDisableAutoRenewDialog();
                    skipAutoRenewPrompt = false;
                } else {
                    autoRenew = true;
                    budget.setState(1);
                }
                break;
            }
            case R.id.budget_remind: {
                if (remindEnabled) {
                    remindEnabled = false;
                    budget.setRemind(0);
                    ViewFinder.findViewCached(rootView, R.id.rl_ratio).setVisibility(View.GONE);
                } else {
                    remindEnabled = true;
                    budget.setRemind(1);
                    ViewFinder.findViewCached(rootView, R.id.rl_ratio).setVisibility(View.VISIBLE);
                }
                break;
            }

        }
    }


    /**
     * Other request codes and cancelled picks leave the current bill types unchanged.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_BILL_TYPE && resultCode == RESULT_OK) {
            String billTypes = data.getStringExtra("PARAM_BILL_TYPE_LIST");
            billTypes = normalizeBillTypes(billTypes);
            if (!TextUtils.isEmpty(billTypes)) showBillTypeText(billTypes);
        }
    }

    /**
     * Sorts the ids as strings and rejoins them, so the same set always gives the same text:
     * 7,3,12 becomes 12,3,7. The all value passes through unchanged.
     */
    @NonNull
    private String normalizeBillTypes(String billTypes) {
        if (!BILL_TYPE_ALL.equals(billTypes)) {
            String[] billTypeArray = billTypes.split(",");
            Arrays.sort(billTypeArray);
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < billTypeArray.length; i++) {
                sb.append(billTypeArray[i]);
                if (i < billTypeArray.length - 1) sb.append(",");
            }
            billTypes = sb.toString();
        }
        return billTypes;
    }

    /**
     * Monthly callback. Today, after Utility2.clearTime, is moved to the chosen day or the month's
     * last day. If that end is today or later, the period ends there and starts the day after the
     * same date a month earlier, or on the 1st for last-day. Otherwise it starts the next day and
     * ends a month later minus a day: on the 20th, day 15 gives the 16th to the 15th of next
     * month.
     */
    @Override
    public void onPicked(int day, boolean isLastDay) {
        TextView settlement_date = ViewFinder.findViewCached(rootView, R.id.settlement_date);
        Calendar c = Calendar.getInstance();
        Utility2.clearTime(c);
        if (isLastDay) {
            c.set(Calendar.DATE, c.getActualMaximum(Calendar.DATE));
            settlement_date.setText("每月最后一天");
        } else {
            c.set(Calendar.DATE, day);
            settlement_date.setText("每月" + day + "日");
        }
        budget.setIsLastDay(isLastDay ? 1 : 0);

        boolean endInFuture = isEndInFuture(c.getTime());
        if (endInFuture) {
            // 选择"currentDate ~ ..."
            budget.setEndDate(c.getTime());
            //根据选择来 设置本月开始日期
            if (isLastDay) {
                c.set(Calendar.DATE, 1);
            } else {
                // Calendar.add clamps to the end of a shorter month; with end day 15 this gives
                // the 16th of the previous month.
                c.add(Calendar.MONTH, -1);
                c.add(Calendar.DATE, 1);
            }
            budget.setStartDate(c.getTime());
        } else {
            // 选择"nextMonth ~ ..."
            c.add(Calendar.DATE, 1);
            budget.setStartDate(c.getTime());

            c.add(Calendar.MONTH, 1);
            c.add(Calendar.DATE, -1);
            budget.setEndDate(c.getTime());
        }
    }

    /**
     * Weekly callback, with day 1 as Monday. The calendar steps back to this week's Monday, then
     * forward day - 1 days. If that day is today or later it ends the period, which starts six
     * days earlier; otherwise the period starts the next day and ends six days after that. On a
     * Wednesday, Friday (5) gives Saturday to Friday, while Monday (1) gives Tuesday to next
     * Monday.
     */
    @Override
    public void onWeekPicked(int day) {
        TextView settlement_date = ViewFinder.findViewCached(rootView, R.id.settlement_date);
        String[] weeks = getResources().getStringArray(R.array.week);
        settlement_date.setText(weeks[day - 1]);
        Calendar c = Calendar.getInstance();
        Utility2.clearTime(c);
        // Unary minus binds before %, and Java's remainder keeps the dividend's sign, so Tuesday
        // (3) gives -8 % 7 = -1 and Sunday (1) gives -6; both land on Monday.
        c.add(Calendar.DATE, -(c.get(Calendar.DAY_OF_WEEK) + 5) % 7);
        c.add(Calendar.DATE, day - 1);
        boolean endInFuture = isEndInFuture(c.getTime());
        if (endInFuture) {
            // 选择"currentDate ~ ..."
            budget.setEndDate(c.getTime());
            //根据选择来 设置本周开始日期
            c.add(Calendar.DATE, -6);
            budget.setStartDate(c.getTime());
        } else {
            // 选择"nextWeek ~ ..."
            c.add(Calendar.DATE, 1);
            budget.setStartDate(c.getTime());

            c.add(Calendar.DATE, 6);
            budget.setEndDate(c.getTime());
        }

    }

    /**
     * Yearly callback with a one-based month. February's last day is taken from the current year,
     * so it becomes the 28th or 29th; any other choice sets that month and day in this year. An
     * end today or later gives a period starting a year earlier plus a day; otherwise it starts
     * the next day and ends a year later minus a day. For example, month 12 day 31 gives month 1
     * day 1 to month 12 day 31 of this year.
     */
    @Override
    public void onPicked(int month, int day, boolean isLastDay) {
        TextView settlement_date = ViewFinder.findViewCached(rootView, R.id.settlement_date);
        Calendar c = Calendar.getInstance();
        Utility2.clearTime(c);
        if (month == 2 && isLastDay) {
            c.set(Calendar.MONTH, month - 1);
            c.set(Calendar.DATE, c.getActualMaximum(Calendar.DATE));
            settlement_date.setText("每年2月末");
        } else {
            c.set(c.get(Calendar.YEAR), month - 1, day);
            settlement_date.setText("每年" + month + "月" + day + "日");
        }
        // Only the February last-day choice sets the flag; refreshCycleView reads it only in the
        // monthly case.
        budget.setIsLastDay(month == 2 && isLastDay ? 1 : 0);

        boolean endInFuture = isEndInFuture(c.getTime());
        if (endInFuture) {
            // 选择"currentYear ~ ..."
            budget.setEndDate(c.getTime());
            //根据选择来 设置本年开始日期
            c.add(Calendar.YEAR, -1);
            c.add(Calendar.DAY_OF_YEAR, 1);
            budget.setStartDate(c.getTime());
        } else {
            // 选择"nextYear ~ ..."
            c.add(Calendar.DATE, 1);
            budget.setStartDate(c.getTime());

            c.add(Calendar.YEAR, 1);
            c.add(Calendar.DAY_OF_YEAR, -1);
            budget.setEndDate(c.getTime());
        }
    }

    /**
     * Both dates pass through Utility2.clearTime before comparing, and equality counts as future,
     * so an end on the current date keeps the current period instead of moving to the next one.
     */
    private boolean isEndInFuture(Date date) {
        Calendar cCurrent = Calendar.getInstance();
        Utility2.clearTime(cCurrent);
        Date current = cCurrent.getTime();

        Calendar cSelected = Calendar.getInstance();
        cSelected.setTime(date);
        Utility2.clearTime(cSelected);
        return cSelected.getTime().getTime() >= current.getTime();
    }
}
