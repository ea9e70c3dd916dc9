/*
 * Shows one month as a calendar and lists the charges recorded on the day picked in it, for the
 * current user's active book. Changing month fills the calendar with day marks via
 * loadMonthCharges, and picking a day fills the list via loadDayCharges; both run on StatisticsDao
 * reactive sources and are tracked through addDisposable. A settings event stream reloads both
 * when a charge on the picked day changes or when an entry marked as the user's own arrives. The
 * picked day is kept only by the calendar picker, so every handler reads it back from there, and
 * sharing renders the list into an image card.
 */
package com.lormevio.accounting.jz;

import io.reactivex.functions.BiFunction;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.lormevio.accounting.util.AppConfig;
import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.DayChargeAdapter;
import com.lormevio.accounting.adapter.ViewFinder;
import com.lormevio.accounting.service.DaoManager2;
import com.lormevio.accounting.service.StatisticsDao;
import com.lormevio.accounting.model.ChargeSelection;
import com.lormevio.accounting.model.UserEntry;
import com.lormevio.accounting.dialog.ShareDialog;
import com.lormevio.accounting.data.ChargeItemData;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.util.BitmapUtil;
import com.lormevio.accounting.util.StatusBarUtil;
import com.lormevio.accounting.util.Utility2;
import com.lormevio.accounting.util.Analytics;
import com.lormevio.accounting.util.Logger;
import com.lormevio.accounting.util.OptionalValue;
import com.lormevio.accounting.ui.CalendarPicker;
import com.youyu.yysharelib.ShareHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class DayChargeActivity extends BaseActivity implements View.OnClickListener,
        CalendarPicker.CalendarListener{

    /**
     * Root for every ViewFinder.findViewCached lookup, so it must be set in initViews before any
     * handler runs.
     */
    private View rootView;
    private DayChargeAdapter adapter;
    private RecyclerView recyclerView;

    /**
     * Pairs the two zipped query results for one day so they reach the subscriber together; totals
     * is indexed as 0 and 1 and passed to the adapter.
     */
    private static class DayChargeSummary{
        final List<ChargeItemData> charges;
        final double[] totals;

        public DayChargeSummary(List<ChargeItemData> charges,double[] totals) {
            this.charges = charges;
            this.totals = totals;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_day_charge);
        initViews();
        // The picker comes from the cache that initViews filled, which also set this
        // activity as its listener; picking today here may fire the month and day callbacks that
        // do the first loads.
        CalendarPicker calendarPicker = (CalendarPicker) ViewFinder.findViewCached(rootView,R.id.calendar);
        calendarPicker.setUserPickedDate(new Date(),true);

        // Only two event types are acted on; any other object from the settings stream is ignored.
        addDisposable(JZApp.getSettings().toObservable().subscribe(new Consumer<Object>() {
            @Override
            public void accept(Object o) {
                if (o instanceof ChargeSelection) {
                    DayChargeActivity.this.onChargeChanged((ChargeSelection) o);
                } else if (o instanceof UserEntry) {
                    DayChargeActivity.this.onChargeRefresh((UserEntry) o);
                }
            }
        }));
    }

    /**
     * Wires views and listeners once. Hiding neighbouring-month days keeps each grid cell tied to
     * a day of the shown month.
     */
    private void initViews(){
        rootView=findViewById(R.id.rootView);
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle(null);
        CalendarPicker calendarPicker = (CalendarPicker) ViewFinder.findViewCached(rootView,R.id.calendar);
        calendarPicker.setCalendarListener(this);
        calendarPicker.setShowNextMonthDays(false);
        calendarPicker.setShowPrevMonthDays(false);
        calendarPicker.setShowMonthDayAccountDots(true);
        findViewById(R.id.month_before).setOnClickListener(this);
        findViewById(R.id.month_after).setOnClickListener(this);
        recyclerView = (RecyclerView) findViewById(R.id.day_charge_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new DayChargeAdapter(this);
        recyclerView.setAdapter(adapter);
        findViewById(R.id.add_account).setOnClickListener(this);
        findViewById(R.id.take_account).setOnClickListener(this);
        findViewById(R.id.ll_share).setOnClickListener(this);
        // Posted so the toolbar has been measured before its height is read; with a 56 px toolbar
        // and a 24 px status bar, destHeight is 80 and the calendar and divider sit 80 px down.
        if(isStatusBarTinted()) recyclerView.post(new Runnable() {
            @Override
            public void run() {
                View calendarContainer = findViewById(R.id.calendar_container);
                int statusBarHeight = StatusBarUtil.getStatusBarHeight(asContext());
                int destHeight = toolbar.getHeight() + statusBarHeight;
                // Top padding moves the toolbar content below the tinted status bar, so the views
                // under it need the larger margin.
                toolbar.setPadding(0, statusBarHeight, 0, 0);
                ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) calendarContainer.getLayoutParams();
                lp.topMargin = destHeight;
                calendarContainer.setLayoutParams(lp);

                View divider = findViewById(R.id.toolbar_divider);
                lp = (ViewGroup.MarginLayoutParams) divider.getLayoutParams();
                lp.topMargin = destHeight;
                divider.setLayoutParams(lp);
            }
        });
    }

    @Override
    public void onClick(View v) {
        CalendarPicker calendarPicker = (CalendarPicker) ViewFinder.findViewCached(rootView,R.id.calendar);
        // Both record buttons open the add screen preset to the picked day's time in milliseconds.
        switch (v.getId()){
            case R.id.take_account:
            case R.id.add_account:
                startActivity(AddRecordActivity.newIntentForDate(this,
                        calendarPicker.getUserPickedDate().getTimeInMillis()));
                break;
            case R.id.month_before:
                calendarPicker.showPreviousMonth();
                break;
            case R.id.month_after:
                calendarPicker.showNextMonth();
                break;
            case R.id.ll_share:
                showShareDialog();
                break;
        }
    }

    /**
     * Time of the last accepted share click, used to drop repeat taps.
     */
    private long lastShareClickTime = 0;

    private void showShareDialog() {

        // Clicks less than 2000 ms after the last accepted one do nothing; with the initial 0, the
        // first click always passes, and a second click 1500 ms later is ignored.
        if (System.currentTimeMillis() - lastShareClickTime > 2000) {
            lastShareClickTime = System.currentTimeMillis();
            String sharePhotoPath = buildShareImagePath();
            Analytics.trackEvent(this, "calendar_share", "日历-分享");
            new ShareDialog(this, sharePhotoPath).showFromActivity(this);
        }
    }

    /**
     * Renders the list to a bitmap, adds a card with the adapter's date and totals, saves it and
     * returns the path handed to the share dialog.
     */
    private String buildShareImagePath(){
        Bitmap bitmap = BitmapUtil.recyclerViewToBitmap(recyclerView,1);
        Calendar cal = Calendar.getInstance();
        cal.setTime(adapter.getDate());
        String income,expense;
        // The cast binds before the division, so the quotient is an integer: an income of
        // 250000000 gives "> 2" plus the larger unit label, and 35000000 gives "> 3" plus the
        // smaller one; amounts below 10000000 use the regular money format.
        if (adapter.getIncome() >= 100000000)
            income = "> " + (int) adapter.getIncome() / 100000000 + "亿  ";
        else if (adapter.getIncome() >= 10000000)
            income = "> " + (int) adapter.getIncome() / 10000000 + "千万  ";
        else
            income = Utility2.formatMoney(adapter.getIncome(), true, false);


        // Same thresholds as income, but the formatted branch passes the negated expense to
        // formatMoney.
        if (adapter.getExpense() >= 100000000)
            expense = "> " + (int) adapter.getExpense() / 100000000 + "亿  ";
        else if (adapter.getExpense() >= 10000000)
            expense = "> " + (int) adapter.getExpense() / 10000000 + "千万  ";
        else
            expense = Utility2.formatMoney(-adapter.getExpense(), true, false);

        bitmap = BitmapUtil.drawShareCard(this,bitmap, cal,income,expense);
        return BitmapUtil.saveBitmapToGallery(this, bitmap);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Share results are routed to the share library, which calls back with a result code that
        // picks the toast.
        ShareHelper.handleShareResult(requestCode,resultCode,data, new ShareHelper.ShareCallback() {
            @Override
            public void onShareResult(int type, int code) {
                // code 0 : 分享成功
                // code 1 : 取消分享
                // code 2 : 分享错误
                if (code == 0) {
                    Toast.makeText(asContext(), "分享成功", Toast.LENGTH_SHORT).show();
                } else if (code == 2) {
                    Toast.makeText(asContext(), "分享出错", Toast.LENGTH_SHORT).show();
                } else if (code == 1) {
                    Toast.makeText(asContext(), "分享取消", Toast.LENGTH_SHORT).show();
                } else {
                    Log.e("share", "???????");
                }
            }
        });


        // Still forwarded to the base class after the share handler has seen it.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The month is 1-based here and shown zero-padded to two digits, so month 3 of a year prints
     * as year followed by "03".
     */
    @Override
    public void onMonthChanged(int year, int month) {
        ((TextView)ViewFinder.findViewCached(rootView,R.id.month_now))
                .setText(String.format(Locale.getDefault(),"%d年%02d月",year,month));

        loadMonthCharges(year,month);
    }


    /**
     * Queries the days in the month that have charges, turns them into a day-of-month set off the
     * main path, then applies it to the calendar; year and month are final because the inner
     * classes read them.
     */
    private void loadMonthCharges(final int year, final int month) {
        final StatisticsDao statisticsDao = DaoManager2.getInstance().getStatisticsDao();
        User u = JZApp.loadCurrentUser();
        addDisposable(statisticsDao.loadChargedDays(this, u,year,month,
                u.getBooksType().getBooksId()).map(new Function<List<String>, OptionalValue<SparseBooleanArray>>() {
            @Override
            public OptionalValue<SparseBooleanArray> apply(List<String> strings) throws Exception {
                return parseChargeDates(strings);
            }

            // An empty list yields an empty value; otherwise each "yyyy-MM-dd" string is parsed
            // and its day of month becomes a key, so a string ending in "-07" marks day 7. One
            // unparseable string discards all marks and also yields an empty value.
            public OptionalValue<SparseBooleanArray> parseChargeDates(List<String> dates) {

                OptionalValue<SparseBooleanArray> ret;
                if (dates.size() == 0) {
                    ret = OptionalValue.empty();
                } else {
                    SimpleDateFormat dateFmt = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
                    SparseBooleanArray marks = new SparseBooleanArray(dates.size());
                    try {
                        // A single Calendar is reused for every string, since only the day field
                        // is read after each setTime.
                        Calendar calendar = Calendar.getInstance();
                        for (String date : dates) {
                            calendar.setTime(dateFmt.parse(date));
                            marks.put(calendar.get(Calendar.DAY_OF_MONTH), true);
                        }
                        ret = OptionalValue.of(marks);
                    } catch (ParseException e) {
                        new Logger().d("parse charge date failed!");
                        ret = OptionalValue.empty();
                    }
                }
                return ret;
            }
        }).compose(JZApp.getSingleTransformer()).subscribe(new Consumer<OptionalValue<SparseBooleanArray>>() {
            @Override
            public void accept(OptionalValue<SparseBooleanArray> marker) throws Exception {
                showMonthAccounts(marker);
            }

            // An empty value reaches the picker as null through getOrNull; the year and month
            // captured at query time are passed, not the picker's current month.
            public void showMonthAccounts(OptionalValue<SparseBooleanArray> accounts) throws Exception{
                CalendarPicker calendarPicker = (CalendarPicker) ViewFinder.findViewCached(rootView,R.id.calendar);
                calendarPicker.setMonthAccounts(year, month, accounts.getOrNull());
            }
        }));

    }


    /**
     * The picker reports a 1-based month while Calendar.set expects 0-based, hence month-1; hour
     * and minute keep the current time of day.
     */
    @Override
    public void onDaySelected(int year, int month, int day) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(year,month-1,day);
        loadDayCharges(calendar.getTime());
    }

    /**
     * Reloads only when the changed charge falls on the picked day; a change on another day leaves
     * both the list and the month marks untouched.
     */
    private void onChargeChanged(ChargeSelection selection) {

        CalendarPicker calendarPicker = (CalendarPicker) ViewFinder.findViewCached(rootView,R.id.calendar);
        if(selection.charge!=null&&isSameDay(calendarPicker.getUserPickedDate().getTime(),selection.charge.getDate())){
            Date date = calendarPicker.getUserPickedDate().getTime();
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            loadDayCharges(date);
            // Calendar.MONTH is 0-based, so +1 matches the 1-based month loadMonthCharges expects.
            loadMonthCharges(calendar.get(Calendar.YEAR),calendar.get(Calendar.MONTH)+1);
        }
    }

    /**
     * Compares year, month and day of month in the default time zone, ignoring time of day.
     */
    private boolean isSameDay(Date date0,Date date1){
        Calendar calendar0 = Calendar.getInstance();
        Calendar calendar1 = Calendar.getInstance();
        calendar0.setTime(date0);
        calendar1.setTime(date1);
        if(calendar0.get(Calendar.YEAR)!=calendar1.get(Calendar.YEAR)) return false;
        if(calendar0.get(Calendar.MONTH)!=calendar1.get(Calendar.MONTH)) return false;
        return calendar0.get(Calendar.DATE)==calendar1.get(Calendar.DATE);
    }

    /**
     * The item list and the day totals are queried separately and zipped, so the subscriber runs
     * only when both succeed; a failure in either goes to the error consumer and shows a debounced
     * toast.
     */
    private void loadDayCharges(final Date date) {
        StatisticsDao statisticsDao = DaoManager2.getInstance().getStatisticsDao();
        User u = JZApp.loadCurrentUser();
        addDisposable(statisticsDao.loadChargeItemsForDay(getApplicationContext(),u,date,
        u.getBooksType().getBooksId()).zipWith(statisticsDao.loadDailyTotals(getApplicationContext(),u,date,
                u.getBooksType().getBooksId()), new BiFunction<List<ChargeItemData>, double[], DayChargeSummary>() {
            @Override
            public DayChargeSummary apply(List<ChargeItemData> chargeItemDataList, double[] doubles) {
                return new DayChargeSummary(chargeItemDataList,doubles);
            }
        }).compose(JZApp.getSingleTransformer()).subscribe(new Consumer<DayChargeSummary>() {
            @Override
            public void accept(DayChargeSummary summary) {
                // A null or empty list only switches to the empty state; the adapter keeps its
                // earlier data, and the share button is hidden so no card is built from it.
                if(summary.charges==null||summary.charges.size()==0){
                    showEmptyState(true);
                }else{
                    showEmptyState(false);
                    // The date passed here is what the share card later reads back through
                    // adapter.getDate.
                    adapter.setData(summary.charges,date,summary.totals[0],summary.totals[1]);
                }

            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) {
                showToastDebounced("读取失败！");
            }
        }));
    }

    /**
     * Entries whose mine flag is false are ignored; otherwise both the picked day's list and its
     * month marks are reloaded.
     */
    private void onChargeRefresh(UserEntry entry) {
        if (!entry.mine) {
            return;
        }
        CalendarPicker calendarPicker = (CalendarPicker) ViewFinder.findViewCached(rootView,R.id.calendar);
        Date date = calendarPicker.getUserPickedDate().getTime();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        loadDayCharges(date);
        loadMonthCharges(calendar.get(Calendar.YEAR),calendar.get(Calendar.MONTH)+1);

    }

    /**
     * In the non-empty state, the share button shows only when AppConfig.SHARE_ENABLED is set; in
     * the empty state it is always hidden.
     */
    private void showEmptyState(boolean empty) {
        if(empty){
            ViewFinder.findViewCached(rootView,R.id.day_empty_container).setVisibility(View.VISIBLE);
            ViewFinder.findViewCached(rootView,R.id.ll_share).setVisibility(View.GONE);
            ViewFinder.findViewCached(rootView, R.id.day_charge_list).setVisibility(View.GONE);
        }else{
            ViewFinder.findViewCached(rootView,R.id.day_empty_container).setVisibility(View.GONE);
            ViewFinder.findViewCached(rootView, R.id.day_charge_list).setVisibility(View.VISIBLE);
            ViewFinder.findViewCached(rootView,R.id.ll_share)
                    .setVisibility(AppConfig.SHARE_ENABLED ? View.VISIBLE : View.GONE);
        }
    }

}
