/*
 * Lists one account book's income or expense charges for a single month, with previous and next
 * buttons that step the month. The calendar field holds the first day of the shown month.
 * shiftMonth moves it and relabels the title, then loadMonthData works out the month's first and
 * last day from it and queries the charge service. Charge and account-book change events re-query
 * the current month. An empty month shows an empty-state view and clears the list, leaving the
 * screen open.
 */
package com.lormevio.accounting.jz;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import io.reactivex.functions.Consumer;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.ChargeItemAdapter;
import com.lormevio.accounting.manager.DataManager;
import com.lormevio.accounting.event.AccountBookChangedEvent;
import com.lormevio.accounting.event.ChargeChangedEvent;
import com.lormevio.accounting.data.ChargeItemData;
import com.lormevio.accounting.db.AccountBook;
import com.lormevio.accounting.utils.DateUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class Form2BookMonthChargesActivity extends BaseActivity implements View.OnClickListener {

    private static final String EXTRA_USER_ID = "PARAM_USER_ID";
    private static final String EXTRA_ACCOUNT_BOOK = "PARAM_ACCOUNT_BOOK";
    private static final String EXTRA_MONTH = "PARAM_MONTH";
    private static final String EXTRA_IN_OUT_TYPE = "PARAM_IN_OUT_TYPE";

    /**
     * Formats the month title as year and month with Chinese unit characters.
     */
    private SimpleDateFormat monthFormat = new SimpleDateFormat("yyyy年MM月", Locale.getDefault());

    private ChargeItemAdapter adapter;

    /**
     * Shared month cursor. onCreate sets it to day 1 and DateUtils.resetTime normalises it there,
     * so adding whole months keeps it on day 1 and never clamps at a month end.
     */
    private Calendar calendar = Calendar.getInstance();

    /**
     * Casting to Parcelable picks the Parcelable putExtra overload, which matches the
     * getParcelableExtra reads. Any instant within the month works, because onCreate moves it to
     * day 1.
     */
    public static Intent buildIntent(Context context, String userId, AccountBook book, Date date, int inOutType) {
        Intent intent = new Intent(context, Form2BookMonthChargesActivity.class);
        intent.putExtra(EXTRA_USER_ID, userId);
        intent.putExtra(EXTRA_ACCOUNT_BOOK, (Parcelable) book);
        intent.putExtra(EXTRA_MONTH, date.getTime());
        intent.putExtra(EXTRA_IN_OUT_TYPE, inOutType);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_form2_book_month_charge);
        long monthTime = getIntent().getLongExtra(EXTRA_MONTH, System.currentTimeMillis());
        calendar.setTimeInMillis(monthTime);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        DateUtils.resetTime(calendar);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        AccountBook ab = getIntent().getParcelableExtra(EXTRA_ACCOUNT_BOOK);
        int inOutType = getIntent().getIntExtra(EXTRA_IN_OUT_TYPE, 0);
        // An in/out type of 0 gives the income title; any other value gives the expense title.
        setTitle(ab.getName() + "-" + (inOutType == 0 ? "收入" : "支出"));
        RecyclerView list = (RecyclerView) findViewById(R.id.detail_list);
        list.setLayoutManager(new LinearLayoutManager(this));
        adapter = new ChargeItemAdapter(this);
        list.setAdapter(adapter);
        findViewById(R.id.month_dec).setOnClickListener(this);
        findViewById(R.id.month_add).setOnClickListener(this);
        // Shifting by zero sets the month label and runs the first load without moving the month.
        shiftMonth(0);
        addDisposable(JZApp.getEBus().toObservable().subscribe(new Consumer<Object>() {
            @Override
            public void accept(Object event) throws Exception {
                if (event instanceof ChargeChangedEvent) {
                    loadMonthData();
                } else if (event instanceof AccountBookChangedEvent) {
                    loadMonthData();
                }
            }
        }));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.month_dec: {
                shiftMonth(-1);
                break;
            }
            case R.id.month_add: {
                shiftMonth(1);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Moves the cursor by the given number of months (-1, 0 or 1 from the callers), relabels the
     * title, then reloads.
     */
    private void shiftMonth(int direction) {
        calendar.add(Calendar.MONTH, direction);
        ((TextView) findViewById(R.id.month_title)).setText(monthFormat.format(calendar.getTime()));
        loadMonthData();
    }

    /**
     * Copies the shared calendar so that working out the month end does not move it. For example,
     * a cursor on the first of March plus one month gives the first of April, and minus one day
     * gives the last of March. Both ends keep the cursor's time of day.
     */
    private void loadMonthData() {
        Intent intent = getIntent();
        String userId = intent.getStringExtra(EXTRA_USER_ID);
        AccountBook book = intent.getParcelableExtra(EXTRA_ACCOUNT_BOOK);
        int inOutType = intent.getIntExtra(EXTRA_IN_OUT_TYPE, 0);
        Calendar calendar1 = Calendar.getInstance();
        calendar1.setTimeInMillis(calendar.getTimeInMillis());
        Date monthStart = calendar1.getTime();
        calendar1.add(Calendar.MONTH, 1);
        calendar1.add(Calendar.DAY_OF_MONTH, -1);
        Date monthEnd = calendar1.getTime();
        showLoading();
        addDisposable(DataManager.getInstance().getChargeService()
                .getBookCharges(this, userId, book, monthStart, monthEnd, inOutType)
                .compose(JZApp.workerSThreadChange()).subscribe(new Consumer<List<ChargeItemData>>() {
                    @Override
                    public void accept(List<ChargeItemData> data) {
                        // The indicator is hidden before the list changes. An empty result shows
                        // the empty view and clears the adapter, while data hides the view and
                        // resets the adapter's state before showing the items.
                        hideLoading();
                        if (data.size() == 0) {
                            findViewById(R.id.empty_list).setVisibility(View.VISIBLE);
                            adapter.clear();
                        } else {
                            findViewById(R.id.empty_list).setVisibility(View.GONE);
                            adapter.resetState();
                            adapter.showData(data, false, true, true);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        log.d("updateMonthData failed!", throwable);
                        hideLoading();
                    }
                }));
    }
}
