/*
 * Keeps loan and debt records in the local ORMLite database. Each change to a loan is booked as
 * linked UserCharge rows: a pair on two fund accounts, sometimes a third interest charge, and
 * sometimes a Remind row. Every Single<Integer> write first asks userDataDao for the user's latest
 * version, then maps it into a step that takes DBHelper's write lock and runs one transaction.
 * That step stamps every row it touches with that version plus one and gives new charges a time
 * one second after the loan's write time. Reads run a query when subscribed and skip rows whose
 * operatortype is 2, the value the delete methods set. The sync pair and the interface aliases at
 * the end delegate to the methods above them.
 */
package com.lormevio.accounting.service.impl;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.functions.Function;

import android.content.Context;

import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.LoanOwed;
import com.lormevio.accounting.db.Remind;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.service.LoanOwedDao;
import com.lormevio.accounting.service.UserDataDao;
import com.lormevio.accounting.util.Logger;
import com.lormevio.accounting.util.OptionalValue;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

/**
 * Holds no database state of its own: each call fetches the DBHelper singleton, and the only
 * stored collaborator is userDataDao, which supplies the version numbers that every write stamps
 * on its rows.
 */
public class LoanOwedServiceImpl implements LoanOwedDao {

    /**
     * Logs SQLExceptions in most catch blocks; getLoanOwed and deleteForUser do not use it.
     */
    private Logger logger = new Logger();

    /**
     * Source of the per-user latest version; every Single<Integer> write adds one to the value it
     * emits and uses the result for all rows it touches.
     */
    private UserDataDao userDataDao;

    public LoanOwedServiceImpl(UserDataDao userDataDao) {
        this.userDataDao = userDataDao;
    }


    @Override
    public Single<Integer> insert(Context context, final LoanOwed loanOwed) {
        // Only the application context is captured by the deferred work, so the caller's context
        // is not held by the returned Single.
        final Context appContext = context.getApplicationContext();

        // Nothing touches the database until subscription: the version query emits first, and the
        // insert runs inside map with that value. loanOwed.getUser() must be non-null here,
        // because it is dereferenced before the Single is built.
        return userDataDao.queryLatestVersion(appContext, loanOwed.getUser().getUserId())
                .map(new Function<Long, Integer>() {

                    // Runs the whole insert under the write lock and in one transaction. On
                    // SQLException it logs and falls through to return 0, so subscribers see a
                    // result of 0 rather than an error.
                    private Integer runWithVersion(final Long version) {

                        final DBHelper instance = DBHelper.getInstance(appContext);

                        // The lock is taken before the transaction starts and released in finally,
                        // so the unlock happens whether the transaction commits or throws.
                        instance.getWriteLock().lock();

                        try {

                            // ORMLite commits when call() returns and rolls back when it throws,
                            // so the loan, both charges and the remind are written together or not
                            // at all.
                            return TransactionManager.callInTransaction(instance.getConnectionSource(), new Callable<Integer>() {
                                @Override
                                public Integer call() throws Exception {

                                    Date nowTime = new Date();

                                    // For example, a latest version of 41 gives 42 to the loan,
                                    // both charges and the remind.
                                    long nextVersion = version + 1;

                                    loanOwed.setWriteDate(nowTime);

                                    loanOwed.setVersion(nextVersion);

                                    Dao<LoanOwed, String> loanOwedDao = instance.getLoanOwedDao();

                                    Dao<Remind, String> remindDao = instance.getRemindDao();

                                    Dao<UserCharge, String> userChargeDao = instance.getUserChargeDao();

                                    // New charges get a time one second after the loan's
                                    // writeDate, for example 12:00:01.000 against 12:00:00.000.
                                    // Both charges share this one value, and updateChangeLoanOwed,
                                    // deleteChangeLoanOwed and deleteChangeCharge later match
                                    // sibling charges by comparing cwritedate with a charge's
                                    // update time.
                                    Date tempNowTime = new Date(nowTime.getTime() + 1000);

                                    // A single random UUID is shared by the pair, and each charge
                                    // id is that UUID plus "_" and its bill id, so the two ids
                                    // differ only in the suffix.
                                    String sourceId = UUID.randomUUID().toString();

                                    UserCharge increaseCharge;
                                    UserCharge decreaseCharge;

                                    // Type 0 puts bill "4" on the target fund and bill "3" on this
                                    // fund; any other type value swaps the two bill ids while
                                    // keeping the same funds.
                                    if (loanOwed.getType() == 0) {
                                        increaseCharge = new UserCharge(sourceId + "_4");
                                        increaseCharge.setBillId("4");
                                        increaseCharge.setFundAccount(loanOwed.getTargetFund());

                                        decreaseCharge = new UserCharge(sourceId + "_3");
                                        decreaseCharge.setBillId("3");
                                        decreaseCharge.setFundAccount(loanOwed.getThisFund());
                                    } else {
                                        increaseCharge = new UserCharge(sourceId + "_3");
                                        increaseCharge.setBillId("3");
                                        increaseCharge.setFundAccount(loanOwed.getTargetFund());

                                        decreaseCharge = new UserCharge(sourceId + "_4");
                                        decreaseCharge.setBillId("4");
                                        decreaseCharge.setFundAccount(loanOwed.getThisFund());
                                    }

                                    // Both charges copy the loan's date, amount, memo, user and
                                    // the new version. Charge type 2 with typeId set to the loan
                                    // id is the pair of keys that the other queries here use
                                    // (ichargetype 2, cid) to find a loan's charges.
                                    increaseCharge.setDate(loanOwed.getLoanOwedDate());
                                    increaseCharge.setUpdateTime(tempNowTime);
                                    increaseCharge.setClientAddDate(tempNowTime);
                                    increaseCharge.setMoney(loanOwed.getLoanOwedMoney());
                                    increaseCharge.setMemo(loanOwed.getMemo());
                                    // New rows get operation type 0; edits in this class set 1 and
                                    // deletions set 2.
                                    increaseCharge.setOperationType(0);
                                    increaseCharge.setUser(loanOwed.getUser());
                                    increaseCharge.setVersion(nextVersion);
                                    increaseCharge.setType(2);
                                    increaseCharge.setTypeId(loanOwed.getLoanId());

                                    decreaseCharge.setDate(loanOwed.getLoanOwedDate());
                                    decreaseCharge.setUpdateTime(tempNowTime);
                                    decreaseCharge.setClientAddDate(tempNowTime);
                                    decreaseCharge.setMoney(loanOwed.getLoanOwedMoney());
                                    decreaseCharge.setMemo(loanOwed.getMemo());
                                    decreaseCharge.setOperationType(0);
                                    decreaseCharge.setUser(loanOwed.getUser());
                                    decreaseCharge.setVersion(nextVersion);
                                    decreaseCharge.setType(2);
                                    decreaseCharge.setTypeId(loanOwed.getLoanId());

                                    // The remind is saved with the same version as the loan. Its
                                    // last remind date is cleared, and it is created only in the
                                    // branch below.
                                    Remind remind = loanOwed.getRemind();

                                    if (remind != null) {
                                        remind.setUpdateTime(nowTime);
                                        remind.setOperationType(0);
                                        remind.setLastRemindDate(null);
                                        remind.setVersion(nextVersion);
                                    }

                                    // Returns the sum of the create counts, so a full insert gives
                                    // 4 with a remind and 3 without, when each create reports one
                                    // row.
                                    if (loanOwed.getRemind() != null) {
                                        return loanOwedDao.create(loanOwed) + userChargeDao.create(increaseCharge) + userChargeDao.create(decreaseCharge) + remindDao.create(remind);
                                    } else {
                                        return loanOwedDao.create(loanOwed) + userChargeDao.create(increaseCharge) + userChargeDao.create(decreaseCharge);
                                    }

                                }
                            });
                        } catch (SQLException e) {
                            // After logging, control leaves the catch and reaches the final return
                            // 0, while the finally still releases the lock.
                            logger.d("addLoanOwed failed", e);
                        } finally {
                            instance.getWriteLock().unlock();
                        }

                        // Reached only after an SQLException, because a successful transaction
                        // returns from inside the try.
                        return 0;
                    }

                    // Function.apply only forwards the emitted version; the work lives in
                    // runWithVersion so that the version is a final value the inner Callable can
                    // capture.
                    @Override
                    public Integer apply(Long aLong) throws Exception {
                        return runWithVersion(aLong);
                    }
                });
    }

