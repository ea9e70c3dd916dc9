/*
 * Stores, reads and syncs the credit-card detail records (CreditExtra) of fund accounts, whose
 * primary key is the fund id. Reads return RxJava Singles, or plain lists for sync. Each write
 * holds DBHelper's write lock around an ORMLite transaction and stamps every changed row with the
 * user's latest version plus one and one shared update time. Deletes only set operation type 2
 * rather than removing rows, so the sync query can still carry them. For sync, queryForSync hands
 * out rows newer than a version, and mergeForSync applies incoming rows by comparing update times.
 */
package com.lormevio.accounting.service.impl;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.functions.BiFunction;
import io.reactivex.functions.Function;

import android.content.Context;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.AutoConfig;
import com.lormevio.accounting.db.CreditExtra;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.Remind;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.service.ChargeService;
import com.lormevio.accounting.service.CreditExtraDao;
import com.lormevio.accounting.service.CreditRepaymentDao;
import com.lormevio.accounting.service.DaoManager2;
import com.lormevio.accounting.service.UserDataDao;
import com.lormevio.accounting.util.Logger;
import com.lormevio.accounting.util.OptionalValue;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.Callable;

/**
 * Implements CreditExtraDao on top of DBHelper's DAOs; the two injected services are used only
 * when saving and deleting.
 */
public class CreditExtraManager implements CreditExtraDao {

    /**
     * Supplies the latest version number for a user; saves and deletes write that value plus one.
     */
    private UserDataDao userVersionProvider;
    /**
     * Used only for the fund account balance read in saveCreditExtraWithRate.
     */
    private ChargeService fundAccountRepository;
    private Logger logger = new Logger();

    public CreditExtraManager(UserDataDao userVersionProvider, ChargeService fundAccountRepository) {
        this.userVersionProvider = userVersionProvider;
        this.fundAccountRepository = fundAccountRepository;
    }

    @Override
    public List<CreditExtra> queryCreditExtrasSince(Context context, User user, long since) throws SQLException {
        // Returns every row of the user whose iversion is strictly greater than since; for
        // example, since 10 returns a row at 11 but not one at 10.
        QueryBuilder<CreditExtra, String> qb = DBHelper.getInstance(context)
                .getCreditDao()
                .queryBuilder();

        // and(2) joins the two preceding clauses, so both must hold.
        qb.where().gt("iversion", since)
                .eq("cuserid", user.getUserId())
                .and(2);

        // Foreign fields are not auto-refreshed from their own tables here, so the query does not
        // load the related objects.
        return qb.forceIgnoreForeignAutoRefresh().query();
    }

    @Override
    public boolean mergeForSync(Context context, final Iterator<CreditExtra> extras, final long version, final long updateVersion) {
        final DBHelper dbHelper = DBHelper.getInstance(context.getApplicationContext());
        // The lock is held across the whole transaction and released in finally, even when the
        // transaction throws.
        dbHelper.getWriteLock().lock();
        try {
            return TransactionManager.callInTransaction(dbHelper.getConnectionSource(), new Callable<Boolean>() {

                @Override
                public Boolean call() throws Exception {

                    Dao<CreditExtra, String> creditDao = dbHelper.getCreditDao();

                    // Before merging, local rows above version are raised to updateVersion + 1, so
                    // they stay newer than the merged data; for example, with version 5 and
                    // updateVersion 8, a row at 6 becomes 9.
                    UpdateBuilder<CreditExtra, String> ub = creditDao.updateBuilder();
                    ub.updateColumnValue("iversion", updateVersion + 1);
                    ub.where().gt("iversion", version);
                    ub.update();

                    while (extras.hasNext()) {
                        CreditExtra extra = extras.next();
                        extra.restoreForeignId();
                        FundAccount fundAccount = extra.getFundAccount();
                        // The credit row's id is the fund id, so a primary-key lookup tells
                        // whether this record already exists locally.
                        CreditExtra fundExtra = creditDao.queryForId(fundAccount.getFundId());
                        if (fundExtra == null) {
                            creditDao.create(extra);
                        } else {
                            // The incoming row replaces the local one only when its update time is
                            // strictly later; on equal times the local row is kept.
                            if (fundExtra.getUpdateTime().getTime() < extra.getUpdateTime().getTime()) {
                                creditDao.update(extra);
                            }
                        }
                    }

                    return true;
                }
            });
        } catch (SQLException e) {
            logger.d("mergeCreditExtra failed", e);
            return false;
        } finally {
            dbHelper.getWriteLock().unlock();
        }
    }

