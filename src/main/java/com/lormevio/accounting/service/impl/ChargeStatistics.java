/*
 * Runs the app's reporting queries over its local ORMLite database: totals, chart breakdowns,
 * per-period summaries and charge lists for users, books, fund accounts and credit cards. Most
 * methods read one SQL text from an Android string resource, replace placeholder tokens in it with
 * optional WHERE fragments, and collect positional string arguments in the same order. They then
 * run queryRaw through a DAO from the DBHelper singleton and map the rows into arrays or data
 * objects. Each query sits inside a lazy RxJava Single, so nothing touches the database until it
 * is subscribed, and each subscription runs the query again. Dates reach SQL as yyyy-MM-dd
 * strings, and the short methods at the end forward to the longer ones with their arguments
 * unchanged.
 */
package com.lormevio.accounting.service.impl;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;

import android.content.Context;
import android.support.annotation.IntRange;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.util.Pair;
import android.text.TextUtils;

import com.lormevio.accounting.R;
import com.lormevio.accounting.data.AccountItem;
import com.lormevio.accounting.data.BillRecord;
import com.lormevio.accounting.data.BillSummary;
import com.lormevio.accounting.data.ChargeItemData;
import com.lormevio.accounting.data.ColoredChartItem;
import com.lormevio.accounting.data.IconChartItem;
import com.lormevio.accounting.data.RepaymentSummary;
import com.lormevio.accounting.db.BooksType;
import com.lormevio.accounting.db.CreditExtra;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.service.StatisticsDao;
import com.lormevio.accounting.util.Logger;
import com.lormevio.accounting.util.Utility2;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.dao.RawRowMapper;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ChargeStatistics implements StatisticsDao {

    /**
     * Shared by several query methods to log SQL failures and, in two of the list queries, the
     * time each query took; no other mutable state is shared between methods.
     */
    private Logger logger = new Logger();

    /**
     * 获得指定资金账户(可限定账本)的收入和支出汇总
     *
     * @param booksId 为空表示不限定账本
     */
    @Override
    public Single<double[]> getIncomeExpense(Context ctx, String fundId, @Nullable String booksId) {
        // Only the application-wide Context is captured for the deferred query, so the closure
        // does not keep the caller's Context alive until subscription.
        final Context appContext = ctx.getApplicationContext();
        return Single.create(new SingleOnSubscribe<double[]>() {
            @Override
            public void subscribe(SingleEmitter<double[]> e) {
                try {
                    // Index 0 takes the amount from rows whose type column is 0 and index 1 from
                    // every other type; a type with no row leaves its slot at 0.0.
                    double[] summaries = new double[2];
                    String sql = appContext.getString(R.string.getUserFundAccountStatistics);
                    // An empty booksId removes the book clause, and then only the fund id is
                    // bound.
                    sql = sql.replace("_BOOK_ID_", TextUtils.isEmpty(booksId) ? "" : " and uc.cbooksid=? ");
                    // Each row is read as (int type, double amount), so the SELECT list of this
                    // SQL must keep that column order and those kinds or the casts below fail.
                    DataType[] dataTypes = new DataType[]{DataType.INTEGER, DataType.DOUBLE};
                    GenericRawResults<Object[]> result;
                    // The number of bound arguments must match the placeholders left after the
                    // replace: the fund id alone without a book, then fund id and book id with
                    // one.
                    if (TextUtils.isEmpty(booksId)) {
                        result = DBHelper.getInstance(appContext).getUserChargeDao().queryRaw(sql, dataTypes, fundId);
                    } else {
                        result = DBHelper.getInstance(appContext).getUserChargeDao().queryRaw(sql, dataTypes, fundId, booksId);
                    }

                    // When two rows carry the same type, the later row overwrites the earlier one
                    // in the array.
                    for (Object[] item : result.getResults()) {
                        if ((int) item[0] == 0) {
                            summaries[0] = (double) item[1];
                        } else {
                            summaries[1] = (double) item[1];
                        }
                    }
                    // The emitted array is always of length two, income-like type 0 first,
                    // whatever the number of rows returned.
                    e.onSuccess(summaries);
                } catch (SQLException e1) {
                    // A query failure is not reported as an error: subscribers get {0.0, 0.0}, the
                    // same value a fund with no charges produces.
                    e.onSuccess(new double[2]);
                }
            }
        });
    }

    /**
     * 按照所选日期获得当前用户所在月的收入和支出汇总
     */
    @Override
    public Single<double[]> getMonthInOut(Context ctx, User user, @Nullable String booksId, Date chooseData
    ) {
        // Same shape as getIncomeExpense, but the window is the calendar month that contains
        // chooseData and the user id is bound as well.
        final Context appContext = ctx.getApplicationContext();

        return Single.create(new SingleOnSubscribe<double[]>() {
            @Override
            public void subscribe(SingleEmitter<double[]> e) {
                try {
                    double[] dailyTotals = new double[2];
                    // A new formatter per subscription, since SimpleDateFormat keeps internal
                    // state; the fixed locale keeps the yyyy-MM-dd digits the same whatever the
                    // device locale.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(chooseData);
                    // Moving to day 1 before adding a month means the add always lands on the next
                    // month's first day; subtracting one day then gives this month's last day, 30
                    // for a 30-day month and 28 or 29 for February.
                    calendar.set(Calendar.DAY_OF_MONTH, 1);
                    String beginDate = sdf.format(calendar.getTime());
                    calendar.add(Calendar.MONTH, 1);
                    calendar.add(Calendar.DAY_OF_MONTH, -1);
                    // Both ends are inclusive days here, unlike the calendar chart methods further
                    // down that use an exclusive end.
                    String endDate = sdf.format(calendar.getTime());

                    DataType[] dataTypes = new DataType[]{DataType.INTEGER, DataType.DOUBLE};

                    // An empty booksId removes the book clause; otherwise booksId is bound between
                    // endDate and the user id, so the _BOOK_ID_ token must appear after the two
                    // date placeholders and before the user one in this SQL text.
                    String sql = appContext.getString(R.string.getUserMonthStatistics).replace("_BOOK_ID_", TextUtils.isEmpty(booksId) ? "" : " and uc.cbooksid=? ");

                    GenericRawResults<Object[]> result;
                    // Three arguments without a book, four with one; the order must follow the
                    // placeholders left in the text.
                    if (TextUtils.isEmpty(booksId)) {
                        result = DBHelper.getInstance(appContext).getUserChargeDao().queryRaw(sql, dataTypes, beginDate, endDate, user.getUserId());
                    } else {
                        result = DBHelper.getInstance(appContext).getUserChargeDao().queryRaw(sql, dataTypes, beginDate, endDate, booksId, user.getUserId());
                    }
                    // Same type split as getIncomeExpense: type 0 goes to index 0 and anything
                    // else to index 1.
                    for (Object[] item : result.getResults()) {
                        if ((int) item[0] == 0) {
                            dailyTotals[0] = (double) item[1];
                        } else {
                            dailyTotals[1] = (double) item[1];
                        }
                    }
                    e.onSuccess(dailyTotals);
                } catch (SQLException e1) {
                    // Errors are turned into two zeros, just as in getIncomeExpense.
                    e.onSuccess(new double[2]);
                }
            }
        });
    }

    /**
     * Totals one share book's month around day by type, using the same inclusive first-to-last-day
     * window as getMonthInOut; only the two dates and the book id are bound, there is no optional
     * clause, and a SQL failure also yields two zeros.
     */
    @Override
    public Single<double[]> getShareMonthInOut(Context ctx, String shareBookId, Date day) {

        final Context appContext = ctx.getApplicationContext();

        return Single.create(new SingleOnSubscribe<double[]>() {
            @Override
            public void subscribe(SingleEmitter<double[]> e) {
                try {
                    double[] dailyTotals = new double[2];

                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(day);
                    // The same month range as getMonthInOut: first day to last day, both
                    // inclusive.
                    calendar.set(Calendar.DAY_OF_MONTH, 1);
                    String beginDate = sdf.format(calendar.getTime());
                    calendar.add(Calendar.MONTH, 1);
                    calendar.add(Calendar.DAY_OF_MONTH, -1);
                    String endDate = sdf.format(calendar.getTime());

                    DataType[] dataTypes = new DataType[]{DataType.INTEGER, DataType.DOUBLE};

                    String sql = appContext.getString(R.string.getShareBookMemberMonthStatistics);

                    // Arguments are bound in the order begin date, end date, share book id.
                    GenericRawResults<Object[]> result = DBHelper.getInstance(appContext).getUserChargeDao().queryRaw(sql, dataTypes, beginDate, endDate, shareBookId);

                    for (Object[] item : result.getResults()) {
                        if ((int) item[0] == 0) {
                            dailyTotals[0] = (double) item[1];
                        } else {
                            dailyTotals[1] = (double) item[1];
                        }
                    }

                    e.onSuccess(dailyTotals);
                } catch (SQLException e1) {
                    e.onSuccess(new double[2]);
                }
            }
        });
    }

    /**
     * Totals one day of a user's charges by type; a null day means the current date, and a SQL
     * failure yields {0.0, 0.0}.
     */
    @Override
    public Single<double[]> loadDailyTotals(Context ctx, @NonNull User user, Date day, @Nullable String booksId) {

        final Context appContext = ctx.getApplicationContext();

        return Single.create(new SingleOnSubscribe<double[]>() {
            @Override
            public void subscribe(SingleEmitter<double[]> e) {
                try {
                    double[] dailyTotals = new double[2];

                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
                    // The fallback to the current date is taken at subscription time, so a Single
                    // built now and subscribed later uses the later day.
                    String chooseDate = sdf.format(day == null ? new Date() : day);
                    // Here the _BOOK_ID_ token must come after the user placeholder, because
                    // booksId is bound last.
                    String sql = appContext.getString(R.string.getUserDayStatistics).replace("_BOOK_ID_", TextUtils.isEmpty(booksId) ? "" : " and uc.cbooksid=? ");
                    DataType[] dataTypes = new DataType[]{DataType.INTEGER, DataType.DOUBLE};

                    GenericRawResults<Object[]> result;
                    // Bind order is date, user id, then the optional book id, the reverse of
                    // getMonthInOut where the book precedes the user.
                    if (TextUtils.isEmpty(booksId)) {
                        result = DBHelper.getInstance(appContext).getUserChargeDao().queryRaw(sql, dataTypes, chooseDate, user.getUserId());
                    } else {
                        result = DBHelper.getInstance(appContext).getUserChargeDao().queryRaw(sql, dataTypes, chooseDate, user.getUserId(), booksId);
                    }

                    // Type 0 fills index 0 and every other type fills index 1; a missing type
                    // stays 0.0.
                    for (Object[] item : result.getResults()) {
                        if ((int) item[0] == 0) {
                            dailyTotals[0] = (double) item[1];
                        } else {
                            dailyTotals[1] = (double) item[1];
                        }
                    }

                    e.onSuccess(dailyTotals);
                } catch (SQLException e1) {
                    e.onSuccess(new double[2]);
                }
            }
        });
    }

    /**
     * Lists a user's charge items up to or on a given date for one record type, mapped through
     * ChargeItemData's row mapper; share books use their own SQL, and failures are logged and sent
     * to onError.
     */
    @Override
    public Single<List<ChargeItemData>> getChargeList(Context ctx, User user, @Nullable Date day, int billRecordType, @Nullable String booksId) {

        final Context appContext = ctx.getApplicationContext();

        return Single.create(new SingleOnSubscribe<List<ChargeItemData>>() {
            @Override
            public void subscribe(SingleEmitter<List<ChargeItemData>> e) {
                // A null day is replaced by tomorrow rather than today: the calendar starts at now
                // and moves one day forward before formatting.
                Date date = day;
                if (date == null) {
                    Calendar calendar = Calendar.getInstance();
                    calendar.add(Calendar.DAY_OF_MONTH, 1);
                    date = calendar.getTime();
                }

                // Start time for the cost log in the finally block, which runs whether the query
                // succeeds or fails.
                long start = System.currentTimeMillis();
                try {
                    // The && short-circuits, so an empty booksId skips the share-books lookup and
                    // leaves isShareBook false without a database call.
                    boolean isShareBook = !TextUtils.isEmpty(booksId) && DBHelper.getInstance(appContext).getShareBooksDao().idExists(booksId);
                    // Only the day part of the date is kept in the yyyy-MM-dd string that is
                    // bound.
                    String wantDate = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(date);

                    Dao<UserCharge, String> userChargeDao = DBHelper.getInstance(appContext).getUserChargeDao();
                    RawRowMapper<ChargeItemData> rawRowMapper = ChargeItemData.createRawRowMapper(appContext);
                    // The SQL text is chosen by whether booksId exists in the share-books table;
                    // both variants receive the same argument list below.
                    String sql = appContext.getString(isShareBook ? R.string.getUserChargeHistory_ShareBook : R.string.getUserChargeHistory);

                    // Bind order is user id, date, optional book id, record type, optional book id
                    // again, so with a book the SQL needs two book placeholders at those
                    // positions.
                    List<String> argsList = new ArrayList<>();
                    argsList.add(user.getUserId());
                    argsList.add(wantDate);

                    // If the chosen SQL has no _BOOK_ID_ token the replace changes nothing, but
                    // the book id is still added to the arguments.
                    if (!TextUtils.isEmpty(booksId)) {
                        sql = sql.replace("_BOOK_ID_", " AND uc.cbooksid = ? ");
                        argsList.add(booksId);
                    }

                    // The int record type is bound as a string, like every argument of this
                    // String-array queryRaw overload.
                    argsList.add(String.valueOf(billRecordType));
                    if (!TextUtils.isEmpty(booksId)) {
                        argsList.add(booksId);
                    }

                    // The mapper turns each raw row into a ChargeItemData using the application
                    // Context.
                    GenericRawResults<ChargeItemData> result = userChargeDao.queryRaw(sql, rawRowMapper, argsList.toArray(new String[argsList.size()]));
                    // getResults reads every row into a list before it is emitted.
                    e.onSuccess(result.getResults());
                } catch (SQLException e1) {
                    // The failure is logged under the SQL resource name and then forwarded, unlike
                    // the totals methods that emit zeros.
                    logger.error("getUserChargeHistory failed", e1);
                    e.onError(e1);
                } finally {
                    // The elapsed milliseconds are logged on both paths, including failures.
                    logger.debug("getUserChargeHistory cost time->" + (System.currentTimeMillis() - start));
                }
            }
        });
    }

    /**
     * Lists one day of a user's charge items, today when day is null; share books use a separate
     * SQL, other books patch the _BOOK_ID_ clause, and timing and errors are logged.
     */
    @Override
    public Single<List<ChargeItemData>> loadChargeItemsForDay(Context ctx, @NonNull User user, Date day, @Nullable String booksId) {

        final Context appContext = ctx.getApplicationContext();

        return Single.create(new SingleOnSubscribe<List<ChargeItemData>>() {
            @Override
            public void subscribe(SingleEmitter<List<ChargeItemData>> e) {
                // Start time for the cost log in finally.
                long begin = System.currentTimeMillis();
                try {
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);

                    // The fallback date is read at subscription time.
                    String chooseDate = sdf.format(day == null ? new Date() : day);
                    String userid = user.getUserId();

                    DBHelper helper = DBHelper.getInstance(appContext);
                    RawRowMapper<ChargeItemData> rowMapper = ChargeItemData.createRawRowMapper(appContext);
                    // Short-circuits like getChargeList: an empty booksId never queries the
                    // share-books table.
                    boolean isShare = !TextUtils.isEmpty(booksId) && helper.getShareBooksDao().idExists(booksId);
                    List<String> args = new ArrayList<>(2);
                    String sql;
                    // The share-book SQL is used as is, with no _BOOK_ID_ replacement, while the
                    // personal SQL gets the book clause only when booksId is non-empty.
                    if (isShare) { // 查询条件不一样
                        sql = appContext.getString(R.string.getUserDayChargeHistory_ShareBook);
                    } else {
                        sql = appContext.getString(R.string.getUserDayChargeHistory).replace
                                ("_BOOK_ID_", TextUtils.isEmpty(booksId) ? "" : " and uc.cbooksid=? ");
                    }

                    // 条件一致,都是userid,chooseDate
                    args.add(userid);
                    // Both SQL variants begin with the same two arguments.
                    args.add(chooseDate);
                    // 共享账本或指定了账本时,账本id放在最后
                    if (isShare || !TextUtils.isEmpty(booksId)) args.add(booksId);

                    // isShare can only be true for a non-empty booksId, so the condition above
                    // reduces to a non-empty booksId; in both variants the book id is the last
                    // argument.
                    GenericRawResults<ChargeItemData> result = helper.getUserChargeDao()
                            .queryRaw(sql, rowMapper, args.toArray(new String[args.size()]));

                    // The whole day's list is read into memory and emitted at once.
                    e.onSuccess(result.getResults());

                } catch (SQLException e1) {
                    // Logged under the SQL resource name and then passed to the subscriber.
                    logger.error("getUserDayChargeHistory failed", e1);
                    e.onError(e1);
                } finally {
                    logger.debug("getUserDayChargeHistory cost time->" + (System.currentTimeMillis() - begin));
                }
            }
        });
    }

    /**
     * @param chooseDate 当前选择的时间
     * @param type       统计周期类型
     * @param booksId    为空则不按账本过滤
     * @param endDate    type==4时的结束时间
     */
    @Override
    public Single<List<IconChartItem>> loadCalendarBookDetails(Context ctx, Calendar chooseDate, int type, String userid, int in,
                                                           @Nullable String booksId, @Nullable Calendar endDate) {

        // The window calendars are created when the method is called and shifted inside subscribe;
        // for type 3 beginCalendar stays at the current time and is never read.
        final Context appContext = ctx.getApplicationContext();
        Calendar beginCalendar = Calendar.getInstance();
        // Type 3 is the all-time case, so the chosen date is not copied for it.
        if (type != 3) beginCalendar.setTimeInMillis(chooseDate.getTimeInMillis());
        final Calendar endCalendar = Calendar.getInstance();
        // For type 4 the end comes from endDate; if endDate is null the end stays at the current
        // time, so the custom range runs up to today.
        if (type == 4 && endDate != null) endCalendar.setTimeInMillis(endDate.getTimeInMillis());

        return Single.create(new SingleOnSubscribe<List<IconChartItem>>() {
            @Override
            public void subscribe(SingleEmitter<List<IconChartItem>> e) {
                DBHelper dbHelper = DBHelper.getInstance(appContext);
                try {
                    // Bind order is in, user id, optional book id, then begin and end dates; the
                    // book clause and the date clause both go into the single SEARCH_DATE_RANGE
                    // token.
                    String sql = appContext.getString(R.string.getBillTypeStatistics);
                    List<String> stringList = new ArrayList<>();
                    stringList.add(String.valueOf(in));
                    stringList.add(userid);

                    StringBuilder where = new StringBuilder();
                    if (!TextUtils.isEmpty(booksId)) {
                        where.append(" and uc.cbooksid = ? ");
                        stringList.add(booksId);
                    }

                    String beginDate = null, endDate = null;
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
                    // Week window: days since Monday is (DAY_OF_WEEK + 5) % 7 because Calendar
                    // counts Sunday as 1 and Monday as 2, so Monday gives 0, a Wednesday (4) gives
                    // 2 and Sunday gives 6; the range runs from that Monday to the next Monday,
                    // end exclusive.
                    if (type == 0) { // 按周
                        int daysAfterMon = (beginCalendar.get(Calendar.DAY_OF_WEEK) + 5) % 7;
                        beginCalendar.add(Calendar.DAY_OF_MONTH, -daysAfterMon);
                        beginDate = sdf.format(beginCalendar.getTime());
                        beginCalendar.add(Calendar.DAY_OF_MONTH, 7);
                        endDate = sdf.format(beginCalendar.getTime());
                    } else if (type == 1) { // 按月
                        // Month window: first day of the chosen month to the first day of the next
                        // month, end exclusive.
                        beginCalendar.set(Calendar.DAY_OF_MONTH, 1);
                        beginDate = sdf.format(beginCalendar.getTime());
                        beginCalendar.add(Calendar.MONTH, 1);
                        endDate = sdf.format(beginCalendar.getTime());
                    } else if (type == 2) { // 按年
                        // Year window: set(year, 0, 1) moves to January 1 of the chosen year, and
                        // adding a year gives the exclusive end.
                        beginCalendar.set(beginCalendar.get(Calendar.YEAR), 0, 1);
                        beginDate = sdf.format(beginCalendar.getTime());
                        beginCalendar.add(Calendar.YEAR, 1);
                        endDate = sdf.format(beginCalendar.getTime());
                    } else if (type == 4) {
                        beginDate = sdf.format(beginCalendar.getTime());
                        endCalendar.add(Calendar.DAY_OF_MONTH, 1);
                        endDate = sdf.format(endCalendar.getTime());
                    }

                    // Type 3 skips the date clause, so its null begin and end are never bound.
                    if (type != 3) {
                        where.append(" and date(cbilldate) >= date(?) and date(cbilldate) < date(?) ");
                        stringList.add(beginDate);
                        stringList.add(endDate);
                    }

                    // replace takes the StringBuilder as a CharSequence; an empty builder simply
                    // deletes the token.
                    sql = sql.replace("SEARCH_DATE_RANGE", where);

                    // Row layout: columns 0 and 2 to 4 are strings passed to IconChartItem in that
                    // order, column 1 is the amount, and column 5 becomes a boolean that is true
                    // only for the exact string "1".
                    List<Object[]> results = dbHelper.getUserChargeDao().queryRaw(sql, new DataType[]{DataType.STRING, DataType.DOUBLE, DataType.STRING, DataType.STRING, DataType.STRING, DataType.STRING}, stringList.toArray(new String[stringList.size()])).getResults();
                    List<IconChartItem> statistics = new ArrayList<>(results.size());
                    // Two passes: the first sums every amount so the second can give each row its
                    // share; amounts 30 and 70 give a total of 100 and shares 0.3 and 0.7.
                    double totalAmounts = 0;
                    for (Object[] item : results) {
                        totalAmounts += (double) item[1];
                    }

                    double itemAmounts;
                    for (Object[] o : results) {
                        itemAmounts = (double) o[1];
                        // The share is narrowed to float for the chart item while the amount
                        // itself stays double.
                        statistics.add(new IconChartItem((String) o[0], itemAmounts, (float) (itemAmounts / totalAmounts),
                                (String) o[2], (String) o[3], (String) o[4], "1".equals(o[5])));
                    }

                    e.onSuccess(statistics);
                } catch (SQLException e1) {
                    // SQL failures go straight to onError without logging.
                    e.onError(e1);
                }
            }
        });
    }

    @Override
    public Single<List<IconChartItem>> loadCalendarSummaries(Context ctx, Calendar now, int type, int in,
                                                         @NonNull String booksId, @Nullable Calendar endDate) {
        // Same window setup as loadCalendarBookDetails: type 3 does not copy now, and type 4 takes
        // its end from endDate or the current time.
        final Context appContext = ctx.getApplicationContext();
        Calendar beginCalendar = Calendar.getInstance();
        // Same period rules as loadCalendarBookDetails. Here no book clause is built, because
        // booksId is bound directly as the second argument of the share-book SQL.
        if (type != 3) beginCalendar.setTimeInMillis(now.getTimeInMillis());
        final Calendar endCalendar = Calendar.getInstance();
        if (type == 4 && endDate != null) endCalendar.setTimeInMillis(endDate.getTimeInMillis());

        return Single.create(new SingleOnSubscribe<List<IconChartItem>>() {
            @Override
            public void subscribe(SingleEmitter<List<IconChartItem>> e) {
                DBHelper dbHelper = DBHelper.getInstance(appContext);
                try {
                    // Bind order is in, book id, then the two dates; no user id is bound in this
                    // share-book query.
                    String sql = appContext.getString(R.string.getShareBookBillTypeStatistics);
                    List<String> stringList = new ArrayList<>();
                    stringList.add(String.valueOf(in));
                    stringList.add(booksId);

                    StringBuilder where = new StringBuilder();

                    String beginDate = null, endDate = null;
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
                    // Same Monday-based week as the other chart methods: on a Friday (6), (6 + 5)
                    // % 7 = 4, so four days back reaches Monday.
                    if (type == 0) { // 按周
                        int daysAfterMon = (beginCalendar.get(Calendar.DAY_OF_WEEK) + 5) % 7;
                        beginCalendar.add(Calendar.DAY_OF_MONTH, -daysAfterMon);
                        beginDate = sdf.format(beginCalendar.getTime());
                        beginCalendar.add(Calendar.DAY_OF_MONTH, 7);
                        endDate = sdf.format(beginCalendar.getTime());
                    } else if (type == 1) { // 按月
                        // Month window with an exclusive end on the next month's first day.
                        beginCalendar.set(Calendar.DAY_OF_MONTH, 1);
                        beginDate = sdf.format(beginCalendar.getTime());
                        beginCalendar.add(Calendar.MONTH, 1);
                        endDate = sdf.format(beginCalendar.getTime());
                    } else if (type == 2) { // 按年
                        // Year window from January 1 to January 1 of the next year, end exclusive.
                        beginCalendar.set(beginCalendar.get(Calendar.YEAR), 0, 1);
                        beginDate = sdf.format(beginCalendar.getTime());
                        beginCalendar.add(Calendar.YEAR, 1);
                        endDate = sdf.format(beginCalendar.getTime());
                    } else if (type == 4) {
                        // Custom range with the end moved one day forward so the last chosen day
                        // is included.
                        beginDate = sdf.format(beginCalendar.getTime());
                        endCalendar.add(Calendar.DAY_OF_MONTH, 1);
                        endDate = sdf.format(endCalendar.getTime());
                    }

                    // Only the all-time case leaves out the date bounds.
                    if (type != 3) {
                        where.append(" and date(cbilldate) >= date(?) and date(cbilldate) < date(?) ");
                        stringList.add(beginDate);
                        stringList.add(endDate);
                    }

                    // Only the date clause is spliced in; the book filter lives in the fixed SQL
                    // text through the second argument.
                    sql = sql.replace("SEARCH_DATE_RANGE", where);

                    // Same six-column row layout and share calculation as loadCalendarBookDetails.
                    List<Object[]> results = dbHelper.getUserChargeDao().queryRaw(sql, new DataType[]{DataType.STRING, DataType.DOUBLE, DataType.STRING, DataType.STRING, DataType.STRING, DataType.STRING}, stringList.toArray(new String[stringList.size()])).getResults();
                    List<IconChartItem> statistics = new ArrayList<>(results.size());
                    // Sum of all amounts, used as the denominator for each row's share.
                    double totalAmounts = 0;
                    for (Object[] item : results) {
                        totalAmounts += (double) item[1];
                    }

                    double itemAmounts;
                    for (Object[] o : results) {
                        itemAmounts = (double) o[1];
                        statistics.add(new IconChartItem((String) o[0], itemAmounts, (float) (itemAmounts / totalAmounts),
                                (String) o[2], (String) o[3], (String) o[4], "1".equals(o[5])));
                    }

                    // The list keeps the row order returned by the SQL.
                    e.onSuccess(statistics);
                } catch (SQLException e1) {
                    e.onError(e1);
                }
            }
        });
    }

    @Override
    public Single<List<ColoredChartItem>> loadCalendarUserDetails(final Context ctx, Calendar now, @IntRange(from = 0L, to = 4L) int type, final User user, int in,
                                                              @Nullable String booksId, @Nullable Calendar endDate) {
        // Unlike the two icon-chart methods, any non-null now is copied for every type, and a null
        // now leaves the window anchored at the current time.
        final Context appContext = ctx.getApplicationContext();
        final Calendar beginCalendar = Calendar.getInstance();
        if (now != null) beginCalendar.setTimeInMillis(now.getTimeInMillis());
        final Calendar endCalendar = Calendar.getInstance();
        // A type-4 call without endDate ends the custom window at the current day.
        if (type == 4 && endDate != null) endCalendar.setTimeInMillis(endDate.getTimeInMillis());

        return Single.create(new SingleOnSubscribe<List<ColoredChartItem>>() {
            @Override
            public void subscribe(SingleEmitter<List<ColoredChartItem>> e) {
                DBHelper dbHelper = DBHelper.getInstance(appContext);
                try {
                    // Bind order is in, user id, optional book id, then the dates.
                    String sql = appContext.getString(R.string.getMemberStatistics);
                    List<String> stringList = new ArrayList<>();
                    stringList.add(String.valueOf(in));
                    stringList.add(user.getUserId());

                    StringBuilder where = new StringBuilder();
                    if (!TextUtils.isEmpty(booksId)) {
                        where.append(" and uc.cbooksid = ? ");
                        stringList.add(booksId);
                    }

                    String beginDate = null, endDate = null;
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
                    // Week start by days since Monday; on a Sunday DAY_OF_WEEK is 1, (1 + 5) % 7 =
                    // 6, so six days back reaches that week's Monday.
                    if (type == 0) { // 按周
                        int daysAfterMon = (beginCalendar.get(Calendar.DAY_OF_WEEK) + 5) % 7;
                        beginCalendar.add(Calendar.DAY_OF_MONTH, -daysAfterMon);
                        beginDate = sdf.format(beginCalendar.getTime());
                        beginCalendar.add(Calendar.DAY_OF_MONTH, 7);
                        endDate = sdf.format(beginCalendar.getTime());
                    } else if (type == 1) { // 按月
                        // Month window, exclusive end on the first of the next month.
                        beginCalendar.set(Calendar.DAY_OF_MONTH, 1);
                        beginDate = sdf.format(beginCalendar.getTime());
                        beginCalendar.add(Calendar.MONTH, 1);
                        endDate = sdf.format(beginCalendar.getTime());
                    } else if (type == 2) { // 按年
                        // Year window, January 1 to January 1 of the next year.
                        beginCalendar.set(beginCalendar.get(Calendar.YEAR), 0, 1);
                        beginDate = sdf.format(beginCalendar.getTime());
                        beginCalendar.add(Calendar.YEAR, 1);
                        endDate = sdf.format(beginCalendar.getTime());
                    } else if (type == 4) {
                        // Custom range; endCalendar moves one day so the < test keeps the last
                        // day.
                        beginDate = sdf.format(beginCalendar.getTime());
                        endCalendar.add(Calendar.DAY_OF_MONTH, 1);
                        endDate = sdf.format(endCalendar.getTime());
                    }

                    // The dates are bound only when a date clause was appended.
                    if (type != 3) { // 非全部时间
                        where.append(" and date(cbilldate) >= date(?) and date(cbilldate) < date(?) ");
                        stringList.add(beginDate);
                        stringList.add(endDate);
                    }

                    sql = sql.replace("SEARCH_DATE_RANGE", where);

                    // Row layout differs from the icon charts: columns 0 to 2 are strings and
                    // column 3 is the amount, so totals and shares read index 3.
                    List<Object[]> results = dbHelper.getUserChargeDao().queryRaw(sql, new DataType[]{DataType.STRING, DataType.STRING, DataType.STRING, DataType.DOUBLE}, stringList.toArray(new String[stringList.size()])).getResults();
                    List<ColoredChartItem> statistics = new ArrayList<>(results.size());
                    // The first pass sums column 3 across all rows for the share denominator.
                    double totalAmounts = 0;
                    for (Object[] item : results) {
                        totalAmounts += (double) item[3];
                    }

                    double itemAmounts;
                    for (Object[] o : results) {
                        itemAmounts = (double) o[3];
                        // ColoredChartItem receives column 0, the amount, the float share, then
                        // columns 1 and 2.
                        statistics.add(new ColoredChartItem((String) o[0],
                                itemAmounts, (float) (itemAmounts / totalAmounts), (String) o[1], (String) o[2]));
                    }

                    e.onSuccess(statistics);
                } catch (SQLException e1) {
                    // Logged and then forwarded to the subscriber.
                    logger.error("getMemberStatistics failed!", e1);
                    e.onError(e1);
                }
            }
        });

    }

    @Override
    public Single<List<ColoredChartItem>> loadCalendarBookItems(Context ctx, Calendar now, String userid, @IntRange(from = 0L, to = 4L) int type,
                                                            int in, @NonNull String booksId, @Nullable Calendar endDate) {
        // Same window setup as loadCalendarUserDetails: a non-null now is copied for every type.
        final Context appContext = ctx.getApplicationContext();
        Calendar beginCalendar = Calendar.getInstance();
        if (now != null) beginCalendar.setTimeInMillis(now.getTimeInMillis());
        final Calendar endCalendar = Calendar.getInstance();
        if (type == 4 && endDate != null) endCalendar.setTimeInMillis(endDate.getTimeInMillis());

        return Single.create(new SingleOnSubscribe<List<ColoredChartItem>>() {
            @Override
            public void subscribe(SingleEmitter<List<ColoredChartItem>> e) {
                DBHelper dbHelper = DBHelper.getInstance(appContext);
                try {
                    // Share-book member breakdown keyed by book id, with the user id bound first.
                    String sql = appContext.getString(R.string.getShareBookMemberStatistics);
                    List<String> stringList = new ArrayList<>();
                    // The user id comes first here, before in and booksId. The share-book member
                    // SQL expects this order.
                    stringList.add(userid);
                    stringList.add(String.valueOf(in));
                    stringList.add(booksId);

                    StringBuilder where = new StringBuilder();

                    String beginDate = null, endDate = null;
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
                    // Monday-based week, end exclusive on the following Monday.
                    if (type == 0) { // 按周
                        int daysAfterMon = (beginCalendar.get(Calendar.DAY_OF_WEEK) + 5) % 7;
                        beginCalendar.add(Calendar.DAY_OF_MONTH, -daysAfterMon);
                        beginDate = sdf.format(beginCalendar.getTime());
                        beginCalendar.add(Calendar.DAY_OF_MONTH, 7);
                        endDate = sdf.format(beginCalendar.getTime());
                    } else if (type == 1) { // 按月
                        // Month window, end exclusive.
                        beginCalendar.set(Calendar.DAY_OF_MONTH, 1);
                        beginDate = sdf.format(beginCalendar.getTime());
                        beginCalendar.add(Calendar.MONTH, 1);
                        endDate = sdf.format(beginCalendar.getTime());
                    } else if (type == 2) { // 按年
                        // Year window, end exclusive.
                        beginCalendar.set(beginCalendar.get(Calendar.YEAR), 0, 1);
                        beginDate = sdf.format(beginCalendar.getTime());
                        beginCalendar.add(Calendar.YEAR, 1);
                        endDate = sdf.format(beginCalendar.getTime());
                    } else if (type == 4) {
                        // Custom range, last day included by the one-day shift.
                        beginDate = sdf.format(beginCalendar.getTime());
                        endCalendar.add(Calendar.DAY_OF_MONTH, 1);
                        endDate = sdf.format(endCalendar.getTime());
                    }

                    // The date arguments follow the three fixed ones.
                    if (type != 3) { // 非全部时间
                        where.append(" and date(cbilldate) >= date(?) and date(cbilldate) < date(?) ");
                        stringList.add(beginDate);
                        stringList.add(endDate);
                    }

                    // Only the optional date clause is spliced into SEARCH_DATE_RANGE.
                    sql = sql.replace("SEARCH_DATE_RANGE", where);

                    // Same four-column layout as loadCalendarUserDetails, with the amount in
                    // column 3.
                    List<Object[]> results = dbHelper.getUserChargeDao().queryRaw(sql, new DataType[]{DataType.STRING, DataType.STRING, DataType.STRING, DataType.DOUBLE}, stringList.toArray(new String[stringList.size()])).getResults();
                    List<ColoredChartItem> statistics = new ArrayList<>(results.size());
                    double totalAmounts = 0;
                    // Sum of all member amounts for the share denominator.
                    for (Object[] item : results) {
                        totalAmounts += (double) item[3];
                    }

                    double itemAmounts;
                    for (Object[] o : results) {
                        itemAmounts = (double) o[3];
                        statistics.add(new ColoredChartItem((String) o[0],
                                itemAmounts, (float) (itemAmounts / totalAmounts), (String) o[1], (String) o[2]));
                    }

                    e.onSuccess(statistics);
                } catch (SQLException e1) {
                    // Logged under the same message as loadCalendarUserDetails and then forwarded.
                    logger.error("getMemberStatistics failed!", e1);
                    e.onError(e1);
                }
            }
        });
    }

    /**
     * @param booksId 为空则不按账本过滤
     * @param endDate  当不等于null且type==4时用到
     */
    @Override
    public Single<double[]> sumCalendarUser(Context ctx, Calendar now, @IntRange(from = 0L, to = 4L) int type,
                                        User user, @Nullable String booksId, @Nullable Calendar endDate) {
        // Sums a user's charges by type over the same week, month, year, all-time or custom
        // windows that the chart methods use.
        final Context appContext = ctx.getApplicationContext();
        Calendar beginCalendar = Calendar.getInstance();
        if (now != null) beginCalendar.setTimeInMillis(now.getTimeInMillis());
        final Calendar endCalendar = Calendar.getInstance();
        if (type == 4 && endDate != null) endCalendar.setTimeInMillis(endDate.getTimeInMillis());

        return Single.create(new SingleOnSubscribe<double[]>() {
            @Override
            public void subscribe(SingleEmitter<double[]> e) {
                DBHelper dbHelper = DBHelper.getInstance(appContext);
                try {
                    // Only the user id is always bound; the book id and the two dates follow when
                    // present, in that order.
                    String sql = appContext.getString(R.string.getInOutStatistics);
                    List<String> stringList = new ArrayList<>();
                    stringList.add(user.getUserId());

                    StringBuilder where = new StringBuilder();
                    if (!TextUtils.isEmpty(booksId)) {
                        where.append(" and uc.cbooksid = ? ");
                        stringList.add(booksId);
                    }

                    String beginDate = null, endDate = null;
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
                    // Same Monday-based week start, end exclusive.
                    if (type == 0) { // 按周
                        int daysAfterMon = (beginCalendar.get(Calendar.DAY_OF_WEEK) + 5) % 7;
                        beginCalendar.add(Calendar.DAY_OF_MONTH, -daysAfterMon);
                        beginDate = sdf.format(beginCalendar.getTime());
                        beginCalendar.add(Calendar.DAY_OF_MONTH, 7);
                        endDate = sdf.format(beginCalendar.getTime());
                    } else if (type == 1) { // 按月
                        // Month window, end exclusive.
                        beginCalendar.set(Calendar.DAY_OF_MONTH, 1);
                        beginDate = sdf.format(beginCalendar.getTime());
                        beginCalendar.add(Calendar.MONTH, 1);
                        endDate = sdf.format(beginCalendar.getTime());
                    } else if (type == 2) { // 按年
                        // Year window, end exclusive.
                        beginCalendar.set(beginCalendar.get(Calendar.YEAR), 0, 1);
                        beginDate = sdf.format(beginCalendar.getTime());
                        beginCalendar.add(Calendar.YEAR, 1);
                        endDate = sdf.format(beginCalendar.getTime());
                    } else if (type == 4) {
                        // Custom range with the end moved one day forward.
                        beginDate = sdf.format(beginCalendar.getTime());
                        endCalendar.add(Calendar.DAY_OF_MONTH, 1);
                        endDate = sdf.format(endCalendar.getTime());
                    }

                    // Type 3 binds no dates.
                    if (type != 3) { // 非全部时间
                        where.append(" and date(cbilldate) >= date(?) and date(cbilldate) < date(?) ");
                        stringList.add(beginDate);
                        stringList.add(endDate);
                    }

                    sql = sql.replace("SEARCH_DATE_RANGE", where);

                    // Row layout is (double amount, int type), the reverse column order of
                    // getIncomeExpense.
                    List<Object[]> results = dbHelper.getUserChargeDao().queryRaw(sql, new DataType[]{DataType.DOUBLE, DataType.INTEGER}, stringList.toArray(new String[stringList.size()])).getResults();
                    double[] summaries = new double[2];
                    // Only types 0 and 1 are stored and other types are ignored; an empty result
                    // leaves both slots at 0.0.
                    if (results.size() != 0) {
                        for (Object[] o : results) {
                            if ((int) o[1] == 0) {
                                summaries[0] = (double) o[0];
                            } else if ((int) o[1] == 1) {
                                summaries[1] = (double) o[0];
                            }
                        }
                    }

                    e.onSuccess(summaries);
                } catch (SQLException e1) {
                    // Unlike getIncomeExpense, failures here reach onError instead of turning into
                    // zeros.
                    logger.error("getInOutStatistics failed!", e1);
                    e.onError(e1);
                }
            }
        });
    }

    @Override
    public Single<double[]> sumCalendarBook(Context ctx, Calendar now, @IntRange(from = 0L, to = 4L) int type,
                                        @NonNull String booksId, @Nullable Calendar endDate) {
        // Share-book counterpart of sumCalendarUser: the same window rules, with the book id as
        // the only fixed argument.
        final Context appContext = ctx.getApplicationContext();
        Calendar beginCalendar = Calendar.getInstance();
        if (now != null) beginCalendar.setTimeInMillis(now.getTimeInMillis());
        final Calendar endCalendar = Calendar.getInstance();
        if (type == 4 && endDate != null) endCalendar.setTimeInMillis(endDate.getTimeInMillis());

        return Single.create(new SingleOnSubscribe<double[]>() {
            @Override
            public void subscribe(SingleEmitter<double[]> e) {
                DBHelper dbHelper = DBHelper.getInstance(appContext);
                try {
                    // The book id is bound first and the optional dates after it.
                    String sql = appContext.getString(R.string.getShareBookInOutStatistics);
                    List<String> stringList = new ArrayList<>();
                    stringList.add(booksId);

                    StringBuilder where = new StringBuilder();

                    String beginDate = null, endDate = null;
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
                    // Monday-based week, end exclusive.
                    if (type == 0) { // 按周
                        int daysAfterMon = (beginCalendar.get(Calendar.DAY_OF_WEEK) + 5) % 7;
                        beginCalendar.add(Calendar.DAY_OF_MONTH, -daysAfterMon);
                        beginDate = sdf.format(beginCalendar.getTime());
                        beginCalendar.add(Calendar.DAY_OF_MONTH, 7);
                        endDate = sdf.format(beginCalendar.getTime());
                    } else if (type == 1) { // 按月
                        // Month window, end exclusive.
                        beginCalendar.set(Calendar.DAY_OF_MONTH, 1);
                        beginDate = sdf.format(beginCalendar.getTime());
                        beginCalendar.add(Calendar.MONTH, 1);
                        endDate = sdf.format(beginCalendar.getTime());
                    } else if (type == 2) { // 按年
                        // Year window, end exclusive.
                        beginCalendar.set(beginCalendar.get(Calendar.YEAR), 0, 1);
                        beginDate = sdf.format(beginCalendar.getTime());
                        beginCalendar.add(Calendar.YEAR, 1);
                        endDate = sdf.format(beginCalendar.getTime());
                    } else if (type == 4) {
                        // Custom range including its last day.
                        beginDate = sdf.format(beginCalendar.getTime());
                        endCalendar.add(Calendar.DAY_OF_MONTH, 1);
                        endDate = sdf.format(endCalendar.getTime());
                    }

                    if (type != 3) { // 非全部时间
                        where.append(" and date(cbilldate) >= date(?) and date(cbilldate) < date(?) ");
                        stringList.add(beginDate);
                        stringList.add(endDate);
                    }

                    sql = sql.replace("SEARCH_DATE_RANGE", where);

                    // Same (amount, type) row layout as sumCalendarUser; types other than 0 and 1
                    // are dropped.
                    List<Object[]> results = dbHelper.getUserChargeDao().queryRaw(sql, new DataType[]{DataType.DOUBLE, DataType.INTEGER}, stringList.toArray(new String[stringList.size()])).getResults();
                    double[] summaries = new double[2];
                    if (results.size() != 0) {
                        for (Object[] o : results) {
                            if ((int) o[1] == 0) {
                                summaries[0] = (double) o[0];
                            } else if ((int) o[1] == 1) {
                                summaries[1] = (double) o[0];
                            }
                        }
                    }

                    e.onSuccess(summaries);
                } catch (SQLException e1) {
                    // SQL failures are forwarded without logging.
                    e.onError(e1);
                }
            }
        });
    }

    /**
     * 按日、周或月分组统计收入和支出
     *
     * @param timeType 0按日,1按周,2按月
     * @param billId   为空则不按类别过滤
     */
    @Override
    public Single<List<BillRecord>> getChartRecords(Context ctx, int timeType, User user, @Nullable
            String booksId, @Nullable Date beginDate, @Nullable Date endDate, @Nullable String billId) {

        // The grouping key and the optional filters are all spliced into the SQL text before the
        // query runs.
        final Context appContext = ctx.getApplicationContext();

        return Single.create(new SingleOnSubscribe<List<BillRecord>>() {
            @Override
            public void subscribe(SingleEmitter<List<BillRecord>> e) {

                DBHelper dbHelper = DBHelper.getInstance(appContext);
                try {
                    // Three tokens are replaced here: GROUP_DATE_TYPE, SEARCH_DATE_RANGE and
                    // BOOKS_TYPE_SEARCH.
                    String sql = appContext.getString(R.string.getChargePeriodStatistics);
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
                    List<String> list = new ArrayList<>(4);
                    list.add(user.getUserId());
                    String groupDate;
                    // Day grouping uses the stored bill date itself as the key.
                    if (timeType == 0) {
                        groupDate = "uc.cbilldate";
                    } else if (timeType == 1) {
                        // SQLite's 'weekday 0' moves forward to the next Sunday, or stays put on a
                        // Sunday, and '-6 day' then goes back to that week's Monday; a Wednesday
                        // moves four days forward and six back, landing two days earlier on
                        // Monday.
                        groupDate = "date(uc.cbilldate, 'weekday 0', '-6 day')";
                    } else {
                        // Any timeType other than 0, 1 or 2 ends the Single with an
                        // IllegalArgumentException before any query runs.
                        if (timeType != 2) {
                            e.onError(new IllegalArgumentException("\u53c2\u6570\u9519\u8bef\uff01"));
                            return;
                        }
                        // Month grouping keys every charge by the first day of its month.
                        groupDate = "date(uc.cbilldate, 'start of month')";
                    }

                    // Both date bounds are inclusive string comparisons, which match chronological
                    // order for yyyy-MM-dd values; the bill id filter is added to the same
                    // fragment.
                    String dateRange = "";
                    if (beginDate != null) {
                        dateRange = dateRange + " AND uc.cbilldate >= ? ";
                        list.add(sdf.format(beginDate));
                    }
                    if (endDate != null) {
                        dateRange = dateRange + " AND uc.cbilldate <= ? ";
                        list.add(sdf.format(endDate));
                    }
                    if (!TextUtils.isEmpty(billId)) {
                        dateRange = dateRange + " and uc.ibillid = ? ";
                        list.add(billId);
                    }

                    // The book filter goes into its own token, BOOKS_TYPE_SEARCH.
                    String bookWhere = "";
                    if (!TextUtils.isEmpty(booksId)) {
                        bookWhere = " and uc.cbooksid = ? ";
                        list.add(booksId);
                    }

                    // The arguments follow append order: user, begin, end, bill id, book id; so
                    // SEARCH_DATE_RANGE must come before BOOKS_TYPE_SEARCH in the SQL text.
                    sql = sql.replace("GROUP_DATE_TYPE", groupDate).replace("SEARCH_DATE_RANGE", dateRange)
                            .replace("BOOKS_TYPE_SEARCH", bookWhere);

                    // Each row is (double, double, string), passed straight to BillRecord in that
                    // order.
                    DataType[] dataTypes = new DataType[]{DataType.DOUBLE, DataType.DOUBLE, DataType.STRING};
                    List<Object[]> results = dbHelper.getUserChargeDao().queryRaw(sql, dataTypes,
                            list.toArray(new String[list.size()])).getResults();

                    List<BillRecord> billRecords = new ArrayList<>(results.size());
                    for (Object[] item : results) {
                        billRecords.add(new BillRecord((double) item[0], (double) item[1], (String) item[2]));
                    }
                    // Groups come in the order the SQL returns them.
                    e.onSuccess(billRecords);
                } catch (SQLException e1) {
                    logger.error("getChargePeriodStatistics failed!", e1);
                    e.onError(e1);
                }
            }
        });
    }

    @Override
    public Single<List<AccountItem>> loadFundAccountBalances(Context ctx, User user) {
        // Lists every fund account of the user with its balance and sorts the list before
        // emitting.
        final Context appContext = ctx.getApplicationContext();
        return Single.create(new SingleOnSubscribe<List<AccountItem>>() {
            @Override
            public void subscribe(SingleEmitter<List<AccountItem>> e) {
                DBHelper dbHelper = DBHelper.getInstance(appContext);
                try {
                    String sql = appContext.getString(R.string.getUserFundAccountMoneys);
                    // The user id is bound twice, once for each user placeholder in this SQL.
                    List<Object[]> results = dbHelper.getUserChargeDao().queryRaw(sql,
                            new DataType[]{DataType.DOUBLE, DataType.STRING, DataType.STRING, DataType.STRING,
                                    DataType.STRING, DataType.STRING, DataType.STRING, DataType.STRING},
                            user.getUserId(), user.getUserId()).getResults();

                    List<AccountItem> fundAccounts = new ArrayList<>(results.size());

                    AccountItem accountItem;
                    for (Object[] item : results) {
                        // Column 0 is the balance; column 6 is an integer stored as text, and an
                        // empty or null value counts as 0 through the "0" fallback.
                        accountItem = new AccountItem((String) item[1], (String) item[2], (String) item[3],
                                (String) item[4], (String) item[5], ((Double) item[0]).doubleValue(),
                                Integer.valueOf(TextUtils.isEmpty((String) item[6]) ? "0" : (String) item[6]),
                                (String) item[7], (String) item[8], (String) item[9]);
                        fundAccounts.add(accountItem);
                    }

                    // Sorted with AccountItem's own ordering, so the list order depends on its
                    // compareTo.
                    Collections.sort(fundAccounts);

                    e.onSuccess(fundAccounts);
                } catch (SQLException e1) {
                    // Logged and forwarded.
                    logger.error("getUserFundAccountMoneys failed!", e1);
                    e.onError(e1);
                }
            }
        });
    }

    @Override
    public Single<List<String>> getUsedImageNames(Context ctx) {
        // Collects the names in the first column of a three-part query; an empty result gives an
        // empty list.
        final Context appContext = ctx.getApplicationContext();
        return Single.create(new SingleOnSubscribe<List<String>>() {
            @Override
            public void subscribe(SingleEmitter<List<String>> e) {
                DBHelper dbHelper = DBHelper.getInstance(appContext);
                // Without a DataType array each row comes back as a String array.
                String sql = appContext.getString(R.string.getAllUsedImageNames);
                List<String[]> iconNames;
                try {
                    // The same string "2" is bound to all three placeholders.
                    String accountType = String.valueOf(2);
                    iconNames = dbHelper.getUserChargeDao().queryRaw(sql, accountType, accountType, accountType)
                            .getResults();
                    // A null or empty result list emits a new empty list rather than null.
                    if (iconNames != null && iconNames.size() != 0) {
                        List<String> icons = new ArrayList<>(iconNames.size());
                        for (String[] item : iconNames) {
                            icons.add(item[0]);
                        }
                        e.onSuccess(icons);
                    } else e.onSuccess(new ArrayList<String>(0));
                } catch (SQLException e1) {
                    e.onError(e1);
                }
            }
        });
    }

    @Override
    public Single<List<String>> loadChargedDays(Context ctx, User user, int yearWant, int monthWant, @Nullable
            String sharebook) {

        // Returns the first-column values of the charged-day query for one month, optionally for
        // one book.
        final Context appContext = ctx.getApplicationContext();
        return Single.create(new SingleOnSubscribe<List<String>>() {
            @Override
            public void subscribe(SingleEmitter<List<String>> e) {
                DBHelper dbHelper = DBHelper.getInstance(appContext);
                Calendar calendar = Calendar.getInstance();
                // monthWant is 1-based while Calendar months are 0-based, so monthWant 3 becomes
                // Calendar month 2; the day is set to 1, giving the month's first day.
                calendar.set(yearWant, monthWant - 1, 1);
                String wantDate = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(calendar.getTime());

                try {
                    String sql = appContext.getString(R.string.getMonthChargedDays);
                    // The share-books lookup only runs for a non-empty id.
                    boolean isShareBook = !TextUtils.isEmpty(sharebook) && dbHelper.getShareBooksDao().idExists
                            (sharebook);

                    StringBuilder sb = new StringBuilder();
                    List<String> params = new ArrayList<>(2);
                    params.add(wantDate);
                    // The book clause is added for any non-empty id, whether or not it is a share
                    // book.
                    if (!TextUtils.isEmpty(sharebook)) {
                        sb.append(" and uc.cbooksid=? ");
                        params.add(sharebook);
                    }

                    if (!isShareBook) { // 非共享账本只查当前用户的记录
                        // For a share book the user clause is left out, so the charges of every
                        // member count.
                        sb.append(" AND uc.cuserid = ? ");
                        params.add(user.getUserId());
                    }

                    // Both optional clauses share the single _BOOK_ID_ token, in the same order as
                    // their arguments.
                    sql = sql.replace("_BOOK_ID_", sb.toString());
                    List<String[]> results = dbHelper.getUserChargeDao().queryRaw(sql, params.toArray(new String[params.size()])).getResults();

                    List<String> imageNames = new ArrayList<>(results.size());

                    // Only column 0 of each row is returned.
                    for (String[] s : results) {
                        imageNames.add(s[0]);
                    }

                    e.onSuccess(imageNames);
                } catch (SQLException e1) {
                    e.onError(e1);
                }
            }
        });
    }

    @Override
    public Single<List<RepaymentSummary>> getRepaymentSummaries(Context ctx, FundAccount fundAccount, @Nullable String bookId) {
        // Per-month rows for one fund account, optionally limited to a book.
        final Context appContext = ctx.getApplicationContext();
        return Single.create(new SingleOnSubscribe<List<RepaymentSummary>>() {
            @Override
            public void subscribe(SingleEmitter<List<RepaymentSummary>> e) {
                DBHelper dbHelper = DBHelper.getInstance(appContext);
                try {
                    DataType[] dataTypes = new DataType[]{DataType.STRING, DataType.DOUBLE, DataType.DOUBLE,
                            DataType.INTEGER, DataType.INTEGER};
                    // An empty bookId removes the book clause, and the book argument is then left
                    // out as well.
                    String sql = appContext.getString(R.string.getFundAccountMonthStatistics);
                    sql = sql.replace("_BOOK_ID_", TextUtils.isEmpty(bookId) ? "" : " and uc.cbooksid=? ");

                    List<Object[]> results;
                    if (TextUtils.isEmpty(bookId)) {
                        // The raw SQL runs through the fund-account DAO; queryRaw executes the
                        // given text regardless of the table that DAO maps.
                        results = dbHelper.getFundAccountDao().queryRaw(sql, dataTypes, fundAccount.getUser()
                                .getUserId(), fundAccount.getFundId()).getResults();
                    } else {
                        results = dbHelper.getFundAccountDao().queryRaw(sql, dataTypes, fundAccount.getUser()
                                .getUserId(), fundAccount.getFundId(), bookId).getResults();
                    }

                    List<RepaymentSummary> summaries = new ArrayList<>(results.size());
                    // Each row maps (string, double, double, int, int) into RepaymentSummary in
                    // column order.
                    for (Object[] item : results) {
                        summaries.add(new RepaymentSummary((String) item[0], (double) item[1], (double) item[2],
                                (int) item[3], (int) item[4]));
                    }

                    e.onSuccess(summaries);
                } catch (SQLException e1) {
                    // SQL failures reach onError.
                    e.onError(e1);
                }
            }
        });
    }

    @Override
    public Single<List<RepaymentSummary>> getCreditRepaymentSummaries(Context ctx, CreditExtra creditExtra, @Nullable String
            bookId) {
        // Credit-card version of getRepaymentSummaries: the card's bill day is written into the
        // SQL text before the query.
        final Context appContext = ctx.getApplicationContext();
        return Single.create(new SingleOnSubscribe<List<RepaymentSummary>>() {
            @Override
            public void subscribe(SingleEmitter<List<RepaymentSummary>> e) {
                try {
                    // The bill day is zero-padded to two digits and spliced into _B_D_ as text: 5
                    // becomes "05" and 12 stays "12".
                    String dateDay = creditExtra.getBillDate() < 10 ? "0" + creditExtra.getBillDate() :
                            String.valueOf(creditExtra.getBillDate());
                    String sql = appContext.getString(R.string.getCreditMonthStatistics).replace("_B_D_", dateDay);
                    sql = sql.replace("_BOOK_ID_", TextUtils.isEmpty(bookId) ? "" : " and uc.cbooksid=? ");
                    DataType[] dataTypes = new DataType[]{DataType.STRING, DataType.DOUBLE, DataType.DOUBLE,
                            DataType.INTEGER, DataType.INTEGER};
                    // The user and fund ids come from the CreditExtra's linked User and
                    // FundAccount.
                    String cuserid = creditExtra.getUser().getUserId();
                    String fundId = creditExtra.getFundAccount().getFundId();
                    List<Object[]> results;
                    // Bind order is user id, fund id, then the optional book id.
                    if (TextUtils.isEmpty(bookId)) {
                        results = DBHelper.getInstance(appContext).getFundAccountDao().queryRaw(sql, dataTypes,
                                cuserid, fundId).getResults();
                    } else {
                        results = DBHelper.getInstance(appContext).getFundAccountDao().queryRaw(sql, dataTypes,
                                cuserid, fundId, bookId).getResults();
                    }

                    List<RepaymentSummary> summaries = new ArrayList<>(results.size());
                    // Same five-column mapping into RepaymentSummary.
                    for (Object[] item : results) {
                        summaries.add(new RepaymentSummary((String) item[0], (double) item[1], (double) item[2],
                                (int) item[3], (int) item[4]));
                    }

                    e.onSuccess(summaries);
                } catch (SQLException e1) {
                    e.onError(e1);
                }
            }
        });
    }

    @Override
    public Single<List<RepaymentSummary>> getShareBookRepaymentSummaries(Context ctx, String fundId, String booksId, String
            userId) {
        // Share-book version: fixed SQL with no placeholders to replace.
        final Context appContext = ctx.getApplicationContext();
        return Single.create(new SingleOnSubscribe<List<RepaymentSummary>>() {
            @Override
            public void subscribe(SingleEmitter<List<RepaymentSummary>> e) {
                // The SQL lookup and the DataType array sit outside the try block; only the query
                // and the mapping are caught.
                String sql = appContext.getString(R.string.getShareBookFundMonthStatistics);
                DataType[] dataTypes = new DataType[]{DataType.STRING, DataType.DOUBLE, DataType.DOUBLE,
                        DataType.INTEGER, DataType.INTEGER};
                try {
                    // Bound in the order user id, fund id, book id.
                    List<Object[]> results = DBHelper.getInstance(appContext).getFundAccountDao
                            ().queryRaw(sql, dataTypes, userId, fundId, booksId).getResults();
                    List<RepaymentSummary> summaries = new ArrayList<>(results.size());
                    // Same five-column mapping into RepaymentSummary.
                    for (Object[] item : results) {
                        summaries.add(new RepaymentSummary((String) item[0], (double) item[1], (double) item[2],
                                (int) item[3], (int) item[4]));
                    }

                    e.onSuccess(summaries);
                } catch (Exception e1) {
                    // Any Exception, including a bad cast in the mapping, is forwarded.
                    e.onError(e1);
                }
            }
        });
    }

    @Override
    public Single<List<BillSummary>> loadFundSummaries(Context ctx, FundAccount fundAccount, String wantDate,
                                                   @Nullable String sharebook) {

        // Daily summaries for the month of wantDate in one fund account, optionally for one book.
        final Context appContext = ctx.getApplicationContext();
        return Single.create(new SingleOnSubscribe<List<BillSummary>>() {
            @Override
            public void subscribe(SingleEmitter<List<BillSummary>> e) {
                DBHelper dbHelper = DBHelper.getInstance(appContext);
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
                try {
                    Calendar calendar = Calendar.getInstance();
                    // wantDate must be in yyyy-MM-dd form; a ParseException is caught by the
                    // Exception handler and reaches onError. Only its month is kept, because the
                    // day is reset to 1.
                    calendar.setTime(sdf.parse(wantDate));
                    calendar.set(Calendar.DAY_OF_MONTH, 1);
                    String beginDate = sdf.format(calendar.getTime());
                    List<Object[]> results;
                    String sql = appContext.getString(R.string.getFundAccountMonthDayStatistics);
                    sql = sql.replace("_BOOK_ID_", TextUtils.isEmpty(sharebook) ? "" : " and uc.cbooksid=? ");

                    DataType[] dataTypes = new DataType[]{DataType.STRING, DataType.DOUBLE, DataType.INTEGER};
                    // Bind order is fund id, user id, optional book id, then the month start date.
                    if (TextUtils.isEmpty(sharebook)) {
                        results = dbHelper.getUserChargeDao().queryRaw(sql, dataTypes, fundAccount.getFundId(),
                                fundAccount
                                        .getUser().getUserId(), beginDate).getResults();
                    } else {
                        results = dbHelper.getUserChargeDao().queryRaw(sql, dataTypes, fundAccount.getFundId(),
                                fundAccount
                                        .getUser().getUserId(), sharebook, beginDate).getResults();
                    }

                    List<BillSummary> rechargeAndWithdrawals = new ArrayList<>(results.size());
                    for (Object[] item : results) {
                        // Each row maps (string, double, int) into BillSummary.
                        rechargeAndWithdrawals.add(new BillSummary((String) item[0], (double) item[1], (int) item[2]));
                    }
                    e.onSuccess(rechargeAndWithdrawals);
                } catch (Exception e1) {
                    e.onError(e1);
                }
            }
        });
    }

    @Override
    public Single<List<BillSummary>> loadShareBookFundSummaries(Context ctx, String wantDate, String fundId, String
            sharebook, String cuserid) {
        // Share-book version of loadFundSummaries with a fixed argument list.
        final Context appContext = ctx.getApplicationContext();
        return Single.create(new SingleOnSubscribe<List<BillSummary>>() {
            @Override
            public void subscribe(SingleEmitter<List<BillSummary>> e) {
                DBHelper dbHelper = DBHelper.getInstance(appContext);
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
                try {
                    Calendar calendar = Calendar.getInstance();
                    // Only the month of wantDate is used; a parse failure reaches onError.
                    calendar.setTime(sdf.parse(wantDate));
                    calendar.set(Calendar.DAY_OF_MONTH, 1);
                    String beginDate = sdf.format(calendar.getTime());
                    DataType[] dataTypes = new DataType[]{DataType.STRING, DataType.DOUBLE, DataType.INTEGER};
                    String sql = appContext.getString(R.string.getShareBookFundMonthDayStatistics);
                    // Bound in the order user id, fund id, share book id, month start.
                    List<Object[]> results = dbHelper.getUserChargeDao().queryRaw(sql, dataTypes,
                            cuserid, fundId, sharebook, beginDate).getResults();

                    List<BillSummary> rechargeAndWithdrawals = new ArrayList<>(results.size());
                    for (Object[] item : results) {
                        // Same three-column mapping into BillSummary.
                        rechargeAndWithdrawals.add(new BillSummary((String) item[0], (double) item[1], (int) item[2]));
                    }
                    e.onSuccess(rechargeAndWithdrawals);
                } catch (Exception e1) {
                    e.onError(e1);
                }
            }
        });
    }

    @Override
    public Single<List<BillSummary>> loadCreditSummaries(Context ctx, CreditExtra creditExtra, String wantDate,
                                                     @Nullable String bookId) {
        // Credit-card daily summaries keyed by the card's bill day.
        final Context appContext = ctx.getApplicationContext();
        return Single.create(new SingleOnSubscribe<List<BillSummary>>() {
            @Override
            public void subscribe(SingleEmitter<List<BillSummary>> e) {
                try {
                    // Unlike loadFundSummaries, wantDate is bound as given, without parsing or
                    // moving it to the month start; the bill day is padded as in
                    // getCreditRepaymentSummaries.
                    String sql = appContext.getString(R.string.getCreditMonthDayStatistics)
                            .replace("_B_D_", creditExtra.getBillDate() < 10 ? "0" + creditExtra.getBillDate() :
                                    String.valueOf(creditExtra.getBillDate()))
                            .replace("_BOOK_ID_", TextUtils.isEmpty(bookId) ? "" : " and uc.cbooksid=? ");
                    DataType[] dataTypes = new DataType[]{DataType.STRING, DataType.DOUBLE, DataType.INTEGER};
                    List<Object[]> results;
                    // Bind order is fund id, user id, wantDate, then the optional book id.
                    if (TextUtils.isEmpty(bookId)) {
                        results = DBHelper.getInstance(appContext).getUserChargeDao().queryRaw(sql, dataTypes,
                                creditExtra.getFundAccount().getFundId(), creditExtra.getUser().getUserId(),
                                wantDate).getResults();
                    } else {
                        results = DBHelper.getInstance(appContext).getUserChargeDao().queryRaw(sql, dataTypes,
                                creditExtra.getFundAccount().getFundId(), creditExtra.getUser().getUserId(),
                                wantDate, bookId).getResults();
                    }

                    List<BillSummary> rechargeAndWithdrawals = new ArrayList<>(results.size());
                    for (Object[] item : results) {
                        // Same (string, double, int) mapping into BillSummary.
                        rechargeAndWithdrawals.add(new BillSummary((String) item[0], (double) item[1], (int) item[2]));
                    }
                    e.onSuccess(rechargeAndWithdrawals);
                } catch (Throwable e1) {
                    // The handler catches any Throwable, so a null link in creditExtra or a bad
                    // cast also ends as onError.
                    e.onError(e1);
                }
            }
        });
    }

    @Override
    public Single<List<ChargeItemData>> loadFundChargeItems(Context ctx, FundAccount fundAccount, String wantDate,
                                                        @Nullable String sharebook) {
        // Charge items of one fund account for the month of wantDate, optionally limited to a
        // book.
        final Context appContext = ctx.getApplicationContext();
        return Single.create(new SingleOnSubscribe<List<ChargeItemData>>() {
            @Override
            public void subscribe(SingleEmitter<List<ChargeItemData>> e) {
                DBHelper dbHelper = DBHelper.getInstance(appContext);
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
                try {
                    Calendar calendar = Calendar.getInstance();
                    // wantDate is parsed and moved to the first day of its month.
                    calendar.setTime(sdf.parse(wantDate));
                    calendar.set(Calendar.DAY_OF_MONTH, 1);
                    String beginDate = sdf.format(calendar.getTime());
                    String sql = appContext.getString(R.string.getFundAccountMonthLists)
                            .replace("_BOOK_ID_", TextUtils.isEmpty(sharebook) ? "" : " and uc.cbooksid=? ");
                    RawRowMapper<ChargeItemData> rowMapper = ChargeItemData.createRawRowMapper(appContext);
                    // The ternary chooses the argument set; with a book its id sits between the
                    // user id and the month start.
                    e.onSuccess(TextUtils.isEmpty(sharebook)
                            ? dbHelper.getUserChargeDao().queryRaw(sql, rowMapper, fundAccount.getFundId(),
                            fundAccount.getUser().getUserId(), beginDate).getResults()
                            : dbHelper.getUserChargeDao().queryRaw(sql, rowMapper, fundAccount.getFundId(),
                            fundAccount.getUser().getUserId(), sharebook, beginDate).getResults());
                } catch (Exception e1) {
                    e.onError(e1);
                }
            }
        });
    }

    @Override
    public Single<List<ChargeItemData>> loadChargeItemsByKeys(Context ctx, String wantDate, String fundId, String
            sharebook, String cuserid) {
        // Share-book list of one member's charges in a fund account for the month of wantDate.
        final Context appContext = ctx.getApplicationContext();
        return Single.create(new SingleOnSubscribe<List<ChargeItemData>>() {
            @Override
            public void subscribe(SingleEmitter<List<ChargeItemData>> e) {
                DBHelper dbHelper = DBHelper.getInstance(appContext);
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
                try {
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(sdf.parse(wantDate));
                    calendar.set(Calendar.DAY_OF_MONTH, 1);
                    String beginDate = sdf.format(calendar.getTime());
                    String sql = appContext.getString(R.string.getShareBookFundMonthLists);
                    RawRowMapper<ChargeItemData> rowMapper = ChargeItemData.createRawRowMapper
                            (appContext);
                    // Positional order is user id, fund id, share book id, month start.
                    String[] args = new String[]{cuserid, fundId, sharebook, beginDate};

                    GenericRawResults<ChargeItemData> results = dbHelper.getUserChargeDao().queryRaw(sql, rowMapper,
                            args);

                    // All rows are mapped through ChargeItemData's mapper and emitted at once.
                    e.onSuccess(results.getResults());
                } catch (Exception e1) {
                    e.onError(e1);
                }
            }
        });
    }

    @Override
    public Single<List<ChargeItemData>> loadCreditMonthChargeItems(Context ctx, CreditExtra creditExtra, String wantDate,
                                                               @Nullable String bookId) {
        // Credit-card monthly charge list keyed by the card's bill day.
        final Context appContext = ctx.getApplicationContext();
        return Single.create(new SingleOnSubscribe<List<ChargeItemData>>() {
            @Override
            public void subscribe(SingleEmitter<List<ChargeItemData>> e) {
                try {
                    // The bill day is zero-padded into _B_D_ and the optional book clause goes
                    // into _BOOK_ID_.
                    String sql = appContext.getString(R.string.getCreditMonthLists)
                            .replace("_B_D_", creditExtra.getBillDate() < 10 ? "0" + creditExtra.getBillDate() :
                                    String.valueOf(creditExtra.getBillDate()))
                            .replace("_BOOK_ID_", TextUtils.isEmpty(bookId) ? "" : " and uc.cbooksid=? ");
                    RawRowMapper<ChargeItemData> rowMapper = ChargeItemData.createRawRowMapper(appContext);
                    // wantDate is bound as given, after the fund and user ids, with the optional
                    // book id last.
                    e.onSuccess(TextUtils.isEmpty(bookId)
                            ? DBHelper.getInstance(appContext).getUserChargeDao().queryRaw(sql, rowMapper,
                            creditExtra.getFundAccount().getFundId(), creditExtra.getUser().getUserId(), wantDate)
                            .getResults()
                            : DBHelper.getInstance(appContext).getUserChargeDao().queryRaw(sql, rowMapper,
                            creditExtra.getFundAccount().getFundId(), creditExtra.getUser().getUserId(), wantDate,
                            bookId).getResults());
                } catch (Exception e1) {
                    e.onError(e1);
                }
            }
        });
    }

    @Override
    public Single<List<RepaymentSummary>> loadBookTypeDetails(Context ctx, String billId, User user, int
            wantYear, @Nullable String bookid, @Nullable Date beginDate, @Nullable Date endDate) {
        // Per-month statistics of one bill type for a user, with optional year, book and
        // date-range filters.
        final Context appContext = ctx.getApplicationContext();
        return Single.create(new SingleOnSubscribe<List<RepaymentSummary>>() {
            @Override
            public void subscribe(SingleEmitter<List<RepaymentSummary>> e) {

                DBHelper dbHelper = DBHelper.getInstance(appContext);
                try {
                    // All optional filters are collected into the EXTRA_RANGE_STR token.
                    String sql = appContext.getString(R.string.getFormBillMonthStatistics);
                    // The user id and bill id always come first.
                    List<String> args = new ArrayList<>();
                    args.add(user.getUserId());
                    args.add(billId);

                    StringBuilder builder = new StringBuilder();
                    // Years below 1900 turn the year filter off, so passing 0 or -1 covers all
                    // years; otherwise each charge's date is truncated to the start of its year
                    // and compared with the year followed by "-01-01".
                    if (wantYear >= 1900) {
                        builder.append(" and date(uc.cbilldate, 'start of year') = ? ");
                        args.add(wantYear + "-01-01");
                    }

                    // The book clause is added only for a non-empty id.
                    if (!TextUtils.isEmpty(bookid)) {
                        builder.append(" and uc.cbooksid=? ");
                        args.add(bookid);
                    }

                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
                    // Both date bounds are inclusive string comparisons on yyyy-MM-dd values.
                    if (beginDate != null) {
                        builder.append(" and uc.cbilldate >= ? ");
                        args.add(sdf.format(beginDate));
                    }

                    if (endDate != null) {
                        builder.append(" and uc.cbilldate <= ? ");
                        args.add(sdf.format(endDate));
                    }

                    // The clauses are spliced in append order, which is also the binding order
                    // after the two fixed arguments.
                    sql = sql.replace("EXTRA_RANGE_STR", builder.toString());

                    DataType[] dataTypes = new DataType[]{DataType.STRING, DataType.DOUBLE, DataType.DOUBLE,
                            DataType.INTEGER, DataType.INTEGER};
                    List<Object[]> results = dbHelper.getUserChargeDao().queryRaw(sql, dataTypes, args
                            .toArray(new String[args.size()])).getResults();
                    List<RepaymentSummary> bills = new ArrayList<>(results.size());
                    // Each row maps (string, double, double, int, int) into RepaymentSummary.
                    for (Object[] item : results) {
                        bills.add(new RepaymentSummary((String) item[0], (double) item[1], (double) item[2],
                                (int) item[3], (int) item[4]));
                    }
                    e.onSuccess(bills);
                } catch (SQLException e1) {
                    e.onError(e1);
                }
            }
        });
    }

    @Override
    public Single<List<RepaymentSummary>> loadShareBookMonthRecords(Context ctx, String memberId, String billName, int
            wantYear, String booksId, @Nullable Date beginDate, @Nullable Date endDate) {
        // Share-book per-month statistics for one bill name, optionally for one member.
        final Context appContext = ctx.getApplicationContext();
        return Single.create(new SingleOnSubscribe<List<RepaymentSummary>>() {
            @Override
            public void subscribe(SingleEmitter<List<RepaymentSummary>> e) {
                DBHelper dbHelper = DBHelper.getInstance(appContext);
                try {
                    // The bill name and book id are always the first two arguments.
                    String sql = appContext.getString(R.string.getShareBookFormBillMonthStatistics);
                    List<String> args = new ArrayList<>();
                    args.add(billName);
                    args.add(booksId);

                    StringBuilder builder = new StringBuilder();
                    // Same 1900 threshold for the year filter as loadBookTypeDetails.
                    if (wantYear >= 1900) {
                        builder.append(" and date(uc.cbilldate, 'start of year') = ? ");
                        args.add(wantYear + "-01-01");
                    }

                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
                    // Inclusive begin and end bounds, each added only when non-null.
                    if (beginDate != null) {
                        builder.append(" and uc.cbilldate >= ? ");
                        args.add(sdf.format(beginDate));
                    }

                    if (endDate != null) {
                        builder.append(" and uc.cbilldate <= ? ");
                        args.add(sdf.format(endDate));
                    }

                    // An empty memberId keeps the charges of all members.
                    if (!TextUtils.isEmpty(memberId)) {
                        builder.append(" and uc.cuserid = ? ");
                        args.add(memberId);
                    }

                    // All optional clauses are spliced into EXTRA_RANGE_STR in binding order.
                    sql = sql.replace("EXTRA_RANGE_STR", builder.toString());

                    DataType[] dataTypes = new DataType[]{DataType.STRING, DataType.DOUBLE, DataType.DOUBLE,
                            DataType.INTEGER, DataType.INTEGER};
                    List<Object[]> results = dbHelper.getUserChargeDao().queryRaw(sql, dataTypes, args
                            .toArray(new String[args.size()])).getResults();
                    List<RepaymentSummary> bills = new ArrayList<>(results.size());
                    // Same five-column RepaymentSummary mapping.
                    for (Object[] item : results) {
                        bills.add(new RepaymentSummary((String) item[0], (double) item[1], (double) item[2],
                                (int) item[3], (int) item[4]));
                    }
                    e.onSuccess(bills);
                } catch (SQLException e1) {
                    e.onError(e1);
                }
            }
        });
    }

    @Override
    public Single<List<RepaymentSummary>> loadMemberMonthRecords(Context ctx, String memberId, User user, int
            wantYear, @Nullable String bookid, @Nullable Date beginDate, @Nullable Date endDate, int inOut) {
        // Per-month statistics for one member within a user's records, with an optional in/out
        // filter.
        final Context appContext = ctx.getApplicationContext();
        return Single.create(new SingleOnSubscribe<List<RepaymentSummary>>() {
            @Override
            public void subscribe(SingleEmitter<List<RepaymentSummary>> e) {
                DBHelper dbHelper = DBHelper.getInstance(appContext);
                try {
                    // The user id and member id are always the first two arguments.
                    String sql = appContext.getString(R.string.getFormBillMemberMonthStatistics);
                    List<String> args = new ArrayList<>();
                    args.add(user.getUserId());
                    args.add(memberId);

                    StringBuilder builder = new StringBuilder();
                    // Year filter only for years from 1900 on.
                    if (wantYear >= 1900) {
                        builder.append(" and date(uc.cbilldate, 'start of year') = ? ");
                        args.add(wantYear + "-01-01");
                    }

                    // Optional book clause.
                    if (!TextUtils.isEmpty(bookid)) {
                        builder.append(" and uc.cbooksid=? ");
                        args.add(bookid);
                    }

                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
                    // Inclusive date bounds.
                    if (beginDate != null) {
                        builder.append(" and uc.cbilldate >= ? ");
                        args.add(sdf.format(beginDate));
                    }

                    if (endDate != null) {
                        builder.append(" and uc.cbilldate <= ? ");
                        args.add(sdf.format(endDate));
                    }

                    // inOut is mapped inverted onto bt.itype: 0 filters itype 1, 1 filters itype
                    // 0, and any other value adds no type filter.
                    if (inOut == 0) {
                        builder.append(" and bt.itype = ? ");
                        args.add(String.valueOf(1));
                    } else if (inOut == 1) {
                        builder.append(" and bt.itype = ? ");
                        args.add(String.valueOf(0));
                    }

                    // Clause order here fixes the binding order of the optional arguments.
                    sql = sql.replace("EXTRA_RANGE_STR", builder.toString());

                    DataType[] dataTypes = new DataType[]{DataType.STRING, DataType.DOUBLE, DataType.DOUBLE,
                            DataType.INTEGER, DataType.INTEGER};
                    List<Object[]> results = dbHelper.getUserChargeDao().queryRaw(sql, dataTypes, args
                            .toArray(new String[args.size()])).getResults();
                    List<RepaymentSummary> bills = new ArrayList<>(results.size());
                    // Same five-column RepaymentSummary mapping.
                    for (Object[] item : results) {
                        bills.add(new RepaymentSummary((String) item[0], (double) item[1], (double) item[2],
                                (int) item[3], (int) item[4]));
                    }
                    e.onSuccess(bills);
                } catch (SQLException e1) {
                    e.onError(e1);
                }
            }
        });
    }

    @Override
    public Single<List<RepaymentSummary>> loadBookRangeDetails(Context ctx, String cuserid, int wantYear, @Nullable
            String bookid, @Nullable Date beginDate, @Nullable Date endDate, int inOut) {
        // Share-book per-month statistics for one user, with optional year, book, range and in/out
        // filters.
        final Context appContext = ctx.getApplicationContext();

        return Single.create(new SingleOnSubscribe<List<RepaymentSummary>>() {
            @Override
            public void subscribe(SingleEmitter<List<RepaymentSummary>> e) {
                DBHelper dbHelper = DBHelper.getInstance(appContext);
                try {
                    // Only cuserid is fixed; everything else is optional and appended in order.
                    String sql = appContext.getString(R.string.getShareBookFormBillMemberMonthStatistics);
                    List<String> args = new ArrayList<>();

                    args.add(cuserid);

                    StringBuilder builder = new StringBuilder();
                    // Year filter only for years from 1900 on.
                    if (wantYear >= 1900) {
                        builder.append(" and date(uc.cbilldate, 'start of year') = ? ");
                        args.add(wantYear + "-01-01");
                    }

                    // Optional book clause.
                    if (!TextUtils.isEmpty(bookid)) {
                        builder.append(" and uc.cbooksid=? ");
                        args.add(bookid);
                    }

                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
                    // Inclusive date bounds.
                    if (beginDate != null) {
                        builder.append(" and uc.cbilldate >= ? ");
                        args.add(sdf.format(beginDate));
                    }

                    if (endDate != null) {
                        builder.append(" and uc.cbilldate <= ? ");
                        args.add(sdf.format(endDate));
                    }

                    // Same inverted mapping as loadMemberMonthRecords: inOut 0 binds itype 1 and
                    // inOut 1 binds itype 0.
                    if (inOut == 0) {
                        builder.append(" and bt.itype = ? ");
                        args.add(String.valueOf(1));
                    } else if (inOut == 1) {
                        builder.append(" and bt.itype = ? ");
                        args.add(String.valueOf(0));
                    }

                    // The optional clauses are spliced into EXTRA_RANGE_STR.
                    sql = sql.replace("EXTRA_RANGE_STR", builder.toString());

                    DataType[] dataTypes = new DataType[]{DataType.STRING, DataType.DOUBLE, DataType.DOUBLE,
                            DataType.INTEGER, DataType.INTEGER};
                    List<Object[]> results = dbHelper.getUserChargeDao().queryRaw(sql, dataTypes, args
                            .toArray(new String[args.size()])).getResults();
                    List<RepaymentSummary> bills = new ArrayList<>(results.size());
                    // Same five-column RepaymentSummary mapping.
                    for (Object[] item : results) {
                        bills.add(new RepaymentSummary((String) item[0], (double) item[1], (double) item[2],
                                (int) item[3], (int) item[4]));
                    }
                    e.onSuccess(bills);
                } catch (SQLException e1) {
                    e.onError(e1);
                }
            }
        });
    }

    @Override
    public Single<List<BillSummary>> loadBookTypeRecords(Context ctx, String billId, User user, String wantTxDate,
                                                     @Nullable String sharebook, @Nullable Date beginDate, @Nullable Date endDate) {

        // Daily summaries of one bill type for the month of wantTxDate, with optional book and
        // range filters.
        final Context appContext = ctx.getApplicationContext();
        return Single.create(new SingleOnSubscribe<List<BillSummary>>() {

            @Override
            public void subscribe(SingleEmitter<List<BillSummary>> e) {
                DBHelper dbHelper = DBHelper.getInstance(appContext);
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
                try {
                    Calendar calendar = Calendar.getInstance();
                    // wantTxDate must be yyyy-MM-dd; only its month start is bound, and a parse
                    // failure reaches onError.
                    calendar.setTime(sdf.parse(wantTxDate));
                    calendar.set(Calendar.DAY_OF_MONTH, 1);
                    String monthStart = sdf.format(calendar.getTime());
                    String sql = appContext.getString(R.string.getFormBillMonthDayStatistics);
                    List<String> list = new ArrayList<>();
                    // The bill id, user id and month start are bound first, before any optional
                    // clause.
                    list.add(billId);
                    list.add(user.getUserId());
                    list.add(monthStart);

                    StringBuilder builder = new StringBuilder();

                    if (!TextUtils.isEmpty(sharebook)) {
                        builder.append(" and uc.cbooksid=? ");
                        list.add(sharebook);
                    }

                    // Inclusive lower bound on the bill date.
                    if (beginDate != null) {
                        builder.append(" and uc.cbilldate >= ? ");
                        list.add(sdf.format(beginDate));
                    }

                    // Inclusive upper bound on the bill date.
                    if (endDate != null) {
                        builder.append(" and uc.cbilldate <= ? ");
                        list.add(sdf.format(endDate));
                    }

                    sql = sql.replace("EXTRA_RANGE_STR", builder.toString());
                    DataType[] dataTypes = new DataType[]{DataType.STRING, DataType.DOUBLE, DataType.INTEGER};
                    // The raw results are kept in a variable so they can be closed after reading.
                    GenericRawResults<Object[]> results = dbHelper.getUserChargeDao().queryRaw(sql, dataTypes,
                            list.toArray(new String[list.size()]));
                    List<Object[]> resultsList = results.getResults();
                    // getResults has already read every row into a list, so closing here releases
                    // the underlying cursor without losing data; close is not reached if
                    // getResults throws.
                    results.close();

                    List<BillSummary> rechargeAndWithdrawals = new ArrayList<>(resultsList.size());
                    for (Object[] item : resultsList) {
                        // Each row maps (string, double, int) into BillSummary.
                        rechargeAndWithdrawals.add(new BillSummary((String) item[0], (double) item[1], (int) item[2]));
                    }
                    e.onSuccess(rechargeAndWithdrawals);
                } catch (Exception e1) {
                    e.onError(e1);
                }
            }
        });
    }

    @Override
    public Single<List<BillSummary>> loadShareBookDayRecords(Context ctx, String billName, String cuserid,
                                                             String wantTxDate, @Nullable String sharebook, @Nullable Date beginDate, @Nullable Date endDate) {
        // Share-book daily summaries of one bill name for the month of wantTxDate.
        final Context appContext = ctx.getApplicationContext();
        return Single.create(new SingleOnSubscribe<List<BillSummary>>() {
            @Override
            public void subscribe(SingleEmitter<List<BillSummary>> e) {
                DBHelper dbHelper = DBHelper.getInstance(appContext);
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
                try {
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(sdf.parse(wantTxDate));
                    calendar.set(Calendar.DAY_OF_MONTH, 1);
                    String monthStart = sdf.format(calendar.getTime());
                    String sql = appContext.getString(R.string.getShareBookFormBillMonthDayStatistics);
                    List<String> list = new ArrayList<>();
                    // The bill name and month start are the fixed arguments.
                    list.add(billName);
                    list.add(monthStart);

                    StringBuilder builder = new StringBuilder();
                    // Optional book clause.
                    if (!TextUtils.isEmpty(sharebook)) {
                        builder.append(" and uc.cbooksid=? ");
                        list.add(sharebook);
                    }

                    // An empty cuserid keeps every member's charges.
                    if (!TextUtils.isEmpty(cuserid)) {
                        builder.append(" and uc.cuserid=? ");
                        list.add(cuserid);
                    }

                    // Inclusive range bounds when given.
                    if (beginDate != null) {
                        builder.append(" and uc.cbilldate >= ? ");
                        list.add(sdf.format(beginDate));
                    }

                    if (endDate != null) {
                        builder.append(" and uc.cbilldate <= ? ");
                        list.add(sdf.format(endDate));
                    }

                    sql = sql.replace("EXTRA_RANGE_STR", builder.toString());
                    DataType[] dataTypes = new DataType[]{DataType.STRING, DataType.DOUBLE, DataType.INTEGER};
                    GenericRawResults<Object[]> results = dbHelper.getUserChargeDao().queryRaw(sql, dataTypes,
                            list.toArray(new String[list.size()]));
                    List<Object[]> resultsList = results.getResults();
                    // The cursor is closed after every row has been read.
                    results.close();

                    List<BillSummary> rechargeAndWithdrawals = new ArrayList<>(resultsList.size());
                    for (Object[] item : resultsList) {
                        // Same (string, double, int) mapping into BillSummary.
                        rechargeAndWithdrawals.add(new BillSummary((String) item[0], (double) item[1], (int) item[2]));
                    }
                    e.onSuccess(rechargeAndWithdrawals);
                } catch (Exception e1) {
                    e.onError(e1);
                }
            }
        });
    }

    @Override
    public Single<List<BillSummary>> loadMemberDayRecords(Context ctx, String memberId, User user,
                                                             String wantTxDate, @Nullable String sharebook, @Nullable Date beginDate,
                                                             @Nullable Date endDate, int inOut) {

        // Daily summaries for one member within a user's records, with optional book, range and
        // in/out filters.
        final Context appContext = ctx.getApplicationContext();
        return Single.create(new SingleOnSubscribe<List<BillSummary>>() {

            @Override
            public void subscribe(SingleEmitter<List<BillSummary>> e) {
                DBHelper dbHelper = DBHelper.getInstance(appContext);
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
                try {
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(sdf.parse(wantTxDate));
                    calendar.set(Calendar.DAY_OF_MONTH, 1);
                    String monthStart = sdf.format(calendar.getTime());
                    String sql = appContext.getString(R.string.getFormBillMemberMonthDayStatistics);
                    List<String> list = new ArrayList<>();
                    // The member id, user id and month start are fixed, in that order.
                    list.add(memberId);
                    list.add(user.getUserId());
                    list.add(monthStart);

                    StringBuilder builder = new StringBuilder();

                    // Optional book clause.
                    if (!TextUtils.isEmpty(sharebook)) {
                        builder.append(" and uc.cbooksid=? ");
                        list.add(sharebook);
                    }

                    // Inclusive date bounds when given.
                    if (beginDate != null) {
                        builder.append(" and uc.cbilldate >= ? ");
                        list.add(sdf.format(beginDate));
                    }

                    if (endDate != null) {
                        builder.append(" and uc.cbilldate <= ? ");
                        list.add(sdf.format(endDate));
                    }

                    // inOut 0 binds itype 1, inOut 1 binds itype 0, and any other value adds no
                    // type filter.
                    if (inOut == 0) {
                        builder.append(" and bt.itype = ? ");
                        list.add(String.valueOf(1));
                    } else if (inOut == 1) {
                        builder.append(" and bt.itype = ? ");
                        list.add(String.valueOf(0));
                    }

                    sql = sql.replace("EXTRA_RANGE_STR", builder.toString());
                    DataType[] dataTypes = new DataType[]{DataType.STRING, DataType.DOUBLE, DataType.INTEGER};
                    GenericRawResults<Object[]> results = dbHelper.getUserChargeDao().queryRaw(sql, dataTypes,
                            list.toArray(new String[list.size()]));
                    List<Object[]> resultsList = results.getResults();
                    // The cursor is closed once the rows are in memory.
                    results.close();

                    List<BillSummary> rechargeAndWithdrawals = new ArrayList<>(resultsList.size());
                    for (Object[] item : resultsList) {
                        // Same (string, double, int) mapping into BillSummary.
                        rechargeAndWithdrawals.add(new BillSummary((String) item[0], (double) item[1], (int) item[2]));
                    }
                    e.onSuccess(rechargeAndWithdrawals);
                } catch (Exception e1) {
                    e.onError(e1);
                }
            }
        });
    }

    @Override
    public Single<List<BillSummary>> loadShareBookMemberDayRecords(Context ctx, String cuserid, String wantTxDate,
                                                            String sharebook, @Nullable Date beginDate, @Nullable Date endDate, int inOut) {

        // Share-book daily summaries for the month of wantTxDate, filtered optionally by book,
        // member, range and in/out.
        final Context appContext = ctx.getApplicationContext();
        return Single.create(new SingleOnSubscribe<List<BillSummary>>() {

            @Override
            public void subscribe(SingleEmitter<List<BillSummary>> e) {
                DBHelper dbHelper = DBHelper.getInstance(appContext);
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
                try {
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(sdf.parse(wantTxDate));
                    calendar.set(Calendar.DAY_OF_MONTH, 1);
                    String monthStart = sdf.format(calendar.getTime());
                    String sql = appContext.getString(R.string.getShareBookFormBillMemberMonthDayStatistics);
                    List<String> list = new ArrayList<>();
                    // Only the month start is always bound; every other argument depends on a
                    // non-empty or non-null input.
                    list.add(monthStart);

                    StringBuilder builder = new StringBuilder();

                    // Optional book clause.
                    if (!TextUtils.isEmpty(sharebook)) {
                        builder.append(" and uc.cbooksid=? ");
                        list.add(sharebook);
                    }

                    if (!TextUtils.isEmpty(cuserid)) {
                        builder.append(" AND uc.cuserid = ? ");
                        list.add(cuserid);
                    }

                    // Inclusive date bounds when given.
                    if (beginDate != null) {
                        builder.append(" and uc.cbilldate >= ? ");
                        list.add(sdf.format(beginDate));
                    }

                    if (endDate != null) {
                        builder.append(" and uc.cbilldate <= ? ");
                        list.add(sdf.format(endDate));
                    }

                    if (!TextUtils.isEmpty(cuserid)) {
                        builder.append(" AND uc.cuserid = ? ");
                        list.add(cuserid);
                    }

                    // Same inverted in/out mapping onto bt.itype.
                    if (inOut == 0) {
                        builder.append(" and bt.itype = ? ");
                        list.add(String.valueOf(1));
                    } else if (inOut == 1) {
                        builder.append(" and bt.itype = ? ");
                        list.add(String.valueOf(0));
                    }

                    sql = sql.replace("EXTRA_RANGE_STR", builder.toString());
                    DataType[] dataTypes = new DataType[]{DataType.STRING, DataType.DOUBLE, DataType.INTEGER};
                    GenericRawResults<Object[]> results = dbHelper.getUserChargeDao().queryRaw(sql, dataTypes,
                            list.toArray(new String[list.size()]));
                    List<Object[]> resultsList = results.getResults();
                    // The cursor is closed after the rows have been read.
                    results.close();

                    List<BillSummary> rechargeAndWithdrawals = new ArrayList<>(resultsList.size());
                    for (Object[] item : resultsList) {
                        // Same three-column mapping into BillSummary.
                        rechargeAndWithdrawals.add(new BillSummary((String) item[0], (double) item[1], (int) item[2]));
                    }
                    e.onSuccess(rechargeAndWithdrawals);
                } catch (Exception e1) {
                    e.onError(e1);
                }
            }
        });
    }

    @Override
    public Single<List<ChargeItemData>> loadChargeItemsForBook(Context ctx, String billId, User user, String wantTxDate,
                                                           @Nullable String sharebook, @Nullable Date beginDate, @Nullable Date endDate) {
        // Charge items of one bill type for the month of wantTxDate, with optional book and range
        // filters.
        final Context appContext = ctx.getApplicationContext();
        return Single.create(new SingleOnSubscribe<List<ChargeItemData>>() {

            @Override
            public void subscribe(SingleEmitter<List<ChargeItemData>> e) {
                DBHelper dbHelper = DBHelper.getInstance(appContext);
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
                try {
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(sdf.parse(wantTxDate));
                    calendar.set(Calendar.DAY_OF_MONTH, 1);
                    String monthStart = sdf.format(calendar.getTime());
                    List<String> list = new ArrayList<>();
                    // The bill id, user id and month start are bound in that order before the
                    // optional clauses.
                    list.add(billId);
                    list.add(user.getUserId());
                    list.add(monthStart);
                    String sql = appContext.getString(R.string.getFormBillItemMonthList);
                    StringBuilder builder = new StringBuilder();

                    // Optional book clause.
                    if (!TextUtils.isEmpty(sharebook)) {
                        builder.append(" and uc.cbooksid=? ");
                        list.add(sharebook);
                    }

                    // Inclusive date bounds.
                    if (beginDate != null) {
                        builder.append(" and uc.cbilldate >= ? ");
                        list.add(sdf.format(beginDate));
                    }

                    if (endDate != null) {
                        builder.append(" and uc.cbilldate <= ? ");
                        list.add(sdf.format(endDate));
                    }

                    sql = sql.replace("EXTRA_RANGE_STR", builder.toString());

                    // Rows are mapped straight into ChargeItemData objects.
                    RawRowMapper<ChargeItemData> rowMapper = ChargeItemData.createRawRowMapper(appContext);
                    GenericRawResults<ChargeItemData> results = dbHelper.getUserChargeDao().queryRaw(sql, rowMapper,
                            list.toArray(new String[list.size()]));
                    e.onSuccess(results.getResults());
                } catch (Exception e1) {
                    e.onError(e1);
                }
            }
        });
    }

    @Override
    public Single<List<ChargeItemData>> loadChargeItemsByRange(Context ctx, String billName, String cuserid, String
            memberId, String wantTxDate, @Nullable String sharebook, @Nullable Date beginDate, @Nullable Date endDate) {
        // Share-book charge items for one bill name in the month of wantTxDate, optionally for one
        // member.
        final Context appContext = ctx.getApplicationContext();
        return Single.create(new SingleOnSubscribe<List<ChargeItemData>>() {

            @Override
            public void subscribe(SingleEmitter<List<ChargeItemData>> e) {
                DBHelper dbHelper = DBHelper.getInstance(appContext);
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
                try {
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(sdf.parse(wantTxDate));
                    calendar.set(Calendar.DAY_OF_MONTH, 1);
                    String monthStart = sdf.format(calendar.getTime());
                    List<String> list = new ArrayList<>();
                    // cuserid and billName are bound before the month start.
                    list.add(cuserid);
                    list.add(billName);
                    list.add(monthStart);
                    String sql = appContext.getString(R.string.getShareBookFormBillItemMonthList);
                    StringBuilder builder = new StringBuilder();

                    // Optional book clause, bound before the member filter.
                    if (!TextUtils.isEmpty(sharebook)) {
                        builder.append(" and uc.cbooksid=? ");
                        list.add(sharebook);
                    }

                    // memberId narrows the result to one member. cuserid is always bound first,
                    // as the SQL expects.
                    if (!TextUtils.isEmpty(memberId)) {
                        builder.append(" and uc.cuserid=? ");
                        list.add(memberId);
                    }

                    // Inclusive date bounds follow the member clause.
                    if (beginDate != null) {
                        builder.append(" and uc.cbilldate >= ? ");
                        list.add(sdf.format(beginDate));
                    }

                    if (endDate != null) {
                        builder.append(" and uc.cbilldate <= ? ");
                        list.add(sdf.format(endDate));
                    }

                    sql = sql.replace("EXTRA_RANGE_STR", builder.toString());

                    // Rows are mapped through ChargeItemData's mapper.
                    RawRowMapper<ChargeItemData> rowMapper = ChargeItemData.createRawRowMapper(appContext);
                    GenericRawResults<ChargeItemData> results = dbHelper.getUserChargeDao().queryRaw(sql, rowMapper,
                            list.toArray(new String[list.size()]));
                    e.onSuccess(results.getResults());
                } catch (Exception e1) {
                    e.onError(e1);
                }
            }
        });
    }

    @Override
    public Single<List<ChargeItemData>> loadChargeItemsForBookLimited(Context ctx, String memberId, User user, String
            wantTxDate, @Nullable String sharebook, @Nullable Date beginDate, @Nullable Date endDate, int
                                                                          inOut) {
        // Charge items for one member within a user's records, with optional book, range and
        // in/out filters.
        final Context appContext = ctx.getApplicationContext();
        return Single.create(new SingleOnSubscribe<List<ChargeItemData>>() {

            @Override
            public void subscribe(SingleEmitter<List<ChargeItemData>> e) {
                DBHelper dbHelper = DBHelper.getInstance(appContext);
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
                try {
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(sdf.parse(wantTxDate));
                    calendar.set(Calendar.DAY_OF_MONTH, 1);
                    String monthStart = sdf.format(calendar.getTime());
                    List<String> list = new ArrayList<>();
                    // The member id, user id and month start are fixed, in that order.
                    list.add(memberId);
                    list.add(user.getUserId());
                    list.add(monthStart);
                    String sql = appContext.getString(R.string.getFormBillMemberItemMonthList);
                    StringBuilder builder = new StringBuilder();

                    // Optional book clause.
                    if (!TextUtils.isEmpty(sharebook)) {
                        builder.append(" and uc.cbooksid=? ");
                        list.add(sharebook);
                    }

                    // Inclusive date bounds.
                    if (beginDate != null) {
                        builder.append(" and uc.cbilldate >= ? ");
                        list.add(sdf.format(beginDate));
                    }

                    if (endDate != null) {
                        builder.append(" and uc.cbilldate <= ? ");
                        list.add(sdf.format(endDate));
                    }

                    // Inverted in/out mapping: 0 binds itype 1, 1 binds itype 0, any other value
                    // adds no filter.
                    if (inOut == 0) {
                        builder.append(" and bt.itype = ? ");
                        list.add(String.valueOf(1));
                    } else if (inOut == 1) {
                        builder.append(" and bt.itype = ? ");
                        list.add(String.valueOf(0));
                    }

                    sql = sql.replace("EXTRA_RANGE_STR", builder.toString());

                    // Rows are mapped into ChargeItemData.
                    RawRowMapper<ChargeItemData> rowMapper = ChargeItemData.createRawRowMapper(appContext);
                    GenericRawResults<ChargeItemData> results = dbHelper.getUserChargeDao().queryRaw(sql, rowMapper,
                            list.toArray(new String[list.size()]));
                    e.onSuccess(results.getResults());
                } catch (Exception e1) {
                    e.onError(e1);
                }
            }
        });
    }

    @Override
    public Single<List<ChargeItemData>> loadRecordsByRangeLimited(Context ctx, String userId, String cuserid,
                                                              String wantTxDate, @Nullable String sharebook, @Nullable Date beginDate, @Nullable Date endDate, int inOut) {
        // Share-book charge items for the month of wantTxDate, optionally for one member, with
        // range and in/out filters.
        final Context appContext = ctx.getApplicationContext();
        return Single.create(new SingleOnSubscribe<List<ChargeItemData>>() {

            @Override
            public void subscribe(SingleEmitter<List<ChargeItemData>> e) {
                DBHelper dbHelper = DBHelper.getInstance(appContext);
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
                try {
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(sdf.parse(wantTxDate));
                    calendar.set(Calendar.DAY_OF_MONTH, 1);
                    String monthStart = sdf.format(calendar.getTime());
                    List<String> list = new ArrayList<>();
                    // userId and the month start are the only fixed arguments.
                    list.add(userId);
                    list.add(monthStart);
                    String sql = appContext.getString(R.string.getShareBookFormBillMemberItemMonthList);
                    StringBuilder builder = new StringBuilder();

                    // Optional book clause.
                    if (!TextUtils.isEmpty(sharebook)) {
                        builder.append(" and uc.cbooksid=? ");
                        list.add(sharebook);
                    }

                    // The member filter uses cuserid, separate from the fixed userId.
                    if (!TextUtils.isEmpty(cuserid)) {
                        builder.append(" AND uc.cuserid = ? ");
                        list.add(cuserid);
                    }

                    // Inclusive date bounds.
                    if (beginDate != null) {
                        builder.append(" and uc.cbilldate >= ? ");
                        list.add(sdf.format(beginDate));
                    }

                    if (endDate != null) {
                        builder.append(" and uc.cbilldate <= ? ");
                        list.add(sdf.format(endDate));
                    }

                    // Same inverted in/out mapping onto bt.itype.
                    if (inOut == 0) {
                        builder.append(" and bt.itype = ? ");
                        list.add(String.valueOf(1));
                    } else if (inOut == 1) {
                        builder.append(" and bt.itype = ? ");
                        list.add(String.valueOf(0));
                    }

                    sql = sql.replace("EXTRA_RANGE_STR", builder.toString());

                    // Rows are mapped into ChargeItemData.
                    RawRowMapper<ChargeItemData> rowMapper = ChargeItemData.createRawRowMapper(appContext);
                    GenericRawResults<ChargeItemData> results = dbHelper.getUserChargeDao().queryRaw(sql, rowMapper,
                            list.toArray(new String[list.size()]));
                    e.onSuccess(results.getResults());
                } catch (Exception e1) {
                    e.onError(e1);
                }
            }
        });
    }

    @Override
    public Single<double[]> getAccountMoney(final Context context, final String booksId, final Date from, final
    Date to) {
        // Returns two amounts for a book from a two-row query over the period before from and the
        // period from from to to.
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<double[]>() {
            @Override
            public void subscribe(SingleEmitter<double[]> emitter) {

                // The date strings are built before the try, so only the query and the row reads
                // are caught.
                String sql = appContext.getString(R.string.getCreditMonthBill);
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
                Calendar calendar = Calendar.getInstance();
                // begin is from minus one month, end is from and chooseDate is to; from a 31st,
                // Calendar.add clamps to the last day of a shorter previous month.
                calendar.setTime(from);
                calendar.add(Calendar.MONTH, -1);

                String endDate = sdf.format(from);
                String beginDate = sdf.format(calendar.getTime());
                String chooseDate = sdf.format(to);

                try {

                    // booksId and endDate each appear twice because the SQL uses two ranges.
                    List<Object[]> results = DBHelper.getInstance(appContext).getUserChargeDao().queryRaw(sql, new
                            DataType[]{DataType.DOUBLE}, booksId, beginDate, endDate, booksId,
                            endDate, chooseDate).getResults();

                    // The result needs at least two rows: row 0 is emitted first and row 1 second,
                    // and fewer rows throw an exception that the Exception handler passes to
                    // onError.
                    double remain = (double) results.get(0)[0];
                    double totalMoney = (double) results.get(1)[0];

                    // The array order is fixed: the value from row 0, then the value from row 1.
                    emitter.onSuccess(new double[]{remain, totalMoney});
                } catch (Exception e) {
                    emitter.onError(e);
                }
            }
        });
    }

    @Override
    public Single<List<ChargeItemData>> searchBills(Context ctx, String cuserId, @Nullable String bookId,
                                                          String searchText, List<Pair<String, Boolean>> sortFields) {
        // Text search over charges with a caller-chosen sort order; share books use their own SQL
        // and argument layout.
        final Context appContext = ctx.getApplicationContext();

        return Single.create(new SingleOnSubscribe<List<ChargeItemData>>() {
            @Override
            public void subscribe(SingleEmitter<List<ChargeItemData>> emitter) {

                try {
                    // The share-books lookup only runs for a non-empty bookId.
                    boolean isShareBook = !TextUtils.isEmpty(bookId) && DBHelper.getInstance(appContext)
                            .getShareBooksDao().idExists(bookId);
                    List<String> argsList = new ArrayList<>();
                    String sql;

                    // Share-book SQL binds user, three copies of the pattern, then the book id;
                    // the pattern wraps the trimmed text in % for LIKE, so " tea " becomes
                    // "%tea%".
                    if (isShareBook) {
                        sql = appContext.getString(R.string.searchUserCharge_ShareBook);
                        argsList.add(cuserId);
                        argsList.add("%" + searchText.trim() + "%");
                        argsList.add("%" + searchText.trim() + "%");
                        argsList.add("%" + searchText.trim() + "%");
                        argsList.add(bookId);

                    } else {
                        // Personal SQL binds two copies of the pattern, then the user id, then an
                        // optional book clause through EXTRA_WHERE.
                        sql = appContext.getString(R.string.searchUserCharge);
                        argsList.add("%" + searchText.trim() + "%");
                        argsList.add("%" + searchText.trim() + "%");
                        argsList.add(cuserId);

                        StringBuilder builer = new StringBuilder();
                        if (!TextUtils.isEmpty(bookId)) {
                            builer.append(" and uc.cbooksid = ? ");
                            argsList.add(bookId);
                        }

                        sql = sql.replace("EXTRA_WHERE", builer);
                    }

                    // 初始条件为时间降序
                    List<Pair<String, Boolean>> fields = sortFields;
                    // With a null list the sort falls back to a single bill-date key.
                    if (fields == null) {
                        fields = new ArrayList<>();
                        fields.add(new Pair<>("cbilldate", false));
                    }
                    StringBuilder sortStr = new StringBuilder(" order by ");
                    // Each pair gives a column and an ascending flag; spaces are removed from the
                    // column and the final comma is deleted, so (x, false), (y, true) gives "
                    // order by x desc,y asc".
                    for (Pair<String, Boolean> field : fields) {
                        sortStr.append(field.first.replace(" ", "")).append(field.second ? " asc" : " desc")
                                .append(",");
                    }
                    sortStr.deleteCharAt(sortStr.length() - 1);
                    // The ORDER BY text is appended to the very end of the SQL, after any
                    // placeholders were filled.
                    sql = sql + sortStr;

                    RawRowMapper<ChargeItemData> rowMapper = ChargeItemData.createRawRowMapper(appContext);
                    GenericRawResults<ChargeItemData> searchResult = DBHelper.getInstance(appContext)
                            .getUserChargeDao().queryRaw(sql, rowMapper, argsList.toArray(new String[argsList.size()]));
                    // Results are mapped into ChargeItemData and emitted as one list.
                    emitter.onSuccess(searchResult.getResults());

                } catch (Exception e) {
                    emitter.onError(e);
                }
            }
        });
    }

    /**
     * 预算功能,根据预算的日期范围(按类别id过滤)获得这段日期的相关账目数据的总和
     *
     * @param billIds 逗号分隔的类别id,"all"表示不过滤
     */
    @Override
    public Single<Double> getSpendMoney(Context ctx, User user, BooksType booksType, Date
            startDate, Date endDate, String billIds) {
        // Sums a user's charges in one book between two dates, optionally limited to a set of bill
        // ids.
        final Context appContext = ctx.getApplicationContext();

        return Single.create(new SingleOnSubscribe<Double>() {
            @Override
            public void subscribe(SingleEmitter<Double> emitter) {
                try {
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
                    // Both dates are bound as yyyy-MM-dd strings.
                    String beginDate = sdf.format(startDate);
                    String finishDate = sdf.format(endDate);

                    DataType[] dataTypes = new DataType[]{DataType.DOUBLE};

                    Dao<UserCharge, String> dao = DBHelper.getInstance(appContext).getUserChargeDao();
                    String sql = appContext.getString(R.string.getUserChargeInBudget);

                    // billIds must be non-null; any value other than "all" is split on commas and
                    // quoted, so 12,15 becomes '12','15' inside the in (...) list.
                    if (!"all".equals(billIds)) {
                        // 单引号转义,避免拼接进SQL时被注入
                        String replace = "'" + billIds.replace("'", "''").replace(",", "','") + "'";
                        sql = sql.replace("_BILL_IDS_", "and uc.ibillid in (" + replace + " )");
                    } else {
                        // "all" removes the bill filter entirely.
                        sql = sql.replace("_BILL_IDS_", "");
                    }

                    // Bind order is user id, book id, begin date, end date.
                    List<Object[]> results = dao.queryRaw(sql, dataTypes, user.getUserId(),
                            booksType.getBooksId(), beginDate, finishDate).getResults();
                    double sum = 0;
                    // If several rows come back only the last value is kept; an empty result emits
                    // 0.0.
                    for (Object[] c : results) {
                        sum = (double) c[0];
                    }
                    emitter.onSuccess(sum);
                } catch (SQLException e1) {
                    // Logged and forwarded.
                    logger.error("getUserChargeInBudget failed->", e1);
                    emitter.onError(e1);
                }
            }
        });
    }

    // 获取某个时间段内收入与支出之差
    @Override
    public Single<Double> sumBetweenDates(Context ctx, User user, Date billDate, Date countDate, String
            fundAccountId) {
        // Emits income minus outgoings for one fund account between two dates.
        final Context appContext = ctx.getApplicationContext();
        return Single.create(new SingleOnSubscribe<Double>() {
            @Override
            public void subscribe(SingleEmitter<Double> emitter) {
                String sql = appContext.getString(R.string.getChargeInCreditBillPeriod);
                // Rows are (int type, double amount).
                DataType[] dataTypes = new DataType[]{DataType.INTEGER, DataType.DOUBLE};

                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);

                try {
                    // Bind order is user id, fund account id, start date, end date.
                    List<Object[]> results = DBHelper.getInstance(appContext).getUserChargeDao().queryRaw(sql,
                            dataTypes, user.getUserId(), fundAccountId, sdf.format(billDate), sdf.format(countDate))
                            .getResults();
                    double in = 0, out = 0;
                    // Type 0 counts as income and every other type as outgoing; income 500 and
                    // outgoing 120 emit 380.
                    for (Object[] item : results) {
                        if ((int) item[0] == 0) {
                            in = (double) item[1];
                        } else {
                            out = (double) item[1];
                        }
                    }
                    emitter.onSuccess(in - out);
                } catch (SQLException e) {
                    // Logged and forwarded.
                    logger.error("getChargeInCreditBillPeriod failed->", e);
                    emitter.onError(e);
                }
            }
        });
    }

    /**
     * 获取账单周期内的还款金额
     *
     * @param billMonth 账单所在月
     * @param billDay   账单日
     */
    @Override
    public Single<double[]> loadRepayMoneyInBillPeriod(Context ctx, User user, Date billMonth, String fundId,
                                                   int billDay) {
        // Computes a credit card's bill period from billMonth and billDay, then reads two amounts
        // for it.
        final Context appContext = ctx.getApplicationContext();
        return Single.create(new SingleOnSubscribe<double[]>() {
            @Override
            public void subscribe(SingleEmitter<double[]> emitter) {
                Calendar calendar = Calendar.getInstance();
                Utility2.setupCalendar(calendar);
                // The time comes from billMonth after the calendar has been prepared by Utility2.
                calendar.setTime(billMonth);
                // The bill day is clamped to the month's length, so bill day 31 in a 30-day month
                // becomes 30.
                calendar.set(Calendar.DAY_OF_MONTH, Math.min(billDay, calendar.getActualMaximum(Calendar.DAY_OF_MONTH)));
                // The period ends the day before the bill day.
                calendar.add(Calendar.DAY_OF_MONTH, -1);
                Date periodEnd = calendar.getTime();
                // One month back and one day forward gives the start: for bill day 5, the period
                // runs from the 5th of the previous month to the 4th of billMonth.
                calendar.add(Calendar.MONTH, -1);
                calendar.add(Calendar.DAY_OF_MONTH, 1);
                Date periodStart = calendar.getTime();
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
                // The month string is bound for the second half of the query.
                SimpleDateFormat monthFormat = new SimpleDateFormat("yyyy-MM", Locale.CHINA);
                String sql = appContext.getString(R.string.getRepayMoneyInCreditBillPeriod);
                try {
                    DataType[] dataTypes = new DataType[]{DataType.DOUBLE, DataType.DOUBLE};
                    String userId = user.getUserId();
                    // Bind order is user, fund, period start, period end, then user, fund and bill
                    // month again.
                    List<Object[]> results = DBHelper.getInstance(appContext).getUserChargeDao().queryRaw(sql,
                            dataTypes, userId, fundId, sdf.format(periodStart), sdf.format(periodEnd), userId,
                            fundId, monthFormat.format(billMonth)).getResults();
                    // Row 0 gives the first value and row 1 the second; fewer than two rows throw.
                    emitter.onSuccess(new double[]{(double) results.get(0)[0], (double) results.get(1)[0]});
                } catch (SQLException e1) {
                    logger.error("getRepayMoneyInCreditBillPeriod failed->", e1);
                    emitter.onError(e1);
                }
            }
        });
    }

    @Override
    public Single<List<IconChartItem>> getSpendItems(Context ctx, User user, Date
            wantTxDate, Date end, String billTypeVarity, String booksId) {
        // Breaks down a user's charges in one book between two dates by bill type, optionally
        // limited to given bill ids.
        final Context appContext = ctx.getApplicationContext();
        return Single.create(new SingleOnSubscribe<List<IconChartItem>>() {
            @Override
            public void subscribe(SingleEmitter<List<IconChartItem>> emitter) {
                DBHelper dbHelper = DBHelper.getInstance(appContext);
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.CANADA);
                try {

                    String sql = appContext.getString(R.string.getBTStatistics);
                    DataType[] dataTypes = new DataType[]{DataType.STRING, DataType.DOUBLE, DataType.STRING,
                            DataType.STRING, DataType.STRING, DataType.STRING};
                    // billTypeVarity must be non-null; "all" removes the filter.
                    if (billTypeVarity.equals("all")) { // 全部
                        sql = sql.replace("BILL_TYPE_VARIETY", "");
                    } else {
                        // 单引号转义,避免拼接进SQL时被注入
                        String replace = "'" + billTypeVarity.replace("'", "''").replace(",", "','") + "'";
                        sql = sql.replace("BILL_TYPE_VARIETY", "and uc.ibillid in (" + replace + ")");
                    }

                    // Bind order is user id, book id, start date, end date.
                    List<Object[]> results = dbHelper.getUserChargeDao().queryRaw(sql, dataTypes,
                            user.getUserId(), booksId, sdf.format(wantTxDate), sdf.format(end)).getResults();

                    List<IconChartItem> statistics = new ArrayList<>(results.size());
                    // The first pass totals all amounts for the share denominator, as in the
                    // calendar icon charts.
                    double totalAmounts = 0;
                    for (Object[] item : results) {
                        totalAmounts += (double) item[1];
                    }
                    double itemAmounts;
                    for (Object[] o : results) {
                        itemAmounts = (double) o[1];
                        // Same six-column mapping into IconChartItem, with the share as a float.
                        statistics.add(new IconChartItem((String) o[0], itemAmounts, (float) (itemAmounts /
                                totalAmounts), (String) o[2], (String) o[3], (String) o[4], "1".equals(o[5])));
                    }
                    emitter.onSuccess(statistics);

                } catch (SQLException e) {
                    // Logged and forwarded.
                    logger.error("getBTStatistics failed ->", e);
                    emitter.onError(e);
                }
            }
        });
    }

    @Override
    public Single<Integer> countRecordsInBook(Context ctx, User user, String bookId) {
        // Counts charges in a book through ORMLite's QueryBuilder instead of a raw SQL resource.
        final Context appContext = ctx.getApplicationContext();
        return Single.create(new SingleOnSubscribe<Integer>() {
            @Override
            public void subscribe(SingleEmitter<Integer> e) {
                try {
                    DBHelper dbHelper = DBHelper.getInstance(appContext);
                    // The share-books lookup only runs for a non-empty bookId.
                    boolean isShareBook = !TextUtils.isEmpty(bookId) && dbHelper.getShareBooksDao().idExists(bookId);
                    QueryBuilder<UserCharge, String> queryBuilder = dbHelper.getUserChargeDao().queryBuilder();
                    // Charge type 6 is used for share books and 0 otherwise, together with charge
                    // type 1 and the user, book and operatortype conditions, in the order ORMLite
                    // chains them.
                    queryBuilder.distinct().where().eq("ichargetype", isShareBook ? 6 : 0).or().eq("ichargetype", 1)
                            .and().eq("cuserid", user.getUserId()).and().eq("cbooksid", bookId).and()
                            .ne("operatortype", 2);
                    // countOf returns a long, which is cast to int.
                    e.onSuccess((int) queryBuilder.countOf());
                } catch (SQLException e1) {
                    e.onError(e1);
                }
            }
        });
    }

    @Override
    public Single<List<ChargeItemData>> loadCreditChargeItems(Context context, CreditExtra credit, String wantDate,
                                                              @Nullable String bookId) {
        // Forwards unchanged to loadCreditMonthChargeItems.
        return loadCreditMonthChargeItems(context, credit, wantDate, bookId);
    }

    @Override
    public Single<List<ChargeItemData>> loadChargeItemsByFilters(Context context, String bookId, @Nullable String bookType, String direction, List<android.support.v4.util.Pair<String, Boolean>> keyPairs) {
        // Arguments are passed by position: the second becomes searchBills' user id, the third its
        // book id, the fourth the search text and the fifth the sort pairs.
        return searchBills(context, bookId, bookType, direction, keyPairs);
    }

    /**
     * Same grouping as getChartRecords, for the user signed in now.
     */
    @Override
    public Single<List<BillRecord>> loadMonthlyDetailsByAccount(Context context, int timeType, @Nullable String booksId,
                                                                @Nullable Date beginDate, @Nullable Date endDate,
                                                                @Nullable String billId) {
        // loadCurrentUser runs when this method is called, not when the Single is subscribed.
        return getChartRecords(context, timeType, com.lormevio.accounting.jz.JZApp.loadCurrentUser(), booksId,
                beginDate, endDate, billId);
    }

    @Override
    public Single<double[]> getInOutTotal(Context context, Calendar startCal, int groupType, User user, String booksId, Calendar indexCal) {
        // startCal anchors the window and indexCal is used as the custom end only when groupType
        // is 4.
        return sumCalendarUser(context, startCal, groupType, user, booksId, indexCal);
    }

    @Override
    public Single<double[]> getIncomeExpenseTotal(Context context, Calendar startCal, int groupType, User user, String booksId, Calendar indexCal) {
        // Same delegation to sumCalendarUser as getInOutTotal, with the same arguments.
        return sumCalendarUser(context, startCal, groupType, user, booksId, indexCal);
    }

    @Override
    public Single<double[]> getBillPeriodMoney(Context context, User user, Date billMonth, String fundId, int billDay) {
        // Returns the two-row amounts of the bill period ending the day before billDay.
        return loadRepayMoneyInBillPeriod(context, user, billMonth, fundId, billDay);
    }

    @Override
    public Single<double[]> getRepayMonthAdjust(Context context, User user, Date billMonth, String fundId, int billDay) {
        // Same delegation and result as getBillPeriodMoney.
        return loadRepayMoneyInBillPeriod(context, user, billMonth, fundId, billDay);
    }

    @Override
    public Single<Double> getFundMoneyInRange(Context context, User user, Date startDate, Date endDate, String fundId) {
        // startDate and endDate map to sumBetweenDates' billDate and countDate; the result is
        // income minus outgoings.
        return sumBetweenDates(context, user, startDate, endDate, fundId);
    }

    @Override
    public Single<Double> getPeriodOutMoney(Context context, User user, Date startDate, Date endDate, String fundId) {
        // Same delegation and result as getFundMoneyInRange.
        return sumBetweenDates(context, user, startDate, endDate, fundId);
    }

    @Override
    public Single<List<BillSummary>> getBillSummaries(Context context, FundAccount account, String month, String booksId) {
        // month must be yyyy-MM-dd, since loadFundSummaries parses it and keeps only its month.
        return loadFundSummaries(context, account, month, booksId);
    }

    @Override
    public Single<List<ChargeItemData>> getChargeItems(Context context, FundAccount account, String month, String booksId) {
        // month must be yyyy-MM-dd, since loadFundChargeItems parses it and moves it to the month
        // start.
        return loadFundChargeItems(context, account, month, booksId);
    }

    @Override
    public Single<Double> getTotalMoney(Context context, User user, BooksType booksType, Date startDate, Date endDate, String billType) {
        // billType takes the place of billIds, so "all" disables the bill filter and other values
        // are comma-split.
        return getSpendMoney(context, user, booksType, startDate, endDate, billType);
    }
}