    @Override
    public Single<List<LoanOwed>> loadLoansByStatus(Context context, final User user, final String accountId, final int status) {
        final Context appContext = context.getApplicationContext();

        // The query runs on each subscription without the write lock, so it reads whatever has
        // been committed at that moment.
        return Single.create(new SingleOnSubscribe<List<LoanOwed>>() {
            @Override
            public void subscribe(SingleEmitter<List<LoanOwed>> emitter) {
                try {
                    QueryBuilder<LoanOwed, String> qb = DBHelper.getInstance(appContext).getLoanOwedDao().queryBuilder();

                    // A status of 0 or 1 filters iend to that value and combines four clauses with
                    // and(4). Any other status, for example 2, drops the iend clause, combines
                    // three, and returns loans of both iend values.
                    if (status == 0 || status == 1) {
                        qb.where().eq("cuserid", user.getUserId()).eq("cthefundid", accountId).eq("iend", status).
                                ne("operatortype", 2).and(4);
                        // Most recent cborrowdate first, and among equal dates the larger jmoney
                        // first.
                        qb.orderBy("cborrowdate", false).orderBy("jmoney", false);
                    } else {
                        qb.where().eq("cuserid", user.getUserId()).eq("cthefundid", accountId).
                                ne("operatortype", 2).and(3);
                        // With both iend values mixed in, rows are grouped by iend ascending
                        // before the same date and amount ordering.
                        qb.orderBy("iend", true).orderBy("cborrowdate", false).orderBy("jmoney", false);
                    }

                    // An account with no matching loans emits an empty list, not an error.
                    emitter.onSuccess(qb.query());

                } catch (SQLException e) {
                    logger.d("getLoanOwed failed->", e);
                    // Query errors reach the subscriber through onError, unlike the integer writes
                    // that return 0.
                    emitter.onError(e);
                }
            }
        });
    }

    @Override
    public Single<OptionalValue<LoanOwed>> getLoanOwedById(Context context, final String id) {
        final Context appContext = context.getApplicationContext();

        return Single.create(new SingleOnSubscribe<OptionalValue<LoanOwed>>() {
            @Override
            public void subscribe(SingleEmitter<OptionalValue<LoanOwed>> emitter) {
                try {
                    DBHelper instance = DBHelper.getInstance(appContext);

                    QueryBuilder<LoanOwed, String> qb = instance.getLoanOwedDao().queryBuilder();

                    // The match is on the loan id alone, with no user or operatortype filter, so a
                    // row already marked 2 by deleteLoan is still returned.
                    qb.where().eq("loanid", id);

                    // queryForFirst gives null when no row matches, which ofNullable turns into an
                    // empty OptionalValue.
                    emitter.onSuccess(OptionalValue.ofNullable(qb.queryForFirst()));
                } catch (SQLException e) {
                    logger.d("getBudgetById failed->", e);
                    emitter.onError(e);
                }
            }
        });
    }

    @Override
    public Single<Integer> modifyLoanOwed(Context context, final User user, final LoanOwed loanOwed, final double changeMoney) {

        final Context appContext = context.getApplicationContext();

        // The version is looked up for the user parameter, and that same user is put on any
        // charges created below.
        return userDataDao.queryLatestVersion(appContext, user.getUserId())
                .map(new Function<Long, Integer>() {

                    // Either books a change in amount as a new pair of charges or, when
                    // changeMoney is 0, moves the existing pair to the loan's current funds, date
                    // and memo. Then it updates the loan and its remind, all under the write lock
                    // in one transaction.
                    private Integer runWithVersion(final Long version) {

                        DBHelper instance = DBHelper.getInstance(appContext);

                        instance.getWriteLock().lock();

                        try {
                            return TransactionManager.callInTransaction(instance.getConnectionSource(), new Callable<Integer>() {
                                @Override
                                public Integer call() throws Exception {

                                    Date nowDate = new Date();

                                    long nextVersion = version + 1;

                                    Dao<LoanOwed, String> loanOwedDao = instance.getLoanOwedDao();
                                    Dao<UserCharge, String> userChargeDao = instance.getUserChargeDao();
                                    Dao<Remind, String> remindDao = instance.getRemindDao();

                                    UserCharge increaseCharge;

                                    UserCharge decreaseCharge;

                                    int result = 0;

                                    String sourceId = UUID.randomUUID().toString();

                                    // An exact comparison with 0: any non-zero amount, however
                                    // small, takes the branch that creates a new pair.
                                    if (changeMoney != 0) {

                                        Date tempNowDate = new Date(nowDate.getTime() + 1000);

                                        // The bill ids depend on type and sign. For type 0, a
                                        // positive change gives the target-fund charge "10" and
                                        // the this-fund charge "9", and a negative change swaps
                                        // them. For other types the mapping is reversed, so type 1
                                        // with changeMoney -50 gives "10" on the target fund and
                                        // "9" on this fund.
                                        if (loanOwed.getType() == 0) {
                                            if (changeMoney > 0) {
                                                increaseCharge = new UserCharge(sourceId + "_10");
                                                increaseCharge.setBillId("10");

                                                decreaseCharge = new UserCharge(sourceId + "_9");
                                                decreaseCharge.setBillId("9");

                                            } else {
                                                increaseCharge = new UserCharge(sourceId + "_9");
                                                increaseCharge.setBillId("9");

                                                decreaseCharge = new UserCharge(sourceId + "_10");
                                                decreaseCharge.setBillId("10");

                                            }
                                        } else {
                                            if (changeMoney > 0) {
                                                increaseCharge = new UserCharge(sourceId + "_9");
                                                increaseCharge.setBillId("9");

                                                decreaseCharge = new UserCharge(sourceId + "_10");
                                                decreaseCharge.setBillId("10");

                                            } else {
                                                increaseCharge = new UserCharge(sourceId + "_10");
                                                increaseCharge.setBillId("10");

                                                decreaseCharge = new UserCharge(sourceId + "_9");
                                                decreaseCharge.setBillId("9");

                                            }
                                        }


                                        increaseCharge.setDate(loanOwed.getLoanOwedDate());
                                        increaseCharge.setUpdateTime(tempNowDate);
                                        increaseCharge.setClientAddDate(tempNowDate);
                                        increaseCharge.setFundAccount(loanOwed.getTargetFund());
                                        // The sign of changeMoney only chose the bill ids; both
                                        // charges store the magnitude, so -50 is saved as 50.
                                        increaseCharge.setMoney(Math.abs(changeMoney));
                                        increaseCharge.setMemo(loanOwed.getMemo());
                                        increaseCharge.setOperationType(0);
                                        increaseCharge.setUser(user);
                                        increaseCharge.setVersion(nextVersion);
                                        increaseCharge.setType(2);
                                        increaseCharge.setTypeId(loanOwed.getLoanId());

                                        // Created right away rather than summed; result += 2 below
                                        // counts the pair without reading the create return
                                        // values.
                                        userChargeDao.create(increaseCharge);

                                        decreaseCharge.setDate(loanOwed.getLoanOwedDate());
                                        decreaseCharge.setUpdateTime(tempNowDate);
                                        decreaseCharge.setClientAddDate(tempNowDate);
                                        decreaseCharge.setFundAccount(loanOwed.getThisFund());
                                        decreaseCharge.setMoney(Math.abs(changeMoney));
                                        decreaseCharge.setMemo(loanOwed.getMemo());
                                        decreaseCharge.setOperationType(0);
                                        decreaseCharge.setUser(user);
                                        decreaseCharge.setVersion(nextVersion);
                                        decreaseCharge.setType(2);
                                        decreaseCharge.setTypeId(loanOwed.getLoanId());

                                        userChargeDao.create(decreaseCharge);

                                        result += 2;

                                    } else {

                                        Date tempNowDate = new Date(nowDate.getTime() + 1000);

                                        // Finds the live pair that insert wrote for this loan:
                                        // this user's charges of type 2 whose cid is the loan id
                                        // and whose bill id is "3" or "4". The five clauses are
                                        // joined by and(5).
                                        List<UserCharge> userCharges = userChargeDao.queryBuilder().where().eq("cuserid", user.getUserId())
                                                .eq("ichargetype", 2).eq("cid", loanOwed.getLoanId())
                                                .in("ibillid", "3", "4")
                                                .ne("operatortype", 2).and(5).query();

                                        increaseCharge = null;
                                        decreaseCharge = null;
                                        // The loop mirrors insert's assignment. For type 0, bill
                                        // "4" is the target-fund charge and the other bill the
                                        // this-fund charge; for other types, bill "3" is the
                                        // target-fund charge. If two rows share a bill id, the
                                        // later one in the list wins, and with no rows both stay
                                        // null.
                                        for (UserCharge userCharge : userCharges) {
                                            if (loanOwed.getType() == 0) {
                                                if (userCharge.getBillId().equals("4")) {
                                                    increaseCharge = userCharge;
                                                } else {
                                                    decreaseCharge = userCharge;
                                                }
                                            } else {
                                                if (userCharge.getBillId().equals("3")) {
                                                    increaseCharge = userCharge;
                                                } else {
                                                    decreaseCharge = userCharge;
                                                }
                                            }
                                        }

                                        // Only fund, date, memo, operation type and version change
                                        // here; the stored money and client add date stay as they
                                        // were.
                                        if (increaseCharge != null) {
                                            increaseCharge.setFundAccount(loanOwed.getTargetFund());
                                            increaseCharge.setDate(loanOwed.getLoanOwedDate());
                                            increaseCharge.setUpdateTime(tempNowDate);
                                            increaseCharge.setMemo(loanOwed.getMemo());
                                            increaseCharge.setOperationType(1);
                                            increaseCharge.setVersion(nextVersion);

                                            userChargeDao.update(increaseCharge);

                                            result++;

                                        }

                                        if (decreaseCharge != null) {
                                            decreaseCharge.setFundAccount(loanOwed.getThisFund());
                                            decreaseCharge.setDate(loanOwed.getLoanOwedDate());
                                            decreaseCharge.setUpdateTime(tempNowDate);
                                            decreaseCharge.setMemo(loanOwed.getMemo());
                                            decreaseCharge.setOperationType(1);
                                            decreaseCharge.setVersion(nextVersion);

                                            userChargeDao.update(decreaseCharge);

                                            result++;
                                        }
                                    }

                                    // The loan row is updated on both paths, after any charge
                                    // work.
                                    loanOwed.setVersion(nextVersion);
                                    loanOwed.setOperationType(1);
                                    loanOwed.setWriteDate(nowDate);

                                    // For example, a non-zero change gives 2 plus the loan update
                                    // count, usually 3. A zero change gives 0 to 2 for the
                                    // existing charges found, plus the loan.
                                    result += loanOwedDao.update(loanOwed);

                                    Remind remind = loanOwed.getRemind();

                                    if (remind != null) {
                                        remind.setUpdateTime(nowDate);
                                        remind.setOperationType(1);
                                        remind.setLastRemindDate(null);
                                        remind.setVersion(nextVersion);

                                        // createOrUpdate lets a loan that had no remind row gain
                                        // one during an edit; the other writes in this class call
                                        // only create or update on reminds.
                                        remindDao.createOrUpdate(remind);
                                    }

                                    return result;
                                }
                            });


                        } catch (SQLException e) {
                            logger.d("updateLoanOwedAddRemind failed ->" + user, e);
                            // Unlike insert, a failed modifyLoanOwed rethrows, so the error reaches the
                            // caller instead of an integer result.
                            throw new RuntimeException(e);
                        } finally {
                            instance.getWriteLock().unlock();
                        }
                    }

                    @Override
                    public Integer apply(Long aLong) throws Exception {
                        return runWithVersion(aLong);
                    }
                });
    }

