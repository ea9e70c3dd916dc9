/*
 * Runs raw SQL over the charge tables to feed the report screens. The results include book and
 * member pick lists, earliest-charge dates, expense and income totals, pie items grouped by
 * category or member, per-day curves, and credit card bill-month figures. Each public method wraps
 * its work in Single.fromCallable, so the queries run on whichever thread subscribes, and only the
 * application context is kept. The helpers where, memberFilter and typeClause return SQL fragments
 * and append their bind values to a shared args list. The fragments must therefore be concatenated
 * in the same order their values were added.
 */
package com.lormevio.accounting.service;

import android.content.Context;
import android.text.TextUtils;

import com.lormevio.accounting.R;
import com.lormevio.accounting.data.MonthTotalData;
import com.lormevio.accounting.db.CreditExtra;
import com.lormevio.accounting.db.CreditRepayment;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.data.BillRecord;
import com.lormevio.accounting.data.FormData;
import com.lormevio.accounting.data.FormMember;
import com.lormevio.accounting.data.FormPieItem;
import com.lormevio.accounting.data.FormRecord;
import com.lormevio.accounting.db.AccountBook;
import com.lormevio.accounting.db.BooksType;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.SampleDB;
import com.lormevio.accounting.util.Utility2;
import com.lormevio.accounting.utils.Result;

import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;

import io.reactivex.Single;
import io.reactivex.functions.Function;

/**
 * 报表页（FormsFragment2 及其明细页）的查询：所选账本、成员和时间段内的收支合计、饼图各项、曲线各日收支。
 * 示例模式读 sample.db。只统计收入和支出类别的流水（转账、余额变更等系统类别不计）。
 */
public class FormRepository {

    /**
     * Picks one category row for each charge. It first looks for a bk_user_bill_type row matching
     * the charge's bill id, book and user, and otherwise takes one with the same bill id whose
     * book matches or is null. Ordering by operatortype = 2 puts rows without operatortype 2 (0)
     * before those with it (1). Because this is an inner join, a charge whose category cannot be
     * found drops out of every sum that uses it.
     */
    private static final String BT_JOIN = " inner join bk_user_bill_type bt on bt.cid = coalesce("
            + "(select b.cid from bk_user_bill_type b where b.cbillid = uc.ibillid and b.cbooksid = uc.cbooksid and b.cuserid = uc.cuserid order by b.operatortype = 2 limit 1),"
            + " (select b.cid from bk_user_bill_type b where b.cbillid = uc.ibillid and (b.cbooksid = uc.cbooksid or b.cbooksid is null) order by b.operatortype = 2 limit 1))";
    /**
     * Produces one row per member share of a charge and skips shares with operatortype 2. A charge
     * split between three members appears three times after this join, which is why member queries
     * sum mc.imoney instead of uc.imoney.
     */
    private static final String MC_JOIN = " inner join bk_member_charge mc on mc.ichargeid = uc.ichargeid and mc.operatortype != 2";

    private static DBHelper helper(Context context, boolean sample) {
        return sample ? SampleDB.getInstance(context) : DBHelper.getInstance(context);
    }

    /**
     * Every query goes through the user-charge DAO's raw query, whatever table it reads. Results
     * come back as string arrays in SELECT column order, and args must follow the order of the ?
     * placeholders.
     */
    private static List<String[]> query(Context context, boolean sample, String sql, List<String> args) throws SQLException {
        return helper(context, sample).getUserChargeDao().queryRaw(sql, args.toArray(new String[args.size()])).getResults();
    }

    /**
     * Binds dates as yyyy-MM-dd text so they compare against cbilldate as text. A new formatter is
     * made on each call because SimpleDateFormat is not thread-safe.
     */
    private static String day(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(date);
    }

    /**
     * A sum or min over no rows yields NULL, which arrives here as null and becomes 0 instead of
     * failing to parse. Non-numeric text still throws NumberFormatException.
     */
    private static double toDouble(String s) {
        return TextUtils.isEmpty(s) ? 0 : Double.parseDouble(s);
    }

