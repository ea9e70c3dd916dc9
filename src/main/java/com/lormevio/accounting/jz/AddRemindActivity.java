/*
 * Edits one Remind in a form and either saves it or hands it back to the caller. onCreate reads
 * the remind, the save flag, the minimum date and the caller from the intent, builds a default
 * remind when none is given, and binds it to the views. The start moment lives in startCalendar
 * and the pending cycle in cycle. The date, time and cycle dialogs write into these through the
 * listener callbacks, and refreshDate and refreshCycle redraw the labels. Saving checks the name
 * and the start, copies the form into the remind, then either returns it or writes it through the
 * remind DAO; deleting follows the same split.
 */
package com.lormevio.accounting.jz;

import io.reactivex.functions.Consumer;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.Remind;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.dialog.AlarmClockDialog;
import com.lormevio.accounting.dialog.AutoAccountCycleDialog;
import com.lormevio.accounting.dialog.CommonAlertDialog;
import com.lormevio.accounting.dialog.DatePickerDialog;
import com.lormevio.accounting.model.RemindSelection;
import com.lormevio.accounting.service.DaoManager2;
import com.lormevio.accounting.sync.AccountRemindService;
import com.lormevio.accounting.util.Utility2;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

/**
 * Adds or edits a remind. Opened from the remind list it saves through the remind DAO and
 * reschedules the alarms; opened by a loan, credit card or fixed product editor (save = false) it
 * only hands the edited remind back under PARAM_REMIND, and a null remind there means removed.
 */
