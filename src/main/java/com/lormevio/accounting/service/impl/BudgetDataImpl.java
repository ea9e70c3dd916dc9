/*
 * Reads and writes budget rows through the budget DAO of the DBHelper singleton, and returns most
 * results as RxJava Singles that do nothing until subscribed. Each write first asks UserDataDao
 * for the user's latest version, then, holding the helper's write lock, stamps the budget with
 * that version plus one, fresh timestamps and an operation type (0 on save for a date, 1 on
 * update, 2 on delete). Deletion is soft: the row stays with operatortype 2, and the readers for
 * the UI filter it out with ne("operatortype", 2). The sync pair returns rows above a version and
 * merges incoming rows inside one transaction. The last six public methods only forward to the
 * others.
 */
package com.lormevio.accounting.service.impl;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.functions.Function;

import android.content.Context;
import android.support.annotation.NonNull;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.BooksType;
import com.lormevio.accounting.db.Budget;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.service.BudgetDao;
import com.lormevio.accounting.service.UserDataDao;
import com.lormevio.accounting.sync.BudgetSyncHelper;
import com.lormevio.accounting.util.Logger;
import com.lormevio.accounting.util.OptionalValue;
import com.lormevio.accounting.util.Utility2;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

public class BudgetDataImpl implements BudgetDao {

    private Logger logger = new Logger();
    /**
     * Supplies the latest version for a user id; every write in this class saves the budget at
     * that version plus one.
     */
    private UserDataDao userDataDao;

    public BudgetDataImpl(UserDataDao userDataDao) {
        this.userDataDao = userDataDao;
    }

    @Override
    public Single<Integer> saveBudget(Context context, @NonNull final Budget budget) {
        // The application context is captured because the work runs later, when the Single is
        // subscribed and the version arrives.
        final Context appContext = context.getApplicationContext();
        return userDataDao.queryLatestVersion(appContext, budget.getUser().getUserId())
                .map(new Function<Long, Integer>() {
                    @Override
                    public Integer apply(Long version) throws Exception {
                        DBHelper helper = DBHelper.getInstance(appContext);
                        // The lock is released in finally, so a failed write still frees it for
                        // the other writers.
                        helper.getWriteLock().lock();
                        try {
                            Date cDate = Calendar.getInstance().getTime();
                            budget.setUpdateTime(cDate);
                            budget.setAddTime(cDate);
                            // Example: if the user's latest version is 41, the budget is stored
                            // with version 42, so queryBudgetsSince(…, 41) will return it.
                            budget.setVersion(version + 1);
                            return helper.getBudgetDao().createOrUpdate(budget).getNumLinesChanged();
                        } catch (SQLException e) {
                            logger.logException("addOrModifyChargeRecord failed", e);
                            return 0;
                        } finally {
                            helper.getWriteLock().unlock();
                        }
                    }
                });
    }

