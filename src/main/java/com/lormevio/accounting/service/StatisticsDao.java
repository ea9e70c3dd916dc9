package com.lormevio.accounting.service;

import a.a.ag;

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

public interface StatisticsDao {

    ag<List<String>> loadAccountNames(Context context);

    ag<List<BillRecord>> loadMonthlyDetails(Context context, int booksType, User user,
            @Nullable String memo, @Nullable Date keyDate, @Nullable Date keyEnd, @Nullable String lastCycle);

    ag<List<BillRecord>> loadMonthlyDetailsByAccount(Context context, int booksType, String memo,
            @Nullable Date keyDate, @Nullable Date keyEnd, @Nullable String lastCycle);

    ag<List<RepaymentSummary>> loadCreditRecords(Context context, CreditExtra credit, @Nullable String lastCycle);

    ag<List<BillSummary>> loadCreditSummaries(Context context, CreditExtra credit, String cycleNum,
            @Nullable String memo);

    ag<List<RepaymentSummary>> loadFundRecords(Context context, FundAccount account, @Nullable String lastCycle);

    ag<List<BillSummary>> loadFundSummaries(Context context, FundAccount account, String cycleNum,
            @Nullable String memo);

    ag<List<AccountItem>> loadTypeSummaries(Context context, User user);

    ag<List<String>> loadRankingNames(Context context, User user, int booksType, int direction,
            @Nullable String memo);

    ag<Double> sumByBooksType(Context context, User user, BooksType booksType, Date mark,
            Date indexMark, String cycleNum);

    ag<Integer> countRecordsByName(Context context, User user, String name);

    /**
     * Returns a double array. Its length and slot order are defined by the implementation, so
     * callers must match it.
     */
    ag<double[]> sumAmountsOnDate(Context context, User user, @Nullable String memo, Date createdAt);

    ag<List<ChargeItemData>> loadChargeItemsOnDate(Context context, @Nullable User user,
            @Nullable Date createdAt, int direction, @Nullable String memo);

    /**
     * The user must be non-null here, while loadChargeItemsOnDate accepts a null user.
     */
    ag<double[]> loadDailyTotals(Context context, @NonNull User user, Date monthMark,
            @Nullable String refundDate);

    ag<double[]> loadDailyTotalsByType(Context context, User user, Date createdAt,
            String memo, int direction);

    ag<Double> sumBetweenDates(Context context, User user, Date startDate, Date endDate,
            String direction);

    ag<List<IconChartItem>> loadRangeDetails(Context context, User user, Date startDate,
            Date endDate, String memo, String direction);

    ag<List<RepaymentSummary>> loadBookRangeDetails(Context context, String bookId, int typeFlag,
            @Nullable String direction, @Nullable Date startDate, @Nullable Date endDate, int isRepayment);

    ag<List<RepaymentSummary>> loadBookTypeDetails(Context context, String bookId, User user,
            int typeFlag, @Nullable String direction, @Nullable Date startDate, @Nullable Date endDate);

    ag<List<RepaymentSummary>> loadBookTypeDetailsLimited(Context context, String bookId, User user,
            int typeFlag, @Nullable String direction, @Nullable Date startDate, @Nullable Date endDate, int isRepayment);

    ag<List<BillSummary>> loadBookTypeRecords(Context context, String bookId, User user, String bookType,
            @Nullable String direction, @Nullable Date startDate, @Nullable Date endDate);

    ag<List<BillSummary>> loadBookTypeRecordsLimited(Context context, String bookId, User user, String bookType,
            @Nullable String direction, @Nullable Date startDate, @Nullable Date endDate, int isRepayment);

    ag<double[]> sumByBookName(Context context, String bookId, @Nullable String direction);

    ag<List<RepaymentSummary>> loadBookNameDetails(Context context, String bookId, String bookName, int typeFlag,
            String direction, @Nullable Date startDate, @Nullable Date endDate);

    ag<List<RepaymentSummary>> loadBookNameRecords(Context context, String bookId, String direction, String bookName);

    ag<List<BillSummary>> loadBookNameRecordsFiltered(Context context, String bookId, String direction, String bookName, String startDate);

