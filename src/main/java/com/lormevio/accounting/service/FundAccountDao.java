package com.lormevio.accounting.service;

import io.reactivex.Single;

import android.content.Context;

import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.util.OptionalValue;

import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

/**
 * Persistence operations for fund accounts. Async methods return ag; the count and the since-query
 * run directly and may throw SQLException.
 */
public interface FundAccountDao {

    Single<Integer> deleteFundAccount(Context context, FundAccount account);

    Single<Integer> saveFundAccount(Context context, FundAccount account, boolean isModify);

    Single<List<FundAccount>> loadAccounts(Context context, User user);

    Single<Integer> deleteFundAccount(Context context, User user, FundAccount account);

    /**
     * A merge involves two accounts. The deleteOldAccount flag is forwarded to the implementation
     * unchanged.
     */
    Single<Integer> mergeFundAccount(Context context, User user, FundAccount from, FundAccount to, boolean deleteOldAccount);

    /**
     * Hides a loan account; with hasLoanOwed its loans, their reminders and loan charges are
     * deleted too.
     */
    Single<Integer> deleteFundAccount(Context context, User user, FundAccount account, boolean hasLoanOwed);

    Single<OptionalValue<FundAccount>> getFundAccountById(Context context, User user, String fundId);

    Single<List<FundAccount>> getParentFundAccounts(Context context, String type);

    Single<Integer> saveAccountOrder(Context context, List<FundAccount> accounts);

    /**
     * Synchronous, throws SQLException, and returns only records relative to the given timestamp.
     */
    List<FundAccount> queryAccountsSince(Context context, User user, long timestamp) throws SQLException;

    /**
     * Reads the iterator once. The result reports success as a boolean, so import failures do not
     * propagate as exceptions.
     */
    boolean importAccounts(Context context, Iterator<FundAccount> accounts, long timestamp, long versionTime);

    Single<Boolean> isAccountNameExists(Context context, FundAccount account);

    Single<List<FundAccount>> loadActiveAccounts(Context context, User user);

    Single<OptionalValue<FundAccount>> getFundAccountByParentId(Context context, User user, String parentFundId);

    Single<List<FundAccount>> loadAccountsByParent(Context context, String parentId);

    int deleteForUser(Context context, User user) throws SQLException;

    /**
     * Resolves asynchronously to a Boolean, so callers must subscribe to learn whether the account
     * has data.
     */
    Single<Boolean> checkAccountHasData(Context context, User user, String fundId);

    List<FundAccount> queryForSync(Context context, User user, long timestamp) throws SQLException;

    boolean mergeForSync(Context context, Iterator<FundAccount> accounts, long timestamp, long versionTime);

    Single<List<FundAccount>> getUserFundAccounts(Context context, User user);

    Single<List<FundAccount>> loadFundAccounts(Context context, User user);

    Single<List<FundAccount>> queryUserFundAccounts(Context context, User user);

    Single<OptionalValue<FundAccount>> getFundAccount(Context context, User user, String fundId);

    /** The user's accounts, as loadAccounts (no loan or fixed-product accounts). */
    Single<List<FundAccount>> getFundAccounts(Context context, User user);

    /** Same as getFundAccounts. */
    Single<List<FundAccount>> queryFundAccounts(Context context, User user);
}
