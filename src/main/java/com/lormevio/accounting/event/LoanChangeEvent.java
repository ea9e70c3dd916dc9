/*
 * Immutable event carrying the LoanOwed record that the change concerns.
 */
package com.lormevio.accounting.event;

import com.lormevio.accounting.db.LoanOwed;

/**
 * 借贷变更
 */
public class LoanChangeEvent {

    public final LoanOwed loanOwed;

    public LoanChangeEvent(LoanOwed loanOwed) {
        this.loanOwed = loanOwed;
    }
}
