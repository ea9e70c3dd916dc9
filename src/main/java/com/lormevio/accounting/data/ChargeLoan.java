/*
 * Pairs a UserCharge with a LoanOwed in public fields that the constructor sets and any code can
 * later reassign.
 */
package com.lormevio.accounting.data;

import com.lormevio.accounting.db.LoanOwed;
import com.lormevio.accounting.db.UserCharge;

public class ChargeLoan {
    public UserCharge charge;
    public LoanOwed loan;

    public ChargeLoan(UserCharge charge, LoanOwed loan) {
        this.charge = charge;
        this.loan = loan;
    }
}
