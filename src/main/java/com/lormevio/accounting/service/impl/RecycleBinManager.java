/*
 * Keeps a per-user recycle bin of deleted books, fund accounts and charges. It builds entries from
 * rows whose operatortype is 2. It lists entries still at operation type 0, with counts of the
 * rows deleted alongside them, restores an entry together with everything deleted with it, marks
 * entries as removed, and exchanges entries with sync. An entry's add date is the deleted row's
 * write date, and restore and listing find dependent rows by matching cwritedate against that
 * date. Writes stamp rows with the user's version from syncClock plus one, and restore and merge
 * each run inside one database transaction under the DBHelper write lock.
 */
package com.lormevio.accounting.service.impl;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;

import android.content.Context;
import android.text.TextUtils;

import com.lormevio.accounting.R;
import com.lormevio.accounting.data.RecycleRecord;
import com.lormevio.accounting.db.AutoConfig;
import com.lormevio.accounting.db.BooksType;
import com.lormevio.accounting.db.CreditExtra;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.FixedFinanceProduct;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.LoanOwed;
import com.lormevio.accounting.db.RecycleBin;
import com.lormevio.accounting.db.Remind;
import com.lormevio.accounting.db.TransferCycle;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.service.RecycleBinDao;
import com.lormevio.accounting.service.UserDataDao;
import com.lormevio.accounting.util.Logger;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;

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
 * 回收站记录的生成、同步合并、列举与恢复
 */

public class RecycleBinManager implements RecycleBinDao {


    private Logger logger = new Logger();
    /**
     * Supplies the per-user version through loadVersionTimestamp; restore, removal and the
     * timestamp fix write that value plus one, so the rows they change carry a version above the
     * one read.
     */
    private UserDataDao syncClock;

    public RecycleBinManager(UserDataDao syncClock) {
        this.syncClock = syncClock;
    }


    /**
     * @return 是否实际进行了初始化
     */
    @Override
    @Deprecated
    public boolean initRecycleBin(Context context, User user) {
        // Builds the user's recycle bin on first use and returns true only when rows were
        // created; a non-empty bin returns false without touching anything.
        DBHelper dbHelper = DBHelper.getInstance(context);
        try {
            if (dbHelper.getRecycleBinDao().queryBuilder()
                    .where().eq("cuserid", user)
                    .countOf() > 0) {
                return false;
            }

            //首次进入回收站,根据对应表设置默认的恢复
            fixRecycleBinOldTime(context, user, syncClock.loadVersionTimestamp(context, user.getUserId()));

            QueryBuilder<BooksType, String> booksTypeQueryBuilder;
            QueryBuilder<FundAccount, String> fundAccountQueryBuilder;
            List<String[]> result;
            // Entries are gathered in memory so they can be sorted and inserted with one create
            // call; a failure in any query before that leaves the bin empty, so the next call
            // finds no rows and builds it again.
            List<RecycleBin> cached = new ArrayList<>();
            //账本
            booksTypeQueryBuilder = dbHelper.getBooksTypeDao().queryBuilder();
            // .and(2) joins the two eq clauses, so only this user's books with operatortype 2
            // become entries; the fund account query below has the same shape.
            booksTypeQueryBuilder
                    .where()
                    .eq("cuserid", user)
                    .eq("operatortype", 2)
                    .and(2);
            // Books are added first, then fund accounts, then charges, but the sort below decides
            // the final insertion order.
            for (BooksType booksType : booksTypeQueryBuilder.query()) {
                cached.add(booksTypeToRecycleBin(booksType));
            }
            //资金账户
            fundAccountQueryBuilder = dbHelper.getFundAccountDao().queryBuilder();
            fundAccountQueryBuilder
                    .where()
                    .eq("cuserid", user)
                    .eq("operatortype", 2)
                    .and(2);
            for (FundAccount account : fundAccountQueryBuilder.query()) {
                cached.add(fundAccountToRecycleBin(account));
            }
            //账目
            String sql = context.getString(R.string.recycleBinJustChargeDeleteIds);
            // The SQL comes from a string resource and takes the user id; only column 0 of each
            // result row is read, as a charge id.
            result = dbHelper.getUserChargeDao().queryRaw(sql, user.getUserId()).getResults();

            Dao<UserCharge, String> dao = dbHelper.getUserChargeDao();
            for (String[] strings : result) {
                // Each id is reloaded as a full UserCharge so the converter can copy its user,
                // update time and version.
                cached.add(chargeToRecycleBin(dao.queryForId(strings[0])));
            }

            // Orders entries by ascending update time before insertion; update times 300, 100 and
            // 200 are created in the order 100, 200, 300. The raw Comparator casts to RecycleBin,
            // which holds because cached contains nothing else.
            Collections.sort(cached, new Comparator() {
                @Override
                public int compare(Object recycleBin, Object t1) {
                    return compareByUpdateTime((RecycleBin) recycleBin, (RecycleBin) t1);
                }

                public int compareByUpdateTime(RecycleBin r1, RecycleBin r2) {
                    return Long.valueOf(r1.getUpdateTime().getTime()).compareTo(Long.valueOf(r2.getUpdateTime().getTime()));
                }
            });
            // One create call inserts the whole list; true is returned only after it completes.
            dbHelper.getRecycleBinDao().create(cached);
            return true;
        } catch (Exception e) {
            // Any failure, including one from the resource SQL or from create, is logged and
            // turned into false, the same value returned for a bin that already had rows.
            logger.d("generateDefaultDataForUser failed!", e);
            return false;
        }
    }


