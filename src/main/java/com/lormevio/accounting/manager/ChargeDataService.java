/*
 * Answers list and total queries over charges by building SQL text and its bound values side by
 * side, then running them through ChargeQueries inside Single.fromCallable. The database work
 * therefore happens on whatever scheduler subscribes. Each query narrows by user, date range, bill
 * type, book, member or fund account as its caller needs, and the counts and sums written here
 * leave out rows with operator type 2. A small side table keyed by charge id holds the organize
 * type set on the analysis screens. Every method that touches that table first creates it if it is
 * missing, so these methods also work on a database that never had it. Reading, deleting and
 * balancing single charges goes through ChargeService.
 */
package com.lormevio.accounting.manager;

import android.content.Context;
import android.util.SparseArray;

import com.lormevio.accounting.data.ChargeItemData;
import com.lormevio.accounting.data.FormMember;
import com.lormevio.accounting.data.MonthTotalData;
import com.lormevio.accounting.db.AccountBook;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.service.ChargeService;
import com.lormevio.accounting.service.StatisticsDao;
import com.lormevio.accounting.util.OptionalValue;
import com.lormevio.accounting.utils.Result;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import io.reactivex.Single;
import io.reactivex.functions.Function;

/**
 * 流水的查询与批量操作 (报表明细、资金账户流水、整理分类)；单条流水的读写交给 ChargeService。
 */
public class ChargeDataService {

    /** 流水整理分类 (FragmentAnalyseCharge)，按流水 id 存一个整数。 */
    private static final String ORGANIZE_TABLE = "CREATE TABLE IF NOT EXISTS bk_charge_organize"
            + " (ichargeid TEXT PRIMARY KEY, iorganizetype INTEGER NOT NULL DEFAULT 0)";

    private final ChargeService chargeService;
    private final StatisticsDao statisticsDao;

    public ChargeDataService(ChargeService chargeService, StatisticsDao statisticsDao) {
        this.chargeService = chargeService;
        this.statisticsDao = statisticsDao;
    }

