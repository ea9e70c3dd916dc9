/*
 * Collects a date range and an email address, then asks the server to email an export of the
 * user's data for that range. onCreate restores or defaults the dates and loads the account start
 * date, which becomes the earliest selectable date and the default start. Tapping either date
 * opens DataExportSegmentPickActivity for a result, and onActivityResult copies the returned
 * millisecond values back. updateDateRange is the one place that writes the range to the labels.
 * Commit checks the address and the dates before calling exportData; on success it saves the
 * address as the last used email and closes.
 */
package com.lormevio.accounting.jz;

import io.reactivex.functions.Consumer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.ViewFinder;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserExtra;
import com.lormevio.accounting.data.ApiResponse;
import com.lormevio.accounting.service.DaoManager2;
import com.lormevio.accounting.util.Logger;
import com.lormevio.accounting.util.OptionalValue;
import com.lormevio.accounting.util.RegexPatterns;
import com.zhy.changeskin.SkinManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DataExportActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Request code sent with both picker launches, so onActivityResult can tell their results
     * apart from others.
     */
    private static final int REQUEST_SEGMENT_PICK = 0x123;
    private View rootView;
    private Logger logger = new Logger();
    /**
     * startDate and endDate are the range sent with the export, and null means not chosen; minDate
     * is the earliest date the picker allows and is also shown in the description text. In saved
     * state each is written as milliseconds, with -1 standing for null.
     */
    private Date startDate, endDate, minDate;

    @SuppressWarnings("ConstantConditions")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_data_export);
        // Default of now, kept when the saved minDate was -1.
        minDate = new Date();
        if (savedInstanceState != null) {
            long start = savedInstanceState.getLong("mStartDate");
            long end = savedInstanceState.getLong("mEndDate");
            long min = savedInstanceState.getLong("mMinDate");
            // onSaveInstanceState writes all three keys, so -1 here can only mean the field was
            // null when saved.
            startDate = start == -1 ? null : new Date(start);
            endDate = end == -1 ? null : new Date(end);
            minDate = min == -1 ? minDate : new Date(min);
        } else {
            // A fresh screen starts with both dates on today; the start is replaced if the account
            // start date loads.
            startDate = new Date();
            endDate = new Date();
        }
        loadAccountStartDate();
        initViews();
        updateDateRange(startDate, endDate);
    }

    @Override
    protected void onSaveInstanceState(Bundle state) {
        // -1 encodes null, and onCreate reads it back the same way.
        state.putLong("mStartDate", startDate == null ? -1L : startDate.getTime());
        state.putLong("mEndDate", endDate == null ? -1L : endDate.getTime());
        state.putLong("mMinDate", minDate == null ? -1L : minDate.getTime());
        super.onSaveInstanceState(state);
    }

    /**
     * Every clickable view reports to onClick, which switches on the view id.
     */
    private void initViews() {
        rootView = findViewById(R.id.rootView);
        Toolbar toolBar = findViewById(R.id.toolbar);
        setSupportActionBar(toolBar);
        findViewById(R.id.commit).setOnClickListener(this);
        ViewFinder.findViewCached(rootView, R.id.start_time).setOnClickListener(this);
        ViewFinder.findViewCached(rootView, R.id.end_time).setOnClickListener(this);
        ViewFinder.findViewCached(rootView, R.id.take_account).setOnClickListener(this);
        ViewFinder.findViewCached(rootView, R.id.notice).setOnClickListener(this);
        EditText address = ViewFinder.findViewCached(rootView, R.id.email_address);
        // Fills the field with the address saved after the last successful export.
        address.setText(JZApp.loadCurrentUser().getUserExtra().getLastEmail());
        // Puts the cursor after the filled-in text so the user can edit it straight away.
        address.setSelection(address.length());
    }

    /**
     * Queries the ledger DAO for the current user's account start date. When a date is present it
     * becomes both minDate and startDate and the form is shown. When it is absent, or the query
     * fails, the empty view replaces the form and the dates stay as they were. Both paths dismiss
     * the progress dialog.
     */
    private void loadAccountStartDate() {
        User user = JZApp.loadCurrentUser();
        showProgressDialog();
        addDisposable(DaoManager2.getInstance()
                .getLedgerDao()
                .loadUserAccountStartDate(this, user.getUserId(), null)
                .compose(JZApp.getSingleTransformer())
                .subscribe(new Consumer<OptionalValue<Date>>() {
                    @Override
                    public void accept(OptionalValue<Date> value) throws Exception {
                        showEmptyState(!value.isPresent());
                        if (value.isPresent()) {
                            minDate = value.get();
                            // This also replaces a start date that onCreate restored from saved
                            // state.
                            startDate = value.get();
                            updateDateRange(startDate, endDate);
                        }
                        dismissProgressDialog();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        dismissProgressDialog();
                        showEmptyState(true);
                        logger.d("loadUserAccountStartDate failed!", throwable);
                    }
                }));
    }

    /**
     * Exactly one of empty_list and content is visible after each call.
     */
    private void showEmptyState(boolean showEmpty) {
        View empty = ViewFinder.findViewCached(rootView, R.id.empty_list);
        View content = ViewFinder.findViewCached(rootView, R.id.content);
        if (showEmpty) {
            empty.setVisibility(View.VISIBLE);
            content.setVisibility(View.GONE);
        } else {
            empty.setVisibility(View.GONE);
            content.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Stores the range and shows it. A null date leaves the old label text in place. The
     * description always shows minDate, formatted as the year, a line break, then two-digit month
     * and day, coloured with the skin's third text colour.
     */
    private void updateDateRange(Date start, Date end) {
        startDate = start;
        endDate = end;
        TextView startText = ViewFinder.findViewCached(rootView, R.id.start_time);
        TextView endText = ViewFinder.findViewCached(rootView, R.id.end_time);
        SimpleDateFormat shortNotIso8601 = new SimpleDateFormat("yyyy年MM月dd日", Locale.CHINA);
        if (start != null) {
            startText.setText(shortNotIso8601.format(start));
        }
        if (end != null) {
            // endDate already equals end at this point, because of the assignment above.
            endText.setText(shortNotIso8601.format(endDate));
        }
        int color = SkinManager.getInstance().getResourceManager().getColor("skin_color_text_third");
        String startLine = new SimpleDateFormat("yyyy年\nMM月dd日", Locale.CHINA).format(minDate);
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        ssb.append("亲爱的用户，您在");
        SpannableString ss = new SpannableString(startLine);
        // The colour span covers only the date, so the sentence around it keeps the view's own
        // text colour.
        ss.setSpan(new ForegroundColorSpan(color), 0, ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ssb.append(ss);
        ssb.append("开启了记账之旅");
        TextView accountStartDesc = ViewFinder.findViewCached(rootView, R.id.account_start_desc);
        accountStartDesc.setText(ssb);
    }

    /**
     * Checks run in order: empty address, address that fails EMAIL_PATTERN, then both dates set;
     * only the first failing check is reported. Dates go to the server as yyyy-MM-dd. A response
     * that is not a success shows its text and leaves the screen open so the user can retry.
     */
    private void commitExport() {
        EditText addressText = ViewFinder.findViewCached(rootView, R.id.email_address);
        // Trimmed, so an address made only of spaces counts as empty.
        String address = addressText.getText().toString().trim();
        if (TextUtils.isEmpty(address)) {
            addressText.setError("请输入邮箱地址");
            showToastDebounced("请输入邮箱地址");
        } else if (!RegexPatterns.EMAIL_PATTERN.matcher(address).matches()) {
            addressText.setError("邮箱格式不正确");
            showToastDebounced("邮箱格式不正确");
        } else if (startDate != null && endDate != null) {
            String userId = JZApp.loadCurrentUser().getUserId();
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
            showProgressDialog();
            JZApp.getApiService().exportData(userId,
                    df.format(startDate),
                    df.format(endDate),
                    address)
                    .compose(JZApp.getSingleIoTransformer())
                    .subscribe(new Consumer<ApiResponse>() {
                        @Override
                        public void accept(ApiResponse response) throws Exception {
                            if (response.isSuccess()) {
                                showToastDebounced("数据已导出，请稍后检查您的邮箱！");
                                UserExtra userExtra = JZApp.loadCurrentUser().getUserExtra();
                                // Saved so that initViews pre-fills this address the next time the
                                // screen opens.
                                userExtra.setLastEmail(address);
                                DaoManager2.getInstance()
                                        .getUserExtraService()
                                        .updateUserExtra(JZApp.getAppContext(), userExtra)
                                        .subscribeOn(JZApp.getNetworkScheduler())
                                        .subscribe();
                                finish();
                            } else {
                                showToastDebounced("导出出错：" + response);
                                logger.d("导出出错：" + response);
                            }
                            dismissProgressDialog();
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Exception {
                            showToastDebounced("导出出错：" + throwable.getMessage());
                            logger.d("导出出错", throwable);
                            dismissProgressDialog();
                        }
                    });
        } else {
            // Reached when the address is valid but a date is still null.
            showToastDebounced("请选择起始和结束时间");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_SEGMENT_PICK && resultCode == Activity.RESULT_OK) {
            // The keys match RESULT_START_DATE_KEY and RESULT_END_DATE_KEY of the picker; -1 means
            // the extra was missing, and the current date is kept.
            long start = data.getLongExtra("RESULT_START_DATE", -1);
            long end = data.getLongExtra("RESULT_END_DATE", -1);
            startDate = start == -1 ? startDate : new Date(start);
            endDate = end == -1 ? endDate : new Date(end);
            updateDateRange(startDate, endDate);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        // take_account opens AddRecordActivity and closes this screen. Both date rows need minDate
        // before they open the picker, and otherwise show a loading toast.
        switch (v.getId()) {
            case R.id.take_account:
                startActivity(new Intent(this, AddRecordActivity.class));
                finish();
                break;
            case R.id.notice:
                startActivity(new Intent(this, NoticeActivity.class));
                break;
            case R.id.start_time:
                if (minDate != null) {
                    // Passing -1 as the start makes the picker begin by picking the start date,
                    // because it treats only positive values as a preset start.
                    Intent startIntent = DataExportSegmentPickActivity.createIntent(this, minDate.getTime(), -1);
                    startActivityForResult(startIntent, REQUEST_SEGMENT_PICK);
                } else {
                    showToastDebounced("数据读取中，请稍后...");
                }
                break;
            case R.id.end_time:
                if (minDate != null) {
                    Intent endIntent = DataExportSegmentPickActivity.createIntent(this,
                            minDate.getTime(), startDate != null ? startDate.getTime() : -1);
                    startActivityForResult(endIntent, REQUEST_SEGMENT_PICK);
                } else {
                    showToastDebounced("数据读取中，请稍后...");
                }
                break;
            case R.id.commit:
                commitExport();
                break;
        }
    }
}