    /**
     * 修正已删除数据的修改时间和版本号
     *
     * @param version 当前版本号,写入时加1
     */
    private int fixRecycleBinOldTime(Context context, User user, long version) {
        // Holds the write lock across all raw updates and releases it in finally, so the lock is
        // freed when a query fails too; the updates run without a transaction, so rows updated
        // before a failure stay updated.
        DBHelper dbHelper = DBHelper.getInstance(context);
        dbHelper.getWriteLock().lock();
        try {
            int count = 0;
            List<String[]> result;
            Dao<UserCharge, String> userChargeDao = dbHelper.getUserChargeDao();
            // Every row touched here gets the same version; for a stored version of 41 the string
            // "42" is bound into each update.
            String newVersion = String.valueOf(version + 1);
            //1.资金账户影响到的数据
            //账目
            String sql_fund_charge = context.getString(R.string.recycleBinDateTimeFixer_FA_UserCharge);
            // Each result row is read as column 0 the id of the row to update and column 1 the
            // write date to give it; the blocks below follow this layout, with a third column
            // where a reminder is involved. Restore and listing later match dependent rows on
            // cwritedate.
            result = dbHelper.getFundAccountDao().queryRaw(sql_fund_charge, user.getUserId()).getResults();
            for (String[] strings : result) {
                count += userChargeDao.updateRaw("update bk_user_charge set cwritedate = ?, iversion=?  where ichargeid = ? ", strings[1], newVersion, strings[0]);
            }
            //信用卡
            String sql_fund_credit = context.getString(R.string.recycleBinDateTimeFixer_FA_CreditExtra);
            // For credit cards, column 0 is the fund id used to update every charge of that
            // account through ifunsid, and column 2 is checked for emptiness before a reminder
            // update.
            List<String[]> sql_fund_credit_result = dbHelper.getCreditDao().queryRaw(sql_fund_credit, user.getUserId()).getResults();
            //提醒
            String sql_fund_remind = context.getString(R.string.recycleBinDateTimeFixer_FA_Remind);
            for (String[] strings : sql_fund_credit_result) {
                //信用卡账目
                count += userChargeDao.updateRaw("update bk_user_charge set cwritedate = ?, iversion=?  where ifunsid = ? ", strings[1], newVersion, strings[0]);
                if (!TextUtils.isEmpty(strings[2])) {
                    // The reminder SQL from the resource is bound with five parameters in this
                    // order: the write date, the new version, column 2, then column 0 twice.
                    count += dbHelper.getRemindDao().updateRaw(sql_fund_remind, strings[1], newVersion, strings[2], strings[0], strings[0]);
                }
            }
            //2.借贷账户影响到的数据
            String sql_fund_lend = context.getString(R.string.recycleBinDateTimeFixer_FA_LoanOwed);
            // Loan rows and the rows below are updated through userChargeDao's updateRaw; ORMLite
            // runs the statement as given, so the table named in the SQL decides what changes, not
            // the DAO it is called on.
            result = dbHelper.getFundAccountDao().queryRaw(sql_fund_lend, user.getUserId()).getResults();
            for (String[] strings : result) {
                //借贷记录
                count += userChargeDao.updateRaw("update bk_loan set cwritedate = ?, iversion=?  where loanid = ? ", strings[1], newVersion, strings[0]);
                //提醒
                if (!TextUtils.isEmpty(strings[2])) {
                    count += dbHelper.getRemindDao().updateRaw(sql_fund_remind, strings[1], newVersion, strings[2], strings[0], strings[0]);
                }
            }
            //3.自动记账影响到的数据
            String sql_fund_config = context.getString(R.string.recycleBinDateTimeFixer_FA_AutoConfig);
            // Auto-config and transfer-cycle rows are found through queries keyed on fund
            // accounts, with the same id and date columns as above.
            result = dbHelper.getFundAccountDao().queryRaw(sql_fund_config, user.getUserId()).getResults();
            for (String[] strings : result) {
                count += userChargeDao.updateRaw("update bk_charge_period_config set cwritedate = ?, iversion=?  where iconfigid = ? ", strings[1], newVersion, strings[0]);
            }
            //4.周期转账影响到的数据
            String sql_cycle = context.getString(R.string.recycleBinDateTimeFixer_FA_TransferCycle);
            result = dbHelper.getFundAccountDao().queryRaw(sql_cycle, user.getUserId()).getResults();
            for (String[] strings : result) {
                count += userChargeDao.updateRaw("update bk_transfer_cycle set cwritedate = ?, iversion=?  where icycleid = ? ", strings[1], newVersion, strings[0]);
            }
            //5.账本影响到的账目
            String sql_books_charge = context.getString(R.string.recycleBinDateTimeFixer_BK_UserCharge);
            // queryRaw likewise runs any SELECT, so issuing the book queries through the fund
            // account DAO does not tie them to that table.
            result = dbHelper.getFundAccountDao().queryRaw(sql_books_charge, user.getUserId()).getResults();
            for (String[] strings : result) {
                count += userChargeDao.updateRaw("update bk_user_charge set cwritedate = ?, iversion=?  where ichargeid = ? ", strings[1], newVersion, strings[0]);
            }
            //账本影响到的自动记账
            String sql_books_auto = context.getString(R.string.recycleBinDateTimeFixer_BK_AutoConfig);
            result = dbHelper.getFundAccountDao().queryRaw(sql_books_auto, user.getUserId()).getResults();
            for (String[] strings : result) {
                count += userChargeDao.updateRaw("update bk_charge_period_config set cwritedate = ?, iversion=?  where iconfigid = ? ", strings[1], newVersion, strings[0]);
            }
            // Logs only when at least one row changed.
            if (count > 0) {
                logger.d("fixRecycleBinOldTime count=%d", count);
            }
            // The sum of rows changed by all blocks; initRecycleBin discards it. A failure is
            // logged and reported as 0 instead of being thrown.
            return count;
        } catch (Exception e) {
            logger.d("fixRecycleBinOldTime failed!", e);
            return 0;
        } finally {
            dbHelper.getWriteLock().unlock();
        }
    }

    /**
     * Uses the charge's update time as both add date and update time, so the add date equals the
     * deleted row's cwritedate, the value later lookups match on. Operation type 0 makes the entry
     * visible in loadRecycleItems; the version is copied unchanged.
     */
    private static RecycleBin chargeToRecycleBin(UserCharge charge) {
        // The second argument is the item type: 0 for charges, 1 for fund accounts, 2 for books.
        // restoreRecycleBinRecord and buildRecycleBinItem switch on the same values.
        RecycleBin rb = new RecycleBin(charge.getUser(), 0, charge.getChargeId());
        rb.setAddDate(charge.getUpdateTime());
        rb.setUpdateTime(charge.getUpdateTime());
        rb.setOperationType(0);
        rb.setVersion(charge.getVersion());
        return rb;
    }

    /**
     * Same mapping as chargeToRecycleBin for a fund account, keyed by its fund id.
     */
    private static RecycleBin fundAccountToRecycleBin(FundAccount account) {
        RecycleBin rb = new RecycleBin(account.getUser(), 1, account.getFundId());
        rb.setAddDate(account.getUpdateTime());
        rb.setUpdateTime(account.getUpdateTime());
        rb.setOperationType(0);
        rb.setVersion(account.getVersion());
        return rb;
    }

    /**
     * Same mapping for a book, keyed by its books id.
     */
    private static RecycleBin booksTypeToRecycleBin(BooksType booksType) {
        RecycleBin rb = new RecycleBin(booksType.getUser(), 2, booksType.getBooksId());
        rb.setAddDate(booksType.getUpdateTime());
        rb.setUpdateTime(booksType.getUpdateTime());
        rb.setOperationType(0);
        rb.setVersion(booksType.getVersion());
        return rb;
    }

    /**
     * Adds or refreshes a charge's entry through createOrUpdate, which updates a row with the same
     * id when one exists and creates one otherwise; returns ORMLite's count of changed lines. The
     * two helpers below do the same for fund accounts and books.
     */
    static int createRecycleBinForCharge(DBHelper dbHelper, UserCharge charge) throws SQLException {
        return dbHelper.getRecycleBinDao().createOrUpdate(chargeToRecycleBin(charge))
                .getNumLinesChanged();
    }

    static int createRecycleBinForFundAccount(DBHelper dbHelper, FundAccount account) throws SQLException {
        return dbHelper.getRecycleBinDao().createOrUpdate(fundAccountToRecycleBin(account))
                .getNumLinesChanged();
    }

    static int createRecycleBinForBooksType(DBHelper dbHelper, BooksType booksType) throws SQLException {
        return dbHelper.getRecycleBinDao().createOrUpdate(booksTypeToRecycleBin(booksType))
                .getNumLinesChanged();
    }

    /**
     * 删除该用户的全部回收站记录
     */
    @Override
    public int deleteForUser(Context context, User user) throws SQLException {
        // This deletes every recycle-bin row of the user and returns how many rows were removed.
        DeleteBuilder<RecycleBin, String> deleteBuilder = DBHelper.getInstance(context)
                .getRecycleBinDao().deleteBuilder();
        // Takes no write lock and filters on the user id string; the result is the number of rows
        // the DELETE removed, 0 when the user has none.
        deleteBuilder.where()
                .eq("cuserid", user.getUserId());
        return deleteBuilder.delete();
    }


