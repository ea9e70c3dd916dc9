/*
 * Declares the sync contract for member charge records. It has two synchronous queries and a
 * per-user delete, all of which throw SQLException, and two Iterator-based writers
 * (importMemberCharges, mergeForSync) that return a boolean. Nothing here returns a Single.
 */
package com.lormevio.accounting.service;

import android.content.Context;

import com.lormevio.accounting.db.MemberCharge;
import com.lormevio.accounting.db.User;

import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

public interface MemberChargeDao {

    int deleteForUser(Context context, User user) throws SQLException;

    List<MemberCharge> queryMemberChargesSince(Context context, User user, long timestamp) throws SQLException;

    boolean importMemberCharges(Context context, Iterator<MemberCharge> charges, long timestamp, long versionTime);

    List<MemberCharge> queryForSync(Context context, User user, long timestamp) throws SQLException;

    boolean mergeForSync(Context context, Iterator<MemberCharge> charges, long timestamp, long versionTime);
}
