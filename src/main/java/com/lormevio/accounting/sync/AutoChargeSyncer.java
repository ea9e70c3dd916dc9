/*
 * Generates the recurring ("auto") ledger charges that are due for one user or for every loaded
 * user, then switches configs whose end date has passed to state 0. For each user, duplicate
 * charges are deleted first, then the user's configs are loaded. Each config is expanded into its
 * due dates, starting after the last stored charge date and running up to today or its end date.
 * One UserCharge is created per date, with the amount split over the resolved members.
 * getPendingDates and isDueOn are static and hold the date rules.
 */
package com.lormevio.accounting.sync;

import io.reactivex.Single;
import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.FlowableEmitter;
import io.reactivex.FlowableOnSubscribe;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;

import org.reactivestreams.Subscriber;
import org.reactivestreams.Subscription;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.lormevio.accounting.db.AutoConfig;
import com.lormevio.accounting.db.Member;
import com.lormevio.accounting.db.MemberCharge;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.service.ChargeService;
import com.lormevio.accounting.service.DaoManager2;
import com.lormevio.accounting.service.MemberDao;
import com.lormevio.accounting.util.Logger;
import com.lormevio.accounting.util.OptionalValue;
import com.lormevio.accounting.util.Utility2;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

public class AutoChargeSyncer {
    // Number of loaded auto configs; expired configs are closed once this many charges were produced
    private int configCount;
    private Logger logger = new Logger();
    /**
     * Every config list loaded by generateForUser is appended here, so in all-users mode it holds
     * the configs of every user processed so far; closeExpiredConfigs scans this whole list.
     */
    private List<AutoConfig> autoConfigs = new ArrayList<>();

    /**
     * One config's full set of pending dates, together with the members that every charge of that
     * config is split over.
     */
    private static class ConfigSchedule {
        final AutoConfig config;
        final List<Date> dates;
        final List<Member> members;

        public ConfigSchedule(AutoConfig config, List<Date> dates, List<Member> members) {
            this.config = config;
            this.dates = dates;
            this.members = members;
        }
    }

    /**
     * One charge to create: a single date of a ConfigSchedule, sharing that schedule's members
     * list by reference.
     */
    private static class ConfigOccurrence {
        final AutoConfig config;
        final Date date;
        final List<Member> members;

        public ConfigOccurrence(AutoConfig config, Date date, List<Member> members) {
            this.config = config;
            this.date = date;
            this.members = members;
        }
    }


    /**
     * Always passes the application context on, so the streams below never hold an Activity
     * context. A null user means all users.
     */
    public int generateCharges(Context context, @Nullable User user) {
        return generateForUser(user, context.getApplicationContext());
    }