    public Single<Integer> countCharges(Context context, final String userId, final String fundId) {
        final Context app = context.getApplicationContext();
        return Single.fromCallable(new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                List<String[]> rows = ChargeQueries.queryRows(app, "SELECT COUNT(*) FROM bk_user_charge uc"
                        + " WHERE uc.operatortype <> 2 AND uc.cuserid = ? AND uc.ifunsid = ?", ChargeQueries.args(userId, fundId));
                // COUNT(*) yields one row even when nothing matches; the empty check only guards
                // against queryRows returning no rows at all.
                return rows.isEmpty() ? 0 : Integer.parseInt(rows.get(0)[0]);
            }
        });
    }

    public Single<Integer> getChargeCount(Context context, final String userId) {
        final Context app = context.getApplicationContext();
        return Single.fromCallable(new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                List<String[]> rows = ChargeQueries.queryRows(app, "SELECT COUNT(*) FROM bk_user_charge uc"
                        + " WHERE uc.operatortype <> 2 AND uc.cuserid = ?", ChargeQueries.args(userId));
                return rows.isEmpty() ? 0 : Integer.parseInt(rows.get(0)[0]);
            }
        });
    }

    /** 逐条删除 (标记删除并同步资金账户)，返回改动的行数。 */
    public Single<Integer> deleteCharges(Context context, String userId, final Collection<String> chargeIds) {
        final Context app = context.getApplicationContext();
        return Single.fromCallable(new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                // Each id is deleted through ChargeService and waited for with blockingGet, one
                // after another. If one deletion fails, the whole Single fails and the deletions
                // before it stay done.
                int changed = 0;
                for (String id : chargeIds) {
                    changed += chargeService.deleteChargeById(app, id).blockingGet();
                }
                return changed;
            }
        });
    }

    /** 报表中某个类别 (收支类型 + 类别名) 在时间段内的流水。 */
    public Single<List<ChargeItemData>> getBillTypeCharges(Context context, final boolean sample, final String userId,
                                                           final List<AccountBook> books, final List<FormMember> members,
                                                           final Date start, final Date end, final int type, final String name) {
        final Context app = context.getApplicationContext();
        return Single.fromCallable(new Callable<List<ChargeItemData>>() {
            @Override
            public List<ChargeItemData> call() throws Exception {
                // The fixed values are listed in the same order as the placeholders in where. The
                // clause helpers below receive this same list, so any values they add come after
                // these.
                List<String> args = ChargeQueries.args(userId, ChargeQueries.day(start), ChargeQueries.day(end), String.valueOf(type), name);
                String where = " AND uc.cuserid = ? AND uc.cbilldate >= ? AND uc.cbilldate <= ? AND bt.itype = ? AND bt.cname = ?";
                where += ChargeQueries.booksClause(books, args);
                where += ChargeQueries.membersClause(members, args);
                return ChargeQueries.queryItems(app, sample, where, args);
            }
        });
    }

    /** 报表中某个成员在时间段内的收入或支出流水。 */
    public Single<List<ChargeItemData>> getMemberCharges(Context context, final boolean sample, final String userId,
                                                         final List<AccountBook> books, final Date start, final Date end,
                                                         final String memberId, final int inOutType) {
        final Context app = context.getApplicationContext();
        return Single.fromCallable(new Callable<List<ChargeItemData>>() {
            @Override
            public List<ChargeItemData> call() throws Exception {
                List<String> args = ChargeQueries.args(userId, ChargeQueries.day(start), ChargeQueries.day(end), String.valueOf(inOutType));
                String where = " AND uc.cuserid = ? AND uc.cbilldate >= ? AND uc.cbilldate <= ? AND bt.itype = ?";
                where += ChargeQueries.booksClause(books, args);
                // The one member is wrapped in a list so the shared member clause can be reused
                // instead of writing a separate filter.
                List<FormMember> members = new ArrayList<>();
                members.add(new FormMember(memberId, true, null, "0"));
                where += ChargeQueries.membersClause(members, args);
                return ChargeQueries.queryItems(app, sample, where, args);
            }
        });
    }

    /** 一个账本在一段时间 (通常一个月) 内的收入或支出流水。 */
    public Single<List<ChargeItemData>> getBookCharges(Context context, final String userId, final AccountBook book,
                                                       final Date start, final Date end, final int inOutType) {
        final Context app = context.getApplicationContext();
        return Single.fromCallable(new Callable<List<ChargeItemData>>() {
            @Override
            public List<ChargeItemData> call() throws Exception {
                List<String> args = ChargeQueries.args(ChargeQueries.day(start), ChargeQueries.day(end), String.valueOf(inOutType), book.getBooksId());
                String where = " AND uc.cbilldate >= ? AND uc.cbilldate <= ? AND bt.itype = ? AND uc.cbooksid = ?";
                // A shared book is read across all its users, so the user filter is added only for
                // a personal book. userId is appended last to match its placeholder at the end of
                // where.
                if (!book.isShareBook()) {
                    where += " AND uc.cuserid = ?";
                    args.add(userId);
                }
                return ChargeQueries.queryItems(app, where, args);
            }
        });
    }

    /** 资金账户的余额 (期初余额 + 收入 - 支出)；账户不存在时为 0。 */
    public Single<Double> getFundBalance(Context context, String userId, final String fundId) {
        final Context app = context.getApplicationContext();
        return Single.fromCallable(new Callable<OptionalValue<FundAccount>>() {
            @Override
            public OptionalValue<FundAccount> call() throws Exception {
                // queryForId gives null for an unknown id; wrapping it lets the next step choose 0
                // instead of passing null on.
                return OptionalValue.ofNullable(DBHelper.getInstance(app).getFundAccountDao().queryForId(fundId));
            }
        }).flatMap(new Function<OptionalValue<FundAccount>, Single<Double>>() {
            @Override
            public Single<Double> apply(OptionalValue<FundAccount> account) {
                // The balance itself is computed by ChargeService from the loaded account; only a
                // missing account short-circuits to 0.
                return account.isPresent() ? chargeService.getBalance(app, account.get()) : Single.just(0d);
            }
        });
    }

    /** 资金账户 (可限定账本) 的收入与支出合计：{收入, 支出}。 */
    public Single<double[]> getInOutTotals(Context context, String fundId, String booksId) {
        return statisticsDao.getIncomeExpense(context, fundId, booksId);
    }

    /** 资金账户按月的收支汇总，新的月份在前。 */
    public Single<List<MonthTotalData>> getMonthTotals(Context context, final FundAccount fundAccount, final String booksId) {
        final Context app = context.getApplicationContext();
        return Single.fromCallable(new Callable<List<MonthTotalData>>() {
            @Override
            public List<MonthTotalData> call() throws Exception {
                List<String> args = ChargeQueries.args(fundAccount.getFundId());
                // Groups by the first seven characters of the bill date, so dates stored as
                // yyyy-MM-dd text group by year and month. Bill type 0 adds to the first sum and
                // type 1 to the second. The left join keeps charges with no matching bill type:
                // they count in COUNT(*) but in neither sum. The last column counts distinct bill
                // dates, that is, days that have charges.
                String sql = "SELECT substr(uc.cbilldate, 1, 7) AS month,"
                        + " SUM(CASE WHEN bt.itype = 0 THEN uc.imoney ELSE 0 END),"
                        + " SUM(CASE WHEN bt.itype = 1 THEN uc.imoney ELSE 0 END),"
                        + " COUNT(*), COUNT(DISTINCT uc.cbilldate)"
                        + " FROM bk_user_charge uc LEFT JOIN bk_user_bill_type bt ON bt.cbillid = uc.ibillid"
                        + " AND bt.cuserid = uc.cuserid AND bt.cbooksid = uc.cbooksid"
                        + " WHERE uc.operatortype <> 2 AND uc.ifunsid = ?";
                // A null or empty book id means all books of the account, and no extra placeholder
                // is added.
                if (booksId != null && !booksId.isEmpty()) {
                    sql += " AND uc.cbooksid = ?";
                    args.add(booksId);
                }
                sql += " GROUP BY month ORDER BY month DESC";
                List<MonthTotalData> list = new ArrayList<>();
                for (String[] row : ChargeQueries.queryRows(app, sql, args)) {
                    // Columns are read by position: month, type-0 sum, type-1 sum, charge count,
                    // then day count.
                    list.add(new MonthTotalData(row[0], ChargeQueries.toDouble(row[1]), ChargeQueries.toDouble(row[2]),
                            Integer.parseInt(row[3]), Integer.parseInt(row[4])));
                }
                return list;
            }
        });
    }

    /**
     * 时间段 (yyyy-MM-dd 开头的日期文字) 内的金额：-1 支出合计，-2 收入合计；1 心动、2 可有可无、3 必要 (按整理分类 bk_charge_organize 合计的支出)。
     */
    public Single<SparseArray<Double>> getTypeMoneyInRange(Context context, final String userId, final String start, final String end) {
        final Context app = context.getApplicationContext();
        return Single.fromCallable(new Callable<SparseArray<Double>>() {
            @Override
            public SparseArray<Double> call() throws Exception {
                SparseArray<Double> result = new SparseArray<>();
                // Creates the organize table if it is missing, because the left join below would
                // fail on a database without it.
                DBHelper.getInstance(app).getUserChargeDao().executeRaw(ORGANIZE_TABLE);
                List<String> args = ChargeQueries.args(userId, ChargeQueries.day(start), ChargeQueries.day(end));
                // Sums money per pair of bill type and organize type. Charges that were never
                // organized join to null and form their own group per bill type.
                String sql = "SELECT bt.itype, co.iorganizetype, SUM(uc.imoney)"
                        + " FROM bk_user_charge uc LEFT JOIN bk_user_bill_type bt ON bt.cbillid = uc.ibillid"
                        + " AND bt.cuserid = uc.cuserid AND bt.cbooksid = uc.cbooksid"
                        + " LEFT JOIN bk_charge_organize co ON co.ichargeid = uc.ichargeid"
                        + " WHERE uc.operatortype <> 2 AND uc.cuserid = ? AND uc.cbilldate >= ? AND uc.cbilldate <= ?"
                        + " GROUP BY bt.itype, co.iorganizetype";
                for (String[] row : ChargeQueries.queryRows(app, sql, args)) {
                    double money = ChargeQueries.toDouble(row[2]);
                    // Every row adds to one overall total: bill type "0" goes to -2, and anything
                    // else, including a null type, goes to -1. Only type-"1" rows with organize
                    // type 1 to 3 also add to that key. For example, rows (1, null, 30), (1, 2,
                    // 20) and (0, null, 100) give -1 = 50, 2 = 20 and -2 = 100.
                    int key = "0".equals(row[0]) ? -2 : -1;
                    result.put(key, result.get(key, 0d) + money);
                    if ("1".equals(row[0]) && row[1] != null) {
                        int type = Integer.parseInt(row[1]);
                        // Organize type 0, or any value outside 1 to 3, stays only in the overall
                        // expense total.
                        if (type >= 1 && type <= 3) {
                            result.put(type, result.get(type, 0d) + money);
                        }
                    }
                }
                return result;
            }
        });
    }

    /** 时间段内的支出流水，带整理分类；readOnly 时只取已整理过的。 */
    public Single<List<ChargeItemData>> getAnalyseCharges(Context context, final String userId, final String start,
                                                          final String end, final boolean readOnly) {
        final Context app = context.getApplicationContext();
        return Single.fromCallable(new Callable<List<ChargeItemData>>() {
            @Override
            public List<ChargeItemData> call() throws Exception {
                // The table is created here too, because the organize lookup below queries it
                // directly.
                DBHelper.getInstance(app).getUserChargeDao().executeRaw(ORGANIZE_TABLE);
                List<String> args = ChargeQueries.args(userId, ChargeQueries.day(start), ChargeQueries.day(end));
                // Only expense charges, bill type 1, that fall within the range are listed.
                List<ChargeItemData> items = ChargeQueries.queryItems(app,
                        " AND uc.cuserid = ? AND uc.cbilldate >= ? AND uc.cbilldate <= ? AND bt.itype = 1", args);
                Map<String, Integer> types = new HashMap<>();
                // Reads organize types for all of the user's charges, not only those in the range.
                // The map is used only for lookups, so the extra entries change nothing in the
                // result.
                for (String[] row : ChargeQueries.queryRows(app, "SELECT co.ichargeid, co.iorganizetype FROM bk_charge_organize co"
                        + " JOIN bk_user_charge uc ON uc.ichargeid = co.ichargeid WHERE uc.cuserid = ?", ChargeQueries.args(userId))) {
                    types.put(row[0], Integer.parseInt(row[1]));
                }
                List<ChargeItemData> result = new ArrayList<>();
                for (ChargeItemData item : items) {
                    Integer type = types.get(item.getChargeId());
                    // A charge with no organize row counts as type 0, which readOnly then drops.
                    item.setOrganizeType(type == null ? 0 : type);
                    if (!readOnly || item.getOrganizeType() != 0) {
                        result.add(item);
                    }
                }
                return result;
            }
        });
    }

    public Single<Integer> updateOrganizeType(Context context, final String chargeId, final int organizeType) {
        final Context app = context.getApplicationContext();
        return Single.fromCallable(new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                DBHelper helper = DBHelper.getInstance(app);
                helper.getUserChargeDao().executeRaw(ORGANIZE_TABLE);
                // The charge id is the table's primary key, so INSERT OR REPLACE keeps one row per
                // charge and a new choice overwrites the old one.
                return helper.getUserChargeDao().executeRaw("INSERT OR REPLACE INTO bk_charge_organize"
                        + " (ichargeid, iorganizetype) VALUES (?, ?)", chargeId, String.valueOf(organizeType));
            }
        });
    }

    /** 资金账户上的全部流水 (批量管理)。 */
    public Single<List<ChargeItemData>> getFundCharges(Context context, final String userId, final String fundId) {
        final Context app = context.getApplicationContext();
        return Single.fromCallable(new Callable<List<ChargeItemData>>() {
            @Override
            public List<ChargeItemData> call() throws Exception {
                // Lists every charge of the user on this account, with no date, book or bill-type
                // filter.
                return ChargeQueries.queryItems(app, " AND uc.cuserid = ? AND uc.ifunsid = ?", ChargeQueries.args(userId, fundId));
            }
        });
    }

    public Single<Result<UserCharge>> getUserCharge(Context context, String chargeId) {
        // Maps the optional charge to a Result, the same way the mappers in AccountDataService do.
        return chargeService.getChargeById(context, chargeId).map(new Function<OptionalValue<UserCharge>, Result<UserCharge>>() {
            @Override
            public Result<UserCharge> apply(OptionalValue<UserCharge> value) {
                return Result.from(value);
            }
        });
    }

    /** 报销项目详情的流水 (见 ExpenseRepository.getExpenseProjectCharges)。 */
    public Single<List<com.lormevio.accounting.data.expense.ExpenseItem>> getExpenseProjectCharges(Context context,
            String projectId, boolean isDone, String booksId) {
        // Delegates to the expense service held by DataManager; this class adds nothing to that
        // query.
        return DataManager.getInstance().getExpenseService().getExpenseProjectCharges(context, projectId, isDone, booksId);
    }
}
