/*
 * Fills in recurring transfer records that were due but not yet written. addTransferRecords runs
 * through users and their transfer cycles with state 1, and looks up a first transfer charge for
 * each cycle. Unless the cycle ended on or before that charge's day, generateMissedRecords steps
 * from the charge's date up to today by the cycle type: daily, weekdays, weekends, weekly,
 * monthly, month-end or yearly. It writes an outgoing and incoming charge pair for each due day
 * through saveTransferPair, numbering pairs on from the number at the end of the first charge's
 * type id. A cycle with no charge yet first gets its opening pair from scheduleFirstOccurrence.
 */
package com.lormevio.accounting.sync;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;
import io.reactivex.Flowable;

import android.content.Context;
import android.support.annotation.Nullable;

import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.TransferCycle;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.service.DaoManager2;
import com.lormevio.accounting.service.TransferCycleDao;
import com.lormevio.accounting.util.Logger;
import com.lormevio.accounting.util.OptionalValue;
import com.lormevio.accounting.util.Utility2;
import com.j256.ormlite.stmt.QueryBuilder;

import org.reactivestreams.Subscriber;
import org.reactivestreams.Subscription;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Function: 转账记录历史生成器
 */

public class TransferRecordGenerator {

    /**
     * 自动添加转账记录
     *
     * @param context Context
     */
    public static int addTransferRecords(final Context context, User u) {
        final TransferCycleDao transferDao = DaoManager2.getInstance().getTransferCycleDao();
        // Holds the sum from onComplete; the return value is whatever it holds when subscribe
        // returns, which is 0 unless the chain completed by then.
        final AtomicInteger total = new AtomicInteger(0);
        // A given user limits the run to that user; null processes every user from loadAllUsers.
        Flowable<User> userF = u != null ? Flowable.just(u) :
                DaoManager2.getInstance().getUserService().loadAllUsers(context).toFlowable()
                        .flatMap(new Function<List<User>, Flowable<User>>() {
                            @Override
                            public Flowable<User> apply(List<User> users) throws Exception {
                                return Flowable.fromIterable(users);
                            }
                        });//加载用户

        userF.flatMap(new Function<User, Flowable<List<TransferCycle>>>() {
            @Override
            public Flowable<List<TransferCycle>> apply(User user) {
                return transferDao.loadAllTransferCycles(context, user).toFlowable();
            }
        })
                .flatMap(new Function<List<TransferCycle>, Flowable<TransferCycle>>() {
                    @Override
                    public Flowable<TransferCycle> apply(List<TransferCycle> transferCycles) {
                        return Flowable.fromIterable(transferCycles);
                    }
                })
                .filter(new Predicate<TransferCycle>() {
                    @Override
                    public boolean test(TransferCycle transferCycle) throws Exception {
                        // Only cycles with state 1 produce records.
                        return transferCycle.getState() == 1;
                    }
                }).flatMap(new Function<TransferCycle, Flowable<Integer>>() {
            @Override
            public Flowable<Integer> apply(final TransferCycle cycle) {
                // Each cycle runs as a Single that blocks on the charge lookup and then writes its
                // records synchronously, emitting the number of charges written.
                return Single.create(new SingleOnSubscribe<Integer>() {
                    @Override
                    public void subscribe(SingleEmitter<Integer> emitter) throws Exception {
                        int count = 0;
                        OptionalValue<UserCharge> firstCharge = transferDao.loadTransferChargePage(context, cycle).blockingGet();
                        if (firstCharge.isPresent()) {
                            UserCharge charge = firstCharge.get();
                            Date endDate = cycle.getEndDate();
                            // A cycle whose end date is on or before the first charge's day writes
                            // nothing and reports 0.
                            if (endDate != null && isOnOrBeforeDay(endDate, charge.getDate())) {
                            } else {
                                count = generateMissedRecords(context, cycle, charge);
                            }
                        } else {
                            // With no charge found, generateMissedRecords schedules the first
                            // occurrence before filling in the rest.
                            count = generateMissedRecords(context, cycle, null);
                        }
                        emitter.onSuccess(count);
                    }
                }).toFlowable();
            }
        }).subscribe(new Subscriber<Integer>() {


            int sum = 0;

            @Override
            public void onComplete() {
                // Nothing is logged when no records were added, but total is still set.
                if (sum > 0) {
                    new Logger().debug(String.format("自动添加转账记录成功，共添加%s条", sum));
                }
                total.set(sum);
            }

            @Override
            public void onError(Throwable e) {
                new Logger().error("自动添加转账记录失败", e);
            }

            @Override
            public void onSubscribe(Subscription subscription) {
                // Everything is requested, so demand never limits how many cycles are processed.
                subscription.request(Long.MAX_VALUE);
            }

            @Override
            public void onNext(Integer integer) {
                sum += integer;
            }
        });
        return total.get();
    }