    private int generateForUser(User user, final Context context) {
        final Date now = new Date();
        final ChargeService chargeService = DaoManager2.getInstance().getLedgerDao();

        Flowable<User> userSource;
        // Without a user, every loaded user is emitted one by one, so both pipelines below run
        // once per user.
        if (user == null) {
            userSource = DaoManager2.getInstance()
                    .getUserService()
                    .loadUsers(context)
                    .toFlowable()
                    .flatMap(new Function<List<User>, Flowable<User>>() {
                        @Override
                        public Flowable<User> apply(List<User> users) throws Exception {
                            return Flowable.fromIterable(users);
                        }
                    });
        } else {
            userSource = Flowable.just(user);
        }

        // This deletion pipeline is subscribed before the generation pipeline. When both run
        // synchronously on this thread, duplicates are removed before any new charge is created.
        userSource.flatMap(new Function<User, Flowable<Integer>>() {
            @Override
            public Flowable<Integer> apply(User rein) throws Exception {
                return DaoManager2.getInstance().getAutoConfigDao()
                        .deleteDuplicateCharges(context, rein)
                        .toFlowable();
            }
        }).subscribe(new Consumer<Integer>() {
            @Override
            public void accept(Integer count) throws Exception {
                if (count > 0) {
                    logger.warn("删除重复的周期记账流水条数：%d", count);
                }
            }
        });

        // Holds the final sum for the return value. The subscriber is an anonymous class, so it
        // can't assign a local variable; AtomicInteger works around that.
        final AtomicInteger total = new AtomicInteger(0);

        final Context appcontext = context;
        userSource.flatMap(new Function<User, Flowable<List<AutoConfig>>>() {
            @Override
            public Flowable<List<AutoConfig>> apply(User user) throws Exception {
                return DaoManager2.getInstance().getAutoConfigDao()
                        .loadAutoConfigs(context, user, now)
                        .toFlowable();
            }
        }).flatMap(new Function<List<AutoConfig>, Flowable<AutoConfig>>() {
            @Override
            public Flowable<AutoConfig> apply(final List<AutoConfig> list) throws Exception {
                // configCount is replaced, not added to, for each user. After several users it
                // holds only the size of the latest user's list, while autoConfigs holds all of
                // them.
                autoConfigs.addAll(list);
                configCount = list.size();
                return Flowable.create(new FlowableOnSubscribe<AutoConfig>() {
                    @Override
                    public void subscribe(FlowableEmitter<AutoConfig> emitter) throws Exception {
                        // Configs with state 0 (the state closeExpiredConfigs sets) or operation
                        // type 2 are skipped and produce no charges.
                        for (AutoConfig config : list) {
                            if (config.getOperationType() != 2
                                    && config.getState() != 0)
                                emitter.onNext(config);
                        }
                        emitter.onComplete();
                    }
                }, BackpressureStrategy.BUFFER);
            }
        }).flatMap(new Function<AutoConfig, Flowable<ConfigSchedule>>() {
            @Override
            public Flowable<ConfigSchedule> apply(final AutoConfig config) throws Exception {
                // The stored value is read as the last generated date ("yyyy-MM-dd") by
                // getPendingDates. An empty value makes generation start from the config's own
                // start date.
                return chargeService.getChargeNote(context, config.getConfigId())
                        .map(new Function<OptionalValue<String>, ConfigSchedule>() {
                            @Override
                            public ConfigSchedule apply(OptionalValue<String> rein) throws Exception {
                                List<Date> dateList = getPendingDates(config, rein.getOrNull());
                                return new ConfigSchedule(config, dateList, resolveMembers(context, config));
                            }
                        }).toFlowable();
            }
        }).filter(new Predicate<ConfigSchedule>() {
            @Override
            public boolean test(ConfigSchedule configSchedule) throws Exception {
                // Drops configs with no work: getPendingDates returns null when the range is empty
                // or unparsable, and an empty list when no day in the range matches the cycle.
                return configSchedule.dates != null && configSchedule.dates.size() > 0;
            }
        }).flatMap(new Function<ConfigSchedule, Flowable<ConfigOccurrence>>() {
            @Override
            public Flowable<ConfigOccurrence> apply(final ConfigSchedule schedule) throws Exception {
                return Flowable.create(new FlowableOnSubscribe<ConfigOccurrence>() {
                    @Override
                    public void subscribe(FlowableEmitter<ConfigOccurrence> emitter) throws Exception {
                        AutoConfig config = schedule.config;
                        List<Date> dates = schedule.dates;
                        List<Member> members = schedule.members;
                        for (Date date : dates)
                            emitter.onNext(new ConfigOccurrence(config, date, members));
                        emitter.onComplete();
                    }
                }, BackpressureStrategy.BUFFER);
            }
        }).flatMap(new Function<ConfigOccurrence, Flowable<Integer>>() {
            @Override
            public Flowable<Integer> apply(ConfigOccurrence occurrence) throws Exception {
                // Each emitted Integer is whatever createChargeSync reports for one charge; the
                // subscriber adds these up.
                return createCharge(occurrence.config, occurrence.date, context, occurrence.members).toFlowable();
            }
        }).subscribe(new Subscriber<Integer>() {
            int count = 0;
            int sum = 0;

            @Override
            public void onSubscribe(Subscription subscription) {
                // Requests without limit, so the BUFFER strategies above never hold items back.
                subscription.request(Long.MAX_VALUE);
            }

            @Override
            public void onNext(Integer integer) {
                count++;
                sum += integer;
                // count counts created charges, not configs, and the check is for equality.
                // Closing therefore runs once, and only if the number of charges reaches exactly
                // configCount. For example, 3 configs yielding 5 charges trigger it on the third
                // charge; 3 configs yielding 2 charges never trigger it.
                if (count == configCount) {
                    closeExpiredConfigs(autoConfigs, appcontext);
                }
            }

            @Override
            public void onError(Throwable throwable) {
                logger.warn("生成自动记账流水失败！", throwable);
            }

            @Override
            public void onComplete() {
                if (sum > 0)
                    logger.info("检查并生成自动记账流水完毕！添加流水数量：%d, 更新行数：%d", count, sum);
                // onComplete is the only place total is set, so an error leaves it at 0.
                total.set(sum);
            }
        });

        // Reads total right after subscribing. It holds the sum only if the whole chain completed
        // on this thread before subscribe returned; otherwise it is still 0.
        return total.get();
    }

