/*
 * Keeps, for each user and set of books, which bill type ids are bound as defaults to a fund
 * account, stored in the OrmLite table for FundBillType. Every public method returns a lazy RxJava
 * Single, so nothing touches the database until subscription. Each call gets its DAO through
 * dao(), which also creates the table on first use. Writes hold the DBHelper write lock. They
 * identify a binding by four fields (user, books, fund id and bill id) rather than by primary key,
 * so matchBinding and sameBinding must stay in step.
 */
package com.lormevio.accounting.manager;

import android.content.Context;

import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.FundBillType;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import io.reactivex.Single;

/**
 * 资金账户的默认收支类别 (bk_fund_bill_type)：每条是 账户 + 用户 + 账本 + 类别id。
 */
public class FundBillTypeService {

    /**
     * Because createTableIfNotExists runs on every call, callers never need a separate setup step
     * before reading or writing.
     */
    private Dao<FundBillType, Long> dao(Context context) throws SQLException {
        DBHelper helper = DBHelper.getInstance(context.getApplicationContext());
        // 表在第一次用到时建立
        TableUtils.createTableIfNotExists(helper.getConnectionSource(), FundBillType.class);
        return helper.getDao(FundBillType.class);
    }

    /**
     * 用户在该账本下设置的全部默认类别，按写入先后排列。
     */
    public Single<List<FundBillType>> getFundBillTypes(final Context context, final String userId, final String booksId) {
        return Single.fromCallable(new Callable<List<FundBillType>>() {
            @Override
            public List<FundBillType> call() throws Exception {
                // Ordering by C_ID ascending gives the write order. There is no fund filter, so
                // bindings for every account in these books come back in one list.
                return dao(context).queryBuilder().orderBy(FundBillType.C_ID, true).where()
                        .eq(FundBillType.C_USER_ID, userId)
                        .and().eq(FundBillType.C_BOOKS_ID, booksId)
                        .query();
            }
        });
    }

    public Single<Integer> deleteFundBillType(final Context context, final FundBillType fundBillType) {
        return Single.fromCallable(new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                DBHelper helper = DBHelper.getInstance(context.getApplicationContext());
                // The lock is released in finally so that a failing delete cannot leave it held.
                helper.getWriteLock().lock();
                try {
                    DeleteBuilder<FundBillType, Long> builder = dao(context).deleteBuilder();
                    // Removes every row with this user, books, fund id and bill id, so duplicates
                    // of one binding go together. The result is the number of rows removed, or 0
                    // when nothing matched.
                    matchBinding(builder, fundBillType);
                    return builder.delete();
                } finally {
                    helper.getWriteLock().unlock();
                }
            }
        });
    }

    /**
     * oldOne 为空时添加 newOne，否则以 newOne 替换 oldOne。该账户在这个账本下已有同一类别 (oldOne 以外) 时
     * 不写入，给出 0；否则给出写入的行数。
     */
    public Single<Integer> saveFundBillType(final Context context, final FundBillType oldOne, final FundBillType newOne) {
        return Single.fromCallable(new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                DBHelper helper = DBHelper.getInstance(context.getApplicationContext());
                helper.getWriteLock().lock();
                try {
                    Dao<FundBillType, Long> dao = dao(context);
                    // Finds rows that already hold newOne's binding before anything is written.
                    List<FundBillType> same = dao.queryBuilder().where()
                            .eq(FundBillType.C_USER_ID, newOne.getUserId())
                            .and().eq(FundBillType.C_BOOKS_ID, newOne.getBooksId())
                            .and().eq(FundBillType.C_FUND_ID, newOne.getFundAccount().getFundId())
                            .and().eq(FundBillType.C_BILL_ID, newOne.getBillId())
                            .query();
                    for (FundBillType item : same) {
                        // Any such row blocks the save unless it is oldOne's own binding. Example:
                        // editing fund A/bill 5 to A/7 returns 0 if A/7 already exists, while
                        // saving A/5 unchanged passes because its only match is oldOne.
                        if (oldOne == null || !sameBinding(item, oldOne)) {
                            return 0;
                        }
                    }
                    int count = 0;
                    // Deleting the old binding before the insert means that an unchanged binding
                    // is replaced rather than duplicated. Rows removed here are not added to
                    // count.
                    if (oldOne != null) {
                        DeleteBuilder<FundBillType, Long> builder = dao.deleteBuilder();
                        matchBinding(builder, oldOne);
                        builder.delete();
                    }
                    newOne.setUpdateTime(new Date());
                    count += dao.create(newOne);
                    return count;
                } finally {
                    helper.getWriteLock().unlock();
                }
            }
        });
    }

    /**
     * Fund and bill ids are compared with equals, while user and books go through equal(), which
     * treats two nulls as the same.
     */
    private static boolean sameBinding(FundBillType a, FundBillType b) {
        return a.getFundAccount().getFundId().equals(b.getFundAccount().getFundId())
                && a.getBillId().equals(b.getBillId())
                && equal(a.getUserId(), b.getUserId())
                && equal(a.getBooksId(), b.getBooksId());
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    private static void matchBinding(DeleteBuilder<FundBillType, Long> builder, FundBillType item) throws SQLException {
        builder.where().eq(FundBillType.C_USER_ID, item.getUserId())
                .and().eq(FundBillType.C_BOOKS_ID, item.getBooksId())
                .and().eq(FundBillType.C_FUND_ID, item.getFundAccount().getFundId())
                .and().eq(FundBillType.C_BILL_ID, item.getBillId());
    }
}
