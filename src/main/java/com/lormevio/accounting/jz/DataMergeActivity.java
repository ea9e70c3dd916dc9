/*
 * Lets the user merge the not-logged-in account's ledger records from a chosen date range into the
 * current account. onCreate builds the views, seeds and restores the dates, then loadStartDate
 * asks the database for that account's earliest charge date, which becomes both the lower bound
 * for the pickers and the default start. Tapping either date field opens
 * DataExportSegmentPickActivity, and its result comes back through onActivityResult. The merge
 * button hands the range to SyncService, and the outcome returns later as a Flag event on the
 * JZApp settings observable, which shows a toast and closes the progress dialog.
 */
package com.lormevio.accounting.jz;

import io.reactivex.Single;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.ViewFinder;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.model.Flag;
import com.lormevio.accounting.service.DaoManager2;
import com.lormevio.accounting.sync.SyncService;
import com.lormevio.accounting.util.OptionalValue;

import java.text.DateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

/**
 * <p>
 * 将未登录账户在所选时间段内的数据合并到当前账户
 * <p/>
 */
public class DataMergeActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Used only to recognise the picker's result in onActivityResult.
     */
    private static final int REQUEST_SEGMENT_PICK = 0x124;

    private View rootView;
    private Date startDate;
    private Date endDate;
    /**
     * Earliest date the pickers may offer; it starts as now and is replaced by the account's
     * earliest charge date once the query succeeds, or by a fixed fallback date if it fails.
     */
    private Date minDate;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_data_merge);
        initViews();
        // Seeding with the current time gives the pickers a bound before the database query
        // returns.
        minDate = new Date();
        // -1 marks a date that was absent when state was saved, so a saved start of -1 leaves
        // startDate null.
        if (savedInstanceState != null) {
            long lStartDate = savedInstanceState.getLong("mStartDate", -1L);
            long lEndDate = savedInstanceState.getLong("mEndDate", -1L);
            long minDate = savedInstanceState.getLong("mMinDate", -1L);
            startDate = lStartDate == -1L ? null : new Date(lStartDate);
            endDate = lEndDate != -1L ? new Date(lEndDate) : null;
            this.minDate = minDate == -1 ? this.minDate : new Date(minDate);
        }

        // A found earliest date overwrites both minDate and startDate, including any values
        // restored just above.
        loadStartDate();

        // Merge results arrive here rather than from the SyncService call, so this subscriber is
        // what closes the progress dialog opened by the merge button.
        addDisposable(JZApp.getSettings().toObservable()
                .subscribe(new Consumer<Object>() {
                    @Override
                    public void accept(Object event) {
                        if (event instanceof Flag) {
                            if (((Flag) event).flag) {
                                showToastDebounced("合并成功");
                            } else {
                                showToastDebounced("合并失败");
                            }
                            dismissProgressDialog();
                        }
                    }
                }));
    }

    private void loadStartDate() {
        // The dialog cannot be cancelled and is closed in both the success and error callbacks.
        showProgressDialog();
        setProgressCancelable(false);
        addDisposable(DaoManager2.getInstance().getUserService().getNoLoginUser(asContext())
                .flatMap(new Function<User, Single<OptionalValue<Date>>>() {
                    @Override
                    public Single<OptionalValue<Date>> apply(final User user) throws Exception {
                        return DaoManager2.getInstance().getLedgerDao().
                                getEarliestChargeDate(asContext(), user.getUserId(), null, null, true);
                    }
                })
                .compose(JZApp.<OptionalValue<Date>>getSingleTransformer())
                .subscribe(new Consumer<OptionalValue<Date>>() {
                    @Override
                    public void accept(OptionalValue<Date> firstDate) throws Exception {
                        if (firstDate.isPresent()) {
                            minDate = firstDate.get();
                            startDate = minDate;
                            // endDate is left as it was, so the end field keeps its layout text
                            // unless a date was restored.
                            showDateRange(startDate, endDate);
                        } else {
                            // With no records, minDate and startDate keep their previous values
                            // and the fields are not updated.
                            showToastDebounced("未登录账户上还没有流水，不用合并啦");
                        }
                        dismissProgressDialog();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        dismissProgressDialog();
                        minDate = new GregorianCalendar(2016, 0, 1).getTime();
                        logger.d("loadUserAccountStartDate failed!", throwable);
                    }
                }));
    }

    private void initViews() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        rootView = findViewById(R.id.rootview);
        // Lookups go through ViewFinder.findViewCached on rootView, the same way showDateRange
        // later finds these fields.
        TextView startTime = (TextView) ViewFinder.findViewCached(rootView, R.id.start_time);
        TextView endTime = (TextView) ViewFinder.findViewCached(rootView, R.id.end_time);
        startTime.setOnClickListener(this);
        endTime.setOnClickListener(this);
        findViewById(R.id.start_merge).setOnClickListener(this);
    }

    private void showDateRange(Date start, Date end) {
        TextView startTime = (TextView) ViewFinder.findViewCached(rootView, R.id.start_time);
        TextView endTime = (TextView) ViewFinder.findViewCached(rootView, R.id.end_time);
        // The long format follows the device locale; a null bound leaves its field text unchanged.
        DateFormat format = DateFormat.getDateInstance(DateFormat.LONG, Locale.getDefault());
        if (start != null) {
            startTime.setText(format.format(start));
        }
        if (end != null) {
            endTime.setText(format.format(end));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_SEGMENT_PICK && resultCode == RESULT_OK) {
            long mStartDate = data.getLongExtra("RESULT_START_DATE", -1L);
            long mEndDate = data.getLongExtra("RESULT_END_DATE", -1L);
            // A -1 extra means the picker did not return that bound, so the previous value is
            // kept; for example, returning only a start leaves endDate as it was.
            startDate = mStartDate == -1L ? startDate : new Date(mStartDate);
            endDate = mEndDate == -1L ? endDate : new Date(mEndDate);
            showDateRange(startDate, endDate);
        }
        // The superclass still receives every result, including ones this screen handles.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.start_time:
                if (minDate == null) {
                    showToastDebounced("数据读取中，请稍后...");
                    break;
                }
                // The start picker gets minDate as its lower bound and -1 as its second argument.
                startActivityForResult(DataExportSegmentPickActivity.createIntent(this,
                        minDate.getTime()
                        , -1L), REQUEST_SEGMENT_PICK);
                break;
            case R.id.end_time:
                if (minDate == null) {
                    showToastDebounced("数据读取中，请稍后...");
                    break;
                }
                // The end picker also receives the chosen start, or -1 when no start is set yet.
                startActivityForResult(DataExportSegmentPickActivity.createIntent(this,
                        minDate.getTime()
                        , startDate != null ? startDate.getTime() : -1L), REQUEST_SEGMENT_PICK);
                break;
            case R.id.start_merge:
                // Only a start is required; endDate may still be null when the merge begins.
                if (startDate == null) {
                    showToastDebounced("请选择开始时间");
                    break;
                }

                // The dialog stays open until the Flag event subscriber in onCreate closes it.
                showProgressDialog();
                SyncService.startMergeNoLoginDataInRange(this, JZApp.loadCurrentUser().getUserId(), false, startDate, endDate);
                break;
        }
    }

}