    @Override
    public List<RecycleBin> queryRecycleBinSince(Context context, User user, long version) throws SQLException {
        // Returns entries whose version is strictly greater than the one given: for version 100, a
        // row at 100 is left out and one at 101 is returned. forceIgnoreForeignAutoRefresh stops
        // ORMLite from loading the foreign user object of each row.
        QueryBuilder<RecycleBin, String> queryBuilder = DBHelper.getInstance(context)
                .getRecycleBinDao().queryBuilder();
        queryBuilder.where()
                .eq("cuserid", user)
                .gt("iversion", version)
                .and(2);
        return queryBuilder.forceIgnoreForeignAutoRefresh().query();
    }


    /**
     * 合并回收站记录,修改时间较新的覆盖本地记录
     *
     * @param budgets    待合并的记录
     * @param sinceDate  该版本之后的本地记录版本号被改写
     * @param actionTime 当前版本号
     * @return true if succeed, otherwise false
     */
    @Override
    public boolean importRecycleBin(final Context context,
                                    final Iterator<RecycleBin> budgets,
                                    final long sinceDate,
                                    final long actionTime) {

        final DBHelper helper = DBHelper.getInstance(context.getApplicationContext());
        // The write lock is taken before the transaction and released in finally, so other locked
        // writers wait until the merge has committed or rolled back.
        helper.getWriteLock().lock();
        try {
            // The restamp and all inserts and updates share one transaction, so an exception
            // inside rolls back every change; an SQLException reaching the catch is logged and
            // reported as false.
            return TransactionManager.callInTransaction(helper.getConnectionSource(),
                    new Callable<Boolean>() {
                        @Override
                        public Boolean call() throws Exception {
                            Dao<RecycleBin, String> recycleBinDao = helper.getRecycleBinDao();
                            UpdateBuilder<RecycleBin, String> updateBuilder = recycleBinDao.updateBuilder();
                            // Local entries changed after sinceDate are moved to actionTime + 1
                            // first. With sinceDate 100 and actionTime 150, a local row at version
                            // 120 becomes 151 and one at 90 keeps 90. The restamp is not filtered
                            // by user.
                            updateBuilder.updateColumnValue("iversion", actionTime + 1);
                            updateBuilder.where().gt("iversion", sinceDate);
                            updateBuilder.update();
                            // The iterator is consumed in this single pass.
                            while (budgets.hasNext()) {
                                final RecycleBin budget = budgets.next();
                                budget.restoreForeignId();
                                // Each incoming entry is looked up by its rid; when none exists it
                                // is inserted with its incoming values, version included.
                                RecycleBin recycleBin = recycleBinDao.queryForId(budget.getRid());
                                if (recycleBin == null) {
                                    // insert
                                    recycleBinDao.create(budget);
                                } else {
                                    // update
                                    if (recycleBin.getUpdateTime().getTime() < budget.getUpdateTime().getTime()) {
                                        // An existing entry is overwritten only when the incoming
                                        // update time is strictly later. For equal times, such as
                                        // 5000 and 5000, the local row stays, including the
                                        // version the restamp gave it.
                                        recycleBinDao.update(budget);
                                    }
                                }
                            }
                            return true;
                        }
                    });
        } catch (SQLException e) {
            logger.d("mergeBudgets failed", e);
            return false;
        } finally {
            helper.getWriteLock().unlock();
        }
    }


    @Override
    public Single<Integer> restoreRecycleBinRecord(Context context, final String recordId) {
        // Only the application context is captured by the Single.
        final Context appContext = context.getApplicationContext();
        // Nothing runs until subscription; the work then runs on the thread that subscribes unless
        // the caller applies a scheduler, and each subscription repeats the restore.
        return Single.create(new SingleOnSubscribe<Integer>() {
            @Override
            public void subscribe(SingleEmitter<Integer> emitter) {
                final DBHelper helper = DBHelper.getInstance(appContext);
                helper.getWriteLock().lock();
                try {
                    // A missing entry or an item type above 2 emits 0 without opening a
                    // transaction.
                    final RecycleBin bin = DBHelper.getInstance(appContext).getRecycleBinDao().queryForId(recordId);
                    if (bin == null || bin.getType() > 2) {
                        emitter.onSuccess(0);
                        return;
                    }
                    emitter.onSuccess(
                            TransactionManager.callInTransaction(helper.getConnectionSource(),
                                    new Callable<Integer>() {
                                        @Override
                                        public Integer call() throws Exception {
                                            // The version and actTime are read once, so every row
                                            // restored below gets version + 1 and this write time,
                                            // apart from the millisecond offsets
                                            // restoreFundAccount gives grouped charges; for a
                                            // stored version of 41 every row gets 42.
                                            long version = syncClock.loadVersionTimestamp(appContext, bin.getUser().getUserId());
                                            Date actTime = new Date();
                                            int result = 0;
                                            // The switch dispatches on the entry's item type, the
                                            // same 0/1/2 values used when the entries were
                                            // created.
                                            switch (bin.getType()) {
                                                case 0:
                                                    result = restoreCharge(appContext, bin, version, actTime);
                                                    break;
                                                case 1:
                                                    result = restoreFundAccount(appContext, bin, version, actTime);
                                                    break;
                                                case 2:
                                                    result = restoreBooksType(appContext, bin, version, actTime);
                                                    break;
                                            }
                                            // Operation type 1 takes the entry out of
                                            // loadRecycleItems, which lists only type 0, and the
                                            // new version makes queryRecycleBinSince return it to
                                            // sync.
                                            bin.setOperationType(1);
                                            bin.setVersion(version + 1);
                                            bin.setUpdateTime(actTime);
                                            // The emitted count is the dependent rows changed plus
                                            // this entry; a deleted charge restored together with
                                            // its deleted account gives 1 + 1 + 1 = 3.
                                            result += helper.getRecycleBinDao().update(bin);
                                            return result;
                                        }
                                    })
                    );
                } catch (Exception exception) {
                    // Exceptions, such as the refusal restoreCharge throws for a left shared book,
                    // reach the subscriber here after the transaction has rolled back.
                    emitter.onError(exception);
                } finally {
                    helper.getWriteLock().unlock();
                }
            }
        });
    }

