/*
 * Reads and writes fund account rows through ORMLite DAOs taken from the DBHelper singleton, and
 * exposes most operations as RxJava Singles that touch the database only when subscribed. Each
 * write first asks the UserDataDao for the user's latest version, then, under the helper's write
 * lock and mostly inside a transaction, stamps every changed row with that version plus one and a
 * fresh time so version-based sync queries find them. Linked loans, finance products, reminders,
 * recurring configs, transfer cycles and charges are marked with operation type 2 instead of being
 * removed; only deleteForUser issues a SQL DELETE. mergeFundAccount moves an account's charges to
 * another account and may then delete the old one by blocking on a delete Single inside its own
 * transaction. queryAccountsSince and importAccounts serve sync by reading rows above a version
 * and merging incoming rows by update time.
 */
package com.lormevio.accounting.service.impl;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.functions.Function;

import android.content.Context;
import android.text.TextUtils;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.AutoConfig;
import com.lormevio.accounting.db.CreditExtra;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.FixedFinanceProduct;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.LoanOwed;
import com.lormevio.accounting.db.Remind;
import com.lormevio.accounting.db.TransferCycle;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.service.DaoManager2;
import com.lormevio.accounting.service.FundAccountDao;
import com.lormevio.accounting.service.UserDataDao;
import com.lormevio.accounting.util.Logger;
import com.lormevio.accounting.util.OptionalValue;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.field.SqlType;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Callable;

/**
 * Implements FundAccountDao. Instances hold no database state of their own; every method fetches
 * DBHelper.getInstance for the context it is given, so the only shared state is that helper, its
 * write lock and the two fields below.
 */
public class FundAccountRepository implements FundAccountDao {

    /**
     * Source of the per-user version number. Every write Single starts from queryLatestVersion and
     * stores that value plus one on the rows it changes, so the version lookup always completes
     * before any write begins.
     */
    private UserDataDao versionService;
    /**
     * Debug logger for failed queries; several methods log a SQLException here and then either
     * emit an error, emit 0 or return false, depending on the method.
     */
    private Logger logger;

    /**
     * The logger is created here rather than injected, so all instances write to their own
     * default-tagged logger.
     */
    public FundAccountRepository(UserDataDao versionService) {
        this.logger = new Logger();
        this.versionService = versionService;
    }