    private void closeExpiredConfigs(final List<AutoConfig> configs, final Context context) {
        Flowable.create(new FlowableOnSubscribe<AutoConfig>() {
            @Override
            public void subscribe(FlowableEmitter<AutoConfig> emitter) throws Exception {
                for (AutoConfig tmp : configs) {
                    // Configs without an end date never expire and are not considered.
                    if (tmp.getEndDate() != null)
                        emitter.onNext(tmp);
                }
                emitter.onComplete();
            }
        }, BackpressureStrategy.BUFFER)
                .filter(new Predicate<AutoConfig>() {
                    @Override
                    public boolean test(AutoConfig config) throws Exception {
                        // Only configs whose end date lies before today
                        Calendar today = Calendar.getInstance();
                        Utility2.clearTime(today);
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTime(config.getEndDate());
                        Utility2.clearTime(calendar);
                        // Both sides are cleared to midnight, so a config ending today stays open
                        // and one ending yesterday or earlier is closed.
                        return today.getTimeInMillis() > calendar.getTimeInMillis();
                    }
                })
                .flatMap(new Function<AutoConfig, Flowable<Integer>>() {
                    @Override
                    public Flowable<Integer> apply(AutoConfig config) throws Exception {
                        // Mutates the shared AutoConfig object itself before saving, so the
                        // in-memory list also sees state 0.
                        config.setState(0);
                        return DaoManager2.getInstance().getAutoConfigDao()
                                .updateAutoConfig(context, config).toFlowable();
                    }
                })
                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer integer) throws Exception {
                        if (integer > 0)
                            logger.info("更新周期记账为关闭状态成功");
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        logger.warn("更新周期记账为关闭状态失败", throwable);
                    }
                });
    }

    /**
     * Returns the members a config's charges are split over. The default is a single Member whose
     * id is the user's id plus "-0".
     */
    private List<Member> resolveMembers(final Context context, final AutoConfig config) {
        final List<Member> members = new ArrayList<>();
        String ids = config.getMemberIds();
        if (ids == null) {
            String id = config.getUser().getUserId() + "-0";
            members.add(new Member(id));
        } else {
            // Empty pieces are skipped. For example, "a,,b" looks up only "a" and "b", and ""
            // yields no lookups and so reaches the fallback.
            String[] memIds = ids.split(",");
            MemberDao memberDao = DaoManager2.getInstance().getMemberDao();
            for (String id : memIds) {
                if (!TextUtils.isEmpty(id)) {
                    // Members are added inside the callback. The fallback check below sees them
                    // only if this lookup delivers before subscribe returns.
                    memberDao.getMemberById(context, id).subscribe(new Consumer<OptionalValue<Member>>() {
                        @Override
                        public void accept(OptionalValue<Member> rein) throws Exception {
                            Member member = rein.getOrNull();
                            // Only found members with state 1 are kept; missing ones and those in
                            // other states are dropped silently.
                            if (member != null && member.getState() == 1)
                                members.add(member);
                        }
                    });
                }
            }
            // Fall back to the user's own member when none of the listed members is usable
            if (members.size() == 0) {
                String id = config.getUser().getUserId() + "-0";
                members.add(new Member(id));
            }
        }
        return members;
    }

    /**
     * Returns the due dates from the day after the given last date (or the config's start date)
     * up to today or the config's end date, whichever is earlier; null if there is nothing to generate
     * or the last date can't be parsed.
     */
    public static List<Date> getPendingDates(AutoConfig config, String charge) {
        Date date;
        if (TextUtils.isEmpty(charge)) {
            date = config.getDate();
        } else {
            try {
                // The parsed date starts at midnight. A value before the config's start date is
                // replaced by the start date; otherwise generation resumes the day after it.
                date = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).parse(charge);
                if (date.getTime() < config.getDate().getTime()) {
                    date = config.getDate();
                } else {
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(date);
                    calendar.add(Calendar.DATE, 1);
                    date = calendar.getTime();
                }
            } catch (ParseException e) {
                // An unparsable stored value yields null, and the config is then filtered out with
                // no charges.
                return null;
            }
        }
        Calendar from = Calendar.getInstance();
        from.setTime(date);
        Utility2.clearTime(from);
        // The upper bound starts as today's midnight, so today itself is included in the range.
        Calendar to = Utility2.clearTime(Calendar.getInstance());
        Date endDate = config.getEndDate();
        if (endDate != null) {
            Calendar tmp = Calendar.getInstance();
            Utility2.clearTime(tmp);
            // setTime runs after clearTime, so tmp keeps the end date's own time of day. It
            // becomes the bound only when it is not later than today's midnight.
            tmp.setTime(endDate);
            if (tmp.getTimeInMillis() <= to.getTimeInMillis())
                to = tmp;
        }
        // Example: last stored date is today, so from is tomorrow, which is after to, and the
        // result is null. With the last date three days ago and cycle 0, the loop yields the days
        // two days ago, yesterday and today.
        if (from.getTimeInMillis() > to.getTimeInMillis())
            return null;
        List<Date> dates = new ArrayList<>();
        // Each day between from and to, inclusive, is tested against the cycle; only matching days
        // are collected.
        while (from.getTimeInMillis() <= to.getTimeInMillis()) {
            if (isDueOn(config, from.getTime()))
                dates.add(from.getTime());
            from.add(Calendar.DATE, 1);
        }
        return dates;
    }

    /**
     * Decides whether date matches the config's cycle code, comparing calendar days only. Unknown
     * cycle codes return false.
     */
    public static boolean isDueOn(@NonNull AutoConfig config, @NonNull Date date) {
        int cycle = config.getCycle();
        boolean result = false;
        Calendar target = Calendar.getInstance();
        target.setTime(date);
        Utility2.clearTime(target);
        Calendar start = Calendar.getInstance();
        // The start date is the reference for cycles 3, 4 and 6; the other cycles ignore it.
        start.setTime(config.getDate());
        Utility2.clearTime(start);

        switch (cycle) {
            case 0: // every day
                result = true;
                break;
            case 1: { // weekdays
                int day = target.get(Calendar.DAY_OF_WEEK);
                if (day >= Calendar.MONDAY && day <= Calendar.FRIDAY)
                    result = true;
            }
            break;
            case 2: { // weekends
                int day = target.get(Calendar.DAY_OF_WEEK);
                if (day == Calendar.SUNDAY || day == Calendar.SATURDAY)
                    result = true;
            }
            break;
            case 3: // same weekday as the start date
                if (start.get(Calendar.DAY_OF_WEEK) == target.get(Calendar.DAY_OF_WEEK))
                    result = true;
                break;
            case 4: // same day of month as the start date
                // A start on day 31 matches only months that have a 31st, because shorter months
                // never produce that day number.
                if (target.get(Calendar.DAY_OF_MONTH) == start.get(Calendar.DAY_OF_MONTH))
                    result = true;
                break;
            case 5: { // last day of the month
                // Moves target to the 1st, forward one month, then back one day, which lands on
                // the last day of target's own month. Example: the 30th of a 30-day month becomes
                // the 1st, then the 1st of the next month, then the 30th again, and matches.
                long timeInMillis = target.getTimeInMillis();
                target.set(Calendar.DAY_OF_MONTH, 1);
                target.add(Calendar.MONTH, 1);
                target.add(Calendar.DATE, -1);
                if (timeInMillis == target.getTimeInMillis())
                    result = true;
            }
            break;
            case 6: // same month and day as the start date
                // A start date on 29 February matches only in leap years.
                if (target.get(Calendar.MONTH) == start.get(Calendar.MONTH) &&
                        target.get(Calendar.DAY_OF_MONTH) == start.get(Calendar.DAY_OF_MONTH))
                    result = true;
                break;
        }
        return result;
    }

    /**
     * Builds one charge for the config on the given day and saves it through the ledger DAO,
     * emitting the DAO's integer result.
     */
    private Single<Integer> createCharge(final AutoConfig params, final Date date, Context context, List<Member> members) {
        String dateStr = new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(date);
        // The id is the config id plus the day as yyyyMMdd, so each config gets exactly one id per
        // calendar day.
        UserCharge userCharge = new UserCharge(params.getConfigId() + "_" + dateStr);
        params.updateUserCharge(userCharge);
        // Type 1 with the config id as typeId links the charge back to the config that generated
        // it.
        userCharge.setType(1);
        userCharge.setTypeId(params.getConfigId());
        userCharge.setDate(date);
        userCharge.setClientAddDate(date);

        // Split the amount evenly between the members
        if (members != null && members.size() > 0) {
            double amount = userCharge.getMoney();
            // Plain double division with no rounding. For example, 100 split among 3 members gives
            // each 33.333…
            double value = amount / members.size();
            List<MemberCharge> memberCharges = new ArrayList<>(members.size());
            for (Member mem : members) {
                memberCharges.add(new MemberCharge(userCharge, mem, value));
            }
            userCharge.setMemberCharges(memberCharges);
        }

        // The false flag is passed through to createChargeSync unchanged.
        return DaoManager2.getInstance().getLedgerDao().createChargeSync(context, userCharge, false);
    }
}