    private int restoreCharge(Context context, RecycleBin bin, long version, final Date actTime) throws SQLException {
        final DBHelper dbHelper = DBHelper.getInstance(context);

        int result = 0;
        // The entry's cid is the id of the deleted charge; a missing charge returns 0, so only the
        // entry itself is updated.
        final UserCharge charge = dbHelper.getUserChargeDao().queryForId(bin.getCid());

        if (charge == null) {
            logger.d("restoreCharge but charge not found->RecycleBin->" + bin);
            return result;
        }

        UserCharge related = null;
        //处理成对账目
        if ("3".equals(charge.getBillId()) || "4".equals(charge.getBillId())) {
            // Bill ids "3" and "4" form a pair, and the partner carries the other one: a charge
            // with "3" looks for "4". The partner must match on user, amount, write date, charge
            // type, cid and version, and must still have operatortype 2.
            String billId = "3".equals(charge.getBillId()) ? "4" : "3";
            related = dbHelper.getUserChargeDao().queryBuilder()
                    .where()
                    .eq("cuserid", charge.getUser())
                    .eq("imoney", charge.getMoney())
                    .eq("ibillid", billId)
                    .eq("cwritedate", charge.getUpdateTime())
                    .eq("ichargetype", charge.getType())
                    .eq("cid", charge.getTypeId())
                    .eq("operatortype", 2)
                    .eq("iversion", charge.getVersion())
                    .and(8)
                    .queryForFirst();
        }
        //billId长度不小于4时一并恢复所在账本
        if (charge.getBillId().length() >= 4) {
            // For bill ids of four or more characters the charge's book is loaded by books id; a
            // local book with operatortype 2 is undeleted, and a book not found locally goes to
            // the shared-book check.
            BooksType booksType = dbHelper.getBooksTypeDao().queryForId(charge.getBooksId());
            // The book gets the same version and write time as the charge restored below.
            if (booksType != null && booksType.getOperationType() == 2) {
                booksType.setUpdateTime(actTime);
                booksType.setVersion(version + 1);
                booksType.setOperationType(1);
                result += dbHelper.getBooksTypeDao().update(booksType);
            }
            //无法恢复已被退出共享账本的流水
            if (booksType == null) {
                // When the charge's book is not a local book, the restore is refused if the user's
                // share-member row for that book has a non-zero state. The exception rolls back the
                // entire restore.
                if (dbHelper.getShareBooksMemberDao()
                        .queryBuilder()
                        .where()
                        .eq("cmemberid", charge.getUser().getUserId())
                        .eq("cbooksid", charge.getBooksId())
                        .ne("istate", 0)
                        .and(3)
                        .countOf() > 0) {
                    throw new RuntimeException("无法恢复已退出的共享账本流水");
                }
            }
        }
        //只有已删除的才需要恢复
        if (charge.getOperationType() == 2) {
            charge.setUpdateTime(actTime);
            charge.setVersion(version + 1);
            charge.setOperationType(1);
            result += dbHelper.getUserChargeDao().update(charge);
        }
        // The partner query already required operatortype 2, so a partner that was found is
        // written; its account is undeleted only when that account has operatortype 2.
        if (related != null) {
            related.setUpdateTime(actTime);
            related.setVersion(version + 1);
            related.setOperationType(1);
            result += dbHelper.getUserChargeDao().update(related);
            //恢复成对账目关联账户
            FundAccount relatedAccount = related.getFundAccount();
            // Only a deleted partner account is written back and counted.
            if (relatedAccount.getOperationType() == 2) {
                relatedAccount.setUpdateTime(actTime);
                relatedAccount.setVersion(version + 1);
                relatedAccount.setOperationType(1);
                result += dbHelper.getFundAccountDao().update(relatedAccount);
            }
        }
        //恢复账户
        FundAccount account = charge.getFundAccount();
        // The charge's own account is undeleted when it has operatortype 2, whatever the state of
        // the charge itself.
        if (account.getOperationType() == 2) {
            account.setUpdateTime(actTime);
            account.setVersion(version + 1);
            account.setOperationType(1);
            result += dbHelper.getFundAccountDao().update(account);
        }
        return result;
    }