    @Override
    public Single<Integer> repayWithInterest(Context context, final User user, final LoanOwed loanOwed, final double money, final double chargeCount) {
        final Context appContext = context.getApplicationContext();

        // Marks the loan as ended with a closing pair of charges and an optional interest charge,
        // all under one version. Unlike insert, a failure here is rethrown as a RuntimeException.
        return userDataDao.queryLatestVersion(appContext, user.getUserId())
                .map(new Function<Long, Integer>() {

                    private Integer runWithVersion(final Long version) {
                        DBHelper instance = DBHelper.getInstance(appContext);

                        try {

                            instance.getWriteLock().lock();

                            return TransactionManager.callInTransaction(instance.getConnectionSource(), new Callable<Integer>() {
                                @Override
                                public Integer call() throws Exception {

                                    Date nowDate = new Date();

                                    long nextVersion = version + 1;

                                    // These fields are set first but saved only in the final
                                    // return expression, after the remind and the interest charge.
                                    loanOwed.setVersion(nextVersion);
                                    loanOwed.setOperationType(1);
                                    loanOwed.setWriteDate(nowDate);

                                    Dao<LoanOwed, String> loanOwedDao = instance.getLoanOwedDao();

                                    Dao<UserCharge, String> userChargeDao = instance.getUserChargeDao();

                                    Dao<Remind, String> remindDao = instance.getRemindDao();

                                    int result = 0;

                                    Remind remind = loanOwed.getRemind();
                                    if (remind != null) {
                                        // The remind's state is set to 0 with the new version and
                                        // operation type 1, and saved with update, so it must
                                        // already exist.
                                        remind.setState(0);
                                        remind.setVersion(nextVersion);
                                        remind.setOperationType(1);
                                        remind.setUpdateTime(nowDate);

                                        result += remindDao.update(remind);
                                    }

                                    UserCharge lendCharge;
                                    UserCharge borrowCharge;

                                    String sourceId = UUID.randomUUID().toString();

                                    // The closing pair uses geteTargetFund, not getTargetFund. For
                                    // type 0 that fund gets bill "3" and this fund bill "4", the
                                    // reverse of insert, which gives the target fund "4" for type
                                    // 0.
                                    if (loanOwed.getType() == 0) {
                                        lendCharge = new UserCharge(sourceId + "_3");
                                        lendCharge.setBillId("3");
                                        lendCharge.setFundAccount(loanOwed.geteTargetFund());

                                        borrowCharge = new UserCharge(sourceId + "_4");
                                        borrowCharge.setBillId("4");
                                        borrowCharge.setFundAccount(loanOwed.getThisFund());
                                    } else {
                                        lendCharge = new UserCharge(sourceId + "_4");
                                        lendCharge.setBillId("4");
                                        lendCharge.setFundAccount(loanOwed.geteTargetFund());

                                        borrowCharge = new UserCharge(sourceId + "_3");
                                        borrowCharge.setBillId("3");
                                        borrowCharge.setFundAccount(loanOwed.getThisFund());
                                    }

                                    Date tempNowDate = new Date(nowDate.getTime() + 1000);

                                    // Both closing charges are dated with the loan's end date, so
                                    // the caller sets getEndDate before subscribing.
                                    lendCharge.setDate(loanOwed.getEndDate());
                                    lendCharge.setUpdateTime(tempNowDate);
                                    lendCharge.setClientAddDate(tempNowDate);
                                    lendCharge.setMoney(money);
                                    lendCharge.setMemo(loanOwed.getMemo());
                                    lendCharge.setOperationType(0);
                                    lendCharge.setUser(user);
                                    lendCharge.setVersion(nextVersion);
                                    lendCharge.setType(2);
                                    lendCharge.setTypeId(loanOwed.getLoanId());

                                    borrowCharge.setDate(loanOwed.getEndDate());
                                    borrowCharge.setUpdateTime(tempNowDate);
                                    borrowCharge.setClientAddDate(tempNowDate);
                                    borrowCharge.setMoney(money);
                                    borrowCharge.setMemo(loanOwed.getMemo());
                                    borrowCharge.setOperationType(0);
                                    borrowCharge.setUser(user);
                                    borrowCharge.setVersion(nextVersion);
                                    borrowCharge.setType(2);
                                    borrowCharge.setTypeId(loanOwed.getLoanId());

                                    // A non-zero chargeCount adds one interest charge: bill "5"
                                    // for type 0, "6" otherwise. It goes on geteTargetFund and
                                    // stores chargeCount as passed, with no Math.abs.
                                    if (chargeCount != 0) {

                                        UserCharge userCharge;

                                        if (loanOwed.getType() == 0) {
                                            userCharge = new UserCharge(sourceId + "_5");
                                            userCharge.setBillId("5");
                                        } else {
                                            userCharge = new UserCharge(sourceId + "_6");
                                            userCharge.setBillId("6");
                                        }

                                        userCharge.setFundAccount(loanOwed.geteTargetFund());
                                        userCharge.setDate(loanOwed.getEndDate());
                                        userCharge.setUpdateTime(tempNowDate);
                                        userCharge.setClientAddDate(tempNowDate);
                                        userCharge.setMoney(chargeCount);
                                        userCharge.setMemo(loanOwed.getMemo());
                                        userCharge.setOperationType(0);
                                        userCharge.setUser(user);
                                        userCharge.setVersion(nextVersion);
                                        userCharge.setType(2);
                                        userCharge.setTypeId(loanOwed.getLoanId());

                                        userChargeDao.create(userCharge);

                                        result++;
                                    }

                                    // Java evaluates the sum from left to right, so the loan is
                                    // updated before the two charges are created. With a remind
                                    // and interest the count is 1 + 1 + 1 + 1 + 1 = 5.
                                    return result + loanOwedDao.update(loanOwed) + userChargeDao.create(lendCharge) + userChargeDao.create(borrowCharge);
                                }
                            });

                        } catch (SQLException e1) {
                            logger.d("endLoanOwed failed ->" + user, e1);
                            throw new RuntimeException(e1);
                        } finally {
                            instance.getWriteLock().unlock();
                        }
                    }

                    @Override
                    public Integer apply(Long aLong) throws Exception {
                        return runWithVersion(aLong);
                    }
                });
    }

