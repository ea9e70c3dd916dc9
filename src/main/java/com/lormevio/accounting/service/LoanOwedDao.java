/*
 * Declares the persistence contract for loan records (LoanOwed) and their UserCharge entries.
 * Writes and lookups return RxJava Singles, and the sync queries are synchronous and throw
 * SQLException. deleteForUser is also synchronous but declares no checked exception, so a database
 * failure can reach its caller only unchecked. Single lookups wrap the loan or charge in
 * OptionalValue, because an RxJava 2 Single cannot carry null.
 */
package com.lormevio.accounting.service;

import io.reactivex.Single;

import android.content.Context;

import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.LoanOwed;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.util.OptionalValue;

import java.sql.SQLException;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public interface LoanOwedDao {

    /**
     * Unlike the deletes in most sibling interfaces, this delete declares no SQLException.
     */
    int deleteForUser(Context context, User user);

    Single<Integer> insert(Context context, LoanOwed loanOwed);

    /**
     * Along with the loan it takes the fund account, a charge date, two primitive amounts and a
     * reason string. The amounts cannot be null, so every call must give a value for each.
     */
    Single<Integer> insertWithRepayment(Context context, LoanOwed loanOwed, FundAccount account,
            Date chargeDate, double repayAmount, double refundInterest, String refundReason);

    Single<List<LoanOwed>> loadLoansByAccount(Context context, User user, FundAccount account);

    Single<List<UserCharge>> loadLoanCharges(Context context, User user, LoanOwed loanOwed);

    /**
     * Ends the loan: writes the closing entries for the principal repayAmount, with an extra
     * interest entry when interest is not zero.
     */
    Single<Integer> repayWithInterest(Context context, User user, LoanOwed loanOwed, double repayAmount, double interest);

    /**
     * sortColumn is a plain String passed through unchecked, so its value must match a column the
     * implementation can sort by.
     */
    Single<List<LoanOwed>> loadLoansByStatus(Context context, User user, String sortColumn, int status);

    List<LoanOwed> queryLoansSince(Context context, User user, long timestamp) throws SQLException;

    boolean importLoans(Context context, Iterator<LoanOwed> loans, long timestamp, long versionTime);

    Single<Integer> deleteLoan(Context context, LoanOwed loanOwed);

    List<LoanOwed> queryForSync(Context context, User user, long timestamp) throws SQLException;

    boolean mergeForSync(Context context, Iterator<LoanOwed> loans, long timestamp, long versionTime);

    Single<Integer> addLoanOwed(Context context, LoanOwed loanOwed);

    Single<Integer> deleteChangeCharge(Context context, UserCharge charge, LoanOwed loanOwed);

    Single<Integer> deleteChangeLoanOwed(Context context, UserCharge charge);

    Single<Integer> deleteLoanOwed(Context context, LoanOwed loanOwed);

    /**
     * interest is a boxed Double here, so a caller may pass null, unlike the primitive interest of
     * repayWithInterest. What null means is left to the implementation.
     */
    Single<Integer> endLoanOwed(Context context, User user, LoanOwed loanOwed, double endAmount, Double interest);

    Single<Integer> generateAdditionalLoanOwed(Context context, LoanOwed loanOwed, FundAccount account, Date chargeDate, double money, String memo);

    /**
     * Both money and interest are primitive doubles here, while endLoanOwed takes a boxed
     * interest.
     */
    Single<Integer> updateChangeLoanOwed(Context context, UserCharge charge, FundAccount account, Date chargeDate, double money, double interest, String memo);

    Single<List<UserCharge>> getChangeUcList(Context context, User user, LoanOwed loanOwed);

    Single<List<UserCharge>> getLoanOwedCharges(Context context, User user, LoanOwed loanOwed);

    Single<List<UserCharge>> queryUserCharges(Context context, User user, LoanOwed loanOwed);

    Single<OptionalValue<UserCharge>> getLatestLoanOwedCharge(Context context, User user, LoanOwed loanOwed);

    /**
     * getLoanOwedById and queryLoanOwed have identical parameters and return types.
     */
    Single<OptionalValue<LoanOwed>> getLoanOwedById(Context context, String loanId);

    Single<OptionalValue<LoanOwed>> queryLoanOwed(Context context, String loanId);

    /**
     * The account is given as a String id here, whereas loadLoansByAccount takes the FundAccount
     * object.
     */
    Single<List<LoanOwed>> getLoanOwedList(Context context, User user, String accountId, int status);

    Single<Integer> modifyLoanOwed(Context context, User user, LoanOwed loanOwed, double money);

    Single<OptionalValue<LoanOwed>> getLoanOwed(Context context, User user, String remindId);
}
