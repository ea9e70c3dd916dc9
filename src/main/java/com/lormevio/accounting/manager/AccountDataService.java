/*
 * Gives screens one entry point for a user's fund-account data. Most methods pass the call to an
 * injected DAO and wrap optional lookups in Result objects. A few do their own work: the
 * all-accounts query and the product lookup read the database helper directly; mergeCharges moves
 * charges to another account under the database write lock with a fresh version number; and
 * saveFundAccountMoney turns a balance change into one adjusting charge. Methods built on
 * fromCallable or map do no database work until the returned Single is subscribed.
 */
package com.lormevio.accounting.manager;

import android.content.Context;

import com.lormevio.accounting.db.CreditExtra;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.FixedFinanceProduct;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.TransferCycle;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.service.ChargeService;
import com.lormevio.accounting.service.CreditExtraDao;
import com.lormevio.accounting.service.FundAccountDao;
import com.lormevio.accounting.service.TransferCycleDao;
import com.lormevio.accounting.service.UserDataDao;
import com.lormevio.accounting.service.impl.FundSyncHelper;
import com.lormevio.accounting.util.OptionalValue;
import com.lormevio.accounting.utils.Result;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import io.reactivex.Single;
import io.reactivex.functions.Function;

/**
 * 资金账户相关：账户、余额调整、合并流水、信用卡设置、理财产品与周期转账，按用户 id 调用。
 */
public class AccountDataService {

    private final FundAccountDao fundAccountDao;
    private final ChargeService chargeService;
    private final CreditExtraDao creditExtraDao;
    private final TransferCycleDao transferCycleDao;
    /**
     * Used only to read the latest data version, which mergeCharges raises by one for every row it
     * writes.
     */
    private final UserDataDao versionDao;

    public AccountDataService(FundAccountDao fundAccountDao, ChargeService chargeService, CreditExtraDao creditExtraDao,
                              TransferCycleDao transferCycleDao, UserDataDao versionDao) {
        this.fundAccountDao = fundAccountDao;
        this.chargeService = chargeService;
        this.creditExtraDao = creditExtraDao;
        this.transferCycleDao = transferCycleDao;
        this.versionDao = versionDao;
    }

    /**
     * Shared mapper that turns a DAO's OptionalValue into a Result, so every single-item lookup
     * here hands callers the same wrapper.
     */
    private static <T> Function<OptionalValue<T>, Result<T>> toResult() {
        return new Function<OptionalValue<T>, Result<T>>() {
            @Override
            public Result<T> apply(OptionalValue<T> value) {
                return Result.from(value);
            }
        };
    }

    public Single<Result<FundAccount>> getFundAccount(Context context, String userId, String fundId) {
        return fundAccountDao.getFundAccount(context, new User(userId), fundId).map(AccountDataService.<FundAccount>toResult());
    }

    public Single<Result<FundAccount>> getFundAccountById(Context context, String userId, String fundId) {
        return fundAccountDao.getFundAccountById(context, new User(userId), fundId).map(AccountDataService.<FundAccount>toResult());
    }

    public Single<List<FundAccount>> getFundAccounts(Context context, String userId) {
        return fundAccountDao.loadAccounts(context, new User(userId));
    }

    public Single<List<FundAccount>> getUserFundAccounts(Context context, String userId) {
        return fundAccountDao.loadAccounts(context, new User(userId));
    }

    /** 用户全部资金账户，包括借贷与理财账户。 */
    public Single<List<FundAccount>> getUserAllFundAccounts(Context context, final String userId) {
        // Only the application context is captured, so the deferred query does not hold on to the
        // calling activity.
        final Context app = context.getApplicationContext();
        return Single.fromCallable(new Callable<List<FundAccount>>() {
            @Override
            public List<FundAccount> call() throws Exception {
                // "iorder + 0" makes SQLite compare the order column as a number, so 10 sorts
                // after 9 instead of before 2. Rows with operator type 2 and rows with no parent
                // are left out.
                return DBHelper.getInstance(app).getFundAccountDao().queryBuilder()
                        .orderByRaw(" iorder + 0 asc ")
                        .where().eq(FundAccount.C_USER_ID, userId).and().ne(FundAccount.C_OPERATOR_TYPE, 2)
                        .and().isNotNull(FundAccount.C_PARENT)
                        .query();
            }
        });
    }