    /**
     * 用户、账本、成员和时间段的条件，值加入 args
     */
    private static String where(String userId, List<? extends AccountBook> books, List<FormMember> members,
                                Date start, Date end, List<String> args) {
        // This is the base filter for every report query: the user's own rows, no operatortype 2,
        // and a bill id at least four characters long. The user id is always the first bind value.
        StringBuilder sb = new StringBuilder(" where uc.cuserid = ? and uc.operatortype != 2 and length(uc.ibillid) >= 4");
        args.add(userId);
        // A null start or end leaves that side open. Both bounds are inclusive, so when start
        // equals end the range covers exactly that day.
        if (start != null) {
            sb.append(" and uc.cbilldate >= ?");
            args.add(day(start));
        }
        if (end != null) {
            sb.append(" and uc.cbilldate <= ?");
            args.add(day(end));
        }
        // Null or empty books means all of the user's books. Otherwise one placeholder is added
        // per book, so two books give "in (?,?)".
        if (books != null && !books.isEmpty()) {
            sb.append(" and uc.cbooksid in (");
            for (int i = 0; i < books.size(); i++) {
                sb.append(i == 0 ? "?" : ",?");
                args.add(books.get(i).getBooksId());
            }
            sb.append(')');
        }
        // A charge passes if any of its share rows without operatortype 2 belongs to a selected
        // member. The whole charge is kept, so totals still add the full uc.imoney.
        if (members != null && !members.isEmpty()) {
            sb.append(" and uc.ichargeid in (select m2.ichargeid from bk_member_charge m2 where m2.operatortype != 2 and m2.cmemberid in (");
            for (int i = 0; i < members.size(); i++) {
                sb.append(i == 0 ? "?" : ",?");
                args.add(members.get(i).memberId);
            }
            sb.append("))");
        }
        return sb.toString();
    }

    /**
     * 只按成员拆分时，成员的钱只算所选成员
     */
    private static String memberFilter(List<FormMember> members, List<String> args) {
        // With no members selected there is no extra condition and no bind value, which keeps args
        // in step with the SQL.
        if (members == null || members.isEmpty()) {
            return "";
        }
        // Restricts the joined mc rows themselves, so a charge shared with an unselected member
        // contributes only the selected members' shares. Callers append this right after where, so
        // its member ids follow where's values in args.
        StringBuilder sb = new StringBuilder(" and mc.cmemberid in (");
        for (int i = 0; i < members.size(); i++) {
            sb.append(i == 0 ? "?" : ",?");
            args.add(members.get(i).memberId);
        }
        return sb.append(')').toString();
    }

    public Single<List<AccountBook>> getBooks(Context context, final boolean sample, final String userId) {
        final Context app = context.getApplicationContext();
        return Single.fromCallable(new Callable<List<AccountBook>>() {
            @Override
            public List<AccountBook> call() throws Exception {
                List<String> args = new ArrayList<>();
                args.add(userId);
                // Books come back ordered by iorder, then cwritedate.
                List<String[]> rows = query(app, sample, "select cbooksid, cbooksname, iorder, cbookscolor, iparenttype, cicon"
                        + " from bk_books_type where cuserid = ? and operatortype != 2 order by iorder, cwritedate", args);
                List<AccountBook> books = new ArrayList<>(rows.size());
                for (String[] r : rows) {
                    BooksType book = new BooksType(r[0], r[1], (int) toDouble(r[2]), r[3], (int) toDouble(r[4]));
                    book.setIcon(r[5]);
                    books.add(book);
                }
                return books;
            }
        });
    }

    public Single<List<FormMember>> getMembers(Context context, final boolean sample, final String userId) {
        final Context app = context.getApplicationContext();
        return Single.fromCallable(new Callable<List<FormMember>>() {
            @Override
            public List<FormMember> call() throws Exception {
                List<String> args = new ArrayList<>();
                args.add(userId);
                List<String[]> rows = query(app, sample, "select cmemberid, cname, istate from bk_member"
                        + " where cuserid = ? and operatortype != 2 order by iorder, cwritedate", args);
                List<FormMember> members = new ArrayList<>(rows.size());
                for (int i = 0; i < rows.size(); i++) {
                    String[] r = rows.get(i);
                    // An istate of "0" gives false, and any other value, including null, gives
                    // true. The row's position in the result is passed as the last argument.
                    members.add(new FormMember(r[0], !"0".equals(r[2]), r[1], String.valueOf(i)));
                }
                return members;
            }
        });
    }

