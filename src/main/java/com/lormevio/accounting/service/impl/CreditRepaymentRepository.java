/*
 * Stores and queries credit-card repayment records and the user charge rows linked to them, using
 * ORMLite DAOs from DBHelper, and most public methods return RxJava Singles. Each Single-returning
 * writer first asks the UserDataDao for the user's latest version. Inside map it then takes the
 * helper's write lock, runs one transaction and stamps every row it writes with that version plus
 * one. A charge is linked to its repayment by charge type 3 and a type id equal to the repayment
 * id, and the read methods use this link to find schedules, partner charges and sums. Most reads
 * skip rows with operator type 2. saveRepaymentsInRange merges incoming repayments and then flags
 * same-month duplicates, and the methods at the end forward to the others under the interface's
 * other names.
 */
package com.lormevio.accounting.service.impl;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.functions.Function;

import android.content.Context;

import com.lormevio.accounting.db.CreditRepayment;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.service.CreditRepaymentDao;
import com.lormevio.accounting.service.UserDataDao;
import com.lormevio.accounting.util.Logger;
import com.lormevio.accounting.util.OptionalValue;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.Callable;

/**
 * Keeps no data of its own apart from the version source and the logger. Each call gets its DAOs
 * and write lock from DBHelper.getInstance, so one instance can serve any caller.
 */
public class CreditRepaymentRepository implements CreditRepaymentDao
{
    /**
     * Source of the user's latest version. The writers add one to it, so every row written in a
     * single call carries the same next version number.
     */
    private UserDataDao versionService;
    private Logger logger = new Logger();

    public CreditRepaymentRepository(UserDataDao versionService)
    {
        this.versionService = versionService;
    }