    /** 把选中的流水移到另一个资金账户，返回改动的行数。 */
    public Single<Integer> mergeCharges(Context context, final String userId, final String targetFundId,
                                        final Collection<String> chargeIds) {
        final Context app = context.getApplicationContext();
        // The version is read first and the update runs inside map, so all charges moved in one
        // call share version + 1. For example, a latest version of 41 writes 42 on each moved
        // charge.
        return versionDao.queryLatestVersion(app, userId).map(new Function<Long, Integer>() {
            @Override
            public Integer apply(Long version) throws Exception {
                DBHelper helper = DBHelper.getInstance(app);
                // The lock is held for the whole loop and released in finally. This keeps one
                // merge's reads and writes from interleaving with other writers using the same
                // lock, and the lock is still released if an update throws.
                helper.getWriteLock().lock();
                try {
                    FundAccount target = helper.getFundAccountDao().queryForId(targetFundId);
                    // A missing target account yields 0 and leaves every charge untouched.
                    if (target == null) {
                        return 0;
                    }
                    long newVersion = version + 1;
                    Date now = new Date();
                    int changed = 0;
                    for (String id : chargeIds) {
                        UserCharge charge = helper.getUserChargeDao().queryForId(id);
                        // Ids with no row, and charges whose operation type is 2, are skipped
                        // without stopping the loop.
                        if (charge == null || charge.getOperationType() == 2) {
                            continue;
                        }
                        charge.setFundAccount(target);
                        charge.setVersion(newVersion);
                        charge.setUpdateTime(now);
                        charge.setOperationType(1);
                        changed += helper.getUserChargeDao().update(charge);
                        // The count adds both the update result and the sync result for each
                        // charge, so it counts changed rows and can exceed the number of ids
                        // passed in.
                        changed += FundSyncHelper.syncCharge(helper, charge);
                    }
                    return changed;
                } finally {
                    helper.getWriteLock().unlock();
                }
            }
        });
    }

    /** 余额调整：changed 为新旧金额之差，记一笔平账流水 (1 增加，2 减少)。 */
    public Single<Integer> saveFundAccountMoney(Context context, FundAccount fundAccount, double changed, Date date) {
        // Differences under half a cent count as no change, so no zero-amount charge is written;
        // for example, 0.004 returns 0 at once.
        if (Math.abs(changed) < 0.005) {
            return Single.just(0);
        }
        User user = fundAccount.getUser();
        // The amount is always positive, and the direction goes in the last argument: a change of
        // -12.5 becomes a charge of 12.5 with "2".
        return chargeService.addFundCharge(context, user, fundAccount, date, null, Math.abs(changed), changed > 0 ? "1" : "2");
    }

    public Single<Result<FixedFinanceProduct>> getFixedFinanceProduct(Context context, final String productId) {
        final Context app = context.getApplicationContext();
        return Single.fromCallable(new Callable<Result<FixedFinanceProduct>>() {
            @Override
            public Result<FixedFinanceProduct> call() throws Exception {
                // An unknown product id gives an empty Result rather than an error.
                return Result.ofNullable(DBHelper.getInstance(app).getFixedFinanceProductDao().queryForId(productId));
            }
        });
    }

    public Single<Result<CreditExtra>> getCreditExtra(Context context, String fundId) {
        return creditExtraDao.getCreditExtraByFundId(context, fundId).map(AccountDataService.<CreditExtra>toResult());
    }

    public Single<Result<TransferCycle>> getTransferCycleById(Context context, String cycleId) {
        return transferCycleDao.getTransferCycleById(context, cycleId).map(AccountDataService.<TransferCycle>toResult());
    }

    public Single<Integer> addTransferCycle(Context context, TransferCycle cycle) {
        return transferCycleDao.addTransferCycle(context, cycle);
    }

    public Single<Integer> updateTransferCycle(Context context, TransferCycle cycle, boolean isFirst) {
        return transferCycleDao.updateTransferCycle(context, cycle, isFirst);
    }

    public Single<Integer> deleteTransferCycle(Context context, TransferCycle cycle) {
        return transferCycleDao.deleteTransferCycle(context, cycle);
    }
}