    /**
     * The last argument is named isRepayment but is typed Date. It is nullable, like startDate and
     * endDate.
     */
    ag<List<ChargeItemData>> loadChargeItemsByRange(Context context, String bookId, String direction, String bookName, String memo,
            @Nullable String startDate, @Nullable Date endDate, @Nullable Date isRepayment);

    ag<List<BillSummary>> loadRecordsByRange(Context context, String bookId, String direction, String bookName, @Nullable String startDate,
            @Nullable Date endDate, @Nullable Date isRepayment);

    /**
     * Same filters as loadRecordsByRange, plus an int isExpense.
     */
    ag<List<ChargeItemData>> loadRecordsByRangeLimited(Context context, String bookId, String direction, String bookName,
            @Nullable String startDate, @Nullable Date endDate, @Nullable Date isRepayment, int isExpense);

    ag<List<BillSummary>> loadRecordsByDates(Context context, String bookId, String direction, String bookName,
            @Nullable Date indexMark, @Nullable Date indexEnd, int pageSize);

    /**
     * keyPairs uses the support-library Pair, not the android.util.Pair used in ShareBooksDao.
     */
    ag<List<ChargeItemData>> loadChargeItemsByFilters(Context context, String bookId, @Nullable String bookType,
            String direction, List<android.support.v4.util.Pair<String, Boolean>> keyPairs);

    ag<double[]> sumDailyByBook(Context context, String bookId, Date createdAt);

    ag<double[]> sumRangeByBook(Context context, String bookId, Date startDate, Date endDate);

    /**
     * groupType is restricted to the range 0..4 inclusive. The same range appears on every
     * calendar query below, and bookType must be non-null.
     */
    ag<List<IconChartItem>> loadCalendarSummaries(Context context, Calendar startCal,
            @IntRange(from = 0L, to = 4L) int groupType, int size, @NonNull String bookType, @Nullable Calendar indexCal);

    ag<List<ColoredChartItem>> loadCalendarUserDetails(Context context, Calendar startCal,
            @IntRange(from = 0L, to = 4L) int groupType, User user, int size, @Nullable String memo, @Nullable Calendar indexCal);

    /**
     * The same 0..4 groupType range applies. refundDate and indexCal may be null.
     */
    ag<double[]> sumCalendarUser(Context context, Calendar startCal, @IntRange(from = 0L, to = 4L) int groupType,
            User user, @Nullable String refundDate, @Nullable Calendar indexCal);

    ag<List<IconChartItem>> loadCalendarBookDetails(Context context, Calendar startCal, @IntRange(from = 0L, to = 4L) int groupType,
            String direction, int availableIncome, @Nullable String bookType, @Nullable Calendar indexCal);

    /**
     * The direction argument must be non-null in this method.
     */
    ag<double[]> sumCalendarBook(Context context, Calendar startCal, @IntRange(from = 0L, to = 4L) int groupType,
            @NonNull String direction, @Nullable Calendar indexCal);

    /**
     * Argument order differs from its siblings: direction comes before groupType.
     */
    ag<List<ColoredChartItem>> loadCalendarBookItems(Context context, Calendar startCal, String direction,
            @IntRange(from = 0L, to = 4L) int groupType, int size, @NonNull String bookType, @Nullable Calendar indexCal);

    ag<List<ChargeItemData>> loadCreditChargeItems(Context context, CreditExtra credit, String bookType,
            @Nullable String startDate);

    ag<List<ChargeItemData>> loadFundChargeItems(Context context, FundAccount account, String bookType,
            @Nullable String startDate);

    ag<List<ChargeItemData>> loadChargeItemsForDay(Context context, @NonNull User user, Date createdAt,
            @Nullable String monthMark);

    ag<List<ChargeItemData>> loadChargeItemsForBook(Context context, String bookId, User user, String bookType,
            @Nullable String direction, @Nullable Date startDate, @Nullable Date endDate);

    ag<List<ChargeItemData>> loadChargeItemsForBookLimited(Context context, String bookId, User user, String bookType,
            @Nullable String direction, @Nullable Date startDate, @Nullable Date endDate, int pageSize);

    ag<List<ChargeItemData>> loadChargeItemsByKeys(Context context, String bookId, String direction, String bookName,
            String bookType);
}
