/*
 * Extends recurring budgets and cleans up overlapping ones in each user's account books.
 * renewBudgets runs one RxJava chain from users to their books to each book's budgets. For every
 * budget with state 1 whose end date has passed, it emits fresh copies stepped forward by week,
 * month or year until one lands on or after today, stores each copy through the budget DAO and
 * sums the counts the DAO reports. checkAndMergeBudgets follows the same user-to-book path,
 * loading the budgets at the current instant, and hands each book's list to mergeBudgets. That
 * method marks the older budget of each overlapping pair as removed, then raises an all-category
 * budget's amount when its matching category budgets add up to more.
 */
package com.lormevio.accounting.sync;

import io.reactivex.BackpressureStrategy;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;
import io.reactivex.Flowable;
import io.reactivex.FlowableEmitter;
import io.reactivex.FlowableOnSubscribe;

import android.content.Context;

import com.lormevio.accounting.db.BooksType;
import com.lormevio.accounting.db.Budget;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.service.DaoManager2;
import com.lormevio.accounting.util.Logger;
import com.lormevio.accounting.util.Utility2;
import com.j256.ormlite.dao.Dao;

import org.reactivestreams.Subscriber;
import org.reactivestreams.Subscription;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

public class BudgetSyncHelper {

    /**
     * 延用预算。
     *
     * @param context
     */
    public static int renewBudgets(final Context context, User u) {
        // The sum is passed out of onComplete through total, and the method returns whatever total
        // holds when subscribe returns: the reported count if the chain has completed by then,
        // otherwise 0, and also 0 after an error.
        final AtomicInteger total = new AtomicInteger(0);
        // With a user given, only that user is processed; with null, the list from loadAllUsers is
        // flattened into a stream of single users.
        Flowable<User> userF = u != null ? Flowable.just(u) :
                DaoManager2.getInstance().getUserService().loadAllUsers(context).toFlowable()
                        .flatMap(new Function<List<User>, Flowable<User>>() {
                            @Override
                            public Flowable<User> apply(List<User> users) throws Exception {
                                return Flowable.fromIterable(users);
                            }
                        });//加载用户

        userF.flatMap(new Function<User, Flowable<List<BooksType>>>() {
            @Override
            public Flowable<List<BooksType>> apply(User user) {
                return DaoManager2.getInstance().getBooksTypeDao().loadBooksTypes(context, user).toFlowable();
            }
        })//加载账本
                .flatMap(new Function<List<BooksType>, Flowable<BooksType>>() {
                    @Override
                    public Flowable<BooksType> apply(List<BooksType> booksTypes) {
                        return Flowable.fromIterable(booksTypes);
                    }
                })
                .flatMap(new Function<BooksType, Flowable<List<Budget>>>() {
                    @Override
                    public Flowable<List<Budget>> apply(BooksType booksType) {
                        // Budgets are loaded for the user the book itself reports, together with
                        // that book.
                        return DaoManager2.getInstance().getBudgetDao().loadBudgets(context, booksType.getUser(), booksType).toFlowable();
                    }
                })//加载预算列表
                .flatMap(new Function<List<Budget>, Flowable<Budget>>() {
                    @Override
                    public Flowable<Budget> apply(List<Budget> budgets) {
                        return Flowable.fromIterable(budgets);
                    }
                })
                .filter(new Predicate<Budget>() {
                    @Override
                    public boolean test(Budget budget) throws Exception {
                        // Only budgets with state 1 are renewed; every other state is dropped
                        // here.
                        return budget.getState() == 1;
                    }
                })//过滤正常预算
                .flatMap(new Function<Budget, Flowable<ScheduledBudget>>() {
                    @Override
                    public Flowable<ScheduledBudget> apply(final Budget budget) {
                        // Each budget becomes its own stream of new copies; BUFFER keeps every
                        // copy because the loops emit without checking downstream demand.
                        return Flowable.create(new FlowableOnSubscribe<ScheduledBudget>() {
                            @Override
                            public void subscribe(FlowableEmitter<ScheduledBudget> emitter) throws Exception {
                                int type = budget.getType();
                                Calendar calendar = Calendar.getInstance();
                                Utility2.clearTime(calendar);
                                Date today = calendar.getTime();//今天

                                // The walk starts from the budget's end date with its time
                                // cleared, so the comparison with today is made by whole days.
                                calendar.setTime(budget.getEndDate());
                                Utility2.clearTime(calendar);
                                Date nextDate = calendar.getTime();//从预算的结束时间开始检测添加扩展预算

                                boolean isLastDay = budget.getIsLastDay() == 1;

                                // A budget ending today or later yields nothing and completes at
                                // once.
                                if (nextDate.getTime() < today.getTime()) {
                                    // Type 0 steps 7 days at a time, and a step is emitted even
                                    // when it reaches or passes today. Example: ending on the 1st
                                    // with today the 20th emits the 8th, 15th and 22nd.
                                    if (type == 0) {
                                        while (nextDate.getTime() < today.getTime()) {
                                            calendar.setTime(nextDate);
                                            calendar.add(Calendar.DAY_OF_MONTH, 7);
                                            nextDate = calendar.getTime();
                                            // Each copy gets a new random id and the main data of
                                            // its source; the date it is for travels beside it in
                                            // ScheduledBudget.
                                            Budget b1 = new Budget(UUID.randomUUID().toString());
                                            b1.copyMainDataFrom(budget);
                                            emitter.onNext(new ScheduledBudget(b1, nextDate));
                                        }
                                    } else if (type == 1) {
                                        // Type 1 steps one month at a time, with the same rule
                                        // that the step crossing today is emitted too.
                                        while (nextDate.getTime() < today.getTime()) {
                                            calendar.setTime(nextDate);
                                            calendar.add(Calendar.MONTH, 1);
                                            // Without this, month-end budgets drift. Ending on the
                                            // 31st, adding a month clamps to February's 28th, and
                                            // the next step gives the 28th again. With isLastDay,
                                            // each step snaps to the month's last day, so the
                                            // sequence runs 28th, 31st, 30th and so on.
                                            if (isLastDay) {
                                                calendar.set(Calendar.DATE, calendar.getActualMaximum(Calendar.DATE));
                                            }
                                            nextDate = calendar.getTime();
                                            Budget b1 = new Budget(UUID.randomUUID().toString());
                                            b1.copyMainDataFrom(budget);
                                            emitter.onNext(new ScheduledBudget(b1, nextDate));
                                        }
                                    } else {
                                        while (nextDate.getTime() < today.getTime()) {
                                            calendar.setTime(nextDate);
                                            int month = calendar.get(Calendar.MONTH);
                                            // Any other type steps by year. A February end with
                                            // isLastDay is forced to the last day of next year's
                                            // February, so the 28th becomes the 29th in a leap
                                            // year and then goes back to the 28th.
                                            if (month == Calendar.FEBRUARY && isLastDay) {
                                                //闰年计算
                                                calendar.add(Calendar.YEAR, 1);
                                                calendar.set(Calendar.MONTH, Calendar.FEBRUARY);
                                                calendar.set(Calendar.DATE, calendar.getActualMaximum(Calendar.DATE));
                                            } else {
                                                calendar.add(Calendar.YEAR, 1);
                                            }

                                            nextDate = calendar.getTime();
                                            Budget b1 = new Budget(UUID.randomUUID().toString());
                                            b1.copyMainDataFrom(budget);
                                            emitter.onNext(new ScheduledBudget(b1, nextDate));
                                        }
                                    }
                                }
                                // Completing the inner stream lets flatMap finish once every
                                // budget has been handled.
                                emitter.onComplete();
                            }
                        }, BackpressureStrategy.BUFFER);
                    }
                })
                .flatMap(new Function<ScheduledBudget, Flowable<Integer>>() {
                    @Override
                    public Flowable<Integer> apply(final ScheduledBudget scheduledBudget) {
                        // Each copy is stored with its computed date, and the Integer that
                        // addBudget emits is added to the running sum.
                        return DaoManager2.getInstance().getBudgetDao().addBudget(context, scheduledBudget.budget, scheduledBudget.date, true).toFlowable();
                    }
                })
                .subscribe(new Subscriber<Integer>() {

                    // Reactive Streams delivers onNext and onComplete serially, so this plain
                    // field needs no locking.
                    int sum = 0;

                    @Override
                    public void onSubscribe(Subscription subscription) {
                        // Everything is requested up front, so demand never holds back the
                        // inserts.
                        subscription.request(Long.MAX_VALUE);
                    }

                    @Override
                    public void onNext(Integer integer) {
                        sum += integer;
                    }

                    @Override
                    public void onComplete() {
                        // Only a completed chain publishes its sum; onError just logs.
                        total.set(sum);
                        new Logger().debug("检查续用预算完毕！更新行数：%d", sum);
                    }

                    @Override
                    public void onError(Throwable e) {
                        new Logger().error("检查续用预算出错！", e);
                    }
                });
        return total.get();
    }


