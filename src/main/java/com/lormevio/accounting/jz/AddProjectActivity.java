/*
 * Creates or edits one expense project. A project passed as a parcelable extra means editing; no
 * extra means a new project with a random UUID. The name field is capped at ten characters both
 * while typing and again on save. The date row opens a reusable picker, and its choice is written
 * into the same project object. refreshDateText has to run in onCreate because it also gives a
 * project without a date today's date before any save. Saving chooses update or add from isEdit,
 * and only a success result posts a change event, schedules a sync and closes the screen.
 */
package com.lormevio.accounting.jz;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import io.reactivex.functions.Consumer;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.ExpenseProject;
import com.lormevio.accounting.dialog.DatePickerDialog;
import com.lormevio.accounting.event.ChargeChangedEvent2;
import com.lormevio.accounting.manager.DataManager;
import com.lormevio.accounting.utils.DateUtils;

import java.util.Calendar;
import java.util.UUID;

public class AddProjectActivity extends BaseActivity implements android.view.View.OnClickListener,
        DatePickerDialog.DatePickerListener {

    private static final String EXTRA_PROJECT = "PARAM_PROJECT";
    /**
     * Name limit used by the live counter, by the truncation and by the save check.
     */
    private final int maxNameLength = 10;

    private DatePickerDialog datePicker;
    private ExpenseProject project;
    private EditText nameEdit;
    /**
     * Fixed in onCreate by whether an extra was given; creating the new project below does not
     * change it, so saving a new project still takes the add path.
     */
    private boolean isEdit;

    public static Intent createIntent(Context context, ExpenseProject project) {
        Intent intent = new Intent(context, AddProjectActivity.class);
        intent.putExtra(EXTRA_PROJECT, project);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_project);

        project = getIntent().getParcelableExtra(EXTRA_PROJECT);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        isEdit = project != null;
        toolbar.setTitle(isEdit ? "编辑项目" : "添加新项目");
        setSupportActionBar(toolbar);

        /* 新建项目时生成新的项目 */
        if (project == null) {
            project = new ExpenseProject(UUID.randomUUID().toString());
        }
        nameEdit = (EditText) findViewById(R.id.et_name);
        final TextView leftNumView = (TextView) findViewById(R.id.tv_left_num);
        nameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The counter shows the characters left; for example, 3 typed gives 7/10.
                if (s.length() <= maxNameLength) {
                    leftNumView.setText((maxNameLength - s.length()) + "/" + maxNameLength);
                } else {
                    showToast("名称限制长度为" + maxNameLength);
                    // Cutting the text to ten characters calls setText, which runs this watcher
                    // again at length 10, so the counter then reads 0/10; the cursor is then moved
                    // to the end.
                    nameEdit.setText(s.subSequence(0, maxNameLength));
                    nameEdit.setSelection(maxNameLength);
                }
            }
        });

        /* 回显 */
        String projectName = project.getpName();
        // An empty or null name skips this; setting a name here also runs the watcher, which fills
        // the counter.
        if (!TextUtils.isEmpty(projectName)) {
            nameEdit.setText(projectName);
            /* 设置光标位置 */
            nameEdit.setSelection(projectName.length());
        }

        findViewById(R.id.complete).setOnClickListener(this);
        findViewById(R.id.ll_p_date).setOnClickListener(this);
        refreshDateText();
    }

    /**
     * 完成
     */
    private void saveProject() {
        String pName = nameEdit.getText().toString();
        // The limits are checked again at save time, the empty name first and then a length over
        // ten.
        if (TextUtils.isEmpty(pName)) {
            showToast("请输入项目名称");
        } else if (pName.length() > maxNameLength) {
            showToast("名称长度不能大于" + maxNameLength);
        } else {
            project.setpName(pName);
            // The project gets the current user's id before either service call.
            project.setUserId(JZApp.getCurrentUser().getUserId());
            (isEdit ?
                    DataManager.getInstance().getExpenseProjectService().updateProject(getContext(), project) :
                    DataManager.getInstance().getExpenseProjectService().addProject(getContext(), project))
                    .compose(JZApp.workerSThreadChange())
                    .subscribe(new Consumer<Integer>() {
                        @Override
                        public void accept(Integer result) throws Exception {
                            // -1 and -2 are the service's refusal codes, which the toasts name as
                            // a duplicate name and a date earlier than the first record; the
                            // screen stays open for both. Any other value counts as success.
                            if (result == -1) {
                                showToast("已存在同名项目");
                            } else if (result == -2) {
                                showToast("项目修改日期不可早于第一条流水日期哦");
                            } else {
                                showToast("立项成功");
                                JZApp.doDelaySync();
                                // Type code 1 and the saved project are posted on the app event
                                // bus before the screen finishes.
                                ChargeChangedEvent2 changedEvent
                                        = new ChargeChangedEvent2(1, project);
                                JZApp.getEBus().post(changedEvent);
                                finish();
                            }
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Exception {
                            // The error is logged and shown, and the screen stays open so the user
                            // can press save again.
                            logger.error("save expense project failed ! ", throwable);
                            showToast("保存出错了!");
                        }
                    });

        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.complete:
                saveProject();
                break;
            case R.id.ll_p_date:
                showDatePicker();
                break;
        }
    }

    private void refreshDateText() {
        Calendar calendar = Calendar.getInstance();
        // Without a stored date the calendar keeps the current moment, so a new project defaults
        // to today.
        if (project.getpDate() != null) {
            calendar.setTime(project.getpDate());
        }
        DateUtils.clearTime(calendar);
        TextView pDateView = (TextView) findViewById(R.id.tv_p_date);
        int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
        // The month is shown unpadded and the day zero-padded, so month index 2 with day 5 reads
        // -3-05 after the year.
        pDateView.setText(calendar.get(Calendar.YEAR) + "-" + (calendar.get(Calendar.MONTH) + 1) +
                (dayOfMonth >= 10 ? "-" : "-0") + dayOfMonth);
        /* 未设置项目日期时默认为当前日期 */
        project.setpDate(calendar.getTime());
    }

    /**
     * 展示日期选择
     */
    private void showDatePicker() {
        // The dialog is built once and reused on later taps; its title and buttons are set again
        // before each show.
        if (datePicker == null) {
            datePicker = new DatePickerDialog(this, this);
        }
        datePicker.setTitle("项目日期");
        datePicker.findViewById(R.id.close).setVisibility(View.VISIBLE);
        datePicker.findViewById(R.id.clear).setVisibility(View.GONE);
        datePicker.show();
    }

    @Override
    public void onDateSet(int year, int month, int dayOfMonth) {
        Calendar calendar = Calendar.getInstance();
        // month is used as a zero-based Calendar month, which is why the text below adds 1.
        calendar.set(year, month, dayOfMonth);
        /* 清除时分秒 */
        DateUtils.clearTime(calendar);

        Calendar today = Calendar.getInstance();
        DateUtils.clearTime(today);
        // Both sides have their time cleared, so any day up to and including today is accepted. A
        // later day gets a toast and leaves the old date in place.
        if (calendar.getTime().after(today.getTime())) {
            showToast("不支持未来日期报销");
            return;
        }

        TextView dateText = (TextView) findViewById(R.id.tv_p_date);
        dateText.setText(year + "-" + (month + 1) + (dayOfMonth >= 10 ? "-" : "-0") + dayOfMonth);
        project.setpDate(calendar.getTime());
    }
}
