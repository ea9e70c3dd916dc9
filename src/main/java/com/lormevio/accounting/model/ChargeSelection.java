/*
 * Carries an immutable pair of a charge, which may be null, and an integer position, both fixed
 * when the object is built.
 */
package com.lormevio.accounting.model;

import com.lormevio.accounting.db.UserCharge;

public class ChargeSelection {

    @android.support.annotation.Nullable
    public final UserCharge charge;
    public final int position;

    public ChargeSelection(@android.support.annotation.Nullable UserCharge charge, int position) {
        this.charge = charge;
        this.position = position;
    }
}
