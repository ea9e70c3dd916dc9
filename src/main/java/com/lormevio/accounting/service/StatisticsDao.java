/*
 * Declares statistics queries over charges, bills, fund and credit accounts and shared books, each
 * delivering its result through an RxJava Single. Results are lists of summary or chart item
 * types, single Double totals, or raw double arrays whose length and slot order the caller must
 * already know. Many queries narrow their range with an optional books id and optional begin and
 * end dates marked @Nullable. The calendar queries share a groupType argument limited to 0..4 by
 * @IntRange.
 */
package com.lormevio.accounting.service;

import io.reactivex.Single;

import android.content.Context;
import android.support.annotation.IntRange;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.lormevio.accounting.data.AccountItem;
import com.lormevio.accounting.data.BillRecord;
import com.lormevio.accounting.data.BillSummary;
import com.lormevio.accounting.data.ChargeItemData;
import com.lormevio.accounting.data.ColoredChartItem;
import com.lormevio.accounting.data.IconChartItem;
import com.lormevio.accounting.data.RepaymentSummary;
import com.lormevio.accounting.db.BooksType;
import com.lormevio.accounting.db.CreditExtra;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.User;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Every method takes a Context first, and none declares a checked exception, so no call can raise
 * SQLException to its caller.
 */
public interface StatisticsDao {

    /**
     * Takes only a Context, so the signature ties the query to no user or book.
     */
    Single<List<String>> getUsedImageNames(Context context);

    Single<List<BillRecord>> getChartRecords(Context context, int timeType, User user,
            @Nullable String booksId, @Nullable Date beginDate, @Nullable Date endDate, @Nullable String billId);

    /**
     * Same filters as getChartRecords but with no User argument.
     */
    Single<List<BillRecord>> loadMonthlyDetailsByAccount(Context context, int timeType, String booksId,
            @Nullable Date beginDate, @Nullable Date endDate, @Nullable String billId);

    /**
     * Credit-account counterpart of getRepaymentSummaries, taking a CreditExtra instead of a
     * FundAccount.
     */
    Single<List<RepaymentSummary>> getCreditRepaymentSummaries(Context context, CreditExtra credit, @Nullable String booksId);

    /**
     * wantDate is a String rather than a Date, so its format is an agreement with the
     * implementation.
     */
    Single<List<BillSummary>> loadCreditSummaries(Context context, CreditExtra credit, String wantDate,
            @Nullable String booksId);

    Single<List<RepaymentSummary>> getRepaymentSummaries(Context context, FundAccount account, @Nullable String booksId);

    Single<List<BillSummary>> loadFundSummaries(Context context, FundAccount account, String wantDate,
            @Nullable String booksId);

    /**
     * Scoped by the User alone, with no books or date filter.
     */
    Single<List<AccountItem>> loadFundAccountBalances(Context context, User user);

    /**
     * Year and month are separate ints, and sharebook may be null.
     */
    Single<List<String>> loadChargedDays(Context context, User user, int yearWant, int monthWant,
            @Nullable String sharebook);

    /**
     * billIds is one String, not a String array as the bill id lookups in UserBillTypeDao take.
     */
    Single<Double> getSpendMoney(Context context, User user, BooksType booksType, Date startDate,
            Date endDate, String billIds);

    Single<Integer> countRecordsInBook(Context context, User user, String bookId);

    /**
     * Returns a double array. Its length and slot order are defined by the implementation, so
     * callers must match it.
     */
    Single<double[]> getMonthInOut(Context context, User user, @Nullable String booksId, Date createdAt);

    /**
     * Unlike most queries here, the user and createdAt may both be null; direction is a plain int
     * with no declared range.
     */
    Single<List<ChargeItemData>> getChargeList(Context context, @Nullable User user,
            @Nullable Date createdAt, int direction, @Nullable String booksId);

    /**
     * The user must be non-null here, while getChargeList accepts a null user.
     */
    Single<double[]> loadDailyTotals(Context context, @NonNull User user, Date day,
            @Nullable String booksId);

    /**
     * The total is scoped by one fund account id over the given date range.
     */
    Single<Double> sumBetweenDates(Context context, User user, Date startDate, Date endDate,
            String fundAccountId);