public class AddRemindActivity extends BaseActivity implements View.OnClickListener,
        DatePickerDialog.OnDateSetListener, AlarmClockDialog.TimeListener, AutoAccountCycleDialog.CycleListener {

    /**
     * The result intent reuses EXTRA_REMIND and EXTRA_FROM, so a caller reads its answer back
     * under the same keys it used to open this screen.
     */
    public static final String EXTRA_REMIND = "PARAM_REMIND";
    public static final String EXTRA_SAVE = "PARAM_SAVE";
    public static final String EXTRA_TITLE = "PARAM_TITLE";
    public static final String EXTRA_MIN_DATE = "PARAM_MIN_DATE";
    public static final String EXTRA_FROM = "PARAM_FROM";

    /**
     * CYCLE_VALUES and CYCLE_TITLES are parallel arrays: index i of one is labelled by index i of
     * the other. Both go to the cycle dialog and to refreshCycle, so they must keep the same
     * length and order.
     */
    private static final int[] CYCLE_VALUES = {Remind.CYCLE_ONCE, Remind.CYCLE_DAY, Remind.CYCLE_WORKDAY,
            Remind.CYCLE_WEEKEND, Remind.CYCLE_WEEK, Remind.CYCLE_MONTH, Remind.CYCLE_MONTH_END, Remind.CYCLE_YEAR};
    private static final String[] CYCLE_TITLES = {"仅一次", "每天", "每个工作日", "每个周末", "每周", "每月", "每月最后一天", "每年"};

    /**
     * Never null after onCreate; saveRemind writes the form fields into this same object before
     * saving or returning it.
     */
    private Remind remind;
    private boolean saveToDb;
    /**
     * Decides whether the delete button shows and which default title is used.
     */
    private boolean isEditing;
    /**
     * Earliest allowed start day in millis; onDateSet checks it only when it is above zero, so -1
     * and 0 both turn the check off.
     */
    private long minDate;

    private EditText nameEdit;
    private EditText memoEdit;
    private TextView dateText;
    private TextView timeText;
    private TextView cycleText;
    private CheckBox useEndCheck;
    private View useEndLayout;

    /**
     * Holds both the start day and the time of day; the dialogs change parts of it and saveRemind
     * reads the whole moment.
     */
    private Calendar startCalendar = Calendar.getInstance();
    /**
     * Pending cycle; the remind itself gets it only in saveRemind.
     */
    private int cycle = Remind.CYCLE_ONCE;

    /**
     * The dialogs are built lazily on their first click and reused, each preset from the current
     * values before it shows.
     */
    private DatePickerDialog dateDialog;
    private AlarmClockDialog timeDialog;
    private AutoAccountCycleDialog cycleDialog;

    /**
     * Opens the editor that returns its result instead of saving.
     *
     * @param save    true saves through the DAO, false only returns the remind (PARAM_REMIND)
     * @param minDate the earliest start day in millis, -1 for none
     * @param from    the class name of the caller
     */
    public static Intent createIntent(Context context, @Nullable Remind remind, boolean save, String title,
                                      long minDate, String from) {
        Intent intent = new Intent(context, AddRemindActivity.class);
        intent.putExtra(EXTRA_REMIND, remind);
        intent.putExtra(EXTRA_SAVE, save);
        intent.putExtra(EXTRA_TITLE, title);
        intent.putExtra(EXTRA_MIN_DATE, minDate);
        intent.putExtra(EXTRA_FROM, from);
        return intent;
    }

    /**
     * Edits a remind of the list; the change is saved.
     */
    public static Intent createIntent(Context context, Remind remind) {
        // minDate -1 turns the date check off, and a null from means the result carries no
        // EXTRA_FROM.
        return createIntent(context, remind, true, "编辑提醒", -1L, null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_remind);
        Intent intent = getIntent();
        remind = intent.getParcelableExtra(EXTRA_REMIND);
        // A plain intent (the list's add button) carries no extras and saves a new charge remind.
        saveToDb = intent.getBooleanExtra(EXTRA_SAVE, true);
        minDate = intent.getLongExtra(EXTRA_MIN_DATE, -1L);
        // An existing remind counts as edited when saving to the DB, or, for a return-only caller,
        // when it already has both a start date and a user. For example, a fresh remind built by a
        // caller with a start date but no user opens as an add, with the delete button hidden.
        isEditing = remind != null && (saveToDb || remind.getStartDate() != null && remind.getUser() != null);
        if (remind == null) {
            // Default remind: charge type, daily cycle, today at exactly 20:00:00.000.
            remind = new Remind(UUID.randomUUID().toString());
            remind.setType(Remind.TYPE_CHARGE);
            remind.setCycle(Remind.CYCLE_DAY);
            remind.setName("记账提醒");
            Calendar c = Calendar.getInstance();
            c.set(Calendar.HOUR_OF_DAY, 20);
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);
            remind.setStartDate(c.getTime());
        }
        // A remind handed in without a user gets the current one, which deleteRemind and the DAO
        // calls then use.
        if (remind.getUser() == null) {
            remind.setUser(JZApp.loadCurrentUser());
        }
        String title = intent.getStringExtra(EXTRA_TITLE);
        // A caller's title wins; otherwise the title follows isEditing.
        if (TextUtils.isEmpty(title)) {
            title = isEditing ? "编辑提醒" : "添加提醒";
        }
        initViews(title);
        bindRemind();
    }

    private void initViews(String title) {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle(title);
        nameEdit = (EditText) findViewById(R.id.remind_name);
        memoEdit = (EditText) findViewById(R.id.remind_memo);
        dateText = (TextView) findViewById(R.id.remind_date);
        timeText = (TextView) findViewById(R.id.remind_time);
        cycleText = (TextView) findViewById(R.id.remind_cycle);
        useEndCheck = (CheckBox) findViewById(R.id.remind_use_end);
        useEndLayout = findViewById(R.id.ll_use_end);
        findViewById(R.id.ll_date).setOnClickListener(this);
        findViewById(R.id.ll_time).setOnClickListener(this);
        findViewById(R.id.ll_cycle).setOnClickListener(this);
        findViewById(R.id.save).setOnClickListener(this);
        View delete = findViewById(R.id.delete);
        delete.setOnClickListener(this);
        delete.setVisibility(isEditing ? View.VISIBLE : View.GONE);
        // Only the charge and other reminds take a free cycle; the others belong to a record with
        // one due date.
        boolean cycleEditable = remind.getType() == Remind.TYPE_CHARGE || remind.getType() == Remind.TYPE_OTHER;
        // For other types the cycle row is disabled, so the remind keeps the cycle it came with.
        findViewById(R.id.ll_cycle).setEnabled(cycleEditable);
    }

    private void bindRemind() {
        nameEdit.setText(remind.getName());
        // Puts the cursor after the existing name.
        nameEdit.setSelection(nameEdit.length());
        memoEdit.setText(remind.getMemo());
        // Without a start date, startCalendar keeps the moment the activity was created.
        if (remind.getStartDate() != null) {
            startCalendar.setTime(remind.getStartDate());
        }
        // Seconds and millis are cleared, so the saved start lands exactly on the minute shown in
        // the time label.
        startCalendar.set(Calendar.SECOND, 0);
        startCalendar.set(Calendar.MILLISECOND, 0);
        cycle = remind.getCycle();
        // useEnd is stored as an int flag, with 1 meaning on.
        useEndCheck.setChecked(remind.getUseEnd() == 1);
        refreshDate();
        refreshCycle();
    }

    private void refreshDate() {
        dateText.setText(Utility2.formatIsoDate(startCalendar.getTime()));
        // Two-digit 24-hour time; 8:05 shows as 08:05.
        timeText.setText(String.format(Locale.CHINA, "%02d:%02d",
                startCalendar.get(Calendar.HOUR_OF_DAY), startCalendar.get(Calendar.MINUTE)));
    }

    private void refreshCycle() {
        // A cycle not found in CYCLE_VALUES falls back to the first title.
        String cycleTitle = CYCLE_TITLES[0];
        for (int i = 0; i < CYCLE_VALUES.length; i++) {
            if (CYCLE_VALUES[i] == cycle) {
                cycleTitle = CYCLE_TITLES[i];
                break;
            }
        }
        cycleText.setText(cycleTitle);
        // The month-end option only matters when the start day may be missing in a month.
        boolean showUseEnd = (cycle == Remind.CYCLE_MONTH || cycle == Remind.CYCLE_YEAR)
                && startCalendar.get(Calendar.DAY_OF_MONTH) > 28;
        useEndLayout.setVisibility(showUseEnd ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_date:
                if (dateDialog == null) {
                    dateDialog = new DatePickerDialog(this, this);
                    dateDialog.setTitle("提醒日期");
                }
                // Calendar months are 0-based and are passed to the dialog as they are.
                dateDialog.setDate(startCalendar.get(Calendar.YEAR), startCalendar.get(Calendar.MONTH),
                        startCalendar.get(Calendar.DAY_OF_MONTH), false);
                dateDialog.show();
                break;
            case R.id.ll_time:
                if (timeDialog == null) {
                    timeDialog = new AlarmClockDialog(this, this);
                    timeDialog.setTitle("提醒时间");
                }
                timeDialog.setTime(startCalendar.get(Calendar.HOUR_OF_DAY), startCalendar.get(Calendar.MINUTE), false);
                timeDialog.show();
                break;
            case R.id.ll_cycle:
                if (cycleDialog == null) {
                    cycleDialog = new AutoAccountCycleDialog(this, this, CYCLE_VALUES, CYCLE_TITLES);
                    cycleDialog.setTitle("提醒周期");
                }
                cycleDialog.setSelectedValue(cycle);
                cycleDialog.show();
                break;
            case R.id.save:
                saveRemind();
                break;
            case R.id.delete:
                confirmDelete();
                break;
        }
    }

    @Override
    public void onDateSet(int year, int month, int dayOfMonth) {
        Calendar picked = Calendar.getInstance();
        picked.set(year, month, dayOfMonth);
        // Both calendars go through Utility2.clearTime before the comparison, and before() is
        // strict, so picking the minimum day itself is accepted.
        Utility2.clearTime(picked);
        if (minDate > 0) {
            Calendar min = Calendar.getInstance();
            min.setTimeInMillis(minDate);
            Utility2.clearTime(min);
            if (picked.before(min)) {
                // A rejected pick leaves startCalendar untouched.
                showToastDebounced("提醒日期不能早于" + Utility2.formatIsoDate(min.getTime()));
                return;
            }
        }
        // Only the date fields change, so the chosen time of day is kept; refreshCycle follows
        // because the new day can show or hide the month-end row.
        startCalendar.set(year, month, dayOfMonth);
        refreshDate();
        refreshCycle();
    }

    @Override
    public void onTimeSelected(int hour, int minute) {
        // Only the hour and minute change, so the chosen day is kept.
        startCalendar.set(Calendar.HOUR_OF_DAY, hour);
        startCalendar.set(Calendar.MINUTE, minute);
        refreshDate();
    }

    @Override
    public void onCycleSelected(int value, String title) {
        cycle = value;
        refreshCycle();
    }

    private void saveRemind() {
        String name = nameEdit.getText().toString().trim();
        // A name of only spaces is empty after trim and is rejected.
        if (TextUtils.isEmpty(name)) {
            showToastDebounced("请输入提醒名称");
            return;
        }
        Date startDate = startCalendar.getTime();
        // A one-time remind in the past would never fire.
        if (cycle == Remind.CYCLE_ONCE && startDate.before(new Date())) {
            showToastDebounced("提醒时间已过，请重新选择");
            return;
        }
        remind.setName(name);
        remind.setMemo(memoEdit.getText().toString().trim());
        remind.setStartDate(startDate);
        remind.setCycle(cycle);
        // useEnd is saved only while its row is visible; a monthly remind moved to day 15 with the
        // box still checked saves 0.
        remind.setUseEnd(useEndLayout.getVisibility() == View.VISIBLE && useEndCheck.isChecked() ? 1 : 0);
        // State 1 is what AddWishActivity shows as switched on, so saving always re-enables the
        // remind.
        remind.setState(1);
        // A return-only caller stores the remind itself, so nothing touches the DAO here.
        if (!saveToDb) {
            finishWithRemind(remind);
            return;
        }
        // insertRemind yields a row count through JZApp's single transformer; the subscription is
        // handed to addDisposable.
        addDisposable(DaoManager2.getInstance().getRemindDao().insertRemind(this, remind)
                .compose(JZApp.<Integer>getSingleTransformer())
                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer count) {
                        // A zero count keeps the screen open with a failure toast.
                        if (count > 0) {
                            // The alarms and listeners are updated before the result is set and
                            // the screen finishes.
                            onRemindChanged();
                            showToastDebounced("保存成功");
                            finishWithRemind(remind);
                        } else {
                            showToastDebounced("保存失败");
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        // Errors are logged and the screen stays open, so the user can retry.
                        logger.error("insertRemind failed ->", throwable);
                        showToastDebounced("保存失败");
                    }
                }));
    }

    private void confirmDelete() {
        // Deletion runs only after the user confirms; cancelling just closes the dialog.
        new CommonAlertDialog(this)
                .setMessage("确定删除该提醒吗？")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        deleteRemind();
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
    }

    private void deleteRemind() {
        if (!saveToDb) {
            // The owner record drops its remind when it is saved.
            finishWithRemind(null);
            return;
        }
        // Falls back to the current user when the remind carries none.
        User user = remind.getUser() != null ? remind.getUser() : JZApp.loadCurrentUser();
        // insertUserRemind marks the row deleted (operation type 2) so the deletion syncs.
        addDisposable(DaoManager2.getInstance().getRemindDao().insertUserRemind(this, user, remind)
                .compose(JZApp.<Integer>getSingleTransformer())
                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer count) {
                        if (count > 0) {
                            // Same ordering as saving: update the alarms and listeners first, then
                            // finish with a null result.
                            onRemindChanged();
                            showToastDebounced("删除成功");
                            finishWithRemind(null);
                        } else {
                            showToastDebounced("删除失败");
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        logger.error("delete remind failed ->", throwable);
                        showToastDebounced("删除失败");
                    }
                }));
    }

    /**
     * Runs after every successful write: AccountRemindService.startCheck rechecks the reminds, a
     * RemindSelection is posted to JZApp's settings, and a sync is scheduled.
     */
    private void onRemindChanged() {
        AccountRemindService.startCheck(getApplicationContext());
        JZApp.getSettings().post(new RemindSelection(remind, 0));
        JZApp.scheduleSync();
    }

    /**
     * The result code is always RESULT_OK; a null remind means it was removed. EXTRA_FROM is
     * echoed back only when the caller gave one.
     */
    private void finishWithRemind(@Nullable Remind result) {
        Intent data = new Intent();
        data.putExtra(EXTRA_REMIND, result);
        String from = getIntent().getStringExtra(EXTRA_FROM);
        if (from != null) {
            data.putExtra(EXTRA_FROM, from);
        }
        setResult(Activity.RESULT_OK, data);
        finish();
    }
}
