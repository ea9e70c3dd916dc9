/*
 * Groups a UserCharge, a CreditRepayment and a note string in public, reassignable fields. The
 * constructor stores all three without checking them.
 */
package com.lormevio.accounting.data;

import com.lormevio.accounting.db.CreditRepayment;
import com.lormevio.accounting.db.UserCharge;

public class ChargeRepayment {
    public UserCharge charge;
    public CreditRepayment repayment;
    public String note;

    public ChargeRepayment(UserCharge charge, CreditRepayment repayment, String note) {
        this.charge = charge;
        this.repayment = repayment;
        this.note = note;
    }
}