    Single<List<IconChartItem>> getSpendItems(Context context, User user, Date startDate,
            Date endDate, String billIds, String booksId);

    /**
     * wantYear and inOut are plain ints with no declared range; bookid and both date bounds may be
     * null.
     */
    Single<List<RepaymentSummary>> loadBookRangeDetails(Context context, String cuserid, int wantYear,
            @Nullable String bookid, @Nullable Date beginDate, @Nullable Date endDate, int inOut);

    Single<List<RepaymentSummary>> loadBookTypeDetails(Context context, String billId, User user,
            int wantYear, @Nullable String bookid, @Nullable Date beginDate, @Nullable Date endDate);

    Single<List<BillSummary>> loadBookTypeRecords(Context context, String billId, User user, String wantTxDate,
            @Nullable String sharebook, @Nullable Date beginDate, @Nullable Date endDate);

    /**
     * The double array layout is fixed by the implementation; only booksId is optional.
     */
    Single<double[]> getIncomeExpense(Context context, String fundId, @Nullable String booksId);

    Single<List<RepaymentSummary>> getShareBookRepaymentSummaries(Context context, String fundId, String booksId, String userId);

    Single<List<ChargeItemData>> loadChargeItemsByRange(Context context, String billName, String cuserid, String memberId, String wantTxDate,
            @Nullable String sharebook, @Nullable Date beginDate, @Nullable Date endDate);

    Single<List<ChargeItemData>> loadRecordsByRangeLimited(Context context, String userId, String cuserid, String wantTxDate,
            @Nullable String sharebook, @Nullable Date beginDate, @Nullable Date endDate, int inOut);

    /**
     * keyPairs uses the support-library Pair, not the android.util.Pair used in ShareBooksDao.
     */
    Single<List<ChargeItemData>> loadChargeItemsByFilters(Context context, String bookId, @Nullable String bookType,
            String direction, List<android.support.v4.util.Pair<String, Boolean>> keyPairs);

    /**
     * Shared-book counterpart of getMonthInOut, keyed by book id with no User argument.
     */
    Single<double[]> getShareMonthInOut(Context context, String bookId, Date createdAt);

    Single<double[]> getAccountMoney(Context context, String bookId, Date startDate, Date endDate);

    /**
     * groupType is restricted to the range 0..4 inclusive. The same range appears on every
     * calendar query below, and booksId must be non-null.
     */
    Single<List<IconChartItem>> loadCalendarSummaries(Context context, Calendar startCal,
            @IntRange(from = 0L, to = 4L) int groupType, int in, @NonNull String booksId, @Nullable Calendar indexCal);

    Single<List<ColoredChartItem>> loadCalendarUserDetails(Context context, Calendar startCal,
            @IntRange(from = 0L, to = 4L) int groupType, User user, int in, @Nullable String booksId, @Nullable Calendar indexCal);

    /**
     * The same 0..4 groupType range applies. booksId and indexCal may be null.
     */
    Single<double[]> sumCalendarUser(Context context, Calendar startCal, @IntRange(from = 0L, to = 4L) int groupType,
            User user, @Nullable String booksId, @Nullable Calendar indexCal);

    /**
     * Takes a user id String rather than a User object; booksId may be null.
     */
    Single<List<IconChartItem>> loadCalendarBookDetails(Context context, Calendar startCal, @IntRange(from = 0L, to = 4L) int groupType,
            String userid, int in, @Nullable String booksId, @Nullable Calendar indexCal);

    /**
     * The booksId argument must be non-null in this method.
     */
    Single<double[]> sumCalendarBook(Context context, Calendar startCal, @IntRange(from = 0L, to = 4L) int groupType,
            @NonNull String booksId, @Nullable Calendar indexCal);

    /**
     * Argument order differs from its siblings: userid comes before groupType.
     */
    Single<List<ColoredChartItem>> loadCalendarBookItems(Context context, Calendar startCal, String userid,
            @IntRange(from = 0L, to = 4L) int groupType, int in, @NonNull String booksId, @Nullable Calendar indexCal);

    Single<List<ChargeItemData>> loadCreditChargeItems(Context context, CreditExtra credit, String wantDate,
            @Nullable String booksId);

