package com.lormevio.accounting.service;

import a.a.ag;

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

/**
 * Persistence operations for loans and debts together with their charges and repayments.
 */
public interface LoanOwedDao {

    /**
     * Unlike the counts in most sibling interfaces, this count declares no SQLException.
     */
    int countLoans(Context context, User user);

    ag<Integer> insert(Context context, LoanOwed loanOwed);

    /**
     * The chargeDate, repayAmount, refundInterest and refundReason arguments are taken as given.
     * Their validation belongs to the implementation.
     */
    ag<Integer> insertWithRepayment(Context context, LoanOwed loanOwed, FundAccount account,
            Date chargeDate, double repayAmount, double refundInterest, String refundReason);

    ag<Integer> insertSimpleLoan(Context context, LoanOwed loanOwed, FundAccount account,
            Date chargeDate, double borrowAmount, String refundReason);

    ag<List<LoanOwed>> loadLoansByAccount(Context context, User user, FundAccount account);

    ag<List<UserCharge>> loadLoanCharges(Context context, User user, LoanOwed loanOwed);

    ag<Integer> repay(Context context, User user, LoanOwed loanOwed, double repayAmount);

    /**
     * Same operation as repay, with an extra interest amount passed alongside the principal
     * repayAmount.
     */
    ag<Integer> repayWithInterest(Context context, User user, LoanOwed loanOwed, double repayAmount, double interest);

    ag<OptionalValue<LoanOwed>> loadLoanPage(Context context, User user, String keyword);

    ag<List<LoanOwed>> loadLoansByStatus(Context context, User user, String sortColumn, int status);

    ag<Integer> insertLoanCharge(Context context, UserCharge loanCharge);

    ag<Integer> insertChargeWithAccount(Context context, UserCharge charge, FundAccount account,
            Date chargeDate, double amount, double interestRate, String loanName);

    ag<Integer> linkChargeToLoan(Context context, UserCharge charge, LoanOwed loanOwed);

    ag<OptionalValue<LoanOwed>> loadLoanPageByKey(Context context, String keyword);

    /**
     * Synchronous and throws SQLException.
     */
    List<LoanOwed> queryLoansSince(Context context, User user, long timestamp) throws SQLException;

    /**
     * Consumes the iterator once and returns a success flag.
     */
    boolean importLoans(Context context, Iterator<LoanOwed> loans, long timestamp, long versionTime);

    ag<Integer> deleteLoan(Context context, LoanOwed loanOwed);

    ag<OptionalValue<UserCharge>> loadLoanChargePage(Context context, User user, LoanOwed loanOwed);
}