    private int restoreFundAccount(Context context, RecycleBin bin, long version, final Date actTime) throws SQLException {
        final DBHelper dbHelper = DBHelper.getInstance(context);

        int result = 0;
        // The entry's cid holds the fund id of the deleted account; a missing account returns 0.
        final FundAccount account = dbHelper.getFundAccountDao().queryForId(bin.getCid());

        if (account == null) {
            logger.d("restoreFundAccount but fundAccount not found->RecycleBin->" + bin);
            return result;
        }
        //恢复账户本身并设为显示
        if (account.getOperationType() == 2 || account.getIsDisplay() == 0) {
            // An undeleted but hidden account (isDisplay 0) is also written, so restoring makes a
            // hidden account displayed again.
            account.setUpdateTime(actTime);
            account.setIsDisplay(1);
            account.setVersion(version + 1);
            account.setOperationType(1);
            result += dbHelper.getFundAccountDao().update(account);
        }

        // The credit extra row uses the account's fund id as its primary key.
        if ("3".equals(account.getParent().getFundId()) || "16".equals(account.getParent().getFundId())) {
            //信用卡附加信息
            CreditExtra extra = dbHelper.getCreditDao().queryForId(account.getFundId());
            if (extra != null && extra.getOperationType() == 2) {
                extra.setUpdateTime(actTime);
                extra.setVersion(version + 1);
                extra.setOperationType(1);
                result += dbHelper.getCreditDao().update(extra);
            }
            //信用卡提醒
            if (extra != null && extra.getRemind() != null) {
                // The reminder is reloaded by id so its stored operatortype is checked, not the
                // value held in the foreign object.
                Remind root = dbHelper.getRemindDao().queryForId(extra.getRemind().getRemindId());
                if (root != null && root.getOperationType() == 2) {
                    root.setUpdateTime(actTime);
                    root.setVersion(version + 1);
                    root.setOperationType(1);
                    result += dbHelper.getRemindDao().update(root);
                }
            }
        }
        //借贷账户关联的借贷记录
        if ("10".equals(account.getParent().getFundId()) || "11".equals(account.getParent().getFundId())) {
            Dao<LoanOwed, String> loanOwedDao = dbHelper.getLoanOwedDao();
            QueryBuilder<LoanOwed, String> loanOwedQueryBuilder = loanOwedDao.queryBuilder();
            loanOwedQueryBuilder
                    .where()
                    .eq("cthefundid", account.getFundId())
                    .eq("cetarget", account.getFundId())
                    .eq("ctargetfundid", account.getFundId())
                    .or(3)
                    .eq("cwritedate", bin.getAddDate())
                    .eq("operatortype", 2)
                    .and(3);
            // The query reads (cthefundid = id OR cetarget = id OR ctargetfundid = id) AND
            // cwritedate = add date AND operatortype = 2: or(3) folds the three fund clauses and
            // and(3) joins that group with the two after it. A linked reminder is undeleted only
            // when it has operatortype 2.
            for (LoanOwed loanOwed : loanOwedQueryBuilder.query()) {
                //借贷记录
                loanOwed.setWriteDate(actTime);
                loanOwed.setVersion(version + 1);
                loanOwed.setOperationType(1);
                result += loanOwedDao.update(loanOwed);
                //关联提醒
                if (loanOwed.getRemind() != null && loanOwed.getRemind().getOperationType() == 2) {
                    loanOwed.getRemind().setUpdateTime(actTime);
                    loanOwed.getRemind().setVersion(version + 1);
                    loanOwed.getRemind().setOperationType(1);
                    result += dbHelper.getRemindDao().update(loanOwed.getRemind());
                }
            }
        }

        //理财账户主体数据恢复
        if ("17".equals(account.getParent().getFundId())) {
            Dao<FixedFinanceProduct, String> fixedFinanceProductDao = dbHelper.getFixedFinanceProductDao();
            QueryBuilder<FixedFinanceProduct, String> wmpQueryBuilder = fixedFinanceProductDao.queryBuilder();
            wmpQueryBuilder.where()
                    .eq("cthisfundid", account.getFundId())
                    .eq("cetargetfundid", account.getFundId())
                    .eq("ctargetfundid", account.getFundId())
                    .or(3)
                    .eq("cwritedate", bin.getAddDate())
                    .eq("operatortype", 2)
                    .and(3);
            // Same shape as the loan query: any of the three fund columns equal to the account,
            // written at the entry's add date, still deleted.
            for (FixedFinanceProduct wmp : wmpQueryBuilder.query()) {
                //理财产品
                wmp.setUpdateTime(actTime);
                wmp.setVersion(version + 1);
                wmp.setOperatorType(1);
                result += fixedFinanceProductDao.update(wmp);
                //关联提醒
                if (wmp.getRemind() != null && wmp.getRemind().getOperationType() == 2) {
                    wmp.getRemind().setUpdateTime(actTime);
                    wmp.getRemind().setVersion(version + 1);
                    wmp.getRemind().setOperationType(1);
                    result += dbHelper.getRemindDao().update(wmp.getRemind());
                }
            }
        }

        //周期转账及其转入转出账户
        Dao<TransferCycle, String> transferCycleDao = dbHelper.getTransferCycleDao();
        QueryBuilder<TransferCycle, String> cycleQueryBuilder = transferCycleDao.queryBuilder();
        cycleQueryBuilder.where()
                .eq("ctransferinaccountid", account.getFundId())
                .eq("ctransferoutaccountid", account.getFundId())
                .or(2)
                .eq("cwritedate", bin.getAddDate())
                .eq("operatortype", 2)
                .and(3);
        // Cycles on either the in or the out side of the account, deleted at the entry's add date.
        // Each one brings back both of its accounts when they are deleted, which can be accounts
        // other than the one being restored.
        for (TransferCycle cycle : cycleQueryBuilder.query()) {
            cycle.setUpdateTime(actTime);
            cycle.setVersion(version + 1);
            cycle.setOperationType(1);
            result += transferCycleDao.update(cycle);
            FundAccount inAccount = cycle.getInAccount();
            // Endpoint accounts that were deleted are also set displayed.
            if (inAccount.getOperationType() == 2) {
                inAccount.setUpdateTime(actTime);
                inAccount.setVersion(version + 1);
                inAccount.setOperationType(1);
                inAccount.setIsDisplay(1);
                result += dbHelper.getFundAccountDao().update(inAccount);
            }
            FundAccount outAccount = cycle.getOutAccount();
            if (outAccount.getOperationType() == 2) {
                outAccount.setUpdateTime(actTime);
                outAccount.setVersion(version + 1);
                outAccount.setOperationType(1);
                outAccount.setIsDisplay(1);
                result += dbHelper.getFundAccountDao().update(outAccount);
            }
        }
        //共享账本中的账目不在此恢复
        List<String[]> shareResult = dbHelper.getShareBooksDao()
                .queryRaw("select cbooksid from bk_share_books_member where istate != 0 and cmemberid = ?", account.getUser().getUserId())
                .getResults();
        // Books whose membership row for this user has a non-zero istate; charges in them stay
        // deleted below.
        Set<String> shareBooksIds = new HashSet<>(shareResult.size());
        for (String[] shareIds : shareResult) {
            shareBooksIds.add(shareIds[0]);
        }
        //与该账户同时删除的账目
        Dao<UserCharge, String> userChargeDao = dbHelper.getUserChargeDao();
        // This filter uses only operatortype and write date, not the account or user, so it
        // selects every charge deleted at the entry's add date. It serves as the join source for
        // auto configs and is then queried itself.
        QueryBuilder<UserCharge, String> chargeQueryBuilder = userChargeDao.queryBuilder();
        chargeQueryBuilder
                .where()
                .eq("operatortype", 2)
                .eq("cwritedate", bin.getAddDate())
                .and(2);

        Dao<AutoConfig, String> autoConfigDao = dbHelper.getAutoConfigDao();
        QueryBuilder<AutoConfig, String> autoConfigQueryBuilder = autoConfigDao.queryBuilder();
        autoConfigQueryBuilder
                .where()
                .eq("cwritedate", bin.getAddDate())
                .eq("operatortype", 2)
                .and(2);
        QueryBuilder.JoinWhereOperation and = QueryBuilder.JoinWhereOperation.AND;
        // Inner join on iconfigid = charge cid, so only configs referenced by one of those charges
        // qualify; distinct keeps a config once when several charges point at it.
        autoConfigQueryBuilder.join("iconfigid", "cid", chargeQueryBuilder, QueryBuilder.JoinType.INNER, and);
        for (AutoConfig config : autoConfigQueryBuilder.distinct().query()) {
            //恢复关联的自动记账配置
            config.setUpdateTime(actTime);
            config.setVersion(version + 1);
            config.setOperationType(1);
            result += autoConfigDao.update(config);
        }
        //用于错开成组账目的修改时间
        int flush = 0;
        // The list is loaded once before the loop, while the loop undeletes partners and fellows
        // in the database, so rows restored by an earlier iteration still appear deleted in this
        // list.
        for (UserCharge charge : chargeQueryBuilder.query()) {
            if (shareBooksIds.contains(charge.getBooksId())) {
                continue;
            }
            //借贷及成对账目需确认仍处于删除状态
            if ((charge.getType() == 2
                    || (charge.getType() == 5 || charge.getType() == 4) && !TextUtils.isEmpty(charge.getTypeId()))
                    && userChargeDao.queryBuilder()
                    .selectColumns("ichargeid")
                    .where()
                    .eq("ichargeid", charge.getChargeId())
                    .eq("operatortype", 2)
                    .and(2)
                    .countOf() == 0) {
                // Hence the database recheck: a loan charge, or a type 4 or 5 charge with a type
                // id, whose stored row is no longer deleted was handled with an earlier charge and
                // is skipped, which keeps it from getting a second time offset.
                continue;
            }
            // Changes are made in memory and saved at the end of the iteration, after a branch may
            // have replaced the update time.
            charge.setUpdateTime(actTime);
            charge.setVersion(version + 1);
            charge.setOperationType(1);
            // Types 4 and 5 with a type id are pairs: the other charge has the same cid and a
            // different charge id.
            if ((charge.getType() == 5 || charge.getType() == 4) && !TextUtils.isEmpty(charge.getTypeId())) {
                //恢复对应的另一条账目
                UserCharge exits = dbHelper.getUserChargeDao().queryBuilder()
                        .where()
                        .eq("cid", charge.getTypeId())
                        .ne("ichargeid", charge.getChargeId())
                        .and(2)
                        .queryForFirst();
                if (exits != null && exits.getOperationType() == 2) {
                    // Partner and charge end up with the same time: with actTime 1000 and flush at
                    // 0, both get 1001.
                    exits.setUpdateTime(new Date(actTime.getTime() + (++flush)));
                    charge.setUpdateTime(exits.getUpdateTime());
                    exits.setVersion(version + 1);
                    exits.setOperationType(1);
                    result += userChargeDao.update(exits);
                }
                // The partner's account is undeleted and shown again even when the partner itself
                // was not deleted.
                if (exits != null && exits.getFundAccount().getOperationType() == 2) {
                    FundAccount auto = exits.getFundAccount();
                    auto.setUpdateTime(actTime);
                    auto.setIsDisplay(1);
                    auto.setVersion(version + 1);
                    auto.setOperationType(1);
                    result += dbHelper.getFundAccountDao().update(auto);
                }
            } else if (charge.getType() == 2) {
                //借贷:恢复同组账目
                int index = charge.getChargeId().lastIndexOf('_');
                // The group key is the charge id up to its last underscore: for "a1_b2_3" the key
                // is "a1_b2" and the pattern is "a1_b2_%".
                String sKey = charge.getChargeId().substring(0, index);
                List<UserCharge> fellows = dbHelper.getUserChargeDao().queryBuilder()
                        .where()
                        .like("ichargeid", sKey + "_%")
                        .ne("ichargeid", charge.getChargeId())
                        .and(2)
                        .query();
                if (fellows.size() > 0) {
                    // Only when fellows exist does the charge move to actTime plus the next
                    // offset, and each fellow copies that time so the group shares it. Fellows are
                    // written whatever their current state, and their deleted accounts are
                    // undeleted and shown.
                    charge.setUpdateTime(new Date(actTime.getTime() + (++flush)));
                    for (UserCharge charge1 : fellows) {
                        charge1.setUpdateTime(charge.getUpdateTime());
                        charge1.setOperationType(1);
                        charge1.setVersion(version + 1);
                        result += userChargeDao.update(charge1);
                        if (charge1.getFundAccount() != null && charge1.getFundAccount().getOperationType() == 2) {
                            FundAccount c1fund = charge1.getFundAccount();
                            c1fund.setUpdateTime(actTime);
                            c1fund.setOperationType(1);
                            c1fund.setVersion(version + 1);
                            c1fund.setIsDisplay(1);
                            result += dbHelper.getFundAccountDao().update(c1fund);
                        }
                    }
                }
                //恢复借贷记录
                LoanOwed loanOwed = dbHelper.getLoanOwedDao().queryBuilder()
                        .where()
                        .eq("loanid", charge.getTypeId())
                        .eq("operatortype", 2)
                        .and(2)
                        .queryForFirst();
                // The loan record is found by the charge's type id and must still be deleted.
                if (loanOwed != null) {
                    loanOwed.setWriteDate(actTime);
                    loanOwed.setVersion(version + 1);
                    loanOwed.setOperationType(1);
                    dbHelper.getLoanOwedDao().update(loanOwed);
                }
            } else if (charge.getType() == 7) {
                //理财:恢复同组账目
                int index = charge.getChargeId().lastIndexOf('_');
                // Same grouping by charge-id prefix as for loans, but fellows get actTime without
                // an offset.
                String sKey = charge.getChargeId().substring(0, index);
                List<UserCharge> fellows = dbHelper.getUserChargeDao().queryBuilder()
                        .where()
                        .like("ichargeid", sKey + "_%")
                        .ne("ichargeid", charge.getChargeId())
                        .and(2)
                        .query();
                for (UserCharge charge1 : fellows) {
                    // Each fellow is written whatever its current state.
                    charge1.setUpdateTime(actTime);
                    charge1.setOperationType(1);
                    charge1.setVersion(version + 1);
                    result += userChargeDao.update(charge1);
                    if (charge1.getFundAccount() != null && charge1.getFundAccount().getOperationType() == 2) {
                        FundAccount c1fund = charge1.getFundAccount();
                        c1fund.setUpdateTime(actTime);
                        c1fund.setOperationType(1);
                        c1fund.setVersion(version + 1);
                        c1fund.setIsDisplay(1);
                        result += dbHelper.getFundAccountDao().update(c1fund);
                    }
                }
                String typeId = charge.getTypeId();
                int indexOf = typeId.indexOf('_');
                // The product id is the type id up to its first underscore: "p9_2" gives "p9",
                // while an id with no underscore, or with one at position 0, is used whole.
                typeId = indexOf > 0 ? typeId.substring(0, indexOf) : typeId;
                // Charges whose id starts with the product id and that were deleted at the entry's
                // add date are undeleted too.
                List<UserCharge> settleds = dbHelper.getUserChargeDao().queryBuilder()
                        .where()
                        .like("ichargeid", typeId + "_%")
                        .eq("cwritedate", bin.getAddDate())
                        .eq("operatortype", 2)
                        .and(3)
                        .query();
                for (UserCharge charge1 : settleds) {
                    charge1.setUpdateTime(actTime);
                    charge1.setOperationType(1);
                    charge1.setVersion(version + 1);
                    result += userChargeDao.update(charge1);
                }
                // The product is undeleted only while it is still marked deleted.
                FixedFinanceProduct product = dbHelper.getFixedFinanceProductDao().queryBuilder()
                        .where()
                        .eq("cproductid", typeId)
                        .eq("operatortype", 2)
                        .and(2)
                        .queryForFirst();
                if (product != null) {
                    product.setOperatorType(1);
                    product.setUpdateTime(actTime);
                    product.setVersion(version + 1);
                    result += dbHelper.getFixedFinanceProductDao().update(product);
                }
            } else if (charge.getType() != 6 && charge.getBillId().length() >= 4) {
                //正常恢复账本
                BooksType booksType = dbHelper.getBooksTypeDao().queryForId(charge.getBooksId());
                // For other charges, except type 6, with a bill id of four or more characters, a
                // deleted book is brought back as in restoreCharge.
                if (booksType != null && booksType.getOperationType() == 2) {
                    booksType.setUpdateTime(actTime);
                    booksType.setVersion(version + 1);
                    booksType.setOperationType(1);
                    result += (dbHelper.getBooksTypeDao().update(booksType));
                }
            }
            // Written last so that a time set by a pair or group branch is saved with the charge.
            result += userChargeDao.update(charge);
        }

        return result;
    }

