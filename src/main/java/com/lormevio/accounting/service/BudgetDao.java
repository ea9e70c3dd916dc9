/*
 * Declares the Budget operations: save, update and delete, plus queries by id, book type, date,
 * budget type and history. It also declares the version-based query and merge methods used for
 * sync. Parameters marked @NonNull must not be null at the call site, and a lookup by id returns
 * an OptionalValue, so a missing budget is an empty value rather than null. The sync and per-user
 * delete methods are direct calls that can throw SQLException, while everything else goes through
 * a Single.
 */
package com.lormevio.accounting.service;

import io.reactivex.Single;

import android.content.Context;
import android.support.annotation.NonNull;

import com.lormevio.accounting.db.BooksType;
import com.lormevio.accounting.db.Budget;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.util.OptionalValue;

import java.sql.SQLException;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public interface BudgetDao {

    Single<Integer> saveBudget(Context context, @NonNull Budget budget);

    Single<OptionalValue<Budget>> queryBudgetById(Context context, @NonNull User user, @NonNull String budgetId);

    /**
     * Saving for a date also takes a unique flag; addBudget takes the same four arguments.
     */
    Single<Integer> saveBudgetForDate(Context context, Budget budget, @NonNull Date date, boolean unique);

    Single<Integer> deleteBudget(Context context, Budget budget);

    List<Budget> queryBudgetsSince(Context context, User user, long timestamp) throws SQLException;

    /**
     * Reads the incoming budgets from a single-pass Iterator between two version bounds and
     * reports the result as a boolean.
     */
    boolean saveBudgetsInRange(Context context, Iterator<Budget> budgets, long versionLow, long versionHigh);

    int deleteForUser(Context context, User user) throws SQLException;

    Single<List<Budget>> queryBudgetsByBooksType(Context context, @NonNull User user, BooksType booksType);

    Single<List<Budget>> queryBudgetsByDateAndType(Context context, User user, Date date, int type);

    Single<List<Budget>> queryBudgetsByBooksTypeAndDate(Context context, User user, BooksType booksType, Date date);

    Single<Integer> updateBudget(Context context, Budget budget);

    Single<List<Budget>> queryHistoryTotalBudgets(Context context, User user, Date date, int type);

    Single<List<Budget>> queryHistoryPartBudgets(Context context, User user, int type, Date date,String billType);

    Single<List<Budget>> queryBudgetsByDate(Context context, User user, Date refDate);

    List<Budget> queryForSync(Context context, User user, long timestamp) throws SQLException;

    boolean mergeForSync(Context context, Iterator<Budget> budgets, long versionLow, long versionHigh);

    Single<Integer> addBudget(Context context, Budget budget, Date date, boolean unique);

    Single<List<Budget>> getBudgets(Context context, User user, BooksType booksType, Date date);

    Single<List<Budget>> loadBudgetsAt(Context context, User user, BooksType booksType, Date date);

    Single<List<Budget>> loadBudgets(Context context, User user, BooksType booksType);
}