    @Override
    public Single<Integer> deleteLoan(Context context, final LoanOwed loanOwed) {
        final Context appContext = context.getApplicationContext();

        // The version is taken for the loan's own user, so loanOwed.getUser() must be non-null.
        return userDataDao.queryLatestVersion(appContext, loanOwed.getUser().getUserId())
                .map(new Function<Long, Integer>() {

                    // Deletes softly: the loan, its remind and every live charge of the loan get
                    // operation type 2 and the new version, and no row is removed from any table.
                    private Integer runWithVersion(final Long version){
                        final DBHelper instance = DBHelper.getInstance(appContext);

                        instance.getWriteLock().lock();
                        try {
                            return TransactionManager.callInTransaction(instance.getConnectionSource(), new Callable<Integer>() {
                                @Override
                                public Integer call() throws Exception {
                                    Date nowDate = new Date();

                                    long nextVersion =  version + 1;

                                    int result = 0;

                                    Dao<LoanOwed, String> loanOwedDao = instance.getLoanOwedDao();

                                    Dao<Remind, String> remindDao = instance.getRemindDao();

                                    Dao<UserCharge, String> userChargeDao = instance.getUserChargeDao();

                                    loanOwed.setOperationType(2);
                                    loanOwed.setVersion(nextVersion);
                                    loanOwed.setWriteDate(nowDate);

                                    Remind remind =  loanOwed.getRemind();

                                    if (remind != null) {
                                        remind.setOperationType(2);
                                        remind.setVersion(nextVersion);
                                        remind.setUpdateTime(nowDate);

                                        result += remindDao.update(remind);
                                    }

                                    // Matches by charge type 2 and loan id only, with no user or
                                    // bill filter, so every live charge booked against the loan is
                                    // marked, including interest and change charges.
                                    List<UserCharge> userCharges = userChargeDao.queryBuilder().where().eq("ichargetype", 2).
                                            eq("cid", loanOwed.getLoanId()).ne("operatortype", 2).and(3).query();


                                    // Each charge is updated one by one and counted, so a loan
                                    // with three live charges adds 3 to the result.
                                    for (UserCharge userCharge :userCharges){
                                        userCharge.setUpdateTime(nowDate);
                                        userCharge.setOperationType(2);
                                        userCharge.setVersion(nextVersion);

                                        userChargeDao.update(userCharge);

                                        result ++;
                                    }

                                    // The count is 0 or 1 for the remind, plus the number of
                                    // charges, plus the loan update.
                                    return result + loanOwedDao.update(loanOwed);
                                }
                            });
                        } catch (SQLException e) {
                            logger.d("deleteLoanOwed failed ->", e);
                            throw new RuntimeException(e);
                        } finally {
                            instance.getWriteLock().unlock();
                        }
                    }

                    @Override
                    public Integer apply(Long aLong) throws Exception {
                        return runWithVersion(aLong);
                    }
                });
    }

    @Override
    public Single<List<LoanOwed>> loadLoansByAccount(Context context, final User user,final FundAccount fundAccount) {
        final Context appContext = context.getApplicationContext();

        return Single.create(new SingleOnSubscribe<List<LoanOwed>>() {
            @Override
            public void subscribe(SingleEmitter<List<LoanOwed>> emitter) {
                DBHelper instance = DBHelper.getInstance(appContext);

                try {
                    QueryBuilder<LoanOwed, String> qb = instance.getLoanOwedDao().queryBuilder();

                    // Returns the live loans of one fund account for the user, in whatever order
                    // the database returns them.
                    qb.where().eq("cthefundid", fundAccount.getFundId()).eq("cuserid", user.getUserId()).
                            ne("operatortype", 2).and(3);

                    emitter.onSuccess(qb.query());
                } catch (SQLException e) {
                    logger.d("getLoanOwedInAccount failed",e);
                    emitter.onError(e);
                }
            }
        });
    }

    @Override
    public Single<OptionalValue<LoanOwed>> getLoanOwed(Context context, final User user, final String remindId) {
        final Context appContext = context.getApplicationContext();

       return Single.create(new SingleOnSubscribe<OptionalValue<LoanOwed>>() {
           @Override
           public void subscribe(SingleEmitter<OptionalValue<LoanOwed>> emitter) {
               DBHelper dbHelper = DBHelper.getInstance(appContext);

               try {
                   QueryBuilder<LoanOwed, String> qb =  dbHelper.getLoanOwedDao().queryBuilder();

                   // Finds the loan that owns a remind; only the first live match for this user is
                   // emitted.
                   qb.where().eq("cremindid", remindId).eq("cuserid", user.getUserId()).ne("operatortype", 2).and(3);

                   emitter.onSuccess(OptionalValue.ofNullable(qb.queryForFirst()));
               } catch (SQLException e) {
                   // Unlike the other readers, the exception is passed on without being logged.
                   emitter.onError(e);
               }
           }
       });
    }

    /**
     * Runs synchronously on the caller's thread and lets SQLException escape. There is no
     * operatortype filter, so rows marked 2 by deleteLoan are returned along with live ones once
     * their version passes sinceVersion.
     */
    @Override
    public List<LoanOwed> queryLoansSince(Context appContext, User user, long sinceVersion) throws SQLException {
        DBHelper dbHelper = DBHelper.getInstance(appContext);

        QueryBuilder<LoanOwed, String> qb = dbHelper.getLoanOwedDao().queryBuilder();

        // The user clause is given the User object itself, while the other queries here pass
        // user.getUserId().
        qb.where().eq("cuserid", user).and().gt("iversion", sinceVersion);

        // forceIgnoreForeignAutoRefresh stops ORMLite from refreshing foreign fields for these
        // rows, so no extra queries run for related objects.
        return qb.forceIgnoreForeignAutoRefresh().query();
    }

    @Override
    public boolean importLoans(Context context, final Iterator<LoanOwed> loans, final long currentVersion, final long lastSuccessVersion) {
        final DBHelper dbHelper = DBHelper.getInstance(context.getApplicationContext());
        dbHelper.getWriteLock().lock();
        try {
            // The version shift and every incoming row run in one transaction, so a failure part
            // way leaves the table as it was before the call.
            return TransactionManager.callInTransaction(dbHelper.getConnectionSource(), new Callable<Boolean>() {
                @Override
                public Boolean call() throws Exception {
                    Dao<LoanOwed, String> loanOwedsDao = dbHelper.getLoanOwedDao();
                    // rows newer than currentVersion are moved to lastSuccessVersion + 1
                    UpdateBuilder<LoanOwed, String> ub = loanOwedsDao.updateBuilder();
                    // For example, with currentVersion 20 and lastSuccessVersion 25, local rows at
                    // versions 23 and 27 both end up at 26.
                    ub.updateColumnValue("iversion", lastSuccessVersion + 1);
                    ub.where().gt("iversion", currentVersion);
                    ub.update();
                    // The iterator is consumed once; a caller that retries must supply a fresh
                    // one.
                    while (loans.hasNext()) {
                        LoanOwed loanOwed = loans.next();
                        loanOwed.restoreForeignId();
                        LoanOwed old = loanOwedsDao.queryForId(loanOwed.getLoanId());
                        // Unknown ids are created. A known id is overwritten only when the
                        // incoming writeDate is strictly later: local 10:00 against incoming 10:05
                        // updates, and equal times keep the local row.
                        if (old == null) {
                            loanOwedsDao.create(loanOwed);
                        } else if (old.getWriteDate().getTime() < loanOwed.getWriteDate().getTime()) {
                            loanOwedsDao.update(loanOwed);
                        }
                    }
                    // True is returned only when the transaction commits.
                    return true;
                }
            });
        } catch (SQLException e) {
            logger.d("mergeLoanOweds failed", e);
        } finally {
            dbHelper.getWriteLock().unlock();
        }
        // Reached only after an SQLException, when the transaction has rolled back.
        return false;
    }