    /**
     * 所选账本和成员里最早一笔收支的日期
     */
    public Single<Result<Date>> getFilteredEarliestDate(Context context, final boolean sample, final String userId,
                                                        final List<? extends AccountBook> books, final List<FormMember> members) {
        final Context app = context.getApplicationContext();
        return Single.fromCallable(new Callable<Result<Date>>() {
            @Override
            public Result<Date> call() throws Exception {
                List<String> args = new ArrayList<>();
                // Passing null for both dates removes the date range, so min() runs over
                // everything in the selected books and members.
                String sql = "select min(uc.cbilldate) from bk_user_charge uc" + where(userId, books, members, null, null, args);
                return parseDate(query(app, sample, sql, args));
            }
        });
    }

    /**
     * 用户最早一笔流水的日期
     *
     * @param allCharges true 算上转账等所有流水，false 只算收支
     */
    public Single<Result<Date>> getUserEarliestDate(Context context, final boolean sample, final String userId, final boolean allCharges) {
        final Context app = context.getApplicationContext();
        return Single.fromCallable(new Callable<Result<Date>>() {
            @Override
            public Result<Date> call() throws Exception {
                List<String> args = new ArrayList<>();
                args.add(userId);
                // When allCharges is set, the bill-id length condition is left off, so every
                // charge of the user without operatortype 2 counts.
                String sql = "select min(uc.cbilldate) from bk_user_charge uc where uc.cuserid = ? and uc.operatortype != 2"
                        + (allCharges ? "" : " and length(uc.ibillid) >= 4");
                return parseDate(query(app, sample, sql, args));
            }
        });
    }

    public Single<Result<Date>> getMinChargeDate(Context context, boolean sample, String userId, boolean allCharges) {
        return getUserEarliestDate(context, sample, userId, allCharges);
    }