    /**
     * 判斷date是否在or在day之前
     *
     * @param date Date
     * @param day  Date
     * @return boolean
     */
    public static boolean isOnOrBeforeDay(Date date, Date day) {
        // Both values are cut to midnight before comparing, so only the day counts. Example: 23:00
        // and 08:00 on the same day give true, and any time on the next day gives false.
        Calendar c1 = Calendar.getInstance();
        c1.setTime(date);
        Utility2.clearTime(c1);

        Calendar c2 = Calendar.getInstance();
        c2.setTime(day);
        Utility2.clearTime(c2);

        return !c1.getTime().after(c2.getTime());
    }


    /**
     * 判断是否工作日
     *
     * @param day
     * @return boolean
     */
    private static boolean isWeekday(Date day) {
        Calendar c = Calendar.getInstance();
        Utility2.clearTime(c);
        c.setTime(day);
        // DAY_OF_WEEK runs from SUNDAY (1) to SATURDAY (7), so MONDAY through FRIDAY form the
        // contiguous range 2–6.
        int week = c.get(Calendar.DAY_OF_WEEK);
        return week >= Calendar.MONDAY && week <= Calendar.FRIDAY;
    }

    /**
     * 判断是否周末
     *
     * @param day Date
     * @return boolean
     */
    private static boolean isWeekend(Date day) {
        Calendar c = Calendar.getInstance();
        Utility2.clearTime(c);
        c.setTime(day);
        int dayOfWeek = c.get(Calendar.DAY_OF_WEEK);
        return dayOfWeek == Calendar.SATURDAY || dayOfWeek == Calendar.SUNDAY;
    }

    /**
     * 是否是本月的最后一天
     *
     * @param date Date
     * @return boolean
     */
    private static boolean isLastDayOfMonth(Date date) {
        Calendar calendar = Calendar.getInstance();
        Utility2.clearTime(calendar);
        calendar.setTime(date);
        // Example: February 28 is the last day in a common year, while in a leap year only the
        // 29th is.
        int maximum = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        return day == maximum;
    }

    /**
     * 安排转账周期中的第一次转账
     *
     * @param context Context
     * @param cycle   TransferCycle
     */
    private static void scheduleFirstOccurrence(Context context, TransferCycle cycle) {
        Calendar calendar = Calendar.getInstance();
        Utility2.clearTime(calendar);
        // The cycle's start date is the earliest day considered, and days after today are never
        // scheduled.
        calendar.setTime(cycle.getStartDate());

        Calendar today = Calendar.getInstance();
        Utility2.clearTime(today);

        switch (cycle.getCycleType()) {
            case 0:
            case 3:
            case 4:
            case 6:
                // For these types the start date itself is the first occurrence, saved as pair 1
                // only when it is not later than today.
                if (!today.getTime().before(calendar.getTime())) {
                    saveTransferPair(context, cycle, calendar.getTime(), 1);
                }
                break;
            case 1:
                // Scans forward one day at a time from the start and saves the first weekday
                // reached by today. Example: a Saturday start saves Monday once today is Monday or
                // later, and saves nothing before that.
                while (!today.getTime().before(calendar.getTime())) {
                    if (isWeekday(calendar.getTime())) {
                        saveTransferPair(context, cycle, calendar.getTime(), 1);
                        break;
                    }
                    calendar.add(Calendar.DAY_OF_MONTH, 1);
                }
                break;
            case 2:
                while (!today.getTime().before(calendar.getTime())) {
                    // Same scan as above, stopping at the first Saturday or Sunday.
                    if (isWeekend(calendar.getTime())) {
                        saveTransferPair(context, cycle, calendar.getTime(), 1);
                        break;
                    }
                    calendar.add(Calendar.DAY_OF_MONTH, 1);
                }
                break;
            case 5:
                while (!today.getTime().before(calendar.getTime())) {
                    // Same scan, stopping at the first month's last day.
                    if (isLastDayOfMonth(calendar.getTime())) {
                        saveTransferPair(context, cycle, calendar.getTime(), 1);
                        break;
                    }
                    calendar.add(Calendar.DAY_OF_MONTH, 1);
                }
                break;
        }
    }

