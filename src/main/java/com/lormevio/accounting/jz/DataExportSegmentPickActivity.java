/*
 * Shows a calendar where the user picks a start day and then an end day, and returns both as
 * milliseconds to the caller. Callers build the launch Intent with createIntent, passing the
 * earliest allowed date, an optional preset start and an optional title. onCreate sets up the
 * DateSegmentPicker, and loadChargeMonths marks, month by month, the days that have records.
 * onDateSegmentPicked moves the picker from start to end. After the end date is picked, the end of
 * the label animation sets RESULT_OK and closes the screen.
 */
package com.lormevio.accounting.jz;

import com.lormevio.accounting.data.FormMember;
import com.lormevio.accounting.db.AccountBook;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.FlowableEmitter;
import io.reactivex.FlowableOnSubscribe;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.ViewFinder;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.service.DaoManager2;
import com.lormevio.accounting.service.StatisticsDao;
import com.lormevio.accounting.ui.DateSegmentPicker;
import com.lormevio.accounting.util.Logger;
import com.lormevio.accounting.util.OptionalValue;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class DataExportSegmentPickActivity extends BaseActivity implements DateSegmentPicker.OnDateSegmentPickedListener {

    /**
     * DataExportActivity reads the result using these same key strings.
     */
    public static final String RESULT_START_DATE_KEY = "RESULT_START_DATE";
    public static final String RESULT_END_DATE_KEY = "RESULT_END_DATE";
    private static final String PARAM_MIN_DATE_KEY = "PARAM_MIN_DATE";
    private static final String PARAM_START_DATE_KEY = "PARAM_START_DATE";
    private static final String PARAM_TITLE_KEY = "PARAM_TITLE";

    /**
     * One month's days that have records. month is the 0-based Calendar month, and days maps each
     * day of the month to true.
     */
    static class MonthCharges {
        final int year;
        final int month;
        final SparseBooleanArray days;

        public MonthCharges(int year, int month, SparseBooleanArray days) {
            this.year = year;
            this.month = month;
            this.days = days;
        }
    }

    private View rootView;
    private DateSegmentPicker segmentPicker;
    /**
     * startDate of -1 means no preset start; the title is left null.
     */
    public static Intent createIntent(Context context, long minDate, long startDate) {
        return createIntent(context, minDate, startDate, null);
    }

    public static Intent createIntent(Context context, long minDate, long startDate, String title) {
        Intent intent = new Intent(context, DataExportSegmentPickActivity.class);
        intent.putExtra(PARAM_START_DATE_KEY, startDate);
        intent.putExtra(PARAM_MIN_DATE_KEY, minDate);
        intent.putExtra(PARAM_TITLE_KEY, title);
        return intent;
    }

    /**
     * Same Intent as the four-argument createIntent.
     */
    public static Intent getStartIntent(Context context, long minDate, long startDate, String title) {
        return createIntent(context, minDate, startDate, title);
    }

    /**
     * The statistics screens also hand over the books and members their report covers
     * (PARAM_BOOKS, PARAM_MEMBERS), so the pick belongs to that report.
     */
    public static Intent createIntent(Context context, long minDate, long startDate, String title,
                                      ArrayList<AccountBook> books, ArrayList<FormMember> members) {
        Intent intent = createIntent(context, minDate, startDate, title);
        // Each list is added only when it is non-null, so a missing list leaves its extra absent.
        if (books != null) {
            intent.putParcelableArrayListExtra("PARAM_BOOKS", books);
        }
        if (members != null) {
            intent.putParcelableArrayListExtra("PARAM_MEMBERS", members);
        }
        return intent;
    }

    private Logger logger = new Logger();
    /**
     * No zero padding, so month 3 day 5 shows as 3月5日.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy年M月d日", Locale.CHINA);

    @SuppressWarnings("ConstantConditions")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_data_export_segment);
        rootView = findViewById(R.id.rootView);
        Toolbar toolBar = findViewById(R.id.toolbar);
        setSupportActionBar(toolBar);
        String title = getIntent().getStringExtra(PARAM_TITLE_KEY);
        if (!TextUtils.isEmpty(title))
            setTitle(title);
        // With no min date given, the earliest month is the current one.
        final long minDate = getIntent().getLongExtra(PARAM_MIN_DATE_KEY, System.currentTimeMillis());
        // -1 when the caller gave no start; only values above zero count as a preset start below.
        final long startDate = getIntent().getLongExtra(PARAM_START_DATE_KEY, -1);
        segmentPicker = findViewById(R.id.date_segment_picker);
        segmentPicker.setDateSegmentPickedListener(this);
        segmentPicker.setPickingStart(true);
        Calendar minCalendar = Calendar.getInstance();
        minCalendar.setTimeInMillis(minDate);
        // The picker takes only a year and a 0-based month, so the lower bound is the whole month
        // that contains minDate.
        segmentPicker.setMinDate(minCalendar.get(Calendar.YEAR), minCalendar.get(Calendar.MONTH));
        Calendar startCalendar = Calendar.getInstance();
        // With a preset start, the picker marks it and goes straight to picking the end date.
        if (startDate > 0) {
            startCalendar.setTimeInMillis(startDate);
            segmentPicker.setDateStart(startCalendar);
            segmentPicker.setPickingStart(false);
            segmentPicker.setScrollY(0);
            // The start label is set via post, after onCreate returns, because its animation reads
            // view heights and widths, and these are zero before layout.
            segmentPicker.post(new Runnable() {
                @Override
                public void run() {
                    Calendar start = Calendar.getInstance();
                    start.setTimeInMillis(startDate);
                    updateSegmentLabels(true, start, null);
                }
            });
        } else {
            segmentPicker.setPickingStart(true);
            segmentPicker.setScrollY(0);
        }
        // minCalendar holds exactly the minDate millis, so this passes the same instant as a Date.
        loadChargeMonths(minCalendar.getTime());
    }

    private void loadChargeMonths(final Date minDate) {
        // A min date in the future has no past months to scan, so nothing is loaded.
        if (minDate.getTime() > System.currentTimeMillis())
            return;
        final StatisticsDao statisticsDao = DaoManager2.getInstance().getStatisticsDao();
        final Context context = getApplicationContext();
        final User user = JZApp.loadCurrentUser();
        // emits every month from now back to the month of minDate
        addDisposable(Flowable.create(new FlowableOnSubscribe<int[]>() {
                    @Override
                    public void subscribe(FlowableEmitter<int[]> emitter) throws Exception {
                        Calendar tempCalendar = Calendar.getInstance();
                        Calendar dateCalendar = Calendar.getInstance();
                        dateCalendar.setTime(minDate);
                        int nowYear = tempCalendar.get(Calendar.YEAR);
                        int nowMonth = tempCalendar.get(Calendar.MONTH);
                        int dateYear = dateCalendar.get(Calendar.YEAR);
                        int dateMonth = dateCalendar.get(Calendar.MONTH);
                        // Counts down from the current month. For example, with now in month index
                        // 1 of year Y and the min in month index 11 of Y-1, it emits {Y,1}, {Y,0}
                        // and {Y-1,11}, then stops at index 10 because 11 <= 10 fails.
                        while (dateYear < nowYear || (dateYear == nowYear && dateMonth <= nowMonth)) {
                            emitter.onNext(new int[]{nowYear, nowMonth});
                            // Going below January wraps to December of the year before.
                            if (--nowMonth < 0) {
                                --nowYear;
                                nowMonth = 11;
                            }
                        }
                        emitter.onComplete();
                    }
                }, BackpressureStrategy.BUFFER)
                        .flatMap(new Function<int[], Flowable<List<String>>>() {
                            @Override
                            public Flowable<List<String>> apply(int[] yearMonth) {
                                return statisticsDao.loadChargedDays(context,
                                        user, yearMonth[0], yearMonth[1] + 1, user.getBooksType()
                                                .getBooksId()).toFlowable();
                            }
                        })
                        .map(new Function<List<String>, OptionalValue<MonthCharges>>() {
                            @Override
                            public OptionalValue<MonthCharges> apply(List<String> strings) {
                                // A month with no records yields an empty value and nothing is
                                // marked.
                                if (strings.size() == 0)
                                    return OptionalValue.empty();
                                // year stays 0 until the first date is parsed, so 0 serves as the
                                // not-set marker tested below and in the subscriber.
                                int year = 0, month = 0;
                                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
                                SparseBooleanArray days = new SparseBooleanArray(strings.size());
                                try {
                                    Calendar temp = Calendar.getInstance();
                                    for (String date : strings) {
                                        temp.setTime(sdf.parse(date));
                                        days.put(temp.get(Calendar.DAY_OF_MONTH), true);
                                        if (year == 0) { // 获取第一条作为年月
                                            year = temp.get(Calendar.YEAR);
                                            month = temp.get(Calendar.MONTH);
                                        }
                                    }
                                    return OptionalValue.of(new MonthCharges(year, month, days));
                                } catch (ParseException e) {
                                    new Logger().d("parse charge date failed!");
                                }
                                return OptionalValue.empty();
                            }
                        })
                        .compose(JZApp.getFlowableTransformer())
                        .subscribe(new Consumer<OptionalValue<MonthCharges>>() {
                            @Override
                            public void accept(OptionalValue<MonthCharges> charge) throws Exception {
                                // Runs on whatever scheduler getFlowableTransformer sets, and
                                // marks one month on the picker per result.
                                if (charge.isPresent() && charge.get().year != 0) {
                                    MonthCharges mc = charge.get();
                                    segmentPicker.setMonthAccounts(mc.year, mc.month, mc.days);
                                }
                            }
                        }));
    }

    @Override
    public void onDateSegmentPicked(final Calendar startCalendar, final Calendar endCalendar) {
        if (startCalendar == null && endCalendar == null)
            logger.log("onDateSegmentPicked but null date！");
        else if (segmentPicker.isPickingStart()) {
            updateSegmentLabels(true, startCalendar, endCalendar);
            segmentPicker.setPickingStart(false);
        } else {
            updateSegmentLabels(false, startCalendar, endCalendar);
        }
    }

    /**
     * Shows the picked date and animates its label over 300 ms: the description shrinks from 18 to
     * 12 and rises by the date view's height divided by 1.8, so a 54 px date moves it up 30 px,
     * and the date fades in. For a start pick the indicator also slides right by its own width.
     * isStart true needs startCalendar non-null, and false needs both calendars non-null, because
     * the result uses both.
     */
    private void updateSegmentLabels(boolean isStart, final Calendar startCalendar,
                                     final Calendar endCalendar) {
        TextView descText, dateText;
        if (isStart) {
            descText = ViewFinder.findViewCached(rootView, R.id.start_desc);
            dateText = ViewFinder.findViewCached(rootView, R.id.start_date);
            dateText.setText(dateFormat.format(startCalendar.getTime()));
        } else {
            descText = ViewFinder.findViewCached(rootView, R.id.end_desc);
            dateText = ViewFinder.findViewCached(rootView, R.id.end_date);
            dateText.setText(dateFormat.format(endCalendar.getTime()));
        }
        View dateIndicator = findViewById(R.id.date_indicator);
        List<Animator> animators = new ArrayList<>(4);
        animators.add(ObjectAnimator.ofFloat(descText, "textSize", 18, 12));
        animators.add(ObjectAnimator.ofFloat(descText, "translationY", 0, -dateText.getHeight() / 1.8f));
        animators.add(ObjectAnimator.ofFloat(dateText, "alpha", 0, 1));
        if (isStart) {
            animators.add(ObjectAnimator.ofFloat(dateIndicator, "translationX", 0, dateIndicator.getWidth()));
        }
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(animators);
        animatorSet.setDuration(300);
        animatorSet.start();
        // For an end pick, the result is set and the screen closed only when the animation ends,
        // so the user sees the end label before the screen closes.
        if (!isStart)
            animatorSet.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    Intent result = new Intent();
                    result.putExtra(RESULT_START_DATE_KEY, startCalendar.getTimeInMillis());
                    result.putExtra(RESULT_END_DATE_KEY, endCalendar.getTimeInMillis());
                    setResult(Activity.RESULT_OK, result);
                    finish();
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });
    }
}