    Single<List<ChargeItemData>> loadFundChargeItems(Context context, FundAccount account, String wantDate,
            @Nullable String booksId);

    Single<List<ChargeItemData>> loadChargeItemsForDay(Context context, @NonNull User user, Date createdAt,
            @Nullable String booksId);

    Single<List<ChargeItemData>> loadChargeItemsForBook(Context context, String billId, User user, String wantTxDate,
            @Nullable String sharebook, @Nullable Date beginDate, @Nullable Date endDate);

    Single<List<ChargeItemData>> loadChargeItemsForBookLimited(Context context, String memberId, User user, String wantTxDate,
            @Nullable String sharebook, @Nullable Date beginDate, @Nullable Date endDate, int inOut);

    /**
     * None of the four String keys is annotated, so nullability is not declared.
     */
    Single<List<ChargeItemData>> loadChargeItemsByKeys(Context context, String wantDate, String fundId, String sharebook,
            String cuserid);

    Single<List<BillSummary>> loadShareBookFundSummaries(Context ctx, String wantDate, String fundId, String sharebook, String cuserid);

    Single<List<ChargeItemData>> loadCreditMonthChargeItems(Context ctx, CreditExtra creditExtra, String wantDate, @Nullable String bookId);

    Single<List<RepaymentSummary>> loadShareBookMonthRecords(Context ctx, String memberId, String billName, int wantYear, String booksId, @Nullable Date beginDate, @Nullable Date endDate);

    /**
     * inOut is the last argument, as in loadChargeItemsForBookLimited and loadMemberDayRecords.
     */
    Single<List<RepaymentSummary>> loadMemberMonthRecords(Context ctx, String memberId, User user, int wantYear, @Nullable String bookid, @Nullable Date beginDate, @Nullable Date endDate, int inOut);

    Single<List<BillSummary>> loadShareBookDayRecords(Context ctx, String billName, String cuserid, String wantTxDate, @Nullable String sharebook, @Nullable Date beginDate, @Nullable Date endDate);

    Single<List<BillSummary>> loadMemberDayRecords(Context ctx, String memberId, User user, String wantTxDate, @Nullable String sharebook, @Nullable Date beginDate, @Nullable Date endDate, int inOut);

    Single<List<BillSummary>> loadShareBookMemberDayRecords(Context ctx, String cuserid, String wantTxDate, String sharebook, @Nullable Date beginDate, @Nullable Date endDate, int inOut);

    /**
     * sortFields uses the same support-library Pair of String and Boolean as
     * loadChargeItemsByFilters.
     */
    Single<List<ChargeItemData>> searchBills(Context ctx, String cuserId, @Nullable String bookId, String searchText, List<android.support.v4.util.Pair<String, Boolean>> sortFields);

    /**
     * Shares its parameter list of billMonth, fundId and billDay with getBillPeriodMoney and
     * getRepayMonthAdjust; all three emit a double array.
     */
    Single<double[]> loadRepayMoneyInBillPeriod(Context ctx, User user, Date billMonth, String fundId, int billDay);

    Single<double[]> getInOutTotal(Context context, Calendar startCal, int groupType, User user, String booksId, Calendar indexCal);

    Single<double[]> getIncomeExpenseTotal(Context context, Calendar startCal, int groupType, User user, String booksId, Calendar indexCal);

    Single<double[]> getBillPeriodMoney(Context context, User user, Date billMonth, String fundId, int billDay);

    Single<double[]> getRepayMonthAdjust(Context context, User user, Date billMonth, String fundId, int billDay);

    /**
     * Emits one Double for a fund over the date range, like sumBetweenDates and getPeriodOutMoney.
     */
    Single<Double> getFundMoneyInRange(Context context, User user, Date startDate, Date endDate, String fundId);

    Single<Double> getPeriodOutMoney(Context context, User user, Date startDate, Date endDate, String fundId);

    Single<List<BillSummary>> getBillSummaries(Context context, FundAccount account, String month, String booksId);

    Single<List<ChargeItemData>> getChargeItems(Context context, FundAccount account, String month, String booksId);

    /**
     * Same shape as getSpendMoney, with the last String named billType instead of billIds.
     */
    Single<Double> getTotalMoney(Context context, User user, BooksType booksType, Date startDate, Date endDate, String billType);
}