    /**
     * Deletes every loan row of the user, and returns the number of rows removed. It returns -1
     * after an SQLException.
     */
    @Override
    public int deleteForUser(Context context, User user) {
        int result = -1;
        try {
            // Uses the context as passed, without a write lock or a transaction, and removes rows
            // outright instead of marking them 2.
            DBHelper dbHelper = DBHelper.getInstance(context);
            DeleteBuilder<LoanOwed, String> db = dbHelper.getLoanOwedDao().deleteBuilder();
            db.where().eq("cuserid", user.getUserId());
            result = db.delete();
        } catch (SQLException e) {
            // The trace is printed and result keeps its starting value of -1.
            e.printStackTrace();
        }
        return result;
    }

    @Override
    public Single<List<UserCharge>> loadLoanCharges(Context context, final User user, final LoanOwed loanOwed) {
        final Context appContext = context.getApplicationContext();

        return Single.create(new SingleOnSubscribe<List<UserCharge>>() {
            @Override
            public void subscribe(SingleEmitter<List<UserCharge>> emitter) {
                DBHelper instance = DBHelper.getInstance(appContext);

                try {
                    QueryBuilder<UserCharge, String> qb = instance.getUserChargeDao().queryBuilder();

                    // Collects every live charge this user booked against the loan, of any bill
                    // id, and combines four clauses with and(4).
                    qb.where().eq("cuserid", user.getUserId()).eq("ichargetype", 2).
                            eq("cid", loanOwed.getLoanId()).ne("operatortype", 2).and(4);
                    // Latest cbilldate first, then latest cwritedate for charges on the same date.
                    qb.orderBy("cbilldate", false).orderBy("cwritedate", false);

                    List<UserCharge> userCharges = qb.query();

                    List<UserCharge> usercharges = new ArrayList<>();

                    // keep charges on the loan's own account plus the interest charges
                    for (UserCharge c : userCharges) {
                        String billId = c.getBillId();
                        // Each charge must have a fund account, and the loan must have a this-fund
                        // account, because both are dereferenced. For example, a bill "4" charge
                        // on the target fund is dropped, while a bill "6" charge there is kept.
                        if (!c.getFundAccount().getFundId().equals(loanOwed.getThisFund().getFundId())) {
                            if (billId.equals("5")
                                    || billId.equals("6")) {
                                usercharges.add(c);
                            }
                        } else {
                            usercharges.add(c);
                        }
                    }
                    // The filtered list keeps the query's order.
                    emitter.onSuccess(usercharges);
                } catch (SQLException e) {
                    logger.d("getChangeUcList failed->",e);
                    emitter.onError(e);
                }
            }
        });
    }

    @Override
    public Single<Integer> insertWithRepayment(Context context, final LoanOwed loanOwed, final FundAccount account,
                                                   final Date writeDate, final double money, final double chargeMoney, final String remark) {
        final Context appContext = context.getApplicationContext();

        return userDataDao.queryLatestVersion(appContext, loanOwed.getUser().getUserId())
                .map(new Function<Long, Integer>() {

                    // Records a repayment of part of the loan: the balance drops by money, a pair
                    // of charges moves it between the given account and the loan's own fund, and
                    // an optional interest charge is added. On SQLException it returns 0.
                    private Integer runWithVersion(final Long version){
                        final DBHelper instance = DBHelper.getInstance(appContext);

                        instance.getWriteLock().lock();
                        try {
                            return TransactionManager.callInTransaction(instance.getConnectionSource(), new Callable<Integer>() {
                                @Override
                                public Integer call() throws Exception {
                                    Date nowDate = new Date();

                                    long nextVersion = version + 1;

                                    Dao<LoanOwed, String> loanOwedDao = instance.getLoanOwedDao();

                                    Dao<UserCharge, String> userChargeDao = instance.getUserChargeDao();

                                    UserCharge increaseCharge;
                                    UserCharge decreaseCharge;

                                    // For example, a balance of 1000 with money 300 becomes 700.
                                    // There is no lower bound, so 1200 would give -200.
                                    loanOwed.setLoanOwedMoney(loanOwed.getLoanOwedMoney() - money);
                                    loanOwed.setOperationType(1);
                                    loanOwed.setWriteDate(nowDate);
                                    loanOwed.setVersion(nextVersion);

                                    String sourceId = UUID.randomUUID().toString();

                                    // Type 0 puts bill "7" on the given account and "8" on this
                                    // fund; other types swap the bill ids.
                                    // generateAdditionalLoanOwed uses the opposite pairing for the
                                    // same type.
                                    if (loanOwed.getType() == 0) {
                                        increaseCharge = new UserCharge(sourceId + "_7");
                                        increaseCharge.setBillId("7");
                                        increaseCharge.setFundAccount(account);

                                        decreaseCharge = new UserCharge(sourceId + "_8");
                                        decreaseCharge.setBillId("8");
                                        decreaseCharge.setFundAccount(loanOwed.getThisFund());
                                    } else {
                                        increaseCharge = new UserCharge(sourceId + "_8");
                                        increaseCharge.setBillId("8");
                                        increaseCharge.setFundAccount(account);

                                        decreaseCharge = new UserCharge(sourceId + "_7");
                                        decreaseCharge.setBillId("7");
                                        decreaseCharge.setFundAccount(loanOwed.getThisFund());
                                    }

                                    Date tempNowDate = new Date(nowDate.getTime() + 1000);

                                    // The charges use the caller's writeDate and remark, not the
                                    // loan's date and memo.
                                    increaseCharge.setDate(writeDate);
                                    increaseCharge.setUpdateTime(tempNowDate);
                                    increaseCharge.setClientAddDate(tempNowDate);
                                    increaseCharge.setMoney(money);
                                    increaseCharge.setMemo(remark);
                                    increaseCharge.setOperationType(0);
                                    increaseCharge.setUser(loanOwed.getUser());
                                    increaseCharge.setVersion(nextVersion);
                                    increaseCharge.setType(2);
                                    increaseCharge.setTypeId(loanOwed.getLoanId());

                                    decreaseCharge.setDate(writeDate);
                                    decreaseCharge.setUpdateTime(tempNowDate);
                                    decreaseCharge.setClientAddDate(tempNowDate);
                                    decreaseCharge.setMoney(money);
                                    decreaseCharge.setMemo(remark);
                                    decreaseCharge.setOperationType(0);
                                    decreaseCharge.setUser(loanOwed.getUser());
                                    decreaseCharge.setVersion(nextVersion);
                                    decreaseCharge.setType(2);
                                    decreaseCharge.setTypeId(loanOwed.getLoanId());

                                    int result = 0;

                                    // Interest is booked only for a non-zero chargeMoney, with
                                    // bill "5" for type 0 and "6" otherwise, on getTargetFund.
                                    if (chargeMoney != 0) {
                                        UserCharge interestCharge;

                                        if (loanOwed.getType() == 0) {
                                            interestCharge = new UserCharge(sourceId + "_5");
                                            interestCharge.setBillId("5");
                                        } else {
                                            interestCharge = new UserCharge(sourceId + "_6");
                                            interestCharge.setBillId("6");
                                        }

                                        interestCharge.setFundAccount(loanOwed.getTargetFund());
                                        interestCharge.setDate(writeDate);
                                        interestCharge.setUpdateTime(tempNowDate);
                                        interestCharge.setClientAddDate(tempNowDate);
                                        interestCharge.setMoney(chargeMoney);
                                        interestCharge.setMemo(remark);
                                        interestCharge.setOperationType(0);
                                        interestCharge.setUser(loanOwed.getUser());
                                        interestCharge.setVersion(nextVersion);
                                        interestCharge.setType(2);
                                        interestCharge.setTypeId(loanOwed.getLoanId());

                                        userChargeDao.create(interestCharge);

                                        result++;
                                    }


                                    // The count is 0 or 1 for interest, plus the loan update, plus
                                    // two creates, usually 3 or 4.
                                    return result + loanOwedDao.update(loanOwed) + userChargeDao.create(increaseCharge) + userChargeDao.create(decreaseCharge);
                                }
                            });
                        } catch (SQLException e) {
                            logger.d("generateChangeCharge failed",e);
                        } finally {
                            instance.getWriteLock().unlock();
                        }

                        return 0;
                    }

                    @Override
                    public Integer apply(Long aLong) throws Exception {
                        return runWithVersion(aLong);
                    }
                });
    }