    /**
     * Pairs a new budget copy with the date computed for it, carrying both from the scheduling
     * step to addBudget.
     */
    static class ScheduledBudget {

        Budget budget;

        Date date;

        public ScheduledBudget(Budget budget, Date date) {
            this.budget = budget;
            this.date = date;
        }
    }

    public void checkAndMergeBudgets(final Context context) {
        // The instant is taken once, so every book is loaded against the same moment.
        final Date now = new Date();
        DaoManager2.getInstance().getUserService().loadAllUsers(context).toFlowable()
                .flatMap(new Function<List<User>, Flowable<User>>() {
                    @Override
                    public Flowable<User> apply(List<User> users) throws Exception {
                        return Flowable.fromIterable(users);
                    }
                })
                .flatMap(new Function<User, Flowable<List<BooksType>>>() {
                    @Override
                    public Flowable<List<BooksType>> apply(User user) {
                        return DaoManager2.getInstance().getBooksTypeDao().loadBooksTypes(context, user).toFlowable();
                    }
                })//加载账本
                .flatMap(new Function<List<BooksType>, Flowable<BooksType>>() {
                    @Override
                    public Flowable<BooksType> apply(List<BooksType> booksTypes) {
                        return Flowable.fromIterable(booksTypes);
                    }
                })
                .flatMap(new Function<BooksType, Flowable<List<Budget>>>() {
                    @Override
                    public Flowable<List<Budget>> apply(BooksType booksType) {
                        return DaoManager2.getInstance().getBudgetDao().loadBudgetsAt(context, booksType.getUser(), booksType, now).toFlowable();
                    }
                })//加载预算列表
                .subscribe(new Consumer<List<Budget>>() {

                    @Override
                    public void accept(List<Budget> budgets) {
                        // Each book's list is merged on its own, so budgets from different books
                        // are never compared.
                        mergeBudgets(context, budgets);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        new Logger().error("checkAndMergeBudget failed ->", throwable);
                    }
                });
    }

