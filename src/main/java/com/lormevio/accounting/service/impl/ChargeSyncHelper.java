/*
 * Runs one raw SQL update on bk_member_charge that picks the member rows through a subquery over
 * the account's charges in bk_user_charge, so the whole set changes without loading any rows.
 */
package com.lormevio.accounting.service.impl;

import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.MemberCharge;
import com.lormevio.accounting.db.UserCharge;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Keeps the member split rows in line when charges are removed in bulk.
 */
public class ChargeSyncHelper {

    private ChargeSyncHelper() {
    }

    /**
     * Marks removed, with the given version, the member rows of every live charge of the fund
     * account. Call it before the charges themselves are marked removed.
     */
    public static int deleteFundCharges(DBHelper dbHelper, long version, FundAccount fundAccount) throws SQLException {
        // The update time is written as local-time text to the millisecond.
        String writeDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault()).format(new Date());
        // The subquery skips charges already of operator type 2, so once the charges are marked
        // this update matches nothing, which is why it must run first. Member rows already of type
        // 2 keep their old version.
        String sql = "update " + "bk_member_charge" + " set " + MemberCharge.C_OPERATOR_TYPE + " = 2, "
                + MemberCharge.C_VERSION + " = ?, " + MemberCharge.C_UPDATE_TIME + " = ? where "
                + MemberCharge.C_OPERATOR_TYPE + " <> 2 and " + MemberCharge.C_CHARGE_ID + " in (select "
                + UserCharge.C_CHARGE_ID + " from bk_user_charge where " + UserCharge.C_FID + " = ? and "
                + UserCharge.C_USER_ID + " = ? and " + UserCharge.C_OPERATOR_TYPE + " <> 2)";
        // The arguments follow the placeholders in order: version, time, fund id, user id. The
        // count of updated rows is returned.
        return dbHelper.getMemberChargeDao().updateRaw(sql, String.valueOf(version), writeDate,
                fundAccount.getFundId(), fundAccount.getUser().getUserId());
    }
}