    private int restoreBooksType(Context context, RecycleBin bin, long version, final Date actTime) throws SQLException {
        final DBHelper dbHelper = DBHelper.getInstance(context);

        int result = 0;
        // The entry's cid holds the books id; a missing book returns 0.
        final BooksType booksType = dbHelper.getBooksTypeDao().queryForId(bin.getCid());

        if (booksType == null) {
            logger.d("restoreBooksType but booksType not found->RecycleBin->" + bin);
            return result;
        }
        // Only a deleted book is written; its charges are still processed when the book is already
        // live.
        if (booksType.getOperationType() == 2) {
            booksType.setUpdateTime(actTime);
            booksType.setVersion(version + 1);
            booksType.setOperationType(1);
            result += dbHelper.getBooksTypeDao().update(booksType);
        }

        Dao<UserCharge, String> userChargeDao = dbHelper.getUserChargeDao();
        // Charges in this book deleted at the entry's add date; the builder is the auto-config
        // join source and also the list restored below.
        QueryBuilder<UserCharge, String> chargeQueryBuilder = userChargeDao.queryBuilder();
        //根据账本筛选本次恢复的账目
        chargeQueryBuilder
                .where()
                .eq("cbooksid", booksType.getBooksId())
                .eq("operatortype", 2)
                .eq("cwritedate", bin.getAddDate())
                .and(3);

        Dao<AutoConfig, String> autoConfigDao = dbHelper.getAutoConfigDao();
        QueryBuilder<AutoConfig, String> autoConfigQueryBuilder = autoConfigDao.queryBuilder();
        autoConfigQueryBuilder
                .where()
                .eq("cwritedate", bin.getAddDate())
                .eq("operatortype", 2)
                .and(2);
        QueryBuilder.JoinWhereOperation and = QueryBuilder.JoinWhereOperation.AND;
        // Inner join on iconfigid = charge cid with distinct, as in restoreFundAccount, so each
        // config is written once.
        autoConfigQueryBuilder.join("iconfigid", "cid", chargeQueryBuilder, QueryBuilder.JoinType.INNER, and);
        for (AutoConfig config : autoConfigQueryBuilder.distinct().query()) {
            //恢复关联的自动记账配置
            config.setUpdateTime(actTime);
            config.setVersion(version + 1);
            config.setOperationType(1);
            result += autoConfigDao.update(config);
        }
        for (UserCharge charge : chargeQueryBuilder.query()) {
            charge.setUpdateTime(actTime);
            charge.setVersion(version + 1);
            charge.setOperationType(1);
            result += userChargeDao.update(charge);
            // A deleted account is undeleted through an UpdateBuilder keyed on cfundid, which sets
            // write date, version and operatortype and leaves isDisplay unchanged.
            if (charge.getFundAccount().getOperationType() == 2) {
                UpdateBuilder<FundAccount, String> fundAccountUpdateBuilder = dbHelper.getFundAccountDao().updateBuilder();
                fundAccountUpdateBuilder.updateColumnValue("cwritedate", actTime);
                fundAccountUpdateBuilder.updateColumnValue("iversion", version + 1);
                fundAccountUpdateBuilder.updateColumnValue("operatortype", 1);
                fundAccountUpdateBuilder.where().eq("cfundid", charge.getFundAccount().getFundId());
                result += fundAccountUpdateBuilder.update();
            }
        }

        return result;
    }


