/*
 * Schedules and shows reminder notifications from stored Remind records, handling one intent at a
 * time on the IntentService worker thread. A check request loads the current user's reminds,
 * computes each one's next occurrence with nextRemindTime and registers a wake-up alarm whose
 * broadcast carries the remind id. A show request loads that remind and posts a notification whose
 * tap may carry a jump URI to a detail screen. It then stamps the last remind date and triggers a
 * new check, so the following check schedules the next occurrence instead of today's again.
 */
package com.lormevio.accounting.sync;

import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.Flowable;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationManagerCompat;
import android.text.TextUtils;

import com.lormevio.accounting.R;
import com.lormevio.accounting.data.WishData;
import com.lormevio.accounting.db.CreditExtra;
import com.lormevio.accounting.db.FixedFinanceProduct;
import com.lormevio.accounting.db.LoanOwed;
import com.lormevio.accounting.db.Remind;
import com.lormevio.accounting.db.Wish;
import com.lormevio.accounting.service.DaoManager2;
import com.lormevio.accounting.util.Logger;
import com.lormevio.accounting.util.OptionalValue;
import com.lormevio.accounting.util.Utility2;
import com.lormevio.accounting.jz.AddRecordActivity;
import com.lormevio.accounting.jz.FixedFINProductDetailActivity;
import com.lormevio.accounting.jz.FundAccountDetailActivity;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.jz.LoanOwedDetailActivity;
import com.lormevio.accounting.jz.StartActivity;
import com.lormevio.accounting.jz.WishDetailActivity;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

public class AccountRemindService extends IntentService {

    /**
     * The action strings are private, so callers must use startCheck or startShowRemind to build
     * intents that onHandleIntent recognises.
     */
    private static final String ACTION_CHECK = "ACTION_CHECK_REMIND";
    private static final String ACTION_SHOW = "ACTION_SHOW_REMIND";

    private static final String EXTRA_SHOW_REMIND_ID = "PARAM_SHOW_REMIND_ID";

	private Logger logger = new Logger();

    public AccountRemindService() {
        super("AccountRemindService");
    }

    /**
     * 开启检查提醒任务
     */
    public static void startCheck(Context context) {
        Intent intent = new Intent(context, AccountRemindService.class);
        intent.setAction(ACTION_CHECK);
        context.startService(intent);
    }