    private void mergeBudgets(Context context, List<Budget> budgets) {
        // An empty list has nothing to compare and returns before any database access.
        if (budgets.size() == 0) {
            return;
        }

        try {
            Dao<Budget, String> budgetDao = DBHelper.getInstance(context).getBudgetDao();
            // All-category and single-category budgets are marked in separate sets. Because these
            // are sets, a budget marked by several pairs is held once.
            Set<Budget> allBillRemoved = new HashSet<>();
            Set<Budget> billTypeRemoved = new HashSet<>();

            // Every unordered pair is compared once, so of two overlapping budgets exactly one is
            // marked, the later one in the list when update times are equal.
            for (int i = 0; i < budgets.size(); i++) {
                Budget b1 = budgets.get(i);
                String b1Id = b1.getBudgetId();
                //重复数据合并
                for (int x = i + 1; x < budgets.size(); x++) {
                    Budget b2 = budgets.get(x);
                    // Two entries with the same budget id are the same record and are not
                    // compared.
                    if (!b1Id.equals(b2.getBudgetId())) {
                        // All-category budgets compete only with other all-category budgets.
                        // Category budgets compete only with category budgets of the same bill
                        // type. A mixed pair is never marked.
                        if (isAllBillType(b1) && isAllBillType(b2)) {
                            if (isOverlapping(b1, b2)) {
                                // The one updated earlier is marked. Example: b1 updated at 10:00
                                // and b2 at 11:00 marks b1.
                                if (b1.getUpdateTime().before(b2.getUpdateTime())) {
                                    allBillRemoved.add(b1);
                                } else {
                                    allBillRemoved.add(b2);
                                }
                            }
                        } else if (!isAllBillType(b1) && !isAllBillType(b2)) {
                            if (isOverlapping(b1, b2) && b1.getBillType().equals(b2.getBillType())) {
                                if (b1.getUpdateTime().before(b2.getUpdateTime())) {
                                    billTypeRemoved.add(b1);
                                } else {
                                    billTypeRemoved.add(b2);
                                }
                            }
                        }
                    }
                }
            }

            Date now = new Date();
            if (allBillRemoved.size() > 0) {
                // Every entry of each set is processed here, so all marked all-type and category
                // budgets are removed per call.
                Iterator<Budget> it = allBillRemoved.iterator();
                while (it.hasNext()) {
                    Budget b = it.next();
                    // A marked budget is saved through update with operation type 2, not deleted.
                    // Its version and update time are both set to now, and it is dropped from the
                    // list so the sums below ignore it.
                    b.setOperationType(2);
                    b.setVersion(now.getTime());
                    b.setUpdateTime(now);
                    budgetDao.update(b);
                    budgets.remove(b);
                }
            }

            if (billTypeRemoved.size() > 0) {
                Iterator<Budget> it = billTypeRemoved.iterator();
                while (it.hasNext()) {
                    Budget b = it.next();
                    b.setOperationType(2);
                    b.setVersion(now.getTime());
                    b.setUpdateTime(now);
                    budgetDao.update(b);
                    budgets.remove(b);
                }
            }

            // The remaining all-category budgets are picked by period type, 0 for week, 1 for
            // month and 2 for year. If several of one type remain, the last in the list wins.
            Budget allBillWeek = null;
            Budget allBillMonth = null;
            Budget allBillYear = null;
            for (Budget b1 : budgets) {
                if (isAllBillType(b1)) {
                    if (b1.getType() == 0) {
                        allBillWeek = b1;
                    } else if (b1.getType() == 1) {
                        allBillMonth = b1;
                    } else if (b1.getType() == 2) {
                        allBillYear = b1;
                    }
                }
            }

            if (allBillWeek != null) {
                // now.getTime() is the base version, so any raise lands one above the version
                // given to the removals.
                updateMergedBudgetMoney(allBillWeek, budgets, budgetDao, now.getTime());
            }
            if (allBillMonth != null) {
                updateMergedBudgetMoney(allBillMonth, budgets, budgetDao, now.getTime());
            }
            if (allBillYear != null) {
                updateMergedBudgetMoney(allBillYear, budgets, budgetDao, now.getTime());
            }
        } catch (SQLException e) {
            // An SQLException ends the pass where it occurs; updates already written stay in
            // place.
            e.printStackTrace();
        }
    }