    /**
     * 列举回收箱
     */
    @Override
    public Single<List<RecycleRecord>> loadRecycleItems(Context context, final String userId) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<List<RecycleRecord>>() {
            @Override
            public void subscribe(SingleEmitter<List<RecycleRecord>> emitter) {
                // Runs without the write lock; a failure in any query or while building an item
                // emits one error for the whole list.
                final DBHelper helper = DBHelper.getInstance(appContext);
                try {
                    final List<RecycleBin> recycleBins;
                    final List<RecycleRecord> recycleRecords;
                    QueryBuilder<RecycleBin, String> recycleBinQueryBuilder = helper.getRecycleBinDao().queryBuilder();
                    // Only entries at operation type 0 are listed, newest clientadddate first;
                    // restored entries (1) and removed ones (2) are left out.
                    recycleBinQueryBuilder.where()
                            .eq("operatortype", 0)
                            .eq("cuserid", userId)
                            .and(2);
                    recycleBinQueryBuilder.orderBy("clientadddate", false);
                    recycleBins = recycleBinQueryBuilder.query();

                    recycleRecords = new ArrayList<>(recycleBins.size());

                    //未退出的共享账本
                    List<String[]> shareResult = helper.getShareBooksDao()
                            .queryRaw("select cbooksid from bk_share_books_member where istate != 0 and cmemberid = ?", userId)
                            .getResults();
                    // Book ids where this user's membership istate is non-zero, read the same way
                    // restoreFundAccount reads them.
                    Set<String> shareBooksIds = new HashSet<>(shareResult.size());
                    for (String[] shareIds : shareResult) {
                        shareBooksIds.add(shareIds[0]);
                    }

                    // Formats the add date as four-digit year, two-digit month and two-digit day
                    // in the device's default locale.
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                    //模型转换成ui视图模型
                    for (RecycleBin bin : recycleBins) {
                        //跳过已不存在或属于共享账本的账目
                        if (bin.getType() == 0) {
                            // A charge entry whose charge row is gone, or whose charge sits in one
                            // of those shared books, is left out of the list.
                            UserCharge userCharge = helper.getUserChargeDao().queryForId(bin.getCid());
                            if (userCharge == null || shareBooksIds.contains(userCharge.getBooksId())) {
                                continue;
                            }
                        }

                        // The note shown for each item is its add date in the format above.
                        RecycleRecord record = buildRecycleBinItem(appContext, bin);
                        record.setNote(simpleDateFormat.format(record.getRecycleBin().getAddDate()));
                        recycleRecords.add(record);
                    }
                    // Emits the list, empty when no entries qualify.
                    emitter.onSuccess(recycleRecords);
                } catch (Exception ex) {
                    emitter.onError(ex);
                }
            }
        });
    }


    /**
     * 按类型构建回收箱条目的显示数据
     */
    private RecycleRecord buildRecycleBinItem(Context context, RecycleBin recycleBin) throws SQLException {
        // Builds display data for one entry. A charge gets its bill type, book name, shared flag
        // and member names; an account gets counts of rows deleted with it; a book gets counts of
        // its deleted charges and configs and of its live budgets. Counts are matched on the
        // entry's add date, the date restore uses.
        RecycleRecord recycleRecord = new RecycleRecord(recycleBin);
        DBHelper dbHelper = DBHelper.getInstance(context);
        switch (recycleBin.getType()) {
            case 0:
                UserCharge item = dbHelper.getUserChargeDao()
                        .queryForId(recycleBin.getCid());
                // The bill type is resolved from the charge id held in the entry.
                item.setUserBillType(UserBillTypeServiceImpl.findBillTypeByCharge(context, recycleBin.getCid()));
                recycleRecord.setUserCharge(item);
                if (!TextUtils.isEmpty(item.getBooksId())) {
                    //获取是个人账本还是共享账本
                    BooksType booksType = dbHelper.getBooksTypeDao().queryForId(item.getBooksId());
                    if (booksType != null) {
                        recycleRecord.setDeleteTime(booksType.getName());
                        recycleRecord.setSyncTime(false);
                        GenericRawResults<String[]> shareResult = dbHelper.getMemberChargeDao()
                                .queryRaw("select bm.cname from bk_member_charge mc inner join bk_member bm on mc.cmemberid = bm.cmemberid where mc.ichargeid = ? ",
                                        item.getChargeId());
                        StringBuilder builder = new StringBuilder();
                        // Names are joined with commas: for members A and B the loop builds "A,B,"
                        // and the trailing comma is removed below.
                        for (String[] name : shareResult.getResults()) {
                            builder.append(name[0]).append(",");
                        }
                        if (builder.length() > 0) {
                            builder.deleteCharAt(builder.length() - 1);
                        }
                        recycleRecord.setModifyTime(builder.toString());
                    } else {
                        // Without a local book, the id is looked up among shared books and
                        // setSyncTime(true) is set.
                        recycleRecord.setDeleteTime(dbHelper.getShareBooksDao().queryForId(item.getBooksId()).getName());
                        recycleRecord.setSyncTime(true);
                    }
                }
                // With no member names, including charges without a books id, the fixed label "我"
                // is used.
                if (TextUtils.isEmpty(recycleRecord.getModifyTime())) {
                    recycleRecord.setModifyTime("我");
                }
                break;
            case 1:
                // For an account entry, each count below is stored through a differently named
                // setter on the record.
                final FundAccount account = dbHelper.getFundAccountDao()
                        .queryForId(recycleBin.getCid());
                recycleRecord.setFundAccount(account);
                //信用卡关联的已删除提醒数
                if ("3".equals(account.getParent().getFundId())) {
                    // Counts this user's deleted reminders joined to a deleted credit extra row
                    // whose ccardid is this account; the count goes to setSyncId.
                    QueryBuilder<CreditExtra, String> creditQueryBuilder = dbHelper.getCreditDao().queryBuilder();
                    creditQueryBuilder
                            .where()
                            .eq("ccardid", account.getFundId())
                            .eq("operatortype", 2)
                            .and(2);

                    QueryBuilder<Remind, String> remindQueryBuilder = dbHelper.getRemindDao().queryBuilder();
                    remindQueryBuilder
                            .where()
                            .eq("cuserid", account.getUser().getUserId())
                            .eq("operatortype", 2)
                            .and(2);
                    remindQueryBuilder.join("cremindid", "cremindid", creditQueryBuilder);
                    recycleRecord.setSyncId(remindQueryBuilder.countOf());
                }
                if ("10".equals(account.getParent().getFundId()) || "11".equals(account.getParent().getFundId())) {
                    QueryBuilder<LoanOwed, String> loanOwedQueryBuilder = dbHelper.getLoanOwedDao().queryBuilder();
                    // The query reads cuserid AND operatortype = 2 AND cwritedate = add date AND
                    // (cetarget OR ctargetfundid OR cthefundid equals the account): or(3) groups
                    // the last three clauses and and(4) joins that group with the first three. The
                    // count goes to setUpdateTime.
                    loanOwedQueryBuilder
                            .where()
                            .eq("cuserid", account.getUser().getUserId())
                            .eq("operatortype", 2)
                            .eq("cwritedate", recycleBin.getAddDate())
                            .eq("cetarget", account.getFundId())
                            .eq("ctargetfundid", account.getFundId())
                            .eq("cthefundid", account.getFundId())
                            .or(3)
                            .and(4);
                    recycleRecord.setUpdateTime(loanOwedQueryBuilder.countOf());

                    QueryBuilder<Remind, String> remindQueryBuilder = dbHelper.getRemindDao().queryBuilder();
                    remindQueryBuilder
                            .where()
                            .eq("operatortype", 2)
                            .eq("cuserid", account.getUser().getUserId())
                            .and(2);
                    remindQueryBuilder.join("cremindid", "cremindid", loanOwedQueryBuilder);
                    // setSyncId here is the count of deleted reminders of this user linked to
                    // those same loans.
                    recycleRecord.setSyncId(remindQueryBuilder.countOf());
                }

                QueryBuilder<UserCharge, String> userChargeQueryBuilder = dbHelper.getUserChargeDao()
                        .queryBuilder();
                // Deleted charges of this account written at the entry's add date go to setExtra;
                // the config count below goes to setChargeTime and the transfer-cycle count to
                // setTransferCount.
                recycleRecord.setExtra(userChargeQueryBuilder
                        .where()
                        .eq("cuserid", account.getUser().getUserId())
                        .eq("operatortype", 2)
                        .eq("cwritedate", recycleBin.getAddDate())
                        .eq("ifunsid", account.getFundId())
                        .and(4)
                        .countOf());

                QueryBuilder<AutoConfig, String> autoConfigQueryBuilder = dbHelper.getAutoConfigDao().queryBuilder();
                recycleRecord.setChargeTime(autoConfigQueryBuilder
                        .where()
                        .eq("cuserid", account.getUser().getUserId())
                        .eq("operatortype", 2)
                        .eq("cwritedate", recycleBin.getAddDate())
                        .eq("ifunsid", account.getFundId())
                        .and(4)
                        .countOf());

                QueryBuilder<TransferCycle, String> transferCycleBuilder = dbHelper.getTransferCycleDao().queryBuilder();
                // Counts cycles on either side of the account: and(4) joins cuserid, the in/out
                // group built by or(2), operatortype and cwritedate.
                recycleRecord.setTransferCount(transferCycleBuilder
                        .where()
                        .eq("cuserid", account.getUser().getUserId())
                        .eq("ctransferoutaccountid", account.getFundId())
                        .eq("ctransferinaccountid", account.getFundId())
                        .or(2)
                        .eq("operatortype", 2)
                        .eq("cwritedate", recycleBin.getAddDate())
                        .and(4)
                        .countOf());
                break;
            case 2:
                // A book entry reads the book's user and id, as restoreBooksType selects them.
                final BooksType booksType = dbHelper.getBooksTypeDao()
                        .queryForId(recycleBin.getCid());
                recycleRecord.setBooksType(booksType);
                QueryBuilder<UserCharge, String> userChargeQueryBuilder1 = dbHelper.getUserChargeDao().queryBuilder();
                // Charges and configs are counted by books id and the entry's add date; budgets
                // are counted when not deleted, with no date filter.
                recycleRecord.setExtra(userChargeQueryBuilder1
                        .where()
                        .eq("cuserid", booksType.getUser().getUserId())
                        .eq("operatortype", 2)
                        .eq("cwritedate", recycleBin.getAddDate())
                        .eq("cbooksid", booksType.getBooksId())
                        .and(4)
                        .countOf());
                QueryBuilder<AutoConfig, String> autoConfigQueryBuilder1 = dbHelper.getAutoConfigDao().queryBuilder();
                recycleRecord.setChargeTime(autoConfigQueryBuilder1
                        .where()
                        .eq("cuserid", booksType.getUser().getUserId())
                        .eq("operatortype", 2)
                        .eq("cwritedate", recycleBin.getAddDate())
                        .eq("cbooksid", booksType.getBooksId())
                        .and(4)
                        .countOf());
                //该账本下未删除的预算数
                recycleRecord.setRowId(dbHelper.getBudgetDao().queryBuilder()
                        .where()
                        .eq("cbooksid", booksType.getBooksId())
                        .eq("cuserid", booksType.getUser().getUserId())
                        .ne("operatortype", 2)
                        .and(3)
                        .countOf());
                break;
        }
        // An item type outside 0 to 2 yields a record holding only the entry.
        return recycleRecord;

    }


    /**
     * 将仍在回收箱中的记录标记为已删除(操作类型2)
     *
     * @return 更新的记录数
     */
    @Override
    public Single<Integer> deleteRecycleRecords(Context context, final User user, final String... recycleIds) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<Integer>() {
            @Override
            public void subscribe(SingleEmitter<Integer> emitter) {
                final DBHelper helper = DBHelper.getInstance(appContext);
                // The write lock is held while the entries are updated and released in finally;
                // there is no transaction, so entries updated before a failure stay updated.
                helper.getWriteLock().lock();
                try {
                    // One version and one date are used for every id in the call.
                    final long subVersion = syncClock.loadVersionTimestamp(appContext, user.getUserId());
                    Dao<RecycleBin, String> recycleBinDao = DBHelper.getInstance(appContext).getRecycleBinDao();
                    int result = 0;
                    Date date = new Date();
                    // Ids with no entry, or whose entry is not at operation type 0, are skipped; a
                    // duplicate id is skipped on its second visit because the first update already
                    // set type 2. The emitted count is the rows updated, 0 when none qualified.
                    for (String id : recycleIds) {
                        RecycleBin recycleBin = recycleBinDao.queryForId(id);
                        if (recycleBin != null && recycleBin.getOperationType() == 0) {
                            recycleBin.setOperationType(2);
                            recycleBin.setUpdateTime(date);
                            recycleBin.setVersion(subVersion + 1);
                            result += recycleBinDao.update(recycleBin);
                        }
                    }
                    emitter.onSuccess(result);
                } catch (Exception e) {
                    emitter.onError(e);
                    return;
                } finally {
                    helper.getWriteLock().unlock();
                }
            }
        });
    }

    @Override
    public List<RecycleBin> queryForSync(Context context, User user, long timestamp) throws SQLException {
        // Same as queryRecycleBinSince: entries with a version strictly above timestamp.
        return queryRecycleBinSince(context, user, timestamp);
    }

    @Override
    public boolean mergeForSync(Context context, Iterator<RecycleBin> recycleBins, long timestamp, long versionTime) {
        // Delegates to importRecycleBin, with timestamp as sinceDate and versionTime as
        // actionTime.
        return importRecycleBin(context, recycleBins, timestamp, versionTime);
    }

    @Override
    public Single<Integer> deleteRecycleBinRecord(Context context, User user, String[] recycleIds) {
        // Delegates to deleteRecycleRecords; nothing runs until the returned Single is subscribed.
        return deleteRecycleRecords(context, user, recycleIds);
    }

    @Override
    public Single<List<RecycleRecord>> getRecycleRecords(Context context, String userId) {
        // Delegates to loadRecycleItems.
        return loadRecycleItems(context, userId);
    }
}