    /**
     * 请求显示提醒
     */
    public static void startShowRemind(Context context, String remindId) {
        // A null or empty id is dropped here, so showRemind never receives one through this entry
        // point.
        if (!TextUtils.isEmpty(remindId)) {
            Intent intent = new Intent(context, AccountRemindService.class);
            intent.setAction(ACTION_SHOW);
            intent.putExtra(EXTRA_SHOW_REMIND_ID, remindId);
            context.startService(intent);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Catching Throwable keeps a failing check or show from escaping the worker thread. Any
        // failure, including one caused by a null intent, ends up only in the log.
        try {
            final String action = intent.getAction();
            if (ACTION_CHECK.equals(action)) {
                checkReminds();
            } else if (ACTION_SHOW.equals(action)) {
                showRemind(intent.getStringExtra(EXTRA_SHOW_REMIND_ID));
            } else {
            	logger.error("AccountRemindService onHandleIntent unknown action -> %s", action);
            }
        } catch (Throwable e) {
        	logger.error("AccountRemindService unCatch exception!", e);
        }
    }

    /**
     * Returns early when notifications are disabled. In that case no lookup happens, the last
     * remind date is not updated, and this path does not trigger a new check.
     */
    private void showRemind(String remindID) {
        //判断启用通知没
        if (!NotificationManagerCompat.from(this).areNotificationsEnabled()) {
            logger.error("通知被禁止，无法提醒！");
            return;
        }
        DaoManager2.getInstance().getRemindDao()
                .getRemindById(this, remindID)
                .subscribe(new Consumer<OptionalValue<Remind>>() {

                    @Override
                    public void accept(OptionalValue<Remind> result) throws Exception {
                        // An id with no stored remind is ignored silently. Only types 0 to 6 reach
                        // postNotification; any other type is logged.
                        if (result.isPresent()) {
                            Remind r = result.get();
                            switch (r.getType()) {
                                case 0:
                                case 1:
                                case 2: //还款
                                case 3: //贷款
                                case 4: //欠款
                                case 5: //储蓄目标
                                case 6: //定期理财
                                    postNotification(r);
                                    break;
                                default:
                                    logger.error("unknown type remind->" + r);
                                    break;
                            }
                        }
                    }
                });
    }

    /**
     * Maps a remind type to a jump URI. Type 1 goes to AddRecordActivity with no parameters, types
     * 2 to 6 look up the linked record and pass its ids, and type 0 or any other type yields null.
     * Each lookup fills params from its subscriber, and params is read as soon as subscribe
     * returns. A URI is therefore built only when the lookup found a record and emitted before
     * subscribe returned; otherwise null comes back and the notification opens StartActivity
     * without data.
     */
    private Uri buildRemindUri(Remind remind) {
        Uri remindUri = null;
        final HashMap<String, String> params = new HashMap<>();
        switch (remind.getType()) {
            case 1:
                remindUri = Utility2.buildJumpUri(AddRecordActivity.class, null);
                break;
            case 2: { //还款
                DaoManager2.getInstance().getCreditExtraDao()
                        .queryCreditExtrasByRemind(this, remind)
                        .subscribe(new Consumer<OptionalValue<CreditExtra>>() {

                            @Override
                            public void accept(OptionalValue<CreditExtra> result) throws Exception {
                                if (result.isPresent()) {
                                    params.put("PARAM_FUND_ACCOUNT_ID", result.get().getFundAccount().getFundId());
                                }
                            }
                        });

                if (params.size() > 0) {
                    remindUri = Utility2.buildJumpUri(FundAccountDetailActivity.class, params);
                }
                break;
            }
            case 3: //贷款
            case 4: { //欠款
                DaoManager2.getInstance().getLoanOwedDao()
                        .getLoanOwed(this, JZApp.loadCurrentUser(), remind.getRemindId())
                        .subscribe(new Consumer<OptionalValue<LoanOwed>>() {

                            @Override
                            public void accept(OptionalValue<LoanOwed> result) throws Exception {
                                if (result.isPresent()) {
                                    LoanOwed loanOwed = result.get();
                                    // The type is turned into a String because params maps String
                                    // to String, the same as the money and boolean values below.
                                    params.put("PARAM_LOAN_OWED_ID", loanOwed.getLoanId());
                                    params.put("PARAM_LOAN_OWED_TYPE", String.valueOf(loanOwed.getType()));
                                }
                            }
                        });

                if (params.size() > 0) {
                    remindUri = Utility2.buildJumpUri(LoanOwedDetailActivity.class, params);
                }
                break;
            }
            case 5: { //储蓄目标
                DaoManager2.getInstance().getWishDao()
                        .getWishData(this, remind.getRemindId())
                        .subscribe(new Consumer<WishData>() {

                            @Override
                            public void accept(WishData wishData) throws Exception {
                                if (wishData != null) {
                                    Wish wish = wishData.getWish();
                                    // Example: 300.0 saved against a wish of 500.0 gives
                                    // PARAM_EXIST_MONEY "300.0" and PARAM_SAVE_MONEY_FULL "false".
                                    // Saving 500.0 or more gives "true".
                                    double existMoney = wishData.getSavedMoney();

                                    params.put("PARAM_WISH_ID", wish.getWishId());
                                    params.put("PARAM_EXIST_MONEY", String.valueOf(existMoney));
                                    params.put("PARAM_ACCESS_FIRST_TIME", String.valueOf(false));
                                    params.put("PARAM_SAVE_MONEY_FULL",
                                            String.valueOf(existMoney >= wish.getWishMoney()));
                                }
                            }
                        });
                if (params.size() > 0) {
                    remindUri = Utility2.buildJumpUri(WishDetailActivity.class, params);
                }

                break;
            }
            case 6: { //定期理财
                DaoManager2.getInstance().getFixedFinanceProductDao()
                        .getFixedFinanceProduct(this, remind.getRemindId())
                        .subscribe(new Consumer<OptionalValue<FixedFinanceProduct>>() {

                            @Override
                            public void accept(OptionalValue<FixedFinanceProduct> result) throws Exception {
                                FixedFinanceProduct financeProduct = result.isPresent() ? result.get() : null;
                                if (financeProduct != null) {
                                    params.put("PARAM_FIN_PRODUCT_ID",
                                            financeProduct.getProductId());
                                }
                            }
                        });
                if (params.size() > 0) {
                    remindUri = Utility2.buildJumpUri(FixedFINProductDetailActivity.class, params);
                }
                break;
            }
        }
        return remindUri;
    }

    /**
     * 计算信用卡当期账单金额
     */
    private double calculateBillingAmount(CreditExtra creditExtra) {
        //　账单日
        final Calendar c = Calendar.getInstance();
        // The bill day is clamped to this month's length, so bill date 31 in a 30-day month
        // becomes the 30th. The time of day stays at the current time, because the Calendar came
        // from getInstance() and is not reset.
        c.set(Calendar.DAY_OF_MONTH, Math.min(c.getActualMaximum(Calendar.DAY_OF_MONTH), creditExtra.getBillDate()));
        final Date billStart = c.getTime();
        //　应还款日
        if (creditExtra.getPaymentDueDate() < creditExtra.getBillDate()) {
            //应还款日至账单日中间跨月
            c.add(Calendar.MONTH, 1);
        }
        // Example: bill date 20 and due date 5 give a period from the 20th of this month to the
        // 5th of next month. The due day is clamped to that month's length in the same way.
        c.set(Calendar.DAY_OF_MONTH, Math.min(c.getActualMaximum(Calendar.DAY_OF_MONTH), creditExtra.getPaymentDueDate()));
        final Date billEnd = c.getTime();

        // The AtomicReference lets the anonymous subscriber hand back its value. Only the first
        // element of the returned array is used, and 0.0 is returned if nothing is emitted before
        // subscribe returns.
        final AtomicReference<Double> rst = new AtomicReference<>(0.0d);

        DaoManager2.getInstance().getStatisticsDao()
                .getAccountMoney(getApplicationContext(), creditExtra.getFundAccount().getFundId(), billStart, billEnd)
                .subscribe(new Consumer<double[]>() {

                    @Override
                    public void accept(double[] doubles) throws Exception {
                        rst.set(doubles[0]);
                    }
                });

        return rst.get();
    }

    /**
     * Builds the tap intent and posts the notification. It then records now as the last remind
     * date and reruns the check so the alarm moves on to the next occurrence.
     */
    private void postNotification(Remind remind) {

        Intent intent = new Intent(this, StartActivity.class);
        final Uri remindUri = buildRemindUri(remind);
        if (remindUri != null) {
            intent.setData(remindUri);
        }
        // All remind notifications share request code 333. FLAG_CANCEL_CURRENT discards any
        // existing matching PendingIntent before creating this one, so the tap carries the newest
        // data.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 333, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        String title = getResources().getString(R.string.app_name) + "提醒";

        // The content is the remind name, followed by the memo in full-width parentheses when one
        // is set. For example, name A and memo B give A（B）.
        final StringBuilder content = new StringBuilder(remind.getName());

        if (!TextUtils.isEmpty(remind.getMemo())) {
            content.append("（").append(remind.getMemo()).append("）");
        }

        Notification notification = Utility2.buildNotification(this, pendingIntent, title, content.toString());
        // Using the hash of the remind id as the notification id means a repeat of the same remind
        // replaces its earlier notification instead of stacking.
        NotificationManagerCompat.from(this).notify(remind.getRemindId().hashCode(), notification);

        //更新提醒
        DaoManager2.getInstance()
                .getRemindDao()
                .updateLastRemindDate(JZApp.getAppContext(), remind.getRemindId(), new Date())
                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer integer) throws Exception {
                        // The new check starts only after the date update emits. scheduleRemind
                        // then sees today as the last remind date and schedules past today's
                        // occurrence.
                        AccountRemindService.startCheck(getApplicationContext());
                    }
                });
    }

    /**
     * Each remind of the current user is scheduled on its own. An error while loading or
     * scheduling is logged and ends the stream, so reminds later in the list are not scheduled in
     * that run.
     */
    private void checkReminds() {
        // 读取设置过的提醒列表
        DaoManager2.getInstance().getRemindDao()
                .getUserReminds(this, JZApp.loadCurrentUser())
                .toFlowable()
                .flatMap(new Function<List<Remind>, Flowable<Remind>>() {
                    @Override
                    public Flowable<Remind> apply(List<Remind> reminds) {
                        return Flowable.fromIterable(reminds);
                    }
                })
                .subscribe(new Consumer<Remind>() {

                    @Override
                    public void accept(Remind remind) throws Exception {
                        scheduleRemind(remind);
                    }
                }, new Consumer<Throwable>() {

                    @Override
                    public void accept(Throwable throwable) throws Exception {
                    	logger.error("设置记账提醒失败！", throwable);
                    }
                });
    }

    private void scheduleRemind(Remind remind) {
        //最后一次提醒是在今天，把提醒时间设置为下一次
        //其它情况都用昨天的算下次提醒时间
        boolean todayRemind = false;
        // Comparing yyyy-MM-dd strings in the default locale tests only whether both dates fall on
        // the same calendar day, ignoring the time.
        Date date = remind.getLastRemindDate();
        if (date != null) {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            String lastRemindDateStr = dateFormat.format(date);
            String now = dateFormat.format(new Date());
            if (lastRemindDateStr.equals(now)) {
                todayRemind = true;
            }
        }
        if (todayRemind) {
            // Basing on now skips today's slot. A daily 09:00 remind already shown today gets
            // tomorrow at 09:00.
            setAlarm(remind, nextRemindTime(remind, new Date()));
        } else {
            Calendar c = Calendar.getInstance();
            //算它的上一个提醒时间作为基准
            c.add(Calendar.DAY_OF_MONTH, -1);
            Date next = nextRemindTime(remind, c.getTime());
            // Example, a daily 09:00 remind not yet shown today: basing on yesterday gives today
            // at 09:00. At 09:05 that time is within ten minutes, so it is kept and setAlarm fires
            // it at once. At 10:00 it is before 09:50, so it is recomputed from now and becomes
            // tomorrow at 09:00.
            if (next != null && next.getTime() < System.currentTimeMillis() - 10 * 60000) {
                //今天的提醒时间已过，从今天算下次提醒时间
                next = nextRemindTime(remind, new Date());
            }
            setAlarm(remind, next);
        }
    }

    /**
     * 计算下次提醒时间
     */
    @Nullable
    public static Date nextRemindTime(Remind remind, Date baseTime) {

        // A remind with state 0 or operation type 2 never gets a time, so scheduleRemind hands
        // setAlarm null and only its old alarm is cancelled.
        if (remind.getState() == 0 || remind.getOperationType() == 2) {
            return null;
        }

        // b holds the start date, and d becomes the base day at the start's time of day. Every
        // cycle below moves d strictly past that slot.
        final Calendar b = Calendar.getInstance();
        b.setTime(remind.getStartDate());

        final Calendar d = Calendar.getInstance();
        d.setTime(baseTime);
        d.set(Calendar.HOUR_OF_DAY, b.get(Calendar.HOUR_OF_DAY));
        d.set(Calendar.MINUTE, b.get(Calendar.MINUTE));
        d.set(Calendar.SECOND, b.get(Calendar.SECOND));
        d.set(Calendar.MILLISECOND, b.get(Calendar.MILLISECOND));
        // For example, a remind starting next Monday at 08:00 and checked today returns that
        // Monday at 08:00, whatever its cycle.
        if (d.getTimeInMillis() < b.getTimeInMillis()) {
            //起始时间晚于基准时间，直接返回起始时间
            return b.getTime();
        }

        switch (remind.getCycle()) {
            case 7: { //仅一次
                // At this point d is never before b, so a one-time remind whose start has passed
                // breaks out of the switch and gets null.
                if (d.getTimeInMillis() < b.getTimeInMillis()) {
                    return b.getTime();
                }
                break;
            }
            case 0: { //每天
                d.add(Calendar.DATE, 1);
                return d.getTime();
            }
            case 1: { //工作日
                // Weekdays are indexed Monday 0 to Sunday 6. Monday to Thursday (0 to 3) step one
                // day. Friday 4, Saturday 5 and Sunday 6 step 3, 2 and 1 days, all landing on
                // Monday.
                int dw = getWeekdayIndex(d);
                if (dw < 4) {
                    d.add(Calendar.DATE, 1);
                } else {
                    d.add(Calendar.DATE, 7 - dw);
                }
                return d.getTime();
            }
            case 2: { //周末
                // Monday to Friday jump to Saturday; for example, Wednesday (2) moves 5-2=3 days.
                // Saturday moves to Sunday, and Sunday moves 6 days to the next Saturday.
                int dw = getWeekdayIndex(d);
                if (dw < 5) {
                    d.add(Calendar.DATE, 5 - dw);
                } else if (dw == 5) {
                    d.add(Calendar.DATE, 1);
                } else {
                    d.add(Calendar.DATE, 6);
                }
                return d.getTime();
            }
            case 3: { //每周
                // Example, a start on Wednesday (2) with the base on Friday (4): 2-4+7=5 days
                // reach next Wednesday. A base on Wednesday itself moves a full 7 days.
                int dw = getWeekdayIndex(d);
                int bw = getWeekdayIndex(b);
                if (dw < bw) {
                    d.add(Calendar.DATE, bw - dw);
                } else {
                    d.add(Calendar.DATE, bw - dw + 7);
                }
                return d.getTime();
            }
            case 4: { //每月
                // Moves to the next month once the base day has reached the start day; add(MONTH)
                // clamps the day, so Jan 31 becomes Feb 28 in a common year. With start day 31
                // that gives base 28. Unless useEnd is 1 the remind then skips to Mar 31; with
                // useEnd 1 it stays on Feb 28.
                int dd = b.get(Calendar.DATE);
                if (d.get(Calendar.DATE) >= dd) {
                    d.add(Calendar.MONTH, 1);
                }
                int base = Math.min(d.getActualMaximum(Calendar.DATE), dd);
                d.set(Calendar.DATE, base);
                if (base != dd && remind.getUseEnd() != 1) {
                    d.add(Calendar.MONTH, 1);
                    d.set(Calendar.DATE, dd);
                }
                return d.getTime();
            }
            case 6: { //每年
                // Uses next year when the base is already on or past the start's month and day,
                // and this year otherwise. The start's month is then restored and the day is
                // clamped to that month's length.
                int mm = b.get(Calendar.MONTH);
                int dd = b.get(Calendar.DATE);
                if (d.get(Calendar.MONTH) > mm
                        || (d.get(Calendar.MONTH) == mm && d.get(Calendar.DATE) >= dd)) {
                    b.set(Calendar.YEAR, d.get(Calendar.YEAR) + 1);
                } else {
                    b.set(Calendar.YEAR, d.get(Calendar.YEAR));
                }
                // Reading the time makes the Calendar recompute its fields after the year change,
                // so the month set and getActualMaximum below work on the new year.
                b.getTimeInMillis();
                b.set(Calendar.MONTH, mm);
                int base = Math.min(b.getActualMaximum(Calendar.DATE),dd);
                b.set(Calendar.DATE, base);
                // Example, a start of Feb 29 with a common target year: base 28 differs from 29.
                // Unless useEnd is 1, the loop adds years until February has 29 days. With useEnd
                // 1 the result is Feb 28.
                if (base != dd && remind.getUseEnd() != 1) {
                    while (true) {
                        b.add(Calendar.YEAR, 1);
                        b.set(Calendar.MONTH, mm);
                        base = Math.min(b.getActualMaximum(Calendar.DATE),dd);
                        b.set(Calendar.DATE, base);
                        if (base >= dd) {
                            break;
                        }
                    }
                }
                return b.getTime();
            }
            case 5: { //每月最后一天
                // Example: Jan 15 gives Jan 31. Jan 31 moves by add(MONTH) into February and is
                // then set to that month's maximum, 28 or 29.
                final int lastDay = d.getActualMaximum(Calendar.DAY_OF_MONTH);
                if (d.get(Calendar.DATE) == lastDay) {
                    d.add(Calendar.MONTH, 1);
                    d.set(Calendar.DATE, d.getActualMaximum(Calendar.DAY_OF_MONTH));
                } else {
                    d.set(Calendar.DATE, lastDay);
                }
                return d.getTime();
            }
        }
        // An unknown cycle value yields null, which leaves the remind with no alarm.
        return null;
    }

    /**
     * 0 星期一
     * .
     * .
     * 5 星期六
     * 6 星期日
     */
    public static int getWeekdayIndex(Calendar calendar) {
        // Calendar numbers Sunday 1 to Saturday 7. Adding 5 and taking the result modulo 7 maps
        // Monday 2 to 0, Saturday 7 to 5 and Sunday 1 to 6.
        int dw = calendar.get(Calendar.DAY_OF_WEEK);
        return (dw + 5)%7;
    }

    private void setAlarm(Remind remind, Date time) {
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

        // The remind id becomes the URI fragment. PendingIntent matching compares intent data, so
        // each remind gets its own alarm despite the shared request code 123321.
        final Uri q = Uri.fromParts("jz", "com.geren.jz", remind.getRemindId());
        Intent intent = new Intent("com.geren.jz.RemindAlarm", q, this, RemindAlarmReceiver.class);
        PendingIntent pendingIntent = PendingIntent
                .getBroadcast(getApplicationContext(), 123321, intent, PendingIntent.FLAG_ONE_SHOT);

        // Cancelling first removes this remind's earlier alarm. A null or too-old time therefore
        // leaves no pending alarm rather than the previous one.
        alarmManager.cancel(pendingIntent);
        //小于十分钟为历史时间，不提醒
        Date nowDate = new Date();
        // Times up to ten minutes in the past fire immediately, and older ones are dropped. For a
        // 09:00 remind, at 09:05 the alarm is set for now; at 09:15 none is set.
        if (time != null && time.getTime() >= nowDate.getTime() - 10 * 60000) {
            alarmManager.set(AlarmManager.RTC_WAKEUP, time.getTime() < nowDate.getTime() ? nowDate.getTime() : time.getTime(),
                    pendingIntent);

            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
            logger.info("添加提醒：time=%s, type=%d, name=%s, memo=%s, id=%s",
                    format.format(time), remind.getType(), remind.getName(), remind.getMemo(), remind.getRemindId());

            return;
        }
    }
}