    @Override
    public Single<Integer> updateChangeLoanOwed(Context context, final UserCharge userCharge, final FundAccount account,
                                                       final Date writeDate, final double money, final double chargeMoney, final String remark) {
        final Context appContext = context.getApplicationContext();

        return userDataDao.queryLatestVersion(appContext, userCharge.getUser().getUserId())
                .map(new Function<Long, Integer>() {

                    // Edits one repayment or addition charge. It reloads the loan, swaps the old
                    // amount for the new one in the balance, finds the other charges written with
                    // it, and rewrites amounts, dates and fund accounts. On SQLException it
                    // returns 0.
                    private Integer runWithVersion(final Long version){
                        final DBHelper instance = DBHelper.getInstance(appContext);

                        instance.getWriteLock().lock();

                        try {
                            return TransactionManager.callInTransaction(instance.getConnectionSource(), new Callable<Integer>() {
                                @Override
                                public Integer call() throws Exception {
                                    Date nowDate = new Date();

                                    long nextVersion = version + 1;

                                    Dao<LoanOwed, String> loanOwedDao = instance.getLoanOwedDao();

                                    Dao<UserCharge, String> userChargeDao = instance.getUserChargeDao();

                                    // The loan is read from the database by the charge's typeId
                                    // rather than taken from the caller.
                                    LoanOwed loanOwed = loanOwedDao.queryForId(userCharge.getTypeId());

                                    String billId = userCharge.getBillId();

                                    // Each branch undoes the charge's old amount and applies the
                                    // new one. For example, for type 0 with an insertWithRepayment
                                    // pair, the this-fund charge is bill "8", so a 700 balance
                                    // edited from 300 to 200 becomes 700 + 300 - 200 = 800. A
                                    // this-fund bill "7" charge, as written by
                                    // generateAdditionalLoanOwed, goes the other way.
                                    if (userCharge.getFundAccount().getFundId().equals(loanOwed.getThisFund().getFundId())) {
                                        if (loanOwed.getType() == 0) {
                                            if (billId.equals("7")) {
                                                loanOwed.setLoanOwedMoney(loanOwed.getLoanOwedMoney() - userCharge.getMoney() + money);
                                            } else {
                                                loanOwed.setLoanOwedMoney(loanOwed.getLoanOwedMoney() + userCharge.getMoney() - money);
                                            }
                                        } else {
                                            if (billId.equals("8")) {
                                                loanOwed.setLoanOwedMoney(loanOwed.getLoanOwedMoney() - userCharge.getMoney() + money);
                                            } else {
                                                loanOwed.setLoanOwedMoney(loanOwed.getLoanOwedMoney() + userCharge.getMoney() - money);
                                            }
                                        }
                                    } else {
                                        if (loanOwed.getType() == 0) {
                                            if (billId.equals("7")) {
                                                loanOwed.setLoanOwedMoney(loanOwed.getLoanOwedMoney() + userCharge.getMoney() - money);
                                            } else {
                                                loanOwed.setLoanOwedMoney(loanOwed.getLoanOwedMoney() - userCharge.getMoney() + money);
                                            }
                                        } else {
                                            if (billId.equals("8")) {
                                                loanOwed.setLoanOwedMoney(loanOwed.getLoanOwedMoney() + userCharge.getMoney() - money);
                                            } else {
                                                loanOwed.setLoanOwedMoney(loanOwed.getLoanOwedMoney() - userCharge.getMoney() + money);
                                            }
                                        }
                                    }

                                    loanOwed.setOperationType(1);
                                    loanOwed.setWriteDate(nowDate);
                                    loanOwed.setVersion(nextVersion);


                                    // Charges from one call share one update time. This query
                                    // matches the loan's other live charges whose cwritedate
                                    // equals the edited charge's update time, excluding the charge
                                    // itself, so it finds its partner and any interest charge.
                                    List<UserCharge> userCharges = userChargeDao.queryBuilder().where().eq("ichargetype", 2).
                                            eq("cid", loanOwed.getLoanId()).eq("cwritedate", userCharge.getUpdateTime()).
                                            ne("ichargeid", userCharge.getChargeId()).ne("operatortype", 2).and(5).query();

                                    // the partner charge, plus the interest charge when one was written
                                    UserCharge interestCharge = null;
                                    UserCharge thisCharge;

                                    // With one row it is the partner. With two, whichever has bill
                                    // "5" or "6" is the interest charge and the other is the
                                    // partner, and only the first two rows are examined.
                                    if (userCharges.size() == 1) {
                                        thisCharge = userCharges.get(0);
                                    } else {
                                        if (userCharges.get(0).getBillId().equals("5")
                                                || userCharges.get(0).getBillId().equals("6")) {
                                            interestCharge = userCharges.get(0);
                                            thisCharge = userCharges.get(1);
                                        } else {
                                            thisCharge = userCharges.get(0);
                                            interestCharge = userCharges.get(1);
                                        }
                                    }

                                    Date tempNowDate = new Date(nowDate.getTime() + 1000);

                                    // Both charges get the same new amount, date and update time,
                                    // so they still share a timestamp and the next edit or delete
                                    // can find them together.
                                    userCharge.setMoney(money);
                                    userCharge.setMemo(remark);
                                    userCharge.setDate(writeDate);
                                    userCharge.setOperationType(1);
                                    userCharge.setUpdateTime(tempNowDate);
                                    userCharge.setVersion(nextVersion);

                                    thisCharge.setMoney(money);
                                    thisCharge.setMemo(remark);
                                    thisCharge.setDate(writeDate);
                                    thisCharge.setOperationType(1);
                                    thisCharge.setUpdateTime(tempNowDate);
                                    thisCharge.setVersion(nextVersion);

                                    int result = 0;

                                    // An existing interest charge is marked 2 when chargeMoney is
                                    // 0; otherwise it takes the new amount, remark, date and
                                    // account. It is saved immediately. A non-zero chargeMoney
                                    // with no existing interest charge creates nothing.
                                    if (interestCharge != null) {
                                        if (chargeMoney == 0) {
                                            interestCharge.setOperationType(2);
                                            interestCharge.setUpdateTime(tempNowDate);
                                            interestCharge.setVersion(nextVersion);
                                        } else {
                                            interestCharge.setMoney(chargeMoney);
                                            interestCharge.setMemo(remark);
                                            interestCharge.setDate(writeDate);
                                            interestCharge.setFundAccount(account);
                                            interestCharge.setOperationType(1);
                                            interestCharge.setUpdateTime(tempNowDate);
                                            interestCharge.setVersion(nextVersion);
                                        }

                                        userChargeDao.update(interestCharge);

                                        result ++;
                                    }

                                    // The side on the loan's own fund stays there and the other
                                    // side moves to the given account. If the edited charge is on
                                    // this fund, only its partner moves; otherwise the edited
                                    // charge moves to account and the partner is reset to this
                                    // fund.
                                    if (userCharge.getFundAccount().getFundId().equals(loanOwed.getThisFund().getFundId())) {
                                        thisCharge.setFundAccount(account);
                                        if (interestCharge != null)
                                            interestCharge.setFundAccount(account);
                                    } else {
                                        userCharge.setFundAccount(account);
                                        if (interestCharge != null)
                                            interestCharge.setFundAccount(account);
                                        thisCharge.setFundAccount(loanOwed.getThisFund());
                                    }

                                    // The count is the loan, both charges and 0 or 1 for the
                                    // interest charge.
                                    return loanOwedDao.update(loanOwed) + userChargeDao.update(userCharge) + userChargeDao.update(thisCharge) + result;
                                }
                            });
                        } catch (SQLException e) {
                            logger.d("updateChangeLoanOwed failed",e);
                        } finally {
                            instance.getWriteLock().unlock();
                        }
                        return 0;
                    }

                    @Override
                    public Integer apply(Long aLong) throws Exception {
                        return runWithVersion(aLong);
                    }

                });
    }