    @Override
    public Single<OptionalValue<CreditExtra>> queryCreditExtraById(Context context, final String fundId) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<OptionalValue<CreditExtra>>() {
            @Override
            public void subscribe(SingleEmitter<OptionalValue<CreditExtra>> emitter) {
                try {
                    DBHelper dbHelper = DBHelper.getInstance(appContext);
                    Dao<CreditExtra, String> dao = dbHelper.getCreditDao();
                    QueryBuilder<CreditExtra, String> qb = dao.queryBuilder();
                    // Skips rows with operation type 2 and matches on the fund id.
                    qb.where().ne("operatortype", 2).eq("cfundid", fundId).and(2);

                    List<CreditExtra> extras = qb.query();
                    // A null or empty result gives an empty OptionalValue; with several matches,
                    // only the first is emitted after the log line.
                    if (extras != null && extras.size() > 0) {
                        if (extras.size() > 1)
                            logger.d("getCreditMsgByFundId fund more than one CreditExtra msg !!!");
                        emitter.onSuccess(OptionalValue.ofNullable(extras.get(0)));
                    } else {
                        emitter.onSuccess(OptionalValue.<CreditExtra>empty());
                    }
                } catch (Exception e) {
                    // Any failure, including an unchecked one, is sent to the subscriber as an
                    // error rather than thrown.
                    emitter.onError(e);
                }
            }
        });
    }

    @Override
    public Single<Integer> saveCreditExtraWithRate(Context context, final CreditExtra creditExtra, final double rate) {
        final Context appContext = context.getApplicationContext();
        final CreditRepaymentDao creditRepaymentDao = DaoManager2.getInstance().getCreditDao();
        // Three Singles are zipped: the latest version, and the account balance plus the summed
        // repayments. For example, a balance of -300 and repayments of 100 give a newBalance of
        // -200. The rate argument goes on to the transaction as the expected balance compared with
        // newBalance.
        return userVersionProvider.queryLatestVersion(
                appContext,
                creditExtra.getUser().getUserId()
        ).zipWith(fundAccountRepository.getBalance(
                appContext,
                creditExtra.getFundAccount()
        ).zipWith(
                creditRepaymentDao.sumRepayments(
                        appContext,
                        JZApp.loadCurrentUser(),
                        creditExtra.getFundAccount().getFundId()
                ), new BiFunction<Double, Double, Double>() {
                    @Override
                    public Double apply(Double accountBalance, Double paidAmount) {
                        return accountBalance + paidAmount;
                    }
                }
        ), new BiFunction<Long, Double, Integer>() {
            @Override
            public Integer apply(Long version, Double newBalance) {
                DBHelper dbHelper = DBHelper.getInstance(appContext);
                dbHelper.getWriteLock().lock();
                try {
                    return saveCreditExtraInTransaction(
                            appContext,
                            creditExtra,
                            version,
                            newBalance,
                            rate
                    );
                } catch (SQLException e) {
                    // Wrapping lets the SQLException leave the zipper function, and RxJava then
                    // delivers it as the Single's error.
                    throw new RuntimeException(e);
                } finally {
                    dbHelper.getWriteLock().unlock();
                }
            }
        });
    }

    /**
     * Returns -1 when the account name is taken; otherwise returns the total of the rows changed
     * by every write below.
     */
    private int saveCreditExtraInTransaction(Context context, final CreditExtra creditExtra, final long version, final double newBalance, final double expectBalance) throws SQLException {
        final DBHelper dbHelper = DBHelper.getInstance(context);
        return TransactionManager.callInTransaction(dbHelper.getConnectionSource(), new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                int rows = 0;

                FundAccount fundAccount = creditExtra.getFundAccount();
                Remind remind = creditExtra.getRemind();

                // Another live fund account of the same user with the same name and a different
                // fund id makes the save stop with -1 before anything is written.
                QueryBuilder<FundAccount, String> qb = dbHelper.getFundAccountDao().queryBuilder();
                qb.where().eq("cacctname", fundAccount.getAccountName())
                        .eq("cuserid", creditExtra.getUser())
                        .ne("cfundid", fundAccount.getFundId())
                        .ne("operatortype", 2)
                        .and(4);

                if (qb.query().size() > 0) {
                    return -1;
                }

                CreditExtra existed = dbHelper.getCreditDao().queryForId(creditExtra.getFundAccount().getFundId());

                Date updateTime = new Date();

                // When the stored record has a live remind that is being dropped (the new remind
                // is null) or replaced by one with another id, the old remind is marked operation
                // type 2 under the new version and time.
                if (existed != null) {
                    Remind existedRemind = existed.getRemind();
                    if (existedRemind != null
                            && existedRemind.getOperationType() != 2
                            && (remind == null || existedRemind.getRemindId()
                            .equals(remind.getRemindId()) == false)) {
                        existedRemind.setOperationType(2);
                        existedRemind.setVersion(version + 1);
                        existedRemind.setUpdateTime(updateTime);
                        rows += dbHelper.getRemindDao().update(existedRemind);
                    }
                }

                // The incoming remind is made live (type 1) and its last remind date is cleared
                // before it is created or updated.
                if (remind != null) {
                    remind.setUpdateTime(updateTime);
                    remind.setVersion(version + 1);
                    remind.setOperationType(1);
                    remind.setLastRemindDate(null);
                    rows += dbHelper.getRemindDao().createOrUpdate(remind).getNumLinesChanged();
                }

                creditExtra.setUpdateTime(updateTime);
                creditExtra.setVersion(version + 1);
                creditExtra.setOperationType(1);
                rows += dbHelper.getCreditDao()
                        .createOrUpdate(creditExtra)
                        .getNumLinesChanged();

                // An existing account keeps its order; a new one goes after the user's highest
                // iorder, so a max of 4 gives 5.
                FundAccount existingFundAccount = dbHelper.getFundAccountDao().queryForId(fundAccount.getFundId());
                if (existingFundAccount != null) {
                    fundAccount.setOrder(existingFundAccount.getOrder());
                } else {
                    fundAccount.setOrder((int) (dbHelper.getFundAccountDao().queryRawValue(
                            "select max(iorder) from bk_fund_info fi where fi.cuserid = ?",
                            creditExtra.getUser().getUserId()
                    ) + 1));
                }

                fundAccount.setOperationType(1);
                fundAccount.setVersion(version + 1);
                fundAccount.setUpdateTime(updateTime);

                rows += dbHelper.getFundAccountDao()
                        .createOrUpdate(fundAccount)
                        .getNumLinesChanged();

                // A balancing charge is written only when the two balances differ by more than
                // 0.009, so gaps under one cent are ignored. With newBalance 100 and expected 150,
                // the delta is 50, the bill id is "1" and the money is 50. With expected 80, the
                // delta is -20, the bill id is "2" and the money is 20.
                if ((Math.abs(newBalance - expectBalance) > 0.009)) {
                    double deltaCharge = expectBalance - newBalance;
                    final String chargeType = deltaCharge > 0.0 ? "1" : "2";
                    UserCharge userCharge = new UserCharge();
                    userCharge.setChargeId(UUID.randomUUID().toString());
                    userCharge.setBillId(chargeType);
                    userCharge.setOperationType(1);
                    userCharge.setVersion(version + 1);
                    userCharge.setUser(fundAccount.getUser());
                    userCharge.setDate(updateTime);
                    userCharge.setFundAccount(fundAccount);
                    userCharge.setMoney(Math.abs(deltaCharge));
                    userCharge.setUpdateTime(updateTime);

                    rows += dbHelper.getUserChargeDao().create(userCharge);
                }

                return rows;
            }
        });
    }

    @Override
    public Single<Integer> deleteCreditExtra(Context context, final CreditExtra extra) {
        // A null record yields 0 without touching the database.
        if (extra == null) {
            return Single.just(0);
        }

        final Context appContext = context.getApplicationContext();
        return userVersionProvider.queryLatestVersion(appContext, extra.getUser().getUserId())
                .map(new Function<Long, Integer>() {
                    @Override
                    public Integer apply(final Long version) {
                        final DBHelper dbHelper = DBHelper.getInstance(appContext);
                        // The same lock-then-transaction order as the save; the lock is released
                        // in finally.
                        dbHelper.getWriteLock().lock();
                        try {
                            return TransactionManager.callInTransaction(dbHelper.getConnectionSource(), new Callable<Integer>() {
                                @Override
                                public Integer call() throws Exception {
                                    Date updateTime = new Date();

                                    Remind remind = extra.getRemind();
                                    int rows = 0;
                                    if (remind != null) {
                                        remind.setOperationType(2); //删除
                                        remind.setUpdateTime(updateTime);
                                        remind.setVersion(version + 1);

                                        rows += dbHelper.getRemindDao().update(remind);
                                    }

                                    // The fund account is reloaded from the database, so the
                                    // stored row, not the caller's copy, is the one marked
                                    // deleted.
                                    FundAccount fundAccount = dbHelper.getFundAccountDao().queryForId(extra.getFundAccount().getFundId());

                                    fundAccount.setOperationType(2);
                                    fundAccount.setUpdateTime(updateTime);
                                    fundAccount.setVersion(version + 1);

                                    extra.setOperationType(2);
                                    extra.setUpdateTime(updateTime);
                                    extra.setVersion(version + 1);

                                    //删除信用卡
                                    rows += dbHelper.getFundAccountDao().update(fundAccount) + dbHelper.getCreditDao().update(extra);

                                    //删除自动记账
                                    UpdateBuilder<AutoConfig, String> delAutoConfigBuilder = dbHelper.getAutoConfigDao().updateBuilder();
                                    // Marks this fund's auto configs as type 2 with the new
                                    // version and write date, but only those not already type 2
                                    // and whose istate is not 0.
                                    delAutoConfigBuilder.updateColumnValue("operatortype", 2)
                                            .updateColumnValue("iversion", version + 1)
                                            .updateColumnValue("cwritedate", updateTime)
                                            .where().eq("ifunsid", fundAccount.getFundId())
                                            .ne("operatortype", 2)
                                            .ne("istate", 0)
                                            .and(3);

                                    rows += delAutoConfigBuilder.update();

                                    // The count from deleteFundCharges is added to rows; the
                                    // result of deleteFund is not counted.
                                    rows += ChargeSyncHelper.deleteFundCharges(dbHelper, version + 1, fundAccount);
                                    FundSyncHelper.deleteFund(dbHelper, fundAccount);

                                    // The update time is formatted to milliseconds because the raw
                                    // SQL takes its parameters as strings.
                                    SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault());

                                    // The SQL text comes from a string resource; its parameters
                                    // are, in order, the new version, the formatted time, the fund
                                    // id and the user id.
                                    String sql = appContext.getString(R.string.deleteFundAccountCharges);

                                    // 删除信用卡下面的所有流水
                                    rows += dbHelper.getUserChargeDao().updateRaw(sql, String.valueOf(version + 1),
                                            dateFormatter.format(updateTime),
                                            fundAccount.getFundId(),
                                            fundAccount.getUser().getUserId());

                                    return rows;
                                }
                            });
                        } catch (Exception e) {
                            // Any failure, checked or not, is wrapped so that map turns it into
                            // the Single's error.
                            throw new RuntimeException(e);
                        } finally {
                            dbHelper.getWriteLock().unlock();
                        }
                    }
                });
    }

    @Override
    public Single<OptionalValue<CreditExtra>> queryCreditExtrasByRemind(Context context, final Remind remind) {
        // A null remind gives an empty result without a query.
        if (remind == null) {
            return Single.just((OptionalValue) OptionalValue.empty());
        }

        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<OptionalValue<CreditExtra>>() {
            @Override
            public void subscribe(SingleEmitter<OptionalValue<CreditExtra>> emitter) {
                try {
                    QueryBuilder<CreditExtra, String> qb = DBHelper.getInstance(appContext)
                            .getCreditDao()
                            .queryBuilder();
                    qb.where().eq("cremindid", remind.getRemindId())
                            .ne("operatortype", 2)
                            .and(2);

                    // Sorting by write date in descending order makes queryForFirst return the
                    // most recently written live record for the remind.
                    qb.orderBy("cwritedate", false);

                    emitter.onSuccess(OptionalValue.ofNullable(qb.queryForFirst()));
                } catch (SQLException e) {
                    emitter.onError(e);
                }
            }
        });
    }

    @Override
    public int deleteForUser(Context context, User user) {
        int count = 0;
        try {
            DeleteBuilder<CreditExtra, String> deleteBuilder = DBHelper.getInstance(context).getCreditDao().deleteBuilder();
            deleteBuilder.where().eq("cuserid", user.getUserId());
            count = deleteBuilder.delete();
        } catch (SQLException e) {
            e.printStackTrace();
            count = -1;
        }
        return count;
    }

    @Override
    public List<CreditExtra> queryForSync(Context context, User user, long since) throws SQLException {
        return queryCreditExtrasSince(context, user, since);
    }

    @Override
    public Single<OptionalValue<CreditExtra>> getCreditExtra(Context context, String fundId) {
        return queryCreditExtraById(context, fundId);
    }

    @Override
    public Single<OptionalValue<CreditExtra>> getCreditExtraByFundId(Context context, String fundId) {
        return queryCreditExtraById(context, fundId);
    }
}