    /**
     * 产生遗漏的转账记录。
     *
     * @param context Context
     * @param cycle   TransferCycle
     * @return 添加的转账记录数量
     */
    private static int generateMissedRecords(Context context, TransferCycle cycle, UserCharge firstCharge) {
        // Counts charges written, which is two per pair.
        int scheduledCount = 0;
        if (firstCharge == null) {
            try {
                // The first pair is written, then read back below to act as the first charge.
                scheduleFirstOccurrence(context, cycle);
                QueryBuilder<UserCharge, String> builder = DBHelper.getInstance(context).getUserChargeDao().queryBuilder();
                // Matches charges of the current app user with charge type 5 whose cid starts with
                // the cycle id; and(3) joins the three clauses. queryForFirst sets no order. If
                // nothing was saved, for example because the start is after today, firstCharge
                // stays null and 0 is returned.
                builder.where()
                        .eq("cuserid", JZApp.getCurrentUser().getUserId())
                        .eq("ichargetype", 5)
                        .like("cid", cycle.getCycleId() + "%")
                        .and(3);
                firstCharge = builder.queryForFirst();
            } catch (Exception e) {
                new Logger().error("getFirstTransferCharge failed->", e);
            }
        }
        if (firstCharge != null) {
            Date firstDate = firstCharge.getDate();
            Date startDate = cycle.getStartDate();
            // A charge dated before the cycle's start is walked from the start date instead.
            if (firstDate.before(startDate)) {
                firstDate = startDate;
            }

            String transferChargeId = firstCharge.getTypeId();
            int index = transferChargeId.lastIndexOf("-");
            // The pair number continues from the digits after the last hyphen, so "…-7" makes the
            // next pair 8. A suffix that is not an integer throws NumberFormatException outside
            // the try, which fails the whole stream.
            int count = Integer.valueOf(transferChargeId.substring(index + 1, transferChargeId.length()));
            Calendar calendar = Calendar.getInstance();
            // calendar is today at midnight, and every loop below runs while today is after op.
            Utility2.clearTime(calendar);

            Calendar op = Calendar.getInstance();
            Utility2.clearTime(op);
            op.setTime(firstDate);

            switch (cycle.getCycleType()) {
                case 0:
                    // Each step advances op first and then writes, so today itself is included.
                    // Example: a first charge on the 10th with today the 13th writes pairs for the
                    // 11th, 12th and 13th.
                    while (calendar.getTime().after(op.getTime())) {
                        op.add(Calendar.DAY_OF_MONTH, 1);
                        // Days past the end date are skipped, but the loop still advances to
                        // today.
                        if (isEndBefore(cycle.getEndDate(), op.getTime())) {
                            continue;
                        }

                        count++;
                        saveTransferPair(context, cycle, op.getTime(), count);
                        scheduledCount += 2;
                    }
                    break;
                case 1:
                    while (calendar.getTime().after(op.getTime())) {
                        op.add(Calendar.DAY_OF_MONTH, 1);
                        if (isWeekday(op.getTime()) && !isEndBefore(cycle.getEndDate(), op.getTime())) {
                            count++;
                            saveTransferPair(context, cycle, op.getTime(), count);
                            scheduledCount += 2;
                        }
                    }
                    break;
                case 2:
                    while (calendar.getTime().after(op.getTime())) {
                        op.add(Calendar.DAY_OF_MONTH, 1);
                        if (isWeekend(op.getTime()) && !isEndBefore(cycle.getEndDate(), op.getTime())) {
                            count++;
                            saveTransferPair(context, cycle, op.getTime(), count);
                            scheduledCount += 2;
                        }
                    }
                    break;
                case 3:
                    while (calendar.getTime().after(op.getTime())) {
                        // Example: a first charge on the 1st with today the 20th writes the 8th
                        // and 15th. The 22nd overshoots today and is skipped, and the loop ends
                        // there.
                        op.add(Calendar.WEEK_OF_YEAR, 1);
                        if (calendar.getTime().before(op.getTime())) {
                            continue;
                        }

                        if (isEndBefore(cycle.getEndDate(), op.getTime())) {
                            continue;
                        }

                        count++;
                        saveTransferPair(context, cycle, op.getTime(), count);
                        scheduledCount += 2;
                    }
                    break;
                case 4:
                    // The day of month comes from the first date once, so each later month is
                    // measured against it and not against a value clamped in a short month.
                    int startDay = op.get(Calendar.DAY_OF_MONTH);
                    while (calendar.getTime().after(op.getTime())) {
                        op.add(Calendar.MONTH, 1);
                        // Adding a month clamps day 31 to 30 or 28. This puts back the original
                        // day of month when the month allows it; on a short month it uses the
                        // month's last day.
                        if (op.get(Calendar.DAY_OF_MONTH) != startDay) {
                            op.set(op.get(Calendar.YEAR), op.get(Calendar.MONTH), Math.min(startDay, op.getActualMaximum(Calendar.DAY_OF_MONTH)));
                            if (op.get(Calendar.DAY_OF_MONTH) != startDay) {
                                op.set(op.get(Calendar.YEAR), op.get(Calendar.MONTH), Math.min(startDay, op.getActualMaximum(Calendar.DAY_OF_MONTH)));
                            }
                        }

                        // A step that lands after today is skipped and ends the loop.
                        if (calendar.getTime().before(op.getTime())) {
                            continue;
                        }

                        if (isEndBefore(cycle.getEndDate(), op.getTime())) {
                            continue;
                        }

                        count++;
                        saveTransferPair(context, cycle, op.getTime(), count);
                        scheduledCount += 2;
                    }
                    break;
                case 5:
                    while (calendar.getTime().after(op.getTime())) {
                        op.add(Calendar.MONTH, 1);
                        // Each step is snapped to the month's last day. Example: from the 30th of
                        // a 30-day month, adding a month gives the 30th of a 31-day month, which
                        // is moved to the 31st.
                        if (!isLastDayOfMonth(op.getTime())) {
                            int max = op.getActualMaximum(Calendar.DAY_OF_MONTH);
                            op.set(op.get(Calendar.YEAR), op.get(Calendar.MONTH), max);
                        }

                        if (calendar.getTime().before(op.getTime())) {
                            continue;
                        }

                        if (isEndBefore(cycle.getEndDate(), op.getTime())) {
                            continue;
                        }

                        count++;
                        saveTransferPair(context, cycle, op.getTime(), count);
                        scheduledCount += 2;
                    }
                    break;
                case 6:
                    while (calendar.getTime().after(op.getTime())) {
                        // Adding a year to February 29 gives February 28 in a common year, and
                        // later steps stay on the 28th.
                        op.add(Calendar.YEAR, 1);
                        if (calendar.getTime().before(op.getTime())) {
                            continue;
                        }

                        if (isEndBefore(cycle.getEndDate(), op.getTime())) {
                            continue;
                        }

                        count++;
                        saveTransferPair(context, cycle, op.getTime(), count);
                        scheduledCount += 2;
                    }
                    break;
            }
        }

        return scheduledCount;
    }