    @Override
    public Single<Integer> deleteChangeLoanOwed(Context context, final UserCharge userCharge) {
        final Context appContext = context.getApplicationContext();

        return userDataDao.queryLatestVersion(appContext, userCharge.getUser().getUserId())
                .map(new Function<Long, Integer>() {

                    // Reverses one repayment or addition: the balance loses the charge's effect,
                    // and the charge plus every charge sharing its timestamp are marked 2. On
                    // SQLException the catch returns 0.
                    private Integer runWithVersion(final Long version){
                        final DBHelper instance = DBHelper.getInstance(appContext);

                        instance.getWriteLock().lock();
                        try {
                            return TransactionManager.callInTransaction(instance.getConnectionSource(), new Callable<Integer>() {
                                @Override
                                public Integer call() throws Exception {
                                    Date nowDate = new Date();

                                    long nextVersion = version + 1;

                                    Dao<LoanOwed, String> loanOwedDao = instance.getLoanOwedDao();

                                    Dao<UserCharge, String> userChargeDao = instance.getUserChargeDao();

                                    LoanOwed loanOwed = loanOwedDao.queryForId(userCharge.getTypeId());

                                    // The type is tested before the fund, the reverse nesting of
                                    // updateChangeLoanOwed. For example, for type 0 the this-fund
                                    // bill "8" charge from insertWithRepayment takes the else
                                    // branch, so 700 + 300 gives back 1000.
                                    if (loanOwed.getType() == 0) {
                                        if (userCharge.getFundAccount().getFundId().equals(loanOwed.getThisFund().getFundId())) {
                                            if (userCharge.getBillId().equals("7")) {
                                                loanOwed.setLoanOwedMoney(loanOwed.getLoanOwedMoney() - userCharge.getMoney());
                                            } else {
                                                loanOwed.setLoanOwedMoney(loanOwed.getLoanOwedMoney() + userCharge.getMoney());
                                            }
                                        } else {
                                            if (userCharge.getBillId().equals("8")) {
                                                loanOwed.setLoanOwedMoney(loanOwed.getLoanOwedMoney() - userCharge.getMoney());
                                            } else {
                                                loanOwed.setLoanOwedMoney(loanOwed.getLoanOwedMoney() + userCharge.getMoney());
                                            }
                                        }
                                    } else {
                                        if (userCharge.getFundAccount().getFundId().equals(loanOwed.getThisFund().getFundId())) {
                                            if (userCharge.getBillId().equals("8")) {
                                                loanOwed.setLoanOwedMoney(loanOwed.getLoanOwedMoney() - userCharge.getMoney());
                                            } else {
                                                loanOwed.setLoanOwedMoney(loanOwed.getLoanOwedMoney() + userCharge.getMoney());
                                            }
                                        } else {
                                            if (userCharge.getBillId().equals("7")) {
                                                loanOwed.setLoanOwedMoney(loanOwed.getLoanOwedMoney() - userCharge.getMoney());
                                            } else {
                                                loanOwed.setLoanOwedMoney(loanOwed.getLoanOwedMoney() + userCharge.getMoney());
                                            }
                                        }
                                    }

                                    loanOwed.setOperationType(1);
                                    loanOwed.setWriteDate(nowDate);
                                    loanOwed.setVersion(nextVersion);

                                    // Matches the same sibling set as updateChangeLoanOwed, which
                                    // is the partner and any interest charge with the same
                                    // cwritedate. The loop below marks every one of them.
                                    List<UserCharge> userCharges = userChargeDao.queryBuilder().where().eq("ichargetype", 2).eq("cid", loanOwed.getLoanId()).
                                            eq("cwritedate", userCharge.getUpdateTime()).ne("ichargeid", userCharge.getChargeId()).ne("operatortype", 2).and(5).query();

                                    Date tempNowDate = new Date(nowDate.getTime() + 1000);

                                    userCharge.setOperationType(2);
                                    userCharge.setUpdateTime(tempNowDate);
                                    userCharge.setVersion(nextVersion);

                                    int result = 0;

                                    for (UserCharge charge : userCharges) {
                                        charge.setOperationType(2);
                                        charge.setUpdateTime(tempNowDate);
                                        charge.setVersion(nextVersion);

                                        userChargeDao.update(charge);

                                        result++;
                                    }

                                    // The count is the number of siblings, plus the charge itself,
                                    // plus the loan.
                                    return result + userChargeDao.update(userCharge) + loanOwedDao.update(loanOwed);
                                }
                            });
                        } catch (SQLException e) {
                            logger.d("deleteChangeLoanOwed failed",e);
                            return 0;
                        } finally {
                            instance.getWriteLock().unlock();
                        }
                    }

                    @Override
                    public Integer apply(Long aLong) throws Exception {
                        return runWithVersion(aLong);
                    }
                });
    }

    @Override
    public Single<Integer> generateAdditionalLoanOwed(Context context, final LoanOwed loanOwed, final FundAccount account,
                                                final Date chargeDate, final double money, final String remark) {
        final Context appContext = context.getApplicationContext();

        return userDataDao.queryLatestVersion(appContext, loanOwed.getUser().getUserId())
                .map(new Function<Long, Integer>() {

                    // Adds money to an existing loan: the balance grows and a pair of charges is
                    // written between the given account and the loan's fund. No interest charge is
                    // involved, and on SQLException it returns 0.
                    private Integer runWithVersion(final Long version){
                        final DBHelper instance = DBHelper.getInstance(appContext);

                        instance.getWriteLock().lock();
                        try {
                            return TransactionManager.callInTransaction(instance.getConnectionSource(), new Callable<Integer>() {
                                @Override
                                public Integer call() throws Exception {
                                    Date nowDate = new Date();

                                    UserCharge increaseCharge;
                                    UserCharge decreaseCharge;

                                    long nextVersion = version + 1;

                                    // For example, a balance of 1000 with money 200 becomes 1200.
                                    loanOwed.setLoanOwedMoney(loanOwed.getLoanOwedMoney() + money);
                                    loanOwed.setOperationType(1);
                                    loanOwed.setWriteDate(nowDate);
                                    loanOwed.setVersion(nextVersion);

                                    String sourceId = UUID.randomUUID().toString();

                                    // Type 0 puts bill "8" on the given account and "7" on this
                                    // fund, the opposite of insertWithRepayment. The change
                                    // methods above depend on this pairing to choose their signs.
                                    if (loanOwed.getType() == 0) {
                                        increaseCharge = new UserCharge(sourceId + "_8");
                                        increaseCharge.setBillId("8");
                                        increaseCharge.setFundAccount(account);

                                        decreaseCharge = new UserCharge(sourceId + "_7");
                                        decreaseCharge.setBillId("7");
                                        decreaseCharge.setFundAccount(loanOwed.getThisFund());
                                    } else {
                                        increaseCharge = new UserCharge(sourceId + "_7");
                                        increaseCharge.setBillId("7");
                                        increaseCharge.setFundAccount(account);

                                        decreaseCharge = new UserCharge(sourceId + "_8");
                                        decreaseCharge.setBillId("8");
                                        decreaseCharge.setFundAccount(loanOwed.getThisFund());
                                    }

                                    Date tempNowDate = new Date(nowDate.getTime() + 1000);

                                    increaseCharge.setDate(chargeDate);
                                    increaseCharge.setUpdateTime(tempNowDate);
                                    increaseCharge.setClientAddDate(tempNowDate);
                                    increaseCharge.setMoney(money);
                                    increaseCharge.setMemo(remark);
                                    increaseCharge.setOperationType(0);
                                    increaseCharge.setUser(loanOwed.getUser());
                                    increaseCharge.setVersion(nextVersion);
                                    increaseCharge.setType(2);
                                    increaseCharge.setTypeId(loanOwed.getLoanId());

                                    decreaseCharge.setDate(chargeDate);
                                    decreaseCharge.setUpdateTime(tempNowDate);
                                    decreaseCharge.setClientAddDate(tempNowDate);
                                    decreaseCharge.setMoney(money);
                                    decreaseCharge.setMemo(remark);
                                    decreaseCharge.setOperationType(0);
                                    decreaseCharge.setUser(loanOwed.getUser());
                                    decreaseCharge.setVersion(nextVersion);
                                    decreaseCharge.setType(2);
                                    decreaseCharge.setTypeId(loanOwed.getLoanId());

                                    Dao<LoanOwed, String> loanOwedDao = instance.getLoanOwedDao();

                                    Dao<UserCharge, String> userChargeDao = instance.getUserChargeDao();

                                    // Returns the loan update plus the two creates, normally 3.
                                    return loanOwedDao.update(loanOwed) + userChargeDao.create(increaseCharge) + userChargeDao.create(decreaseCharge);
                                }
                            });
                        } catch (SQLException e) {
                            logger.d("generateAdditionalLoanOwed failed",e);
                        } finally {
                            instance.getWriteLock().unlock();
                        }

                        return 0;
                    }

                    @Override
                    public Integer apply(Long aLong) throws Exception {
                        return runWithVersion(aLong);
                    }
                });
    }