    @Override
    public Single<OptionalValue<Budget>> queryBudgetById(final Context context, @NonNull final User user, @NonNull final String budgetId) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<OptionalValue<Budget>>() {

            @Override
            public void subscribe(SingleEmitter<OptionalValue<Budget>> e) {
                try {
                    DBHelper helper = DBHelper.getInstance(appContext);
                    QueryBuilder<Budget, String> builder = helper.getBudgetDao().queryBuilder();

                    builder.where().eq("ibid", budgetId).and().ne("operatortype", 2);
                    e.onSuccess(OptionalValue.ofNullable(builder.queryForFirst()));
                } catch (SQLException e1) {
                    logger.logException("getBudgetById failed->", e1);
                    e.onError(e1);
                }
            }
        });
    }

    @Override
    public Single<Integer> saveBudgetForDate(final Context context, final Budget budget, @NonNull final Date date, final boolean unique) {
        final Context appContext = context.getApplicationContext();
        return userDataDao.queryLatestVersion(appContext, budget.getUser().getUserId())
                .map(new Function<Long, Integer>() {
                    @Override
                    public Integer apply(Long version) throws Exception {
                        DBHelper helper = DBHelper.getInstance(appContext);
                        helper.getWriteLock().lock();
                        try {
                            Calendar calendar = Calendar.getInstance();
                            calendar.setTime(date);
                            Date edate = calendar.getTime();
                            Date sdate = null;
                            if (budget.getType() == 0) {
                                calendar.add(Calendar.DATE, -6);
                                sdate = calendar.getTime();
                            } else if (budget.getType() == 1) {
                                if (budget.getIsLastDay() == 1) {
                                    calendar.set(Calendar.DAY_OF_MONTH, 1);
                                } else {
                                    calendar.add(Calendar.MONTH, -1);
                                    calendar.add(Calendar.DATE, 1);
                                }
                                sdate = calendar.getTime();
                            } else {
                                calendar.add(Calendar.YEAR, -1);
                                calendar.add(Calendar.DAY_OF_YEAR, 1);
                                sdate = calendar.getTime();
                            }

                            // The unique check compares the start and end for exact equality. It
                            // only matches a deleted row whose dates were computed the same way,
                            // time of day included. When it matches, 0 is returned and nothing is
                            // written.
                            if (unique) {
                                // skip when a deleted budget already covers this period
                                QueryBuilder<Budget, String> builder = helper.getBudgetDao().queryBuilder();
                                // and(6) joins the six preceding clauses with AND. Only rows
                                // already marked deleted (operatortype 2) are looked for here.
                                builder.where().eq("itype", budget.getType()).eq("csdate", sdate).eq("cedate", edate).eq("cuserid", budget.getUser()).eq("cbooksid", budget.getBooksType().getBooksId()).eq("operatortype", 2).and(6);
                                Budget justCheck = builder.queryForFirst();
                                if (justCheck != null) {
                                    return 0;
                                }
                            }
                            Date cDate = new Date();
                            budget.setStartdate(sdate);
                            budget.setEndDate(edate);
                            // Each saved period starts with hasRemind 0 and operation type 0,
                            // whatever the budget object carried before.
                            budget.setHasRemind(0);
                            budget.setOperationType(0);
                            budget.setUpdateTime(cDate);
                            budget.setAddTime(cDate);
                            budget.setVersion(version + 1);
                            return helper.getBudgetDao().createOrUpdate(budget).getNumLinesChanged();
                        } catch (SQLException e) {
                            logger.logException("addFixedDateBudget failed ->", e);
                            return 0;
                        } finally {
                            helper.getWriteLock().unlock();
                        }
                    }
                });
    }

    @Override
    public Single<Integer> deleteBudget(final Context context, final Budget budget) {
        final Context appContext = context.getApplicationContext();
        return userDataDao.queryLatestVersion(appContext, budget.getUser().getUserId())
                .map(new Function<Long, Integer>() {
                    @Override
                    public Integer apply(Long version) throws Exception {
                        DBHelper helper = DBHelper.getInstance(appContext);
                        helper.getWriteLock().lock();
                        try {
                            Dao dao = helper.getBudgetDao();
                            budget.setOperationType(2);
                            budget.setVersion(version + 1);
                            budget.setUpdateTime(new Date());
                            return dao.update(budget);
                        } catch (SQLException e) {
                            logger.logException("delete budget failed->" + budget, e);
                            throw new RuntimeException(e);
                        } finally {
                            helper.getWriteLock().unlock();
                        }
                    }
                });
    }

    @Override
    public List<Budget> queryBudgetsSince(Context context, User user, long timestamp) throws SQLException {
        DBHelper dbHelper = DBHelper.getInstance(context);
        QueryBuilder<Budget, String> builder = dbHelper.getBudgetDao().queryBuilder();
        builder.where().eq("cuserid", user).and().gt("iversion", timestamp);
        return builder.forceIgnoreForeignAutoRefresh().query();
    }

    @Override
    public boolean saveBudgetsInRange(Context context, final Iterator<Budget> budgets, final long versionLow, final long versionHigh) {
        final Context appContext = context.getApplicationContext();
        final DBHelper dbHelper = DBHelper.getInstance(appContext);
        dbHelper.getWriteLock().lock();
        try {
            return TransactionManager.callInTransaction(dbHelper.getConnectionSource(), new Callable<Boolean>() {
                @Override
                public Boolean call() throws Exception {
                    Dao<Budget, String> dao = dbHelper.getBudgetDao();
                    UpdateBuilder<Budget, String> builder = dao.updateBuilder();
                    // First, every row in the table with iversion above versionLow is moved to
                    // versionHigh + 1. There is no user filter. Example: with versionLow 10 and
                    // versionHigh 20, rows at 12 and 15 both become 21.
                    builder.updateColumnValue("iversion", versionHigh + 1).where().gt("iversion", versionLow);
                    builder.update();

                    // The iterator is consumed here, so the caller cannot walk it again. An
                    // incoming budget is inserted when its id is new. It replaces the stored row
                    // only when its update time is strictly later; an equal or older incoming row
                    // is dropped.
                    while (budgets.hasNext()) {
                        final Budget budget = budgets.next();
                        budget.restoreForeignId();
                        Budget justCheck = dao.queryForId(budget.getBudgetId());
                        if (justCheck == null) {
                            dao.create(budget);
                        } else if (justCheck.getUpdateTime().getTime() < budget.getUpdateTime().getTime()) {
                            dao.update(budget);
                        }
                    }
                    // checkAndMergeBudgets runs inside the same transaction, after all incoming
                    // rows are in place.
                    new BudgetSyncHelper().checkAndMergeBudgets(appContext);
                    return true;
                }
            });
        } catch (SQLException e) {
            logger.logException("mergeBudgets failed", e);
            return false;
        } finally {
            dbHelper.getWriteLock().unlock();
        }
    }

    @Override
    public int deleteForUser(Context context, User user) throws SQLException {
        DBHelper dbHelper = DBHelper.getInstance(context);
        DeleteBuilder<Budget, String> builder = dbHelper.getBudgetDao().deleteBuilder();
        builder.where().eq("cuserid", user.getUserId());
        return builder.delete();
    }

    @Override
    public Single<List<Budget>> queryBudgetsByBooksType(Context context, @NonNull final User user, final BooksType booksType) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<List<Budget>>() {
            @Override
            public void subscribe(SingleEmitter<List<Budget>> e) {
                // The SQL text lives in string resources. Its eleven columns must match the DataType
                // array in order, and its five placeholders must match the argument order.
                String sql = appContext.getString(R.string.getUserLatestBudgets);
                DBHelper helper = DBHelper.getInstance(appContext);
                try {
                    String userId = user.getUserId();
                    // The current time is formatted down to milliseconds as the third argument,
                    // between the user and books-id pairs.
                    GenericRawResults<Object[]> results = helper.getBudgetDao().queryRaw(
                            sql,
                            new DataType[]{DataType.STRING, DataType.STRING, DataType.DOUBLE, DataType.INTEGER, DataType.DOUBLE, DataType.INTEGER, DataType.STRING, DataType.STRING, DataType.STRING, DataType.INTEGER, DataType.INTEGER},
                            userId, booksType.getBooksId(), new
                                    SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.CHINA).format(new Date()), userId, booksType.getBooksId());
                    List<Object[]> rawResults = results.getResults();
                    List<Budget> budgets = new ArrayList<>(rawResults.size());
                    SimpleDateFormat dateFmt = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
                    for (Object[] objects : rawResults) {
                        Budget budget = new Budget();
                        budget.setStartdate(dateFmt.parse((String) objects[0]));
                        budget.setEndDate(dateFmt.parse((String) objects[1]));
                        budget.setBudgetMoney((double) objects[2]);
                        budget.setState((int) objects[3]);
                        budget.setRemindMoney((double) objects[4]);
                        budget.setType((int) objects[5]);
                        budget.setBillType((String) objects[6]);
                        budget.setUser(new User((String) objects[7]));
                        budget.setBooksType(booksType);
                        budget.setIsLastDay((int) objects[9]);
                        budget.setRemind((int) objects[10]);
                        budgets.add(budget);
                    }
                    e.onSuccess(budgets);
                } catch (Exception e1) {
                    e.onError(e1);
                }
            }
        });
    }

    @Override
    public Single<List<Budget>> queryBudgetsByDateAndType(Context context, final User user, final Date date, final int type) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<List<Budget>>() {

            @Override
            public void subscribe(SingleEmitter<List<Budget>> e) {
                try {
                    DBHelper helper = DBHelper.getInstance(appContext);
                    QueryBuilder<Budget, String> budgetComplexQueryBuilder = helper.getBudgetDao().queryBuilder();
                    Where<Budget, String> whereAnd = budgetComplexQueryBuilder.where();
                    whereAnd.eq("cuserid", user.getUserId()).eq("cbooksid", user.getBooksType().getBooksId()).eq("itype", type).le("csdate", date).ge("cedate", date).ne("operatortype", 2).and(6);
                    List<Budget> budgets = budgetComplexQueryBuilder.query();
                    e.onSuccess(budgets);
                } catch (SQLException e1) {
                    logger.logFailure("getBudgetBetweenDate failed->", e1);
                    e.onError(e1);
                }
            }
        });
    }

    @Override
    public Single<List<Budget>> queryBudgetsByBooksTypeAndDate(final Context context, final User user, final BooksType booksType, final Date date) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<List<Budget>>() {

            @Override
            public void subscribe(SingleEmitter<List<Budget>> e) {
                try {
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(date);
                    // The calendar goes through Utility2.clearTime after setTime, so its result is
                    // what searchDate compares with.
                    Utility2.clearTime(calendar);
                    Date searchDate = calendar.getTime();
                    DBHelper helper = DBHelper.getInstance(appContext);
                    QueryBuilder<Budget, String> budgetComplexQueryBuilder = helper.getBudgetDao().queryBuilder();
                    Where<Budget, String> whereAnd = budgetComplexQueryBuilder.where();
                    whereAnd.eq("cuserid", user.getUserId()).eq("cbooksid", booksType.getBooksId()).le("csdate", searchDate).ge("cedate", searchDate).ne("operatortype", 2).and(5);
                    budgetComplexQueryBuilder.orderBy("itype", true).orderBy("imoney", false);
                    List<Budget> budgets = budgetComplexQueryBuilder.query();
                    e.onSuccess(budgets);
                } catch (SQLException e1) {
                    logger.logFailure("getBudgetWithDate failed->", e1);
                    e.onError(e1);
                }
            }
        });
    }

    @Override
    public Single<Integer> updateBudget(final Context context, final Budget budget) {
        final Context appContext = context.getApplicationContext();
        return userDataDao.queryLatestVersion(appContext, budget.getUser().getUserId()).map(new Function<Long, Integer>() {
            @Override
            public Integer apply(Long aLong) throws Exception {
                DBHelper helper = DBHelper.getInstance(appContext);
                helper.getWriteLock().lock();
                try {
                    budget.setVersion(aLong + 1);
                    budget.setOperationType(1);
                    budget.setUpdateTime(new Date());
                    return helper.getBudgetDao().update(budget);
                } catch (SQLException e) {
                    logger.logException("update budget failed ->", e);
                    throw new RuntimeException(e);
                } finally {
                    helper.getWriteLock().unlock();
                }
            }
        });
    }

    @Override
    public Single<List<Budget>> queryHistoryTotalBudgets(Context context, User user, final Date date, final int type) {
        final Context ctx = context.getApplicationContext();
        final User curUser = user;
        return Single.create(new SingleOnSubscribe<List<Budget>>() {

            @Override
            public void subscribe(SingleEmitter<List<Budget>> e) {
                QueryBuilder<Budget, String> builder;
                try {
                    DBHelper helper = DBHelper.getInstance(ctx);
                    builder = helper.getBudgetDao().queryBuilder();
                    Calendar instance = Calendar.getInstance();
                    Utility2.clearTime(instance);
                    // setTime replaces the whole time held by the calendar, so the clearTime call
                    // before it has no effect and date is used as passed.
                    instance.setTime(date);
                    builder.where().eq("cuserid", curUser.getUserId()).eq("cbooksid", curUser.getBooksType()).eq("itype", type).eq("cbilltype", "all").le("csdate", instance.getTime()).ne("operatortype", 2).and(6);
                    builder.orderBy("cedate", false);
                    builder.offset(1l).limit(30l);
                    e.onSuccess(builder.query());
                } catch (SQLException e1) {
                    logger.logException("getLatestTotalBudget failed ->", e1);
                    // The RuntimeException thrown inside subscribe is delivered by RxJava's create
                    // operator as an error of the Single.
                    throw new RuntimeException(e1);
                }
            }
        });
    }

    @Override
    public Single<List<Budget>> queryHistoryPartBudgets(Context context, User user, final int type, final Date date,final String billType) {
        final Context ctx = context.getApplicationContext();
        final User curUser = user;
        return Single.create(new SingleOnSubscribe<List<Budget>>() {

            @Override
            public void subscribe(SingleEmitter<List<Budget>> e) {
                try {
                    DBHelper helper = DBHelper.getInstance(ctx);
                    QueryBuilder<Budget, String> builder = helper.getBudgetDao().queryBuilder();
                    Calendar instance = Calendar.getInstance();
                    Utility2.clearTime(instance);
                    instance.setTime(date);
                    builder.where().eq("cuserid", curUser.getUserId()).eq("cbooksid", curUser.getBooksType()).eq("itype", type).eq("cbilltype",billType).le("csdate", instance.getTime()).ne("operatortype", 2).and(6);
                    builder.orderBy("cedate", false);
                    builder.offset(1l).limit(30l);
                    e.onSuccess(builder.query());
                } catch (SQLException e1) {
                    logger.logException("getLatestTotalBudget failed ->", e1);
                    throw new RuntimeException(e1);
                }
            }
        });
    }

    @Override
    public Single<List<Budget>> queryBudgetsByDate(Context context, User user, final Date refDate) {
        final Context appContext = context.getApplicationContext();
        final User curUser = user;
        return Single.create(new SingleOnSubscribe<List<Budget>>() {

            @Override
            public void subscribe(SingleEmitter<List<Budget>> e) {
                try {
                    Calendar calendar = Calendar.getInstance();
                    Utility2.clearTime(calendar);
                    calendar.setTime(refDate);
                    Date date = calendar.getTime();
                    DBHelper helper = DBHelper.getInstance(appContext);
                    QueryBuilder<Budget, String> builder = helper.getBudgetDao().queryBuilder();
                    builder.where().eq("cuserid", curUser.getUserId()).eq("cbooksid", curUser.getBooksType().getBooksId()).le("csdate", date).ge("cedate", date).eq("cbilltype", "all").ne("operatortype", 2).and(6);
                    builder.orderBy("itype", true);
                    List<Budget> budgets = builder.query();
                    e.onSuccess(budgets);
                } catch (SQLException e1) {
                    logger.logFailure("getTotalBudgetWithDate failed->", e1);
                    e.onError(e1);
                }
            }
        });
    }

    @Override
    public List<Budget> queryForSync(Context context, User user, long timestamp) throws SQLException {
        return queryBudgetsSince(context, user, timestamp);
    }

    @Override
    public boolean mergeForSync(Context context, Iterator<Budget> budgets, long versionLow, long versionHigh) {
        return saveBudgetsInRange(context, budgets, versionLow, versionHigh);
    }

    @Override
    public Single<Integer> addBudget(Context context, Budget budget, Date date, boolean unique) {
        return saveBudgetForDate(context, budget, date, unique);
    }

    @Override
    public Single<List<Budget>> getBudgets(Context context, User user, BooksType booksType, Date date) {
        return queryBudgetsByBooksTypeAndDate(context, user, booksType, date);
    }

    @Override
    public Single<List<Budget>> loadBudgetsAt(Context context, User user, BooksType booksType, Date date) {
        return queryBudgetsByBooksTypeAndDate(context, user, booksType, date);
    }

    @Override
    public Single<List<Budget>> loadBudgets(Context context, User user, BooksType booksType) {
        return queryBudgetsByBooksType(context, user, booksType);
    }
}