    private void updateMergedBudgetMoney(Budget b, List<Budget> budgets, Dao<Budget, String> budgetDao, long lastVersion) {
        try {
            // Category budgets count toward the total only with the same period type and exactly
            // the same start and end instants as the all-category budget.
            Date start = b.getStartDate();
            Date end = b.getEndDate();
            double separateMoney = 0;
            int budgetType = b.getType();
            double moneByAllBillType = b.getBudgetMoney();
            for (Budget budget : budgets) {
                if (budget.getType() == budgetType && !isAllBillType(budget) && budget.getStartDate().equals(start) && budget.getEndDate().equals(end)) {
                    separateMoney += budget.getBudgetMoney();
                }
            }

            // The amount is only ever raised. Example: an all-category 1000 with matching
            // categories of 600 and 500 sums to 1100 and is raised to 1100; a category sum of 900
            // leaves it at 1000.
            if (separateMoney > moneByAllBillType) {
                b.setBudgetMoney(separateMoney);
                b.setOperationType(1);
                // Version lastVersion + 1 sits above the version stamped on budgets removed in the
                // same pass.
                b.setVersion(lastVersion + 1);
                b.setUpdateTime(new Date());
                budgetDao.update(b);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    private boolean isOverlapping(Budget b1, Budget b2) {
        // Budgets of different period types never overlap. Otherwise the pair is ordered by start
        // date, so the test only checks whether the later one begins inside the earlier one or the
        // earlier one's end falls inside the later one.
        if (b1.getType() == b2.getType()) {
            if (b1.getStartDate().getTime() > b2.getStartDate().getTime()) {
                Budget b0 = b2;
                b2 = b1;
                b1 = b0;
            }

            Date b1Start = b1.getStartDate();
            Date b1End = b1.getEndDate();

            Date b2Start = b2.getStartDate();
            Date b2End = b2.getEndDate();
            // Bounds are inclusive to the millisecond. Example: days 1–7 and days 5–11 overlap
            // because the 5th lies within 1–7, and a budget starting at the exact instant another
            // ends also counts.
            return  (b2Start.getTime() >= b1Start.getTime() && b2Start.getTime() <= b1End.getTime()) || (b1End.getTime() >= b2Start.getTime() && b1End.getTime() <= b2End.getTime());
        }

        return false;
    }

    private boolean isAllBillType(Budget budget) {
        // A null bill type throws NullPointerException here.
        return budget.getBillType().equals("all");
    }
}