    @Override
    public Single<Integer> deleteChangeCharge(Context context, final UserCharge userCharge, final LoanOwed loanOwed) {
        final Context appContext = context.getApplicationContext();

        return userDataDao.queryLatestVersion(appContext, loanOwed.getUser().getUserId())
                .map(new Function<Long, Integer>() {

                    // Reverses a change charge together with its partner and recomputes the
                    // balance from the deleted charge's bill id and fund. On SQLException it
                    // returns 0.
                    private Integer runWithVersion(final Long version){
                        final DBHelper instance = DBHelper.getInstance(appContext);

                        instance.getWriteLock().lock();
                        try {
                            return TransactionManager.callInTransaction(instance.getConnectionSource(), new Callable<Integer>() {
                                @Override
                                public Integer call() throws Exception {
                                    Date nowDate = new Date();

                                    long nextVersion = version + 1;

                                    Dao<LoanOwed, String> loanOwedDao = instance.getLoanOwedDao();

                                    Dao<UserCharge, String> userChargeDao = instance.getUserChargeDao();

                                    // The partner is the first live charge of this user and loan
                                    // whose cwritedate equals the given charge's update time,
                                    // excluding the charge itself, with six clauses joined.
                                    UserCharge thisCharge = userChargeDao.queryBuilder().where().eq("cuserid", userCharge.getUser().getUserId()).eq("cwritedate", userCharge.getUpdateTime()).
                                            eq("ichargetype", 2).eq("cid", loanOwed.getLoanId()).
                                            ne("ichargeid", userCharge.getChargeId()).ne("operatortype", 2).and(6).queryForFirst();

                                    // These two charges get nowDate itself, while the loan below
                                    // gets a time one second later, the reverse of the other
                                    // writes in this class.
                                    userCharge.setOperationType(2);
                                    userCharge.setUpdateTime(nowDate);
                                    userCharge.setVersion(nextVersion);

                                    userChargeDao.update(userCharge);

                                    thisCharge.setOperationType(2);
                                    thisCharge.setUpdateTime(nowDate);
                                    thisCharge.setVersion(nextVersion);

                                    userChargeDao.update(thisCharge);

                                    String billId = userCharge.getBillId();

                                    double money;

                                    if (loanOwed.getType() == 0) {
                                        // For type 0, a bill "9" charge on this fund lowers the
                                        // balance by its amount and any other bill raises it; on
                                        // another fund the signs swap. Other types mirror this, so
                                        // for type 0 a this-fund "9" charge of 50 takes 1050 to
                                        // 1000.
                                        money = userCharge.getFundAccount().getFundId().equals(loanOwed.getThisFund().getFundId()) ?
                                                billId.equals("9") ? loanOwed.getLoanOwedMoney() - userCharge.getMoney() :
                                                        loanOwed.getLoanOwedMoney() + userCharge.getMoney() : billId.equals("9") ?
                                                loanOwed.getLoanOwedMoney() + userCharge.getMoney() : loanOwed.getLoanOwedMoney() - userCharge.getMoney();
                                    } else {
                                        money = userCharge.getFundAccount().getFundId().equals(loanOwed.getThisFund().getFundId()) ?
                                                billId.equals("9") ? loanOwed.getLoanOwedMoney() + userCharge.getMoney() :
                                                        loanOwed.getLoanOwedMoney() - userCharge.getMoney() : billId.equals("9") ?
                                                loanOwed.getLoanOwedMoney() - userCharge.getMoney() : loanOwed.getLoanOwedMoney() + userCharge.getMoney();
                                    }

                                    // The shifted value applies only to the loan, after the
                                    // charges were already stamped with the original time.
                                    nowDate = new Date(nowDate.getTime() + 1000);

                                    loanOwed.setLoanOwedMoney(money);
                                    loanOwed.setOperationType(1);
                                    loanOwed.setWriteDate(nowDate);
                                    loanOwed.setVersion(nextVersion);

                                    // The constant 2 counts the two charge updates without reading
                                    // their return values.
                                    return loanOwedDao.update(loanOwed) + 2;
                                }
                            });
                        } catch (SQLException e) {
                            logger.d("deleteChangeCharge failed",e);
                        } finally {
                            instance.getWriteLock().unlock();
                        }

                        return 0;
                    }

                    @Override
                    public Integer apply(Long aLong) throws Exception {
                        return runWithVersion(aLong);
                    }
                });
    }

    @Override
    public Single<OptionalValue<UserCharge>> getLatestLoanOwedCharge(Context context, final User user, final LoanOwed loanOwed) {
        final Context appContext = context.getApplicationContext();

        return Single.create(new SingleOnSubscribe<OptionalValue<UserCharge>>() {
            @Override
            public void subscribe(SingleEmitter<OptionalValue<UserCharge>> emitter) {
                DBHelper instance = DBHelper.getInstance(appContext);
                try {
                    QueryBuilder<UserCharge, String> qb = instance.getUserChargeDao().queryBuilder();

                    // Picks live bill "7" and "8" charges that sit on the loan's own fund (column
                    // ifunsid); six clauses are joined.
                    qb.where().eq("cuserid", user.getUserId()).eq("ichargetype", 2).eq("cid", loanOwed.getLoanId())
                            .eq("ifunsid", loanOwed.getThisFund().getFundId()).in("ibillid", "7", "8").
                            ne("operatortype", 2).and(6);
                    // Latest cbilldate first, then latest cwritedate, so the head of the list is
                    // the newest such charge.
                    qb.orderBy("cbilldate", false).orderBy("cwritedate", false);

                    List<UserCharge> userCharges = qb.query();

                    // An empty list emits an empty OptionalValue instead of calling get(0).
                    if(userCharges.size() > 0){
                        emitter.onSuccess(OptionalValue.ofNullable(userCharges.get(0)));
                    }else{
                        emitter.onSuccess(OptionalValue.<UserCharge>empty());
                    }
                } catch (SQLException e) {
                    logger.d("getLatestLOCharge failed->", e);
                    emitter.onError(e);
                }
            }
        });
    }

    @Override
    public List<LoanOwed> queryForSync(Context context, User user, long timestamp) throws SQLException {
        // The timestamp argument is used as the version threshold for queryLoansSince.
        return queryLoansSince(context, user, timestamp);
    }

    @Override
    public boolean mergeForSync(Context context, Iterator<LoanOwed> loans, long timestamp, long versionTime) {
        // timestamp becomes currentVersion and versionTime becomes lastSuccessVersion in
        // importLoans.
        return importLoans(context, loans, timestamp, versionTime);
    }

    @Override
    public Single<Integer> addLoanOwed(Context context, LoanOwed loanOwed) {
        return insert(context, loanOwed);
    }

    @Override
    public Single<Integer> deleteLoanOwed(Context context, LoanOwed loanOwed) {
        return deleteLoan(context, loanOwed);
    }

    @Override
    public Single<Integer> endLoanOwed(Context context, User user, LoanOwed loanOwed, double endAmount, Double interest) {
        // A null interest becomes 0, which makes repayWithInterest skip the interest charge.
        return repayWithInterest(context, user, loanOwed, endAmount, interest == null ? 0 : interest);
    }

    @Override
    public Single<List<UserCharge>> getChangeUcList(Context context, User user, LoanOwed loanOwed) {
        // getChangeUcList, getLoanOwedCharges and queryUserCharges all return the same filtered
        // list from loadLoanCharges.
        return loadLoanCharges(context, user, loanOwed);
    }

    @Override
    public Single<List<UserCharge>> getLoanOwedCharges(Context context, User user, LoanOwed loanOwed) {
        return loadLoanCharges(context, user, loanOwed);
    }

    @Override
    public Single<List<UserCharge>> queryUserCharges(Context context, User user, LoanOwed loanOwed) {
        return loadLoanCharges(context, user, loanOwed);
    }

    @Override
    public Single<OptionalValue<LoanOwed>> queryLoanOwed(Context context, String loanId) {
        return getLoanOwedById(context, loanId);
    }

    @Override
    public Single<List<LoanOwed>> getLoanOwedList(Context context, User user, String accountId, int status) {
        // A pass-through to loadLoansByStatus, so status values other than 0 and 1 return loans of
        // both iend values.
        return loadLoansByStatus(context, user, accountId, status);
    }
}