    private static Result<Date> parseDate(List<String[]> rows) throws ParseException {
        // No rows or a NULL min() gives an empty Result, not an exception.
        String date = rows.isEmpty() ? null : rows.get(0)[0];
        if (TextUtils.isEmpty(date)) {
            return Result.empty();
        }
        // Only the first ten characters are parsed, so a value such as yyyy-MM-dd HH:mm:ss is read
        // by its date part. Malformed text throws ParseException, which reaches the subscriber as
        // an error.
        return Result.of(new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).parse(date.length() > 10 ? date.substring(0, 10) : date));
    }

    /**
     * @return 支出、收入、结余
     */
    public Single<double[]> getTotals(Context context, final boolean sample, final String userId,
                                      final List<? extends AccountBook> books, final List<FormMember> members,
                                      final Date start, final Date end) {
        final Context app = context.getApplicationContext();
        return Single.fromCallable(new Callable<double[]>() {
            @Override
            public double[] call() throws Exception {
                return totals(app, sample, userId, books, members, start, end);
            }
        });
    }

    private static double[] totals(Context app, boolean sample, String userId, List<? extends AccountBook> books,
                                   List<FormMember> members, Date start, Date end) throws SQLException {
        List<String> args = new ArrayList<>();
        // itype 1 adds to expense and itype 0 to income; rows with any other itype add to neither
        // sum. For example, 300 of expense and 500 of income return {300, 500, 200}.
        String sql = "select sum(case when bt.itype = 1 then uc.imoney else 0 end), sum(case when bt.itype = 0 then uc.imoney else 0 end)"
                + " from bk_user_charge uc" + BT_JOIN + where(userId, books, members, start, end, args);
        List<String[]> rows = query(app, sample, sql, args);
        double expense = rows.isEmpty() ? 0 : toDouble(rows.get(0)[0]);
        double income = rows.isEmpty() ? 0 : toDouble(rows.get(0)[1]);
        return new double[]{expense, income, income - expense};
    }

    /**
     * @param type       0 支出，1 收入，2 结余（收入和支出的各项都列出）
     * @param byCategory true 按类别，false 按成员（FormPieItem.getId() 为成员 id）
     */
    public Single<List<FormPieItem>> getPieItems(Context context, final boolean sample, final String userId,
                                                 final List<? extends AccountBook> books, final List<FormMember> members,
                                                 final Date start, final Date end, final int type, final boolean byCategory) {
        final Context app = context.getApplicationContext();
        return Single.fromCallable(new Callable<List<FormPieItem>>() {
            @Override
            public List<FormPieItem> call() throws Exception {
                // Both branches apply the same filters and differ only in how rows are grouped.
                return byCategory ? categoryItems(app, sample, userId, books, members, start, end, type)
                        : memberItems(app, sample, userId, books, members, start, end, type);
            }
        });
    }

    private static String typeClause(int type, List<String> args) {
        // Type 2 adds no condition and no bind value, so both income and expense categories are
        // listed.
        if (type == 2) {
            return "";
        }
        // 界面的 0 支出 1 收入 对应类别的 itype 1 支出 0 收入
        args.add(type == 0 ? "1" : "0");
        return " and bt.itype = ?";
    }

    private static List<FormPieItem> categoryItems(Context app, boolean sample, String userId, List<? extends AccountBook> books,
                                                   List<FormMember> members, Date start, Date end, int type) throws SQLException {
        List<String> args = new ArrayList<>();
        // Grouping by itype and name merges same-named categories from different books into one
        // item. An income category and an expense category with the same name stay separate.
        // "order by 3 desc" sorts by the summed amount, largest first.
        String sql = "select bt.itype, bt.cname, sum(uc.imoney), max(bt.cicoin), max(bt.ccolor) from bk_user_charge uc" + BT_JOIN
                + where(userId, books, members, start, end, args);
        // typeClause is appended after where, so its bind value follows where's values.
        sql += typeClause(type, args) + " group by bt.itype, bt.cname order by 3 desc";
        List<FormPieItem> items = new ArrayList<>();
        for (String[] r : query(app, sample, sql, args)) {
            int itype = (int) toDouble(r[0]);
            double money = toDouble(r[2]);
            FormPieItem item = new FormPieItem(itype, r[1], money, r[3], Utility2.parseColorSafe(r[4]));
            // An itype 0 item records its money as income and every other item records it as
            // expense, so each item fills exactly one of the two.
            if (itype == 0) {
                item.setIncome(money);
            } else {
                item.setExpense(money);
            }
            items.add(item);
        }
        return items;
    }

    private static List<FormPieItem> memberItems(Context app, boolean sample, String userId, List<? extends AccountBook> books,
                                                 List<FormMember> members, Date start, Date end, int type) throws SQLException {
        List<String> args = new ArrayList<>();
        // Sums member shares per member, split into income (itype 0) and expense (itype 1). The
        // left join keeps a member id even when no bk_member row matches, which leaves its name
        // and color null.
        String sql = "select mc.cmemberid, max(m.cname), max(m.ccolor), sum(case when bt.itype = 0 then mc.imoney else 0 end),"
                + " sum(case when bt.itype = 1 then mc.imoney else 0 end) from bk_user_charge uc" + BT_JOIN + MC_JOIN
                + " left join bk_member m on m.cmemberid = mc.cmemberid" + where(userId, books, members, start, end, args);
        sql += memberFilter(members, args) + " group by mc.cmemberid";
        List<FormPieItem> items = new ArrayList<>();
        for (String[] r : query(app, sample, sql, args)) {
            double income = toDouble(r[3]);
            double expense = toDouble(r[4]);
            // For type 2 the money is income minus expense and can be negative; for example,
            // income 100 and expense 250 give -150.
            double money = type == 0 ? expense : type == 1 ? income : income - expense;
            // Members with nothing of the chosen kind are left out for type 0 or 1. For type 2 no
            // member is skipped, even one whose net is zero.
            if ((type == 0 && expense == 0) || (type == 1 && income == 0)) {
                continue;
            }
            // Falls back to a fixed label when the member row or its name is missing.
            String name = TextUtils.isEmpty(r[1]) ? "成员" : r[1];
            // Type 1 items get itype 0 and all other types get itype 1, matching the category
            // items' convention.
            FormPieItem item = new FormPieItem(type == 1 ? 0 : 1, name, money, null, Utility2.parseColorSafe(r[2]));
            item.setId(r[0]);
            item.setIncome(income);
            item.setExpense(expense);
            items.add(item);
        }
        // 金额大的在前
        java.util.Collections.sort(items, new java.util.Comparator<FormPieItem>() {
            @Override
            public int compare(FormPieItem a, FormPieItem b) {
                // Compares absolute values, so a net of -150 ranks above +100.
                return Double.compare(Math.abs(b.getMoney()), Math.abs(a.getMoney()));
            }
        });
        return items;
    }

    /**
     * 曲线：各日的收支（按成员时另有各成员各日的收支），列表各项与区间合计
     */
    public Single<FormRecord> getCurveRecord(Context context, final boolean sample, final String userId,
                                             final List<? extends AccountBook> books, final List<FormMember> members,
                                             final Date start, final Date end, final boolean byCategory, int cycleType, final int type) {
        final Context app = context.getApplicationContext();
        return Single.fromCallable(new Callable<FormRecord>() {
            @Override
            public FormRecord call() throws Exception {
                List<String> args = new ArrayList<>();
                // Returns one row per day that has charges. Days without charges are missing
                // rather than zero.
                String sql = "select uc.cbilldate, sum(case when bt.itype = 0 then uc.imoney else 0 end), sum(case when bt.itype = 1 then uc.imoney else 0 end)"
                        + " from bk_user_charge uc" + BT_JOIN + where(userId, books, members, start, end, args)
                        + " group by uc.cbilldate order by uc.cbilldate";
                List<BillRecord> records = new ArrayList<>();
                for (String[] r : query(app, sample, sql, args)) {
                    // BillRecord is built with income first, expense second, then the day.
                    records.add(new BillRecord(toDouble(r[1]), toDouble(r[2]), r[0]));
                }
                // The totals run as a separate query over the same filters. FormRecord receives
                // income (sums[1]) before expense (sums[0]).
                double[] sums = totals(app, sample, userId, books, members, start, end);
                FormRecord record = new FormRecord(records, sums[1], sums[0]);
                if (byCategory) {
                    record.setItems(categoryItems(app, sample, userId, books, members, start, end, type));
                } else {
                    record.setItems(memberItems(app, sample, userId, books, members, start, end, type));
                    // Uses a fresh args list, because each raw query binds its own placeholders
                    // from the start.
                    List<String> margs = new ArrayList<>();
                    String msql = "select mc.cmemberid, uc.cbilldate, sum(case when bt.itype = 0 then mc.imoney else 0 end),"
                            + " sum(case when bt.itype = 1 then mc.imoney else 0 end) from bk_user_charge uc" + BT_JOIN + MC_JOIN
                            + where(userId, books, members, start, end, margs);
                    msql += memberFilter(members, margs) + " group by mc.cmemberid, uc.cbilldate order by uc.cbilldate";
                    // LinkedHashMap keeps members in the order they first appear in the
                    // date-ordered rows, and each member's list stays in date order.
                    Map<String, List<BillRecord>> memberRecords = new LinkedHashMap<>();
                    for (String[] r : query(app, sample, msql, margs)) {
                        List<BillRecord> list = memberRecords.get(r[0]);
                        if (list == null) {
                            list = new ArrayList<>();
                            memberRecords.put(r[0], list);
                        }
                        list.add(new BillRecord(toDouble(r[2]), toDouble(r[3]), r[1]));
                    }
                    record.setMemberRecords(memberRecords);
                }
                return record;
            }
        });
    }

    /**
     * 一个类别（按成员时为一个成员）在时间段内各日的金额
     *
     * @param billType 类别的 itype：0 收入，1 支出
     * @param billName 类别名；按成员打开时为该成员的名字
     */
    public Single<FormData> getBillCurveData(Context context, final boolean sample, final String userId,
                                             final List<? extends AccountBook> books, final List<FormMember> members,
                                             final Date start, final Date end, int cycleType, final int billType, final String billName) {
        final Context app = context.getApplicationContext();
        return Single.fromCallable(new Callable<FormData>() {
            @Override
            public FormData call() throws Exception {
                // The member path is taken only when exactly one member is selected and billName
                // equals that member's name. For example, a single member named A with billName A
                // sums A's shares across all categories of the given itype.
                boolean byMember = members != null && members.size() == 1 && billName != null
                        && billName.equals(members.get(0).memberName);
                List<String> args = new ArrayList<>();
                String sql;
                if (byMember) {
                    sql = "select uc.cbilldate, sum(mc.imoney), max(m.ccolor), '' from bk_user_charge uc" + BT_JOIN + MC_JOIN
                            + " left join bk_member m on m.cmemberid = mc.cmemberid" + where(userId, books, members, start, end, args)
                            + memberFilter(members, args) + " and bt.itype = ?";
                } else {
                    sql = "select uc.cbilldate, sum(uc.imoney), max(bt.ccolor), max(bt.cicoin) from bk_user_charge uc" + BT_JOIN
                            + where(userId, books, members, start, end, args) + " and bt.itype = ? and bt.cname = ?";
                }
                // billType is bound after the where and member values because its placeholder is
                // the last condition in both queries. billName follows only on the category path,
                // which has the extra cname placeholder. Here billType is used as a raw itype,
                // unlike the translated type in typeClause.
                args.add(String.valueOf(billType));
                if (!byMember) {
                    args.add(billName);
                }
                sql += " group by uc.cbilldate order by uc.cbilldate";
                List<BillRecord> records = new ArrayList<>();
                double total = 0;
                String color = null;
                String icon = null;
                // color and icon end up holding the values from the last day's row, and stay null
                // when nothing matches. On the member path the icon column is always empty text.
                for (String[] r : query(app, sample, sql, args)) {
                    double money = toDouble(r[1]);
                    total += money;
                    color = r[2];
                    icon = r[3];
                    // An itype 0 amount goes in BillRecord's income slot and any other amount goes
                    // in the expense slot.
                    records.add(billType == 0 ? new BillRecord(money, 0, r[0]) : new BillRecord(0, money, r[0]));
                }
                FormData data = new FormData(billName, total, icon, Utility2.parseColorSafe(color));
                data.setRecords(records);
                return data;
            }
        });
    }

    private static String creditUserId(CreditExtra creditExtra) {
        // Tries the card's own user, then the fund account's user, then the current app user,
        // skipping any whose id is empty.
        if (creditExtra.getUser() != null && !TextUtils.isEmpty(creditExtra.getUser().getUserId())) {
            return creditExtra.getUser().getUserId();
        }
        FundAccount account = creditExtra.getFundAccount();
        if (account != null && account.getUser() != null && !TextUtils.isEmpty(account.getUser().getUserId())) {
            return account.getUser().getUserId();
        }
        return JZApp.getCurrentUserId();
    }

    /**
     * 信用卡按账单月的收支，新的月份在前。月份标签是该账单月的账单日 (yyyy-MM-dd)：账单日当天及以后的流水
     * 记入下个月的账单。
     */
    public Single<List<MonthTotalData>> getCreditMonthStatistics(Context context, final CreditExtra creditExtra,
                                                                 final String booksId) {
        final Context app = context.getApplicationContext();
        return Single.fromCallable(new Callable<List<MonthTotalData>>() {
            @Override
            public List<MonthTotalData> call() throws Exception {
                int billDay = creditExtra.getBillDate();
                // Zero-pads the bill day for the SQL text, so 5 becomes "05" and 15 stays "15".
                String dateDay = billDay < 10 ? "0" + billDay : String.valueOf(billDay);
                // The SQL comes from a string resource. _B_D_ takes the padded day, and _BOOK_ID_
                // takes either an extra book condition or nothing. Args are added as user, fund,
                // then book, so the resource's placeholders must take them in that order.
                String sql = app.getString(R.string.getCreditMonthStatistics).replace("_B_D_", dateDay)
                        .replace("_BOOK_ID_", TextUtils.isEmpty(booksId) ? "" : " and uc.cbooksid=? ");
                List<String> args = new ArrayList<>();
                args.add(creditUserId(creditExtra));
                args.add(creditExtra.getFundAccount().getFundId());
                if (!TextUtils.isEmpty(booksId)) {
                    args.add(booksId);
                }
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
                List<MonthTotalData> months = new ArrayList<>();
                // Always reads the regular database, never the sample one.
                for (String[] r : query(app, false, sql, args)) {
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(format.parse(r[0]));
                    // Moves each row's date to its month's bill day, clamped to between 1 and the
                    // month length. A bill day of 31 in a 30-day month becomes the 30th, and 0
                    // becomes the 1st.
                    calendar.set(Calendar.DAY_OF_MONTH, Math.min(Math.max(billDay, 1),
                            calendar.getActualMaximum(Calendar.DAY_OF_MONTH)));
                    months.add(new MonthTotalData(format.format(calendar.getTime()), toDouble(r[1]), toDouble(r[2]),
                            (int) toDouble(r[3]), (int) toDouble(r[4])));
                }
                return months;
            }
        });
    }

    /**
     * 一个账单月的 {账单周期结束时信用卡的余额, 待计入的还款}：待计入的还款 = 记在该月账单上的还款 - 周期内的还款
     * (后者还的是以前的账单)，所以 收入 + 待计入 - 支出 是该月账单还欠 (负) 或多还 (正) 的钱。
     */
    public Single<double[]> getMonthAmounts(Context context, final String userId, final FundAccount account,
                                            final CreditExtra creditExtra, final Date billDate) {
        final Context app = context.getApplicationContext();
        return Single.fromCallable(new Callable<double[]>() {
            @Override
            public double[] call() throws Exception {
                int billDay = creditExtra.getBillDate();
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(billDate);
                // Clamps the bill day to the month length, then steps back one day, so the balance
                // covers charges up to the day before the bill day. For example, with bill day 15
                // everything up to the 14th is summed.
                calendar.set(Calendar.DAY_OF_MONTH, Math.min(billDay, calendar.getActualMaximum(Calendar.DAY_OF_MONTH)));
                calendar.add(Calendar.DAY_OF_MONTH, -1);
                List<String> args = new ArrayList<>();
                args.add(userId);
                args.add(account.getFundId());
                args.add(day(calendar.getTime()));
                // Income adds and any other itype subtracts, over all of the account's charges
                // without operatortype 2 up to that day, not just this cycle's.
                List<String[]> rows = query(app, false, "select sum(case when bt.itype = 0 then uc.imoney else -uc.imoney end)"
                        + " from bk_user_charge uc" + BT_JOIN + " where uc.cuserid = ? and uc.ifunsid = ?"
                        + " and uc.operatortype != 2 and uc.cbilldate <= ?", args);
                double balance = rows.isEmpty() ? 0 : toDouble(rows.get(0)[0]);
                // blockingGet runs the statistics query to completion on the thread executing this
                // callable.
                double[] repaid = DaoManager2.getInstance().getStatisticsDao()
                        .getBillPeriodMoney(app, new User(userId), billDate, account.getFundId(), billDay).blockingGet();
                return new double[]{balance, repaid[1] - repaid[0]};
            }
        });
    }

    /** getMonthAmounts 再加上该账单月已分期的金额 (没有分期时为 0)。 */
    public Single<double[]> getCreditMonthAmounts(Context context, final String userId, final FundAccount account,
                                                  final CreditExtra creditExtra, final Date billDate) {
        final Context app = context.getApplicationContext();
        // map runs on the thread that emitted getMonthAmounts' result, so the blocking repayment
        // lookup happens on that same thread.
        return getMonthAmounts(app, userId, account, creditExtra, billDate).map(new Function<double[], double[]>() {
            @Override
            public double[] apply(double[] amounts) {
                CreditRepayment plan = DaoManager2.getInstance().getCreditDao()
                        .getMonthCreditRepayment(app, new User(userId), account.getFundId(), billDate).blockingGet().orNull();
                return new double[]{amounts[0], amounts[1], plan == null ? 0 : plan.getRepaymentMoney()};
            }
        });
    }
}