    @Override
    public Single<Integer> saveCreditRepayment(Context context, final CreditRepayment repayment)
    {
        // The deferred work below captures only the application context, so the caller's own
        // context, such as an activity, is not held while the Single is pending.
        final Context appContext = context.getApplicationContext();
        // Nothing is written until the version Single emits and map runs on the subscriber's
        // scheduler. If queryLatestVersion fails, map never runs and no row is written.
        return versionService.queryLatestVersion(appContext, repayment.getUser().getUserId())
                .map(new Function<Long, Integer>()
                {
                    @Override
                    public Integer apply(final Long latestVersion)
                    {
                        DBHelper instance = DBHelper.getInstance(appContext);
                        // The lock is taken before the transaction opens and released in finally.
                        // Writers that share this lock cannot interleave their transactions, and
                        // the lock is freed even when the transaction throws.
                        instance.getWriteLock().lock();
                        try
                        {
                            // callInTransaction commits when call returns and rolls back when it
                            // throws. A failure halfway through the loop therefore leaves neither
                            // charges nor the repayment row behind. The Integer it returns becomes
                            // the value the Single emits.
                            return TransactionManager.callInTransaction(
                                    instance.getConnectionSource(),
                                    new Callable<Integer>()
                                    {
                                        @Override
                                        public Integer call() throws Exception
                                        {
                                            // All rows written in this call share one version.
                                            // With a latest version of 41, the repayment and every
                                            // charge below get 42.
                                            long version = latestVersion + 1;
                                            int result = 0;
                                            Dao<CreditRepayment, String> creditRepaymentDao = instance.getCreditRepaymentDao();

                                            repayment.setWriteDate(new Date());
                                            repayment.setVersion(version);

                                            Dao<UserCharge, String> UserChargeDao = instance.getUserChargeDao();

                                            // An instalment count of zero skips the loop, so only
                                            // the repayment row is written, and the division below
                                            // is not done.
                                            int instalmentCount = repayment.getInstalmentCount();
                                            // The 0.00 pattern rounds to two decimals using
                                            // DecimalFormat's default half-even mode. Locale.US
                                            // forces a dot separator so that Double.valueOf can
                                            // parse the text back; a locale that uses a comma
                                            // would make the parse fail with a
                                            // NumberFormatException.
                                            DecimalFormat decimalFormat = new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.US));
                                            // Each instalment is the repayment money split evenly
                                            // and rounded. For example, 1000 over 3 instalments
                                            // gives 333.333..., formatted as 333.33, so the three
                                            // instalments total 999.99.
                                            double instalment = instalmentCount == 0 ? 0 : Double.valueOf(decimalFormat.format(repayment.getRepaymentMoney() / (double) instalmentCount));
                                            // Instalment dates start at the apply date and move
                                            // forward one calendar month per pass. Calendar.add
                                            // clamps the day of month, so an apply date on the
                                            // 31st lands on the last day of a shorter month, and
                                            // later months keep that clamped day.
                                            Calendar repayDate = Calendar.getInstance();
                                            repayDate.setTime(repayment.getApplyDate());
                                            // One timestamp is shared by every charge created in
                                            // the loop and is used as both update time and client
                                            // add date.
                                            Date updateTime = new Date();
                                            for (int i = 0; i < instalmentCount; i++)
                                            {
                                                // Each charge gets a random UUID as its id. The type
                                                // 3 and type id set below are what later queries
                                                // match as ichargetype 3 and cid to find this
                                                // schedule again.
                                                UserCharge item = new UserCharge(UUID.randomUUID().toString());
                                                item.setUser(repayment.getUser());
                                                // Charges are booked to the fund account in the
                                                // repayment's credit extra, so getCreditExtra must
                                                // return non-null whenever the instalment count is
                                                // above zero.
                                                item.setFundAccount(repayment.getCreditExtra().getFundAccount());
                                                item.setBillId("11");
                                                item.setMoney(instalment);
                                                item.setDate(repayDate.getTime());
                                                item.setUpdateTime(updateTime);
                                                item.setClientAddDate(updateTime);
                                                item.setOperationType(0);
                                                item.setVersion(version);
                                                item.setType(3);
                                                item.setTypeId(repayment.getRepaymentId());
                                                UserChargeDao.create(item);
                                                // result counts the rows written. With 3 instalments
                                                // and a nonzero poundage rate it reaches 6 by the
                                                // end of the loop, and 7 once the repayment row is
                                                // added.
                                                result++;
                                                //如果有手续费
                                                if (repayment.getPoundageRate() != 0)
                                                {
                                                    // When the poundage rate is nonzero, each instalment
                                                    // gets a second charge on the same date and account.
                                                    // Its amount is the whole repayment money times the
                                                    // rate, not the instalment times the rate: 1000 at
                                                    // rate 0.006 gives 6.00 on every instalment.
                                                    UserCharge another = new UserCharge(UUID.randomUUID().toString());
                                                    another.setUser(repayment.getUser());
                                                    another.setFundAccount(repayment.getCreditExtra().getFundAccount());
                                                    another.setBillId("12");
                                                    another.setMoney(Double.valueOf(decimalFormat.format(repayment.getRepaymentMoney() * repayment.getPoundageRate())));
                                                    another.setDate(repayDate.getTime());
                                                    another.setUpdateTime(updateTime);
                                                    another.setClientAddDate(updateTime);
                                                    another.setOperationType(0);
                                                    another.setVersion(version);
                                                    another.setType(3);
                                                    another.setTypeId(repayment.getRepaymentId());
                                                    UserChargeDao.create(another);
                                                    result++;
                                                }
                                                // The date advances only after both charges of this
                                                // instalment are created, so each instalment's pair
                                                // shares one date.
                                                repayDate.add(Calendar.MONTH, 1);
                                            }
                                            // The repayment row is created last, with the write
                                            // date and version set above, and create's row count
                                            // is added to the charge tally.
                                            result += creditRepaymentDao.create(repayment);
                                            return result;
                                        }
                                    }
                            );
                        }
                        catch (SQLException e)
                        {
                            logger.d("addOrModifyCreditRepayment failed->", e);
                            // The failure is rethrown unchecked, so the Single signals an error
                            // instead of emitting a count. The finally block still releases the
                            // write lock.
                            throw new RuntimeException(e);
                        }
                        finally
                        {
                            instance.getWriteLock().unlock();
                        }
                    }
                });
    }

    @Override
    public Single<OptionalValue<CreditRepayment>> getCreditRepaymentByChargeId(final Context context, final String chargeId)
    {
        final Context appContext;
        appContext = context.getApplicationContext();
        // Single.create defers both lookups until subscription, so they run on the subscriber's
        // thread; no lock is taken for these reads.
        return Single.create(new SingleOnSubscribe<OptionalValue<CreditRepayment>>()
        {
            @Override
            public void subscribe(SingleEmitter<OptionalValue<CreditRepayment>> emitter)
            {
                try
                {
                    // This makes two lookups: the charge by id, then the repayment whose id equals
                    // that charge's type id. A missing repayment becomes an empty OptionalValue,
                    // and a repayment of any operator type is returned.
                    DBHelper dbHelper = DBHelper.getInstance(appContext);
                    UserCharge userCharge = dbHelper.getUserChargeDao().queryForId(chargeId);
                    CreditRepayment result = dbHelper.getCreditRepaymentDao().queryForId(userCharge.getTypeId());
                    emitter.onSuccess(OptionalValue.ofNullable(result));
                }
                catch (SQLException e)
                {
                    logger.d("getCreditRepaymentByChargeId failed->", e);
                    emitter.onError(e);
                }
            }
        });
    }

    @Override
    public Single<Integer> saveRepaymentTransfer(Context context,
                                                 final CreditRepayment repayment,
                                                 FundAccount outAccount,
                                                 FundAccount inAccount,
                                                 double money,
                                                 String memo,
                                                 Date date)
    {
        final Context appContext = context.getApplicationContext();
        final User user = repayment.getUser();
        final FundAccount outCharge = outAccount;
        final FundAccount inCharge = inAccount;

        // Writes a transfer pair of two charges linked to the repayment, plus the repayment row
        // itself, all under one new version. No instalment schedule is generated here.
        return versionService.queryLatestVersion(appContext, user.getUserId())
                .map(new Function<Long, Integer>()
                {
                    @Override
                    public Integer apply(final Long latestVersion)
                    {
                        DBHelper instance = DBHelper.getInstance(appContext);
                        instance.getWriteLock().lock();
                        try
                        {
                            return TransactionManager.callInTransaction(
                                    instance.getConnectionSource(),
                                    new Callable<Integer>()
                                    {
                                        @Override
                                        public Integer call() throws Exception
                                        {
                                            // Both charge ids share one random prefix and end in
                                            // _4 and _3, matching the bill ids set below, so the
                                            // two ids differ only in their suffix.
                                            String uid = UUID.randomUUID().toString();
                                            UserCharge chargeFrom = new UserCharge(uid + "_" + 4);
                                            UserCharge chageTo = new UserCharge(uid + "_" + 3);
                                            long version = latestVersion + 1;
                                            Date updateTime = new Date();

                                            chargeFrom.setUser(user);
                                            chargeFrom.setFundAccount(outCharge);
                                            chargeFrom.setBillId("4");
                                            // Both sides carry the same amount, memo and date.
                                            // money is stored exactly as passed, without the
                                            // two-decimal rounding applied to instalments.
                                            chargeFrom.setMoney(money);
                                            chargeFrom.setMemo(memo);
                                            chargeFrom.setDate(date);
                                            chargeFrom.setUpdateTime(updateTime);
                                            chargeFrom.setClientAddDate(updateTime);
                                            chargeFrom.setOperationType(0);
                                            chargeFrom.setVersion(version);
                                            chargeFrom.setType(3);
                                            chargeFrom.setTypeId(repayment.getRepaymentId());


                                            chageTo.setUser(user);
                                            chageTo.setFundAccount(inCharge);
                                            chageTo.setBillId("3");
                                            chageTo.setMoney(money);
                                            chageTo.setMemo(memo);
                                            chageTo.setDate(date);
                                            chageTo.setUpdateTime(updateTime);
                                            chageTo.setClientAddDate(updateTime);
                                            chageTo.setOperationType(0);
                                            chageTo.setVersion(version);
                                            chageTo.setType(3);
                                            chageTo.setTypeId(repayment.getRepaymentId());

                                            Dao<UserCharge, String> UserChargeDao = DBHelper.getInstance(appContext).getUserChargeDao();
                                            Dao<CreditRepayment, String> creditRepaymentDao = DBHelper.getInstance(appContext).getCreditRepaymentDao();

                                            repayment.setWriteDate(updateTime);
                                            repayment.setVersion(version);

                                            // The result is the sum of three creates. A repayment
                                            // id that already exists makes the create throw, and
                                            // the whole transaction then rolls back.
                                            return UserChargeDao.create(chargeFrom)
                                                    + UserChargeDao.create(chageTo)
                                                    + creditRepaymentDao.create(repayment);
                                        }
                                    }
                            );
                        }
                        catch (SQLException e)
                        {
                            logger.d("generateCreditRepayCharge failed", e);
                            // Unlike saveCreditRepayment, a database failure here is logged and
                            // the Single succeeds with 0, so callers tell failure apart only by
                            // the count.
                            return 0;
                        }
                        finally
                        {
                            instance.getWriteLock().unlock();
                        }
                    }
                });
    }

    @Override
    public Single<Integer> modifyOrDeleteCreditRepayCharge(Context context,
                                                final CreditRepayment repayment,
                                                UserCharge fromCharge,
                                                UserCharge toCharge,
                                                final boolean confirmed)
    {
        final Context appContext = context.getApplicationContext();
        final UserCharge outChage = fromCharge;
        final UserCharge inCharge = toCharge;
        return versionService.queryLatestVersion(appContext, repayment.getUser().getUserId())
                .map(new Function<Long, Integer>()
                {
                    @Override
                    public Integer apply(final Long latestVersion)
                    {
                        DBHelper instance = DBHelper.getInstance(appContext);
                        instance.getWriteLock().lock();
                        try
                        {
                            return TransactionManager.callInTransaction(instance.getConnectionSource(), new Callable<Integer>()
                            {
                                @Override
                                public Integer call() throws Exception
                                {
                                    int result = 0;
                                    Dao<UserCharge, String> UserChargeDao = DBHelper.getInstance(appContext).getUserChargeDao();
                                    Dao<CreditRepayment, String> creditRepaymentDao = DBHelper.getInstance(appContext).getCreditRepaymentDao();

                                    long version = latestVersion + 1;
                                    Date updateTime = new Date();

                                    // confirmed sets operator type 1 on the repayment and on both
                                    // charges; otherwise all three get 2. The three always end
                                    // with the same type.
                                    if (confirmed)
                                    {
                                        repayment.setOperatorType(1);
                                        outChage.setOperationType(1);
                                        inCharge.setOperationType(1);
                                    }
                                    else
                                    {
                                        repayment.setOperatorType(2);
                                        outChage.setOperationType(2);
                                        inCharge.setOperationType(2);
                                    }

                                    repayment.setWriteDate(updateTime);
                                    repayment.setVersion(version);

                                    outChage.setUpdateTime(updateTime);
                                    outChage.setVersion(version);

                                    inCharge.setUpdateTime(updateTime);
                                    inCharge.setVersion(version);


                                    // Dao.update writes every column of each passed object by its
                                    // id, so any other field the caller changed on these objects
                                    // is saved too. Each update returns the rows changed, normally
                                    // 1, for a total of 3.
                                    result += UserChargeDao.update(outChage);
                                    result += UserChargeDao.update(inCharge);
                                    result += creditRepaymentDao.update(repayment);

                                    return result;
                                }
                            });

                        }
                        catch (SQLException e)
                        {
                            logger.d("modifyCreditRepayCharge failed", e);
                            // As in saveRepaymentTransfer, a failure is logged and yields 0
                            // instead of an error.
                            return 0;
                        }
                        finally
                        {
                            instance.getWriteLock().unlock();
                        }
                    }
                });
    }

    @Override
    public Single<Integer> modifyOrDeleteCreditRepayment(Context context,
                                                 final CreditRepayment repayment,
                                                 final boolean flag)
    {
        final Context appContext = context.getApplicationContext();
        final User user = repayment.getUser();

        return versionService.queryLatestVersion(appContext, user.getUserId())
                .map(new Function<Long, Integer>()
                {
                    @Override
                    public Integer apply(final Long latestVersion)
                    {
                        final DBHelper instance = DBHelper.getInstance(appContext);
                        instance.getWriteLock().lock();
                        try
                        {
                            return TransactionManager.callInTransaction(instance.getConnectionSource(),
                                    new Callable<Integer>()
                                    {
                                        @Override
                                        public Integer call() throws Exception
                                        {
                                            int result = 0;

                                            Dao<UserCharge, String> UserChargeDao = instance.getUserChargeDao();
                                            // Collects every charge linked to this repayment (type
                                            // 3 with cid equal to the repayment id) whatever its
                                            // operator type, including any transfer pair written
                                            // by saveRepaymentTransfer.
                                            List<UserCharge> charges = UserChargeDao.queryBuilder()
                                                    .where()
                                                    .eq("ichargetype", 3)
                                                    .and()
                                                    .eq("cid", repayment.getRepaymentId())
                                                    .query();
                                            long latestVer = latestVersion + 1;
                                            // Every linked charge is set to operation type 2 under
                                            // the new version, so the old schedule drops out of
                                            // the reads that skip type 2. No charge row is removed
                                            // here.
                                            for (UserCharge charge : charges)
                                            {
                                                charge.setOperationType(2);
                                                charge.setVersion(latestVer);
                                                UserChargeDao.update(charge);
                                                result++;
                                            }

                                            Dao<CreditRepayment, String> creditRepaymentDao = instance.getCreditRepaymentDao();

                                            repayment.setWriteDate(new Date());
                                            repayment.setVersion(latestVer);
                                            // When flag is true, operator type 1 is set and the
                                            // schedule is rebuilt. When it is false, type 2 is set
                                            // and only the retired charges remain.
                                            repayment.setOperatorType(flag ? 1 : 2);

                                            if (flag)
                                            {
                                                // The rebuilt schedule repeats saveCreditRepayment's
                                                // arithmetic: the same split and rounding, monthly
                                                // dates from the apply date and the optional
                                                // poundage charge, but with fresh charge ids and the
                                                // new version.
                                                int instalmentCount = repayment.getInstalmentCount();
                                                Calendar repayDate = Calendar.getInstance();
                                                repayDate.setTime(repayment.getApplyDate());
                                                DecimalFormat decimalFormat = new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.US));
                                                double instalment = instalmentCount == 0 ? 0 : Double.valueOf(decimalFormat.format(repayment.getRepaymentMoney() / (double) instalmentCount));
                                                Date updateTime = new Date();
                                                for (int i = 0; i < instalmentCount; i++)
                                                {
                                                    UserCharge item = new UserCharge(UUID.randomUUID().toString());
                                                    item.setUser(repayment.getUser());
                                                    item.setFundAccount(repayment.getCreditExtra().getFundAccount());
                                                    item.setBillId("11");
                                                    item.setMoney(instalment);
                                                    item.setDate(repayDate.getTime());
                                                    item.setUpdateTime(updateTime);
                                                    item.setClientAddDate(updateTime);
                                                    item.setOperationType(0);
                                                    item.setVersion(latestVer);
                                                    item.setType(3);
                                                    item.setTypeId(repayment.getRepaymentId());

                                                    UserChargeDao.create(item);
                                                    result++;
                                                    //如果有手续费
                                                    if (repayment.getPoundageRate() != 0)
                                                    {
                                                        UserCharge another = new UserCharge(UUID.randomUUID().toString());
                                                        another.setUser(repayment.getUser());
                                                        another.setFundAccount(repayment.getCreditExtra().getFundAccount());
                                                        another.setBillId("12");
                                                        another.setMoney(Double.valueOf(decimalFormat.format(repayment.getRepaymentMoney() * repayment.getPoundageRate())));
                                                        another.setDate(repayDate.getTime());
                                                        another.setUpdateTime(updateTime);
                                                        another.setClientAddDate(updateTime);
                                                        another.setOperationType(0);
                                                        another.setVersion(latestVer);
                                                        another.setType(3);
                                                        another.setTypeId(repayment.getRepaymentId());

                                                        UserChargeDao.create(another);
                                                        result++;
                                                    }
                                                    repayDate.add(Calendar.MONTH, 1);
                                                }
                                            }
                                            // The repayment is updated rather than created, so its
                                            // row must already exist for the update to count.
                                            // result is the retired charges plus the new charges
                                            // plus this update's count.
                                            result += creditRepaymentDao.update(repayment);
                                            return result;
                                        }
                                    }
                            );
                        }
                        catch (SQLException e)
                        {
                            logger.d("modifyCreditRepayment failed->", e);
                            // The failure is rethrown unchecked as in saveCreditRepayment, so the
                            // Single errors and the transaction has already rolled back.
                            throw new RuntimeException(e);
                        }
                        finally
                        {
                            instance.getWriteLock().unlock();
                        }
                    }
                });
    }

    @Override
    public Single<List<CreditRepayment>> getRepayments(Context context,
                                                               final User user,
                                                               final String cardId)
    {
        final Context appContext = context.getApplicationContext();

        return Single.create(new SingleOnSubscribe<List<CreditRepayment>>()
        {
            @Override
            public void subscribe(SingleEmitter<List<CreditRepayment>> emitter)
            {
                try
                {
                    QueryBuilder<CreditRepayment, String> queryBuilder = DBHelper.getInstance(appContext)
                            .getCreditRepaymentDao()
                            .queryBuilder();

                    // and(4) joins the four preceding clauses with AND: this user, this card, an
                    // instalment count above zero and operator type not 2. The results are ordered
                    // by repayment month, newest first.
                    Where<CreditRepayment, String> where = queryBuilder.where();
                    where.eq("cuserid", user.getUserId())
                            .eq("ccardid", cardId)
                            .gt("iinstalmentcount", 0)
                            .ne("operatortype", 2)
                            .and(4);
                    queryBuilder.orderBy("crepaymentmonth", false);

                    emitter.onSuccess(queryBuilder.query());
                }
                catch (SQLException e)
                {
                    logger.d("getCreditRepaymentDataInAccount failed->", e);
                    emitter.onError(e);
                }
            }
        });
    }

    @Override
    public Single<Double> sumRepayments(Context context,
                                        final User user,
                                        final String cardId)
    {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<Double>()
        {
            @Override
            public void subscribe(SingleEmitter<Double> emitter)
            {
                try
                {
                    // Adds up imoney over the live instalment charges (charge type 3, bill id 11)
                    // booked to the card's fund account through ifunsid. Poundage charges (bill id
                    // 12) and transfer charges (bill ids 4 and 3) are left out. DataType.DOUBLE
                    // makes the single column come back as a Double.
                    GenericRawResults<Object[]> rawResults = DBHelper.getInstance(appContext)
                            .getUserChargeDao()
                            .queryRaw("select sum(uc.imoney) from bk_user_charge uc where cuserid = ? and uc.ifunsid = ? and uc.ichargetype = 3 and uc.ibillid = 11 and uc.operatortype != 2",
                                    new DataType[]{DataType.DOUBLE}, user.getUserId(), cardId);

                    // SUM over no rows gives one row holding NULL: no matching charges is 0.
                    Object[] objResults = rawResults.getResults().get(0);

                    emitter.onSuccess(objResults[0] == null ? 0d : ((Double) objResults[0]).doubleValue());
                }
                catch (SQLException e)
                {
                    logger.d("getCreditRepayChargeInAccount failed->", e);
                    emitter.onError(e);
                }
            }
        });
    }

    @Override
    public Single<OptionalValue<UserCharge>> getRelatedCharge(Context context,
                                                                   final String chargeId,
                                                                   final String repaymentId)
    {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<OptionalValue<UserCharge>>()
        {
            @Override
            public void subscribe(SingleEmitter<OptionalValue<UserCharge>> emitter)
            {
                try
                {
                    QueryBuilder<UserCharge, String> queryBuilder = DBHelper.getInstance(appContext)
                            .getUserChargeDao()
                            .queryBuilder();
                    Where<UserCharge, String> where = queryBuilder.where();
                    // Returns the first live type 3 charge under the same repayment id other than
                    // chargeId itself, such as the other side of a transfer pair. and(4) ANDs the
                    // four clauses. No ordering is set, so when several charges match, the
                    // database decides which comes first.
                    UserCharge userCharge = where.eq("ichargetype", 3)
                            .eq("cid", repaymentId)
                            .ne("ichargeid", chargeId)
                            .ne("operatortype", 2)
                            .and(4)
                            .queryForFirst();
                    emitter.onSuccess(OptionalValue.ofNullable(userCharge));
                }
                catch (SQLException e)
                {
                    logger.d("getCreditRefundChargeByChargeId failed->", e);
                    emitter.onError(e);
                }
            }
        });
    }

    @Override
    public Single<Boolean> hasRepayment(Context context, final String cardId)
    {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<Boolean>()
        {
            @Override
            public void subscribe(SingleEmitter<Boolean> emitter)
            {
                try
                {
                    // Filters by card and operator type only. The loop then looks for an
                    // instalment count above zero, so a card whose live repayments all have count
                    // 0 yields false, and an empty list also yields false.
                    List<CreditRepayment> repayments = DBHelper.getInstance(appContext)
                            .getCreditRepaymentDao()
                            .queryBuilder()
                            .where()
                            .eq("ccardid", cardId)
                            .and()
                            .ne("operatortype", 2)
                            .query();
                    boolean result = false;
                    if (repayments.size() > 0)
                    {
                        for (CreditRepayment creditRepayment : repayments)
                        {
                            if (creditRepayment.getInstalmentCount() > 0)
                            {
                                result = true;
                                break;
                            }
                        }
                    }

                    emitter.onSuccess(result);
                }
                catch (SQLException e)
                {
                    emitter.onError(e);
                }
            }
        });
    }

    @Override
    public Single<OptionalValue<CreditRepayment>> getRepaymentByMonth(Context context,
                                                                        final User user,
                                                                        final String creditCardId,
                                                                        final java.util.Date date)
    {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<OptionalValue<CreditRepayment>>()
        {
            @Override
            public void subscribe(SingleEmitter<OptionalValue<CreditRepayment>> emitter)
            {
                try
                {
                    // Formatting to yyyy-MM and parsing back drops the day and the time. Any
                    // moment in a month becomes midnight on that month's first day in the default
                    // time zone, and it must equal the stored crepaymentmonth exactly for eq to
                    // match.
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM", Locale.CHINA);
                    Date repayMonth;
                    String monthStr = simpleDateFormat.format(date);//去掉日
                    QueryBuilder<CreditRepayment, String> queryBuilder = DBHelper.getInstance(appContext)
                            .getCreditRepaymentDao().queryBuilder();
                    Where<CreditRepayment, String> where = queryBuilder.where();

                    repayMonth = simpleDateFormat.parse(monthStr);

                    // and(5) ANDs user, card, an instalment count above zero, the month and
                    // operator type not 2. A ParseException is caught by the general catch and
                    // passed to onError.
                    CreditRepayment repayment = where.eq("cuserid", user.getUserId())
                            .eq("ccardid", creditCardId)
                            .gt("iinstalmentcount", 0)
                            .eq("crepaymentmonth", repayMonth)
                            .ne("operatortype", 2)
                            .and(5)
                            .queryForFirst();
                    emitter.onSuccess(OptionalValue.ofNullable(repayment));
                }
                catch (Exception e)
                {
                    logger.d("getCreditRepayByRepayMonth failed->", e);
                    emitter.onError(e);
                }
            }
        });
    }

    @Override
    public List<CreditRepayment> queryRepaymentsSince(Context context, User user, long ver)
            throws SQLException
    {
        QueryBuilder<CreditRepayment, String> queryBuilder = DBHelper
                .getInstance(context)
                .getCreditRepaymentDao()
                .queryBuilder();

        // Selects the user's rows whose iversion is above ver, whatever their operator type.
        // forceIgnoreForeignAutoRefresh keeps ORMLite from auto-refreshing foreign fields, so
        // related objects come back holding only their ids.
        Where<CreditRepayment, String> where = queryBuilder.where();
        where.eq("cuserid", user).and().gt("iversion", ver);

        return queryBuilder.forceIgnoreForeignAutoRefresh().query();
    }

    @Override
    public boolean saveRepaymentsInRange(Context context,
                                         final Iterator<CreditRepayment> repayments,
                                         final long begin,
                                         final long end)
    {
        final Context appContext = context.getApplicationContext();
        final DBHelper helper = DBHelper.getInstance(appContext);
        // Runs synchronously on the caller's thread and holds the write lock for the whole merge
        // and the duplicate check.
        helper.getWriteLock().lock();
        try
        {
            return TransactionManager.callInTransaction(helper.getConnectionSource(), new Callable<Boolean>()
            {
                @Override
                public Boolean call() throws Exception
                {
                    Dao<CreditRepayment, String> dao = helper.getCreditRepaymentDao();

                    UpdateBuilder<CreditRepayment, String> builder = dao.updateBuilder();
                    // First, every local row with a version above begin is moved to end + 1. With
                    // begin 10 and end 20, local rows at versions 11 through 25 all become 21.
                    // This runs before the merge because running it afterwards would also rewrite
                    // the incoming rows.
                    builder.updateColumnValue("iversion", end + 1);
                    builder.where().gt("iversion", begin);
                    builder.update();
                    while (repayments.hasNext())
                    {
                        CreditRepayment repayment = repayments.next();
                        repayment.restoreForeignId();

                        CreditRepayment previous = dao.queryForId(repayment.getRepaymentId());

                        // An unknown id is created. An existing row is replaced only when the
                        // incoming write date is strictly later, so on equal dates the local row
                        // is kept. Both write dates must be non-null.
                        if (previous == null)
                        {
                            dao.create(repayment);
                        }
                        else if (previous.getWriteDate().getTime() < repayment.getWriteDate().getTime())
                        {
                            dao.update(repayment);
                        }
                    }
                    // The duplicate cleanup runs inside the same transaction and lock. It catches
                    // its own SQLException, so a failure there does not roll back the merge.
                    invalidateDuplicateRepayments(appContext, end);
                    return true;
                }
            });
        }
        catch (SQLException e)
        {
            this.logger.d("mergeCreditRepayment failed", e);
            // On failure the transaction has rolled back, but the iterator may already be partly
            // consumed.
            return false;
        }
        finally
        {
            helper.getWriteLock().unlock();
        }
    }

    //解决还款信息重复的
    private void invalidateDuplicateRepayments(Context context, long startVer)
    {
        try
        {
            Dao<CreditRepayment, String> dao = DBHelper.getInstance(context).getCreditRepaymentDao();

            QueryBuilder<CreditRepayment, String> queryBuilder = dao.queryBuilder();
            // The query relies on the foreign credit extra of each row being loaded, since the
            // comparison below reads its credit id.
            queryBuilder.orderBy("crepaymentmonth", true);
            // Only live instalment rows (count > 0) of a card take part; plain repayments
            // (count 0) may repeat within a month.
            queryBuilder.where().gt("iinstalmentcount", 0).and().ne("operatortype", 2)
                    .and().isNotNull(CreditRepayment.C_CARD_ID);

            // Every row is compared against every row in the list, so the work grows with the
            // square of the number of live instalment rows.
            List<CreditRepayment> repaymentList = queryBuilder.query();
            List<CreditRepayment> duplicates = new ArrayList<>();
            // Rows come back ordered by repayment month ascending. The intended pairing is any two
            // rows of the same card that share a month, where the one with the older write date
            // gets flagged.
            for (int i = 0; i < repaymentList.size(); i++)
            {
                CreditRepayment repayment = repaymentList.get(i);
                // Every other row is compared with this one; the id-inequality test skips the
                // row itself.
                for (int j = 0; j < repaymentList.size(); j++)
                {
                    CreditRepayment tmp = repaymentList.get(j);
                    // A row is marked when another row with a different id has the same credit id
                    // and repayment month and a later write date. The newest row of each group is
                    // therefore never marked, and rows with equal write dates mark neither one.
                    if (!repayment.getRepaymentId().equals(tmp.getRepaymentId())
                            && repayment.getCreditExtra().getCreditId().equals(tmp.getCreditExtra().getCreditId())
                            && repayment.getRepaymentMonth().equals(tmp.getRepaymentMonth())
                            && repayment.getWriteDate().before(tmp.getWriteDate()))
                    {
                        duplicates.add(repayment);
                    }
                }
            }

            if (duplicates.size() > 0)
            {
                for (CreditRepayment duplicate : duplicates)
                {
                    // Each flagged row gets operator type 2, a fresh write date and version
                    // startVer + 1. Since the caller passes end, this equals the end + 1 used for
                    // the bump in saveRepaymentsInRange.
                    duplicate.setOperatorType(2);
                    duplicate.setWriteDate(new Date());
                    duplicate.setVersion(startVer + 1);
                    dao.update(duplicate);
                }
            }
        }
        catch (SQLException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Deletes every repayment row for the user. It returns the number of rows deleted, or -1
     * when an SQLException occurs.
     */
    @Override
    public int deleteForUser(Context context, User user)
    {
        int result = -1;
        try
        {
            DeleteBuilder<CreditRepayment, String> deleteBuilder = DBHelper.getInstance(context)
                    .getCreditRepaymentDao()
                    .deleteBuilder();
            // Removes the rows by user id regardless of operator type. Unlike the other writers,
            // which only change flags, it reads and writes no version and takes no write lock.
            deleteBuilder.where().eq("cuserid", user.getUserId());

            result = deleteBuilder.delete();
        }
        catch (SQLException e)
        {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    public Single<List<UserCharge>> getRepayCharges(Context context,
                                                     final User user,
                                                     final String chargeId)
    {
        final Context appContext = context.getApplicationContext();

        return Single.create(new SingleOnSubscribe<List<UserCharge>>()
        {
            @Override
            public void subscribe(SingleEmitter<List<UserCharge>> emitter)
            {
                try
                {
                    Dao<UserCharge, String> dao = DBHelper.getInstance(appContext).getUserChargeDao();
                    // chargeId names the known charge. Its type id is then used as the repayment
                    // id when looking for another live charge of the same user.
                    UserCharge transferIn = dao.queryForId(chargeId);
                    UserCharge transferOut = null;
                    if (transferIn != null)
                    {
                        QueryBuilder<UserCharge, String> queryBuilder = dao.queryBuilder();
                        Where<UserCharge, String> where = queryBuilder.where();
                        // and(5) ANDs user, type 3, the shared cid, a different charge id and
                        // operator type not 2.
                        transferOut = where.eq("cuserid", user.getUserId())
                                .eq("ichargetype", 3)
                                .eq("cid", transferIn.getTypeId())
                                .ne("ichargeid", transferIn.getChargeId())
                                .ne("operatortype", 2)
                                .and(5)
                                .queryForFirst();
                    }
                    List<UserCharge> charges = new ArrayList<>(2);
                    if (transferIn == null || transferOut == null)
                    {
                        emitter.onSuccess(null);
                    }
                    else
                    {
                        // The list order is fixed: the charge looked up by id comes first and its
                        // partner second.
                        charges.add(transferIn);
                        charges.add(transferOut);
                        emitter.onSuccess(charges);
                    }
                }
                catch (Exception e)
                {
                    logger.d("getCreditRepayTransferCharge failed->", e);
                    emitter.onError(e);
                }
            }
        });
    }

    @Override
    public Single<Double> sumRepaymentInterest(Context context,
                                               final User user,
                                               final String cardId)
    {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<Double>()
        {
            @Override
            public void subscribe(SingleEmitter<Double> emitter)
            {
                try
                {
                    // Same sum as sumRepayments, but limited to charges whose cbilldate is before
                    // SQLite's date('now', 'localtime', '+1 day'), which is tomorrow's local date.
                    // Instalments dated after today are therefore left out of this total.
                    GenericRawResults<Object[]> rawResults = DBHelper.getInstance(appContext)
                            .getUserChargeDao()
                            .queryRaw(
                                    "select sum(uc.imoney) from bk_user_charge uc " +
                                            "where cuserid = ? and uc.ifunsid = ? " +
                                            "and uc.ichargetype = 3 and uc.ibillid = 11 " +
                                            "and uc.cbilldate < date('now', 'localtime', '+1 day') " +
                                            "and uc.operatortype != 2",
                                    new DataType[]{DataType.DOUBLE}, user.getUserId(), cardId);

                    Object[] objResults = rawResults.getResults().get(0);

                    emitter.onSuccess(objResults[0] == null ? 0d : ((Double) objResults[0]).doubleValue());
                }
                catch (SQLException e)
                {
                    logger.d("getCreditRepayChargeInAccount failed->", e);
                    emitter.onError(e);
                }
            }
        });
    }

    /**
     * Sync entry point with the same query and the same lack of an operator-type filter as
     * queryRepaymentsSince.
     */
    @Override
    public List<CreditRepayment> queryForSync(Context context, User user, long ver) throws SQLException {
        return queryRepaymentsSince(context, user, ver);
    }

    /**
     * Sync entry point with the same version bump, merge rule, duplicate check and
     * false-on-failure result as saveRepaymentsInRange.
     */
    @Override
    public boolean mergeForSync(Context context, Iterator<CreditRepayment> repayments, long begin, long end) {
        return saveRepaymentsInRange(context, repayments, begin, end);
    }

    /**
     * The expense deduction is exactly the instalment sum from sumRepayments, with no date limit.
     */
    @Override
    public Single<Double> getExpenseDeduction(Context context, User user, String cardId) {
        return sumRepayments(context, user, cardId);
    }

    /**
     * Same transfer-pair write and 0-on-failure rule as saveRepaymentTransfer.
     */
    @Override
    public Single<Integer> generateCreditRepayCharge(Context context, CreditRepayment repayment, FundAccount outAccount, FundAccount inAccount, double money, String memo, Date date) {
        return saveRepaymentTransfer(context, repayment, outAccount, inAccount, money, memo, date);
    }

    /**
     * Takes a charge id, not a repayment id, and resolves it through the charge's type id.
     */
    @Override
    public Single<OptionalValue<CreditRepayment>> getRepaymentById(Context context, String chargeId) {
        return getCreditRepaymentByChargeId(context, chargeId);
    }

    /**
     * Same month lookup as getRepaymentByMonth, so only the year and month of date matter.
     */
    @Override
    public Single<OptionalValue<CreditRepayment>> getMonthCreditRepayment(Context context, User user, String creditCardId, Date date) {
        return getRepaymentByMonth(context, user, creditCardId, date);
    }

    /**
     * Same write as saveCreditRepayment, so the instalment schedule and poundage charges are
     * generated here as well.
     */
    @Override
    public Single<Integer> addCreditRepayment(Context context, CreditRepayment repayment) {
        return saveCreditRepayment(context, repayment);
    }

    /**
     * Same lookup as getRepaymentById; both resolve a charge id through
     * getCreditRepaymentByChargeId.
     */
    @Override
    public Single<OptionalValue<CreditRepayment>> getCreditRepayment(Context context, String chargeId) {
        return getCreditRepaymentByChargeId(context, chargeId);
    }
}