    /**
     * Returns top-level accounts (rows whose cparent is null), optionally narrowed by itype,
     * sorted in memory by their order value rather than by SQL.
     */
    @Override
    public Single<List<FundAccount>> getParentFundAccounts(Context context, final String type) {
        // The Single runs later on subscription, so only the application context is captured for
        // the deferred query instead of the context passed in.
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<List<FundAccount>>() {
            @Override
            public void subscribe(SingleEmitter<List<FundAccount>> e) {
                // The helper is looked up inside subscribe, so each subscription queries the
                // database afresh; the returned Single can be re-subscribed to get current rows.
                DBHelper dbHelper = DBHelper.getInstance(appContext);
                try {
                    QueryBuilder<FundAccount, String> queryBuilder = dbHelper.getFundAccountDao().queryBuilder();
                    // Only "0" and "1" filter by itype. Any other value returns all top-level
                    // accounts (no parent). A null type throws.
                    if (type.equals("0") || type.equals("1")) {
                        queryBuilder.where().isNull("cparent").and()
                                .eq("itype", type);
                    } else {
                        queryBuilder.where().isNull("cparent");
                    }
                    List<FundAccount> datas = queryBuilder.query();
                    // Sorting is skipped for a null or empty result, and the list is then emitted
                    // as returned by the query, so subscribers may receive an empty list but never
                    // a sort error.
                    if (datas != null && datas.size() > 0) {
                        Collections.sort(datas, new Comparator() {
                            @Override
                            public int compare(Object o1, Object o2) {
                                return compareOrder((FundAccount) o1, (FundAccount) o2);
                            }

                            public int compareOrder(FundAccount fundAccount, FundAccount otherFundAccount) {
                                // Ascending by order through subtraction: orders 3 and 1 give 3 -
                                // 1 = 2, a positive value, so the account with order 1 is placed
                                // first; equal orders give 0 and keep their query order because
                                // Collections.sort is stable.
                                return fundAccount.getOrder() - otherFundAccount.getOrder();
                            }

                        });
                    }
                    e.onSuccess(datas);
                } catch (SQLException e1) {
                    // On a query failure the exception is logged and passed to onError, so
                    // subscribers see the SQLException rather than an empty list.
                    logger.d("getParentFundAccounts failed", e1);
                    e.onError(e1);
                }
            }
        });
    }

    /**
     * Returns the children of parentId that have no cuserid, sorted ascending by iorder in SQL;
     * these are rows not bound to any user.
     */
    @Override
    public Single<List<FundAccount>> loadAccountsByParent(Context context, final String parentId) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<List<FundAccount>>() {
            @Override
            public void subscribe(SingleEmitter<List<FundAccount>> e) {
                DBHelper dbh = DBHelper.getInstance(appContext);
                try {
                    QueryBuilder<FundAccount, String> queryBuilder = dbh.getFundAccountDao().queryBuilder();
                    // orderBy is set on the builder before where(); and(2) joins the two preceding
                    // clauses, giving "cuserid IS NULL AND cparent = ?". A null parentId is passed
                    // to eq as is.
                    queryBuilder.orderBy("iorder", true).where().isNull("cuserid").eq("cparent", parentId).and(2);
                    List<FundAccount> result = queryBuilder.query();
                    e.onSuccess(result);
                } catch (SQLException e1) {
                    // The SQLException is wrapped and thrown out of subscribe; Single.create
                    // catches a throw from subscribe and delivers it to onError, so subscribers
                    // still get an error signal, without a log line here.
                    throw new RuntimeException(e1);
                }
            }
        });
    }

    /**
     * Returns the user's non-deleted child accounts (cparent not null), leaving out those whose
     * parent is 10, 11 or 17; the other "list the user's accounts" methods at the end of the class
     * all delegate here.
     */
    @Override
    public Single<List<FundAccount>> loadAccounts(Context context, final User user) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<List<FundAccount>>() {
            @Override
            public void subscribe(SingleEmitter<List<FundAccount>> e) {
                DBHelper dbh = DBHelper.getInstance(appContext);
                try {
                    QueryBuilder<FundAccount, String> queryBuilder = dbh.getFundAccountDao().queryBuilder();
                    // and(6) joins all six preceding clauses into one conjunction: parent present,
                    // user matches, parent not 10, not 11, not 17, and operatortype not 2.
                    queryBuilder.where().isNotNull("cparent")
                            .eq("cuserid", user.getUserId())
                            .ne("cparent", 10)
                            .ne("cparent", 11)
                            .ne("cparent", 17)
                            .ne("operatortype", 2)
                            .and(6);
                    // Adding 0 makes SQLite compare iorder as a number even when it is stored as
                    // text, so order 9 sorts before order 10; rows with the same order then appear
                    // newest cwritedate first.
                    queryBuilder.orderByRaw(" iorder + 0 asc ").orderBy("cwritedate", false);
                    List<FundAccount> result = queryBuilder.query();
                    e.onSuccess(result);
                } catch (SQLException e1) {
                    // The log text names getUserFundAccounts, the alias most callers use; the
                    // error is still forwarded to onError.
                    logger.d("getUserFundAccounts failed", e1);
                    e.onError(e1);
                }
            }
        });
    }

    /**
     * Like loadAccounts but keeps only rows with idisplay = 1 and does not exclude any parent ids,
     * so accounts under parents 10, 11 and 17 can appear here while hidden ones cannot.
     */
    @Override
    public Single<List<FundAccount>> loadActiveAccounts(Context context, final User user) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<List<FundAccount>>() {
            @Override
            public void subscribe(SingleEmitter<List<FundAccount>> e) {
                DBHelper dbh = DBHelper.getInstance(appContext);
                try {
                    QueryBuilder<FundAccount, String> queryBuilder = dbh.getFundAccountDao().queryBuilder();
                    // Built with chained and() calls instead of and(n); both forms yield a plain
                    // conjunction of the four conditions.
                    queryBuilder.where()
                            .isNotNull("cparent").and()
                            .eq("idisplay", 1).and()
                            .eq("cuserid", user.getUserId()).and()
                            .ne("operatortype", 2);
                    // Same numeric-then-newest ordering as loadAccounts, so the two lists line up
                    // when one is a subset of the other.
                    queryBuilder.orderByRaw(" iorder + 0 asc ").orderBy("cwritedate", false);
                    e.onSuccess(queryBuilder.query());
                } catch (SQLException e1) {
                    logger.d("getUserFundAccounts failed", e1);
                    e.onError(e1);
                }
            }
        });
    }

    /**
     * Soft-deletes one account together with everything linked to it, inside one transaction; the
     * count emitted sums rows touched in the account table, linked tables, charges and the sync
     * helper.
     */
    @Override
    public Single<Integer> deleteFundAccount(final Context context, final FundAccount fundAccount) {
        final Context appContext = context.getApplicationContext();
        // This soft-deletes the account. It sets operation type 2 and tags the
        // change with the latest version + 1 so the next sync picks it up. If the account is not
        // in the database, it emits 0 and changes nothing.
        return this.versionService.queryLatestVersion(appContext, fundAccount.getUser().getUserId())
                .map(new Function() {
                    // The write lock is taken before the transaction opens and released in
                    // finally, so a failed transaction still frees the lock; other writers in this
                    // class use the same order.
                    public Integer deleteAccountInTransaction(final Long version) {
                        // The helper is looked up inside map, after the version query has emitted,
                        // so the lock is not held while waiting for the version.
                        final DBHelper dbHelper = DBHelper.getInstance(appContext);
                        dbHelper.getWriteLock().lock();
                        try {
                            return TransactionManager.callInTransaction(dbHelper.getConnectionSource(),
                                    new Callable<Integer>() {
                                        @Override
                                        public Integer call() throws Exception {
                                            return execute();
                                        }

                                        public Integer execute() throws Exception {
                                            // The account is re-read by id so the update works on
                                            // the stored row, not on the caller's copy; fields the
                                            // caller changed in memory are not written.
                                            FundAccount dbfund = dbHelper.getFundAccountDao().queryForId(fundAccount.getFundId());
                                            if (dbfund == null)
                                                return 0;
                                                    /*将资金账户操作状态设置为删除*/
                                            Date updateTime = new Date();
                                            dbfund.setOperationType(2);
                                            dbfund.setVersion(version + 1);
                                            // This timestamp is read back by deleteRelatedData
                                            // through getUpdateTime, so the account, its linked
                                            // rows and its charges share one modification time.
                                            dbfund.setUpdateTime(updateTime);
                                            int changed = dbHelper.getFundAccountDao().update(dbfund);

                  /*删除与该资金账户关联的借贷、理财、周期记账、转账等数据*/
                                            changed += deleteRelatedData(dbHelper, version + 1, dbfund);


                    /*更新该资金账户下的收支记录*/
                                            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault());
                                            // The charge update is raw SQL, so the date is passed
                                            // as a string in a millisecond pattern using the
                                            // device locale, instead of as a Date bound by
                                            // ORMLite.
                                            String dateStr = simpleDateFormat.format(updateTime);
                                            String updateSql = appContext.getString(R.string.deleteFundAccountCharges);
                                            // Parameters are bound in this order: new version,
                                            // formatted date, fund id, user id; the placeholder
                                            // order inside the string resource must match it.
                                            changed += dbHelper.getUserChargeDao().updateRaw(updateSql, String.valueOf(version + 1),
                                                    dateStr, fundAccount.getFundId(), fundAccount.getUser().getUserId());
                                            // The sync helper gets the updated row, with operation
                                            // type 2 already set, and its returned count is added
                                            // to the total.
                                            changed += com.lormevio.accounting.service.impl.FundSyncHelper.syncFundAccount(dbHelper, dbfund);
                                            return changed;
                                        }
                                    });
                        } catch (SQLException e) {
                            // TransactionManager rolls the transaction back and rethrows any
                            // failure from the callable as a SQLException, so every exception
                            // inside execute ends here and the Single emits 0 rather than an
                            // error.
                            logger.d("saveFundAccountMoney failed", e);
                            return 0;
                        } finally {
                            dbHelper.getWriteLock().unlock();
                        }
                    }

                    // Raw, untyped Function: the version emitted by queryLatestVersion arrives as
                    // Object and is cast to Long; a different type would fail the cast and surface
                    // as an error on the Single.
                    @Override
                    public Object apply(Object o) throws Exception {
                        return deleteAccountInTransaction((Long) o);
                    }
                });
    }

    /**
     * Marks with operation type 2 the loans, finance products, recurring configs, transfer cycles,
     * reminders and charges reachable from the account's charges, returning the number of rows
     * changed. It takes no lock and opens no transaction itself, so callers must already hold
     * both, as deleteFundAccount does; rows already marked 2 are left unchanged and add nothing to
     * the count.
     */
    public static int deleteRelatedData(final DBHelper dbHelper, long version, FundAccount fundAccount) throws SQLException {
        int changed = 0;
        // The account's update time is reused for every linked row, so the caller must set it
        // before calling; a null time would be written as is.
        Date modifyTime = fundAccount.getUpdateTime();
        Logger log = new Logger("deleteFundAccountExtraData");
        // Finds each distinct charge type and the first 36 characters of cid among all charges
        // sharing the first 36 characters of ichargeid with any charge on this account. Only
        // non-zero types with a cid that are not deleted and belong to the user are returned, so
        // rows of type 0 are handled later by the update builder.
        GenericRawResults<String[]> rawResults = dbHelper.getUserChargeDao().queryRaw("select distinct ichargetype as type, substr(cid, 1, 36) as cid " +
                        "from bk_user_charge " +
                        "where substr(ichargeid, 1, 36) in (select distinct substr(ichargeid, 1, 36) from bk_user_charge where ifunsid = ?) " +
                        "and ichargetype is not null " +
                        "and ichargetype != 0 " +
                        "and cid is not null " +
                        "and operatortype != 2 " +
                        "and cuserid=?",
                fundAccount.getFundId(), fundAccount.getUser().getUserId());
        for (String[] strings : rawResults.getResults()) {
            // Column values come back as strings; a non-numeric type would throw here and, inside
            // the caller's transaction, roll the whole delete back.
            int type = Integer.valueOf(strings[0]);
            String typeId = strings[1];
            // Type 2 rows point at a LoanOwed; a missing loan is logged and skipped, and its
            // reminder is then not visited either.
            if (type == 2) {
                LoanOwed loanOwed = dbHelper.getLoanOwedDao().queryForId(typeId);
                if (loanOwed == null) {
                    log.d("find loanOwed failed!->loId=" + typeId);
                    continue;
                }
                // Only rows not already marked 2 are updated, so running the delete twice adds
                // nothing to the count the second time.
                if (loanOwed.getOperationType() != 2) {
                    loanOwed.setWriteDate(modifyTime);
                    loanOwed.setOperationType(2);
                    loanOwed.setVersion(version);
                    changed += dbHelper.getLoanOwedDao().update(loanOwed);
                }
                // The reminder is checked even when the loan was already deleted, so a reminder
                // left active by an earlier pass is still marked now.
                Remind remind = loanOwed.getRemind();
                if (remind != null) {
                    if (remind.getOperationType() != 2) {
                        remind.setUpdateTime(modifyTime);
                        remind.setOperationType(2);
                        remind.setVersion(version);
                        changed += dbHelper.getRemindDao().update(remind);
                    }
                }
            } else if (type == 7) {
                FixedFinanceProduct fixedFinanceProduct = dbHelper.getFixedFinanceProductDao().queryForId(typeId);
                if (fixedFinanceProduct == null) {
                    log.d("find FixedFinanceProduct failed!->productId=" + typeId);
                    continue;
                }
                if (fixedFinanceProduct.getOperatorType() != 2) {
                    fixedFinanceProduct.setUpdateTime(modifyTime);
                    fixedFinanceProduct.setVersion(version);
                    fixedFinanceProduct.setOperatorType(2);
                    changed += dbHelper.getFixedFinanceProductDao().update(fixedFinanceProduct);
                }
                //删除提醒
                Remind remind = fixedFinanceProduct.getRemind();
                if (remind != null) {
                    if (remind.getOperationType() != 2) {
                        remind.setOperationType(2);
                        remind.setVersion(version);
                        remind.setUpdateTime(modifyTime);
                        changed += dbHelper.getRemindDao().update(remind);
                    }
                }
            } else if (type == 1) {
                AutoConfig autoConfig = dbHelper.getAutoConfigDao().queryForId(typeId);
                if (autoConfig == null) {
                    log.d("find AutoConfig failed!->configId=" + typeId);
                    continue;
                }
                if (autoConfig.getOperationType() != 2) {
                    autoConfig.setUpdateTime(modifyTime);
                    autoConfig.setVersion(version);
                    autoConfig.setOperationType(2);
                    changed += dbHelper.getAutoConfigDao().update(autoConfig);
                }
            } else if (type == 5) {
                TransferCycle transferCycle = dbHelper.getTransferCycleDao().queryForId(typeId);
                if (transferCycle != null && transferCycle.getOperationType() != 2) {
                    transferCycle.setUpdateTime(modifyTime);
                    transferCycle.setVersion(version);
                    transferCycle.setOperationType(2);
                    changed += dbHelper.getTransferCycleDao().update(transferCycle);
                }
            }

        }
        // Collects the shared books in which the user is a member with istate other than 0;
        // charges in those books are excluded from the update below.
        rawResults = dbHelper.getShareBooksDao()
                .queryRaw("select cbooksid from bk_share_books_member where istate != 0 and cmemberid = ?", fundAccount.getUser().getUserId());
        List<String[]> booksMembers = rawResults.getResults();
        // A set removes duplicate book ids if the user appears in the same book more than once.
        Set<String> booksIds = new HashSet<>(booksMembers.size());
        for (String[] value : booksMembers) {
            booksIds.add(value[0]);
        }
        UpdateBuilder<UserCharge, String> updateBuilder = dbHelper.getUserChargeDao().updateBuilder();
        // The where clause resolves to: (cid prefix matches a charge on this account) OR
        // (ichargetype = 0 AND ifunsid = this account), then AND user matches AND not already
        // deleted AND book not in the shared set. and(2) groups the two equality clauses, or(2)
        // joins that group with the raw clause, and and(4) joins the result with the last three.
        updateBuilder.updateColumnValue("operatortype", 2)
                .updateColumnValue("iversion", version)
                .updateColumnValue("cwritedate", modifyTime)
                .where().raw("substr(cid, 1, 36) in (select distinct substr(cid, 1, 36) from bk_user_charge where ifunsid = ?)",
                        new SelectArg(SqlType.STRING, fundAccount.getFundId()))
                .eq("ichargetype", 0)
                .eq("ifunsid", fundAccount.getFundId())
                .and(2)
                .or(2)
                .eq("cuserid", fundAccount.getUser().getUserId())
                .ne("operatortype", 2)
                .notIn("cbooksid", booksIds)
                .and(4);
        // The number of charges updated here is added to the linked-row count accumulated in the
        // loop.
        changed += updateBuilder.update();
        return changed;
    }

    /**
     * Emits the user's account with this id wrapped in OptionalValue, so "not found" is an empty
     * value rather than an error.
     */
    @Override
    public Single<OptionalValue<FundAccount>> getFundAccountById(Context context, final User user,
                                                          final String fundId) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<OptionalValue<FundAccount>>() {
            @Override
            public void subscribe(SingleEmitter<OptionalValue<FundAccount>> emitter) throws Exception {
                DBHelper dbHelper = DBHelper.getInstance(appContext);
                QueryBuilder<FundAccount, String> queryBuilder = dbHelper.getFundAccountDao().queryBuilder();
                // Rows without a parent are excluded, so asking for a top-level account id emits
                // an empty value.
                queryBuilder.where()
                        .eq("cfundid", fundId).and()
                        .isNotNull("cparent").and()
                        .eq("cuserid", user.getUserId());
                // subscribe is declared to throw, so a SQLException from the query reaches onError
                // through Single.create without being logged.
                emitter.onSuccess(OptionalValue.ofNullable(queryBuilder.queryForFirst()));
            }
        });
    }

    /**
     * Synchronous; returns every row of the user whose iversion is above the given version, for
     * uploading changes.
     */
    @Override
    public List<FundAccount> queryAccountsSince(Context context, User user, long version) throws SQLException {
        DBHelper dbHelper = DBHelper.getInstance(context);
        QueryBuilder<FundAccount, String> queryBuilder = dbHelper.getFundAccountDao().queryBuilder();
        // A version of -1 is widened to -100, so rows with iversion from -99 to -1 are also
        // returned; every other value is compared as given, e.g. version 5 returns iversion 6 and
        // up.
        if (version == -1) {
            version = -100;
        }
        queryBuilder.where().eq("cuserid", user).and().gt("iversion", version);
        // Foreign fields are not auto-refreshed for this query, so each returned row's foreign
        // objects hold only their ids.
        return queryBuilder.forceIgnoreForeignAutoRefresh().query();
    }

    /**
     * Merges downloaded accounts under the write lock in one transaction. Returns true when all
     * rows were processed, false after a SQLException, and in that case the version bump below is
     * rolled back too.
     */
    @Override
    public boolean importAccounts(Context context, final Iterator<FundAccount> data, final long oldVersion, final long newVersion) {
        final DBHelper dbHelper = DBHelper.getInstance(context.getApplicationContext());
        dbHelper.getWriteLock().lock();
        try {
            return TransactionManager.callInTransaction(dbHelper.getConnectionSource(), new Callable<Boolean>() {
                @Override
                public Boolean call() throws Exception {
                    return execute();
                }

                public Boolean execute() throws Exception {
                    Dao<FundAccount, String> dao = dbHelper.getFundAccountDao();
                    // 将所有较新版本更新为新的版本号（保持delete标志）
                    UpdateBuilder<FundAccount, String> updateBuilder = dao.updateBuilder();
                    // This update has no user filter, so it moves rows of every user above
                    // oldVersion. Example: oldVersion 5, newVersion 9: rows at versions 6 and 7
                    // become 10, staying above the version just imported.
                    updateBuilder.updateColumnValue("iversion", newVersion + 1);
                    updateBuilder.where().gt("iversion", oldVersion);
                    updateBuilder.update();

                    // The iterator is consumed once; a second call with the same iterator imports
                    // nothing.
                    while (data.hasNext()) {
                        FundAccount fundAccount = data.next();
                        // 恢复外键
                        fundAccount.restoreForeignId();
                        FundAccount dbFundAccount = dao.queryForId(fundAccount.getFundId());
                        // An id not yet stored is inserted; a stored row is replaced only when the
                        // incoming update time is strictly later, so equal or older rows are
                        // ignored. A null update time on either side throws and rolls back the
                        // import.
                        if (dbFundAccount == null) {
                            dao.create(fundAccount);
                        } else if (dbFundAccount.getUpdateTime().getTime() < fundAccount.getUpdateTime().getTime()) {
                            dao.update(fundAccount);
                        }
                    }
                    return true;
                }
            });
        } catch (java.sql.SQLException e) {
            logger.d("mergeFundAccount failed", e);
            return false;
        } finally {
            dbHelper.getWriteLock().unlock();
        }
    }

    /**
     * Hard-deletes every account row of the user in one statement, without the write lock or a
     * transaction, and returns the row count.
     */
    @Override
    public int deleteForUser(Context context, User user) throws SQLException {
        DBHelper dbHelper = DBHelper.getInstance(context);
        DeleteBuilder<FundAccount, String> deleteBuilder = dbHelper.getFundAccountDao().deleteBuilder();
        deleteBuilder.where().eq("cuserid", user.getUserId());
        return deleteBuilder.delete();
    }

    /**
     * Emits true when another non-deleted account of the same user already has this name; the
     * account's own id is excluded so renaming it to its current name is not a clash.
     */
    @Override
    public Single<Boolean> isAccountNameExists(Context context, final FundAccount fundAccount) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<Boolean>() {
            @Override
            public void subscribe(SingleEmitter<Boolean> e) {
                DBHelper dbHelper = DBHelper.getInstance(appContext);
                try {
                    QueryBuilder<FundAccount, String> queryBuilder = dbHelper.getFundAccountDao().queryBuilder();
                    queryBuilder.where().ne("cfundid", fundAccount.getFundId()).and()
                            .eq("cacctname", fundAccount.getAccountName()).and().eq("cuserid", fundAccount.getUser()).and()
                            .ne("operatortype", 2);
                    // queryForFirst stops at one row; only existence matters, not how many
                    // accounts share the name.
                    e.onSuccess(queryBuilder.queryForFirst() != null);
                } catch (SQLException e1) {
                    logger.d("checkFundAccountNameExists failed", e1);
                }
            }
        });
    }

    /**
     * Persists new order values for a batch of accounts. A null or empty list emits 0 at once
     * without querying the version or taking the lock; otherwise the version comes from the first
     * account's user.
     */
    @Override
    public Single<Integer> saveAccountOrder(Context context, final List<FundAccount> fundAccounts) {
        final Context appContext = context.getApplicationContext();
        if (fundAccounts == null || fundAccounts.size() == 0) {
            return Single.just(0);
        }
        return versionService.queryLatestVersion(appContext, fundAccounts.get(0).getUser().getUserId())
                .map(new Function() {
                    public Integer saveOrderInTransaction(final Long version) {
                        final DBHelper dbHelper = DBHelper.getInstance(appContext);
                        dbHelper.getWriteLock().lock();
                        try {
                            return TransactionManager.callInTransaction(dbHelper.getConnectionSource(), new Callable<Integer>() {
                                @Override
                                public Integer call() throws Exception {
                                    return execute();
                                }

                                public Integer execute() throws Exception {
                                    // One timestamp is shared by every account in the batch.
                                    Date jodaNow = new Date();
                                    Dao<FundAccount, String> dao = dbHelper.getFundAccountDao();
                                    FundAccount dbAccount;
                                    for (FundAccount fundAccount : fundAccounts) {

                                        // Each account is re-read so only the order value is
                                        // copied from the caller; ids not found are skipped.
                                        dbAccount = dao.queryForId(fundAccount.getFundId());
                                        if (dbAccount == null) {
                                            continue;
                                        }
                                        dbAccount.setUpdateTime(jodaNow);
                                        // Operation type 1 is written on every reordered row
                                        // regardless of its earlier value.
                                        dbAccount.setOperationType(1);
                                        dbAccount.setVersion(version + 1);
                                        dbAccount.setOrder(fundAccount.getOrder());
                                        dao.update(dbAccount);
                                    }
                                    // The count emitted is the input size, not the number of rows
                                    // updated: three accounts with one unknown id still emit 3.
                                    return fundAccounts.size();
                                }
                            });
                        } catch (SQLException e) {
                            // Wrapping the SQLException lets map signal it; RxJava turns the throw
                            // into an onError on the returned Single.
                            throw new RuntimeException(e);
                        } finally {
                            dbHelper.getWriteLock().unlock();
                        }
                    }

                    @Override
                    public Object apply(Object o) throws Exception {
                        return saveOrderInTransaction((Long) o);
                    }
                });
    }

    /**
     * Emits the user's first non-deleted account under the given parent, or an empty value when
     * there is none.
     */
    @Override
    public Single<OptionalValue<FundAccount>> getFundAccountByParentId(Context context, final User user,
                                                            final String parentFundId) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<OptionalValue<FundAccount>>() {
            @Override
            public void subscribe(SingleEmitter<OptionalValue<FundAccount>> emitter) {
                DBHelper dbHelper = DBHelper.getInstance(appContext);
                try {
                    QueryBuilder<FundAccount, String> queryBuilder = dbHelper.getFundAccountDao().queryBuilder();
                    queryBuilder.where().eq("cparent", parentFundId)
                            .eq("cuserid", user.getUserId()).ne("operatortype", 2).and(3);
                    emitter.onSuccess(OptionalValue.ofNullable(queryBuilder.queryForFirst()));
                } catch (java.sql.SQLException e) {
                    // A failed query is logged and printed here.
                    logger.d("getFundAccountByParentId failed ->", e);
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Hides an account and, when hasLoanOwed is true, marks with operation type 2 the loans whose
     * cthefundid is this account, their reminders and their type-2 charges. The account is not
     * marked 2: it gets display 0 and operation type 1, so it stays in lists that do not filter on
     * idisplay.
     */
    @Override
    public Single<Integer> deleteFundAccount(final Context context, final User user, final FundAccount fundAccount,
                                      final boolean hasLoanOwed) {
        final Context appContext = context.getApplicationContext();
        return this.versionService.queryLatestVersion(appContext, user.getUserId())
                .map(new Function() {
                    public Integer deleteWithLinks(final Long version) {
                        final DBHelper dbHelper = DBHelper.getInstance(appContext);
                        dbHelper.getWriteLock().lock();
                        try {
                            return TransactionManager.callInTransaction(dbHelper.getConnectionSource(),
                                    new Callable<Integer>() {
                                        @Override
                                        public Integer call() throws Exception {
                                            return execute();
                                        }

                                        public Integer execute() throws Exception {
                                            Date jodaNow = new Date();
                                            int changed = 0;
                                            // Computed once so every row touched here carries the
                                            // same version and timestamp.
                                            long newVersion = version + 1;
                                            Dao<FundAccount, String> fundAccountDao = dbHelper.getFundAccountDao();
                                            Dao<LoanOwed, String> loanOwedDao = dbHelper.getLoanOwedDao();
                                            Dao<UserCharge, String> userChargeDao = dbHelper.getUserChargeDao();
                                            Dao<Remind, String> remindDao = dbHelper.getRemindDao();
                                            if (hasLoanOwed) {
                                                //删除资金账户关联的借款和债务资料，同时删除关联的提醒和相关收支流程
                                                QueryBuilder<LoanOwed, String> loanOwedQueryBuilder = loanOwedDao.queryBuilder();
                                                // Only the user's non-deleted loans linked through
                                                // cthefundid are taken; rows linked to the account
                                                // in other ways are not visited.
                                                List<LoanOwed> loanOweds = loanOwedQueryBuilder.where().eq("cthefundid", fundAccount.getFundId())
                                                        .eq("cuserid", user.getUserId()).ne("operatortype", 2).and(3)
                                                        .query();
                                                // Reminders and charges are collected before any row
                                                // is updated, so each lookup sees the loans in their
                                                // original state.
                                                List<Remind> loanOwedReminds = new ArrayList<>();
                                                for (LoanOwed loanOwed : loanOweds) {
                                                    Remind remind = loanOwed.getRemind();
                                                    if (remind != null) {
                                                        loanOwedReminds.add(remind);
                                                    }
                                                }
                                                List<UserCharge> userCharges = new ArrayList<>();
                                                for (LoanOwed loanOwed : loanOweds) {
                                                    // Charges are matched on an exact cid equal to the
                                                    // loan id with type 2, unlike deleteRelatedData,
                                                    // which compares only the first 36 characters.
                                                    List<UserCharge> temps = userChargeDao.queryBuilder().where()
                                                            .eq("cuserid", user.getUserId())
                                                            .eq("ichargetype", 2)
                                                            .eq("cid", loanOwed.getLoanId())
                                                            .ne("operatortype", 2).and(4).query();
                                                    if (temps.size() > 0) {
                                                        userCharges.addAll(temps);
                                                    }
                                                }
                                                if (loanOweds.size() > 0) {
                                                    for (LoanOwed loanOwed : loanOweds) {
                                                        loanOwed.setOperationType(2);
                                                        loanOwed.setVersion(newVersion);
                                                        loanOwed.setWriteDate(jodaNow);
                                                        loanOwedDao.update(loanOwed);
                                                        // Each update adds 1 whatever update() returns, so
                                                        // the count is the number of rows attempted.
                                                        changed++;
                                                    }
                                                }
                                                if (loanOwedReminds.size() > 0) {
                                                    for (Remind remind : loanOwedReminds) {
                                                        remind.setOperationType(2);
                                                        remind.setVersion(newVersion);
                                                        remind.setUpdateTime(jodaNow);
                                                        remindDao.update(remind);
                                                        changed++;
                                                    }
                                                }
                                                if (userCharges.size() > 0) {
                                                    for (UserCharge userCharge : userCharges) {
                                                        userCharge.setUpdateTime(jodaNow);
                                                        userCharge.setOperationType(2);
                                                        userCharge.setVersion(newVersion);
                                                        userChargeDao.update(userCharge);
                                                        changed++;
                                                    }
                                                }
                                            }
                                            // The caller's FundAccount object is changed and
                                            // written whole, so any other fields the caller
                                            // modified in memory are saved too.
                                            fundAccount.setIsDisplay(0);
                                            fundAccount.setOperationType(1);
                                            fundAccount.setVersion(newVersion);
                                            fundAccount.setUpdateTime(jodaNow);
                                            // The sync helper runs before the account row is
                                            // updated. Its return value is not counted here,
                                            // unlike in deleteFundAccount(Context, FundAccount).
                                            FundSyncHelper.syncFundAccount(dbHelper, fundAccount);
                                            // The total is linked rows counted above plus the rows
                                            // changed by the account update.
                                            return changed + fundAccountDao.update(fundAccount);
                                        }
                                    });
                        } catch (SQLException e) {
                            // Any failure inside the transaction rolls it back and the Single
                            // emits 0.
                            logger.d("deleteLoanOwedAccount failed->", e);
                            return 0;
                        } finally {
                            dbHelper.getWriteLock().unlock();
                        }
                    }

                    @Override
                    public Object apply(Object o) throws Exception {
                        return deleteWithLinks((Long) o);
                    }
                });
    }

    /**
     * Hides an account after marking with operation type 2 its fixed finance products (linked by
     * cthisfundid), their reminders and their type-7 charges; the account itself gets display 0
     * and operation type 1.
     */
    @Override
    public Single<Integer> deleteFundAccount(final Context context, final User user, final FundAccount fundAccount) {
        final Context appContext = context.getApplicationContext();
        return this.versionService.queryLatestVersion(appContext, user.getUserId())
                .map(new Function() {
                    public Integer deleteProducts(final Long version) {
                        final DBHelper dbHelper = DBHelper.getInstance(appContext);
                        dbHelper.getWriteLock().lock();
                        try {
                            return TransactionManager.callInTransaction(dbHelper.getConnectionSource(),
                                    new Callable<Integer>() {
                                        @Override
                                        public Integer call() throws Exception {
                                            return execute();
                                        }

                                        public Integer execute() throws Exception {
                                            int changed = 0;
                                            Date jodaNow = new Date();
                                            long newVersion = version + 1;
                                            Dao<FundAccount, String> fundAccountDao = dbHelper.getFundAccountDao();
                                            Dao<FixedFinanceProduct, String> fixedFinanceProductDao = dbHelper.getFixedFinanceProductDao();
                                            Dao<UserCharge, String> userChargeDao = dbHelper.getUserChargeDao();
                                            Dao<Remind, String> remindDao = dbHelper.getRemindDao();

                                            List<FixedFinanceProduct> fixedFinanceProductList = fixedFinanceProductDao.queryBuilder().where()
                                                    .eq("cthisfundid", fundAccount.getFundId())
                                                    .eq("cuserid", user.getUserId())
                                                    .ne("operatortype", 2).and(3).query();
                                            // Each product's reminder is marked whatever its
                                            // current operation type, unlike deleteRelatedData,
                                            // which skips reminders already marked 2.
                                            for (FixedFinanceProduct product : fixedFinanceProductList) {
                                                product.setOperatorType(2);
                                                product.setVersion(newVersion);
                                                product.setUpdateTime(jodaNow);
                                                changed += fixedFinanceProductDao.update(product);
                                                Remind remind = product.getRemind();
                                                if (remind != null) {
                                                    remind.setOperationType(2);
                                                    remind.setVersion(newVersion);
                                                    remind.setUpdateTime(jodaNow);
                                                    remindDao.update(remind);
                                                    changed++;
                                                }
                                            }
                                            //删除理财产品收支记录
                                            UpdateBuilder<UserCharge, String> updateBuilder = userChargeDao.updateBuilder();
                                            for (FixedFinanceProduct product : fixedFinanceProductList) {
                                                // Charges are matched by cid prefix: product id P1
                                                // covers cid values such as P1 and P1_2, and only
                                                // rows of type 7 not already deleted for this user.
                                                updateBuilder.updateColumnValue("iversion", newVersion)
                                                        .updateColumnValue("cwritedate", jodaNow)
                                                        .updateColumnValue("operatortype", 2)
                                                        .where()
                                                        .eq("cuserid", user.getUserId())
                                                        .eq("ichargetype", 7)
                                                        .like("cid", product.getProductId().concat("%"))
                                                        .ne("operatortype", 2).and(4);
                                                changed += updateBuilder.update();
                                            }
                                            //设置资金账户为不显示
                                            fundAccount.setIsDisplay(0);
                                            fundAccount.setOperationType(1);
                                            fundAccount.setVersion(newVersion);
                                            fundAccount.setUpdateTime(jodaNow);
                                            // The account update is added after linked rows, then
                                            // the sync helper's count; this overload counts the
                                            // helper, unlike the hasLoanOwed variant.
                                            int count = changed + fundAccountDao.update(fundAccount);
                                            count += FundSyncHelper.syncFundAccount(dbHelper, fundAccount);
                                            return count;
                                        }
                                    });
                        } catch (SQLException e) {
                            // Any failure rolls the transaction back and the Single emits 0,
                            // without a log entry.
                            return 0;
                        } finally {
                            dbHelper.getWriteLock().unlock();
                        }
                    }

                    @Override
                    public Object apply(Object o) throws Exception {
                        return deleteProducts((Long) o);
                    }
                });
    }

    /**
     * Inserts a new account or overwrites the stored one, tagging it with the next version and the
     * current time.
     */
    @Override
    public Single<Integer> saveFundAccount(final Context context, final FundAccount fundAccount, final boolean isModify) {
        final Context appContext = context.getApplicationContext();
        return this.versionService.queryLatestVersion(appContext, fundAccount.getUser().getUserId())
                .map(new Function() {
                    public Integer saveAccount(Long version) {
                        DBHelper dbHelper = DBHelper.getInstance(appContext);
                        dbHelper.getWriteLock().lock();
                        try {
                            // isModify = true stores operation type 1, otherwise 0. createOrUpdate
                            // inserts or overwrites by fund id, and this runs without a
                            // transaction.
                            fundAccount.setVersion(version + 1);
                            fundAccount.setUpdateTime(new Date());
                            fundAccount.setOperationType(isModify ? 1 : 0);
                            Dao.CreateOrUpdateStatus status = dbHelper.getFundAccountDao().createOrUpdate(fundAccount);
                            // ORMLite reports lines changed for either path, so both a create and
                            // an update normally emit 1.
                            return status.getNumLinesChanged();
                        } catch (SQLException e) {
                            // The SQLException becomes a runtime error so the map operator
                            // forwards it to onError.
                            throw new RuntimeException(e);
                        } finally {
                            dbHelper.getWriteLock().unlock();
                        }
                    }

                    @Override
                    public Object apply(Object o) throws Exception {
                        return saveAccount((Long) o);
                    }
                });
    }

    /**
     * Emits whether the account is referenced by any data the resource query covers, so callers
     * can choose between a hard hide and a merge.
     */
    @Override
    public Single<Boolean> checkAccountHasData(final Context context, final User user, final String fundId) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<Boolean>() {
            @Override
            public void subscribe(SingleEmitter<Boolean> e) {
                DBHelper dbHelper = DBHelper.getInstance(appContext);
                try {
                    // The SQL comes from a string resource. Its seven placeholders are bound as
                    // user/fund id three times, then the fund id once more. Any returned row means the
                    // account already has data.
                    String sql = appContext.getString(R.string.checkFundAccountHasData);

                    GenericRawResults<String[]> genericRawResults = dbHelper.getFundAccountDao().queryRaw(sql,
                            user.getUserId(), fundId, user.getUserId(), fundId, user.getUserId(), fundId, fundId);
                    // All result rows are loaded to test for emptiness; one row is enough to emit
                    // true.
                    e.onSuccess(genericRawResults.getResults().size() > 0);
                } catch (SQLException ex) {
                    // A query failure is forwarded as an error without logging.
                    e.onError(ex);
                }
            }
        });
    }

    /**
     * Moves every charge of oldFundAccount to newFundAccount in one transaction, updating linked
     * transfer pairs, transfer cycles, loans and recurring configs, and optionally deletes the old
     * account afterwards. The emitted count sums rows updated, including any rows counted by the
     * nested delete.
     */
    @Override
    public Single<Integer> mergeFundAccount(final Context context, final User user, final FundAccount oldFundAccount,
                                final FundAccount newFundAccount, final boolean deleteOldAccount) {
        final Context appContext = context.getApplicationContext();
        return versionService.queryLatestVersion(appContext, user.getUserId())
                .map(new Function() {
                    public Integer transferInTransaction(final Long version) {
                        final DBHelper dbHelper = DBHelper.getInstance(appContext);
                        dbHelper.getWriteLock().lock();
                        try {
                            return TransactionManager.callInTransaction(dbHelper.getConnectionSource(),
                                    new Callable<Integer>() {
                                        @Override
                                        public Integer call() throws Exception {
                                            return execute();
                                        }

                                        public Integer execute() throws Exception {
                                            // jodaNow is the run's reference time: rows written in
                                            // this run get jodaNow or jodaNow plus a small offset,
                                            // and the checks below compare stored times against it
                                            // to detect rows already handled.
                                            Date jodaNow = new Date();
                                            long newVersion = version + 1;
                                            int changeCount = 0;
                                            // tempTime gives each transfer pair or loan charge a
                                            // distinct time 1 ms apart, all strictly later than
                                            // jodaNow.
                                            int tempTime = 0;
                                            Dao<UserCharge, String> userChargeDao = dbHelper.getUserChargeDao();
                                            Dao<LoanOwed, String> loanOwedDao = dbHelper.getLoanOwedDao();

                                            // Deleted charges are included, since there is no
                                            // operatortype filter; their operation type 2 is
                                            // preserved below.
                                            List<UserCharge> userCharges = userChargeDao.queryBuilder()
                                                    .where()
                                                    .eq("ifunsid", oldFundAccount.getFundId())
                                                    .eq("cuserid", user.getUserId())
                                                    .and(2).query();
                                            for (UserCharge charge : userCharges) {
                                                if (charge.getType() == 2 ||
                                                        ((charge.getType() == 5
                                                                || charge.getType() == 4)
                                                                && !TextUtils.isEmpty(charge.getTypeId()))) {
                                                    //本次已更新过的收支跳过
                                                    if (userChargeDao.queryBuilder().selectColumns("ichargeid").where()
                                                            .eq("ichargeid", charge.getChargeId())
                                                            .gt("cwritedate", jodaNow)
                                                            .and(2).countOf() > 0) {
                                                        continue;
                                                    }
                                                }
                                                if (charge.getType() == 5
                                                        && !TextUtils.isEmpty(charge.getTypeId())) {
                                                    // 处理周期转账
                                                    UserCharge pairCharge = userChargeDao.queryBuilder().where()
                                                            .ne("ichargeid", charge.getChargeId())
                                                            .eq("cid", charge.getTypeId()).and(2).queryForFirst();
                                                    if (pairCharge == null) {
                                                        logger.d("can't find pair charge for transferCharge->" + charge);
                                                        continue;
                                                    }
                                                    tempTime++;
                                                    Date chargeTime = new Date(jodaNow.getTime() + tempTime);
                                                    charge.setVersion(newVersion);
                                                    charge.setUpdateTime(chargeTime);
                                                    pairCharge.setVersion(newVersion);
                                                    pairCharge.setUpdateTime(chargeTime);
                                                    // When the other half already sits on the new
                                                    // account, moving this half would make a transfer
                                                    // from an account to itself, so the pair is marked 2
                                                    // instead.
                                                    if (pairCharge.getFundAccount().getFundId().equals(newFundAccount.getFundId())) {
                                                        // 关联账单在新账户上发生，删除转账
                                                        charge.setOperationType(2);
                                                        pairCharge.setOperationType(2);
                                                    } else {
                                                        charge.setFundAccount(newFundAccount);
                                                        // Deleted rows stay deleted; every other row is
                                                        // marked with operation type 1.
                                                        charge.setOperationType(charge.getOperationType() == 2 ?
                                                                2 : 1);
                                                        pairCharge.setOperationType(1);
                                                    }

                                                    changeCount += userChargeDao.update(charge);
                                                    changeCount += userChargeDao.update(pairCharge);
                                                    // 转账周期也需要同步修改
                                                    TransferCycle transferCycle = dbHelper.getTransferCycleDao()
                                                            .queryForId(charge.getTypeId());
                                                    // Cycles are updated at most once per run: the cycle
                                                    // is stamped with exactly jodaNow, so a second pair
                                                    // of the same cycle finds a time not below jodaNow
                                                    // and skips it.
                                                    if (transferCycle != null && transferCycle.getUpdateTime().getTime() < jodaNow.getTime()) {
                                                        // The side that held the old account is replaced;
                                                        // when the in side is not the old account, the out
                                                        // side is assumed to be.
                                                        if (transferCycle.getInAccount().getFundId().equals(oldFundAccount.getFundId())) {
                                                            transferCycle.setInAccount(newFundAccount);
                                                        } else {
                                                            transferCycle.setOutAccount(newFundAccount);
                                                        }
                                                        transferCycle.setUpdateTime(jodaNow);
                                                        transferCycle.setOperationType(transferCycle.getOperationType() == 2 ?
                                                                2 : 1);
                                                        transferCycle.setVersion(newVersion);
                                                        changeCount += dbHelper.getTransferCycleDao().update(transferCycle);
                                                    }
                                                } else if (charge.getType() == 2) {
                                                    // 借款/收款单独处理
                                                    int slashIndex = charge.getChargeId().lastIndexOf('_');
                                                    // Related charges share the id up to the last
                                                    // underscore: for charge id abc_3, similarId is abc
                                                    // and the pattern is abc_%. An id without an
                                                    // underscore makes substring throw, which rolls back
                                                    // the whole merge.
                                                    String similarId = charge.getChargeId().substring(0, slashIndex);
                                                    // 查询可能相关的转账/还款/收款账单
                                                    List<UserCharge> otherCharges = dbHelper.getUserChargeDao().queryBuilder()
                                                            .where().like("ichargeid", similarId + "_%")
                                                            .ne("ichargeid", charge.getChargeId()).and(2).query();
                                                    tempTime++;
                                                    Date chargeTime = new Date(jodaNow.getTime() + tempTime);
                                                    charge.setVersion(newVersion);
                                                    charge.setUpdateTime(chargeTime);
                                                    charge.setOperationType(charge.getOperationType() == 2 ?
                                                            2 : 1);
                                                    charge.setFundAccount(newFundAccount);
                                                    changeCount += userChargeDao.update(charge);
                                                    for (UserCharge otherCharge : otherCharges) {
                                                        // Related charges are moved only if they sat on the
                                                        // old account, but all of them are re-versioned and
                                                        // re-timed, so they sync together with this charge.
                                                        if (otherCharge.getFundAccount().getFundId().equals(oldFundAccount.getFundId())) {
                                                            otherCharge.setFundAccount(newFundAccount);
                                                        }
                                                        otherCharge.setOperationType(otherCharge.getOperationType() == 2 ?
                                                                2 : 1);
                                                        otherCharge.setUpdateTime(chargeTime);
                                                        otherCharge.setVersion(newVersion);
                                                        changeCount += userChargeDao.update(otherCharge);
                                                    }
                                                    LoanOwed loanOwed = loanOwedDao.queryForId(charge.getTypeId());
                                                    if (loanOwed == null) {
                                                        logger.d("loanOwed charge but loanOwed not found!->" + charge);
                                                        continue;
                                                    }
                                                    // A loan already stamped with jodaNow in this run is
                                                    // not visited again when another of its charges
                                                    // comes up.
                                                    if (loanOwed.getWriteDate().getTime() != jodaNow.getTime()) {
                                                        boolean needAdd = false;
                                                        // The target fund is checked first, then the other
                                                        // target field; a loan referencing the old account
                                                        // in neither is not written.
                                                        if (loanOwed.getTargetFund().getFundId().equals(oldFundAccount.getFundId())) {
                                                            loanOwed.setTargetFund(newFundAccount);
                                                            needAdd = true;
                                                        } else if (loanOwed.geteTargetFund().getFundId().equals(oldFundAccount.getFundId())) {
                                                            loanOwed.seteTargetFund(newFundAccount);
                                                            needAdd = true;
                                                        }
                                                        if (needAdd) {
                                                            loanOwed.setWriteDate(jodaNow);
                                                            loanOwed.setOperationType(loanOwed.getOperationType() == 2 ?
                                                                    2 : 1);
                                                            loanOwed.setVersion(newVersion);
                                                            changeCount += loanOwedDao.update(loanOwed);
                                                        }
                                                    }

                                                } else if (charge.getType() == 1) {
                                                    // AutoConfig 关联的收支单独处理
                                                    charge.setVersion(newVersion);
                                                    charge.setUpdateTime(jodaNow);
                                                    charge.setFundAccount(newFundAccount);
                                                    charge.setOperationType(charge.getOperationType() == 2 ?
                                                            2 : 1);
                                                    changeCount += userChargeDao.update(charge);
                                                    AutoConfig autoConfig = dbHelper.getAutoConfigDao()
                                                            .queryForId(charge.getTypeId());
                                                    // The recurring config is re-versioned so it syncs
                                                    // with its charge; its own account fields are not
                                                    // changed here, and the time check limits this to
                                                    // once per run.
                                                    if (autoConfig != null && autoConfig.getUpdateTime().getTime() < jodaNow.getTime()) {
                                                        autoConfig.setUpdateTime(jodaNow);
                                                        autoConfig.setOperationType(autoConfig.getOperationType() == 2 ?
                                                                2 : 1);
                                                        autoConfig.setVersion(newVersion);
                                                        changeCount += dbHelper.getAutoConfigDao().update(autoConfig);
                                                    }
                                                } else {
                                                    // Every other type, including type 4 and type 5
                                                    // without a typeId, is simply moved to the new
                                                    // account.
                                                    charge.setVersion(newVersion);
                                                    charge.setUpdateTime(jodaNow);
                                                    charge.setOperationType(charge.getOperationType() == 2 ?
                                                            2 : 1);
                                                    charge.setFundAccount(newFundAccount);
                                                    changeCount += userChargeDao.update(charge);
                                                }
                                            }
                                            //同时删除原资金账户
                                            if (deleteOldAccount) {
                                                //判断父账户是否是信用卡账户
                                                String parentFundId = oldFundAccount.getParent().getFundId();
                                                // Parent ids "3" and "16" take the credit-extra
                                                // delete path. Every other parent is soft-deleted
                                                // through deleteFundAccount(Context, FundAccount). Both
                                                // calls block with d() inside this transaction.
                                                if ("3".equals(parentFundId) || "16".equals(parentFundId)) {
                                                    // The credit extra is keyed by the old account's
                                                    // fund id; when none exists, nothing is deleted and
                                                    // the old account remains.
                                                    CreditExtra creditExtra = dbHelper.getCreditDao().queryForId(oldFundAccount.getFundId());
                                                    if (creditExtra != null) {
                                                        Single<Integer> transferResult = DaoManager2.getInstance().getCreditExtraDao().deleteCreditExtra(appContext, creditExtra);
                                                        // blockingGet runs the nested delete to completion
                                                        // before the count is returned, inside this
                                                        // transaction and while this method holds the write
                                                        // lock.
                                                        changeCount += transferResult.blockingGet();
                                                    }
                                                } else {
                                                    Single<Integer> deleteRst = deleteFundAccount(appContext, oldFundAccount);
                                                    changeCount += deleteRst.blockingGet();
                                                }
                                            }
                                            return changeCount;
                                        }
                                    });
                        } catch (SQLException e) {
                            // Unlike the delete methods, a failed merge is logged and rethrown, so
                            // the Single emits an error instead of 0.
                            logger.d("mergeFundAccount failed ->", e);
                            throw new RuntimeException(e);
                        } finally {
                            dbHelper.getWriteLock().unlock();
                        }
                    }

                    @Override
                    public Object apply(Object o) throws Exception {
                        return transferInTransaction((Long) o);
                    }
                });
    }

    /**
     * Returns the first other non-deleted charge of the same user with the same money, bill date,
     * type and cid, or null when none matches or the query fails; and(7) joins all seven preceding
     * clauses.
     */
    private UserCharge findDuplicateCharge(Dao<UserCharge, String> userChargeDao, UserCharge userCharge) {
        UserCharge userCharge2 = null;
        try {
            Where<UserCharge, String> where = userChargeDao.queryBuilder().where();
            where.ne("ichargeid", userCharge.getChargeId()).eq("cuserid", userCharge.getUser().getUserId())
                    .eq("imoney", userCharge.getMoney()).eq("cbilldate", userCharge.getDate())
                    .eq("ichargetype", userCharge.getType())
                    .eq("cid", userCharge.getTypeId()).ne("operatortype", 2).and(7);
            userCharge2 = where.queryForFirst();
        } catch (java.sql.SQLException e) {
            e.printStackTrace();
        }
        return userCharge2;
    }

    /**
     * Looks for another non-deleted charge of the same user with the same money, bill date and
     * write time whose ibillid is neither 5 nor 6; returns null on no match or on a query failure.
     */
    private UserCharge findDuplicateTransferCharge(Dao<UserCharge, String> userChargeDao, UserCharge userCharge) {
        UserCharge userCharge2 = null;
        try {
            Where<UserCharge, String> where = userChargeDao.queryBuilder().where();
            where.ne("ichargeid", userCharge.getChargeId()).eq("cuserid", userCharge.getUser().getUserId())
                    .eq("imoney", userCharge.getMoney()).eq("cbilldate", userCharge.getDate())
                    .eq("cwritedate", userCharge.getUpdateTime())
                    .notIn("ibillid", "5", "6")
                    .ne("operatortype", 2).and(7);
            userCharge2 = where.queryForFirst();
        } catch (java.sql.SQLException e) {
            e.printStackTrace();
        }
        return userCharge2;
    }

    /**
     * Returns the user's first non-deleted charge whose write time equals this charge's and whose
     * ibillid is 5 or 6; the write time is the only link to the given charge.
     */
    private UserCharge findPairedCharge(Dao<UserCharge, String> userChargeDao, UserCharge userCharge) {
        UserCharge pairedCharge = null;
        try {
            Where<UserCharge, String> where = userChargeDao.queryBuilder().where();
            where.eq("cuserid", userCharge.getUser().getUserId())
                    .eq("cwritedate", userCharge.getUpdateTime())
                    .in("ibillid", "5", "6")
                    .ne("operatortype", 2).and(4);
            pairedCharge = where.queryForFirst();
        } catch (java.sql.SQLException e) {
            e.printStackTrace();
        }
        return pairedCharge;
    }

    /**
     * The sync timestamp is used as a version, so the -1 widening in queryAccountsSince applies
     * here too.
     */
    @Override
    public List<FundAccount> queryForSync(Context context, User user, long timestamp) throws SQLException {
        return queryAccountsSince(context, user, timestamp);
    }

    /**
     * The timestamp becomes importAccounts' oldVersion and versionTime its newVersion, so rows
     * above the timestamp are bumped to versionTime + 1.
     */
    @Override
    public boolean mergeForSync(Context context, Iterator<FundAccount> accounts, long timestamp, long versionTime) {
        return importAccounts(context, accounts, timestamp, versionTime);
    }

    /**
     * This and the other list-returning aliases below run the same loadAccounts query with the
     * same ordering and exclusions.
     */
    @Override
    public Single<List<FundAccount>> getUserFundAccounts(Context context, User user) {
        return loadAccounts(context, user);
    }

    @Override
    public Single<List<FundAccount>> loadFundAccounts(Context context, User user) {
        return loadAccounts(context, user);
    }

    @Override
    public Single<List<FundAccount>> queryUserFundAccounts(Context context, User user) {
        return loadAccounts(context, user);
    }

    /**
     * Same lookup as getFundAccountById; the account must belong to the user and have a parent.
     */
    @Override
    public Single<OptionalValue<FundAccount>> getFundAccount(Context context, User user, String fundId) {
        return getFundAccountById(context, user, fundId);
    }

    @Override
    public Single<List<FundAccount>> getFundAccounts(Context context, User user) {
        return loadAccounts(context, user);
    }

    @Override
    public Single<List<FundAccount>> queryFundAccounts(Context context, User user) {
        return loadAccounts(context, user);
    }

    /** 按用户 id 取资金账户 (不含借贷与理财账户)。 */
    public Single<List<FundAccount>> getFundAccounts(Context context, String userId) {
        // A User is built from the id alone; loadAccounts reads only getUserId, so no other user
        // fields are needed.
        return loadAccounts(context, new User(userId));
    }

    public Single<com.lormevio.accounting.utils.Result<FundAccount>> getFundAccountById(Context context, String userId, String fundId) {
        // Converts the OptionalValue emitted by the lookup into the Result type through
        // Result.from, leaving the query, its filters and its error handling unchanged.
        return getFundAccountById(context, new User(userId), fundId).map(new io.reactivex.functions.Function<OptionalValue<FundAccount>, com.lormevio.accounting.utils.Result<FundAccount>>() {
            @Override
            public com.lormevio.accounting.utils.Result<FundAccount> apply(OptionalValue<FundAccount> value) {
                return com.lormevio.accounting.utils.Result.from(value);
            }
        });
    }
}