    /**
     * 结束日（可以为null）是否在date之前（不包括当天）。
     *
     * @param endDate Date
     * @param date    Date
     * @return boolean
     */
    private static boolean isEndBefore(@Nullable Date endDate, Date date) {
        // A null end date means the cycle has no end, so nothing is ever treated as past it.
        boolean before = false;
        if (endDate != null) {
            Calendar c1 = Calendar.getInstance();
            c1.setTime(endDate);
            Utility2.clearTime(c1);

            Calendar c2 = Calendar.getInstance();
            c2.setTime(date);
            Utility2.clearTime(c2);
            // The comparison is strict and by day, so a record on the end day itself is still
            // written.
            before = c1.getTime().before(c2.getTime());
        }
        return before;
    }

    private static void saveTransferPair(Context context, TransferCycle cycle, Date date, int count) {
        // Both charges share one random id, told apart by the suffixes "_4" for the outgoing
        // account and "_3" for the incoming one, which match their bill ids.
        String uuid = UUID.randomUUID().toString();
        UserCharge out = new UserCharge(uuid + "_4");
        UserCharge in = new UserCharge(uuid + "_3");

        out.setFundAccount(cycle.getOutAccount());
        out.setMoney(cycle.getMoney());
        out.setUser(cycle.getUser());
        out.setType(5);
        // The type id "cycleId-count" is identical on both charges. It carries the pair number
        // that generateMissedRecords later parses back.
        out.setTypeId(cycle.getCycleId() + "-" + count);
        out.setMemo(cycle.getMemo());
        out.setDate(date);
        out.setBillId("4");

        in.setFundAccount(cycle.getInAccount());
        in.setMoney(cycle.getMoney());
        in.setUser(cycle.getUser());
        in.setType(5);
        in.setTypeId(cycle.getCycleId() + "-" + count);
        in.setMemo(cycle.getMemo());
        in.setDate(date);
        in.setBillId("3");

        // The pair is handed to linkTransferCharges, and subscribe() is called with no handlers,
        // so its emitted result is not read here.
        DaoManager2.getInstance().getTransferCycleDao().linkTransferCharges(context, out, in).subscribe();
    }
}
