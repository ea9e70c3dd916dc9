/*
 * Repairs transfer charges (bill ids 3 and 4) for one user. fixTransferCharge runs
 * fixErrTransferCharges pass after pass until one changes nothing, at most six passes, then calls
 * updateTransferChargeType. Each pass takes the charges listed by a resource SQL query and looks
 * for the opposite side of each transfer. If none is found, the charge gets operation type 2. If
 * the two sides have different type ids, both are linked with a new shared type id and charge type
 * 5. Each pass holds the DBHelper write lock; updateTransferChargeType does not take it.
 */
package com.lormevio.accounting.db.dbDataCompat;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.lormevio.accounting.util.AppConfig;
import com.lormevio.accounting.R;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.jz.JZApp;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class TransferChargeFixer {
    /**
     * Half-width of the window for matching add times: t - 500 ms to t + 500 ms.
     */
    private static final int ALLOW_UPDATE_TIME_ERROR = 500;

    public static int fixTransferCharge(Context context, String userId, long version) {
        int count = 0;
        DBHelper dbHelper = DBHelper.getInstance(context);
        int fix = 0;
        {
            do {
                int fixed = fixErrTransferCharges(dbHelper, userId, version);
                // Stops once a pass changes nothing; a failed pass also returns 0 and stops the
                // loop.
                if (fixed <= 0) {
                    break;
                }
                // fix goes from 1 to 6 after the passes, so there are at most one first pass plus
                // five repeats.
                count += fixed;
            } while (++fix <= 5);
        }
        count += updateTransferChargeType(dbHelper, userId, version);
        if (count > 0 && AppConfig.isDebug) {
            Log.e("---", "fixTransferCharge count->" + count);
        }
        return count;
    }

    private static int fixErrTransferCharges(DBHelper dbHelper, String userId, long version) {
        int count = 0;
        dbHelper.getWriteLock().lock();
        try {
            Dao<UserCharge, String> userChargeDao = dbHelper.getUserChargeDao();
            String sql = JZApp.getAppContext().getString(R.string.queryErrTransferCharges);
            // The user id fills three placeholders of the resource SQL.
            GenericRawResults<String[]> results = userChargeDao.queryRaw(sql, userId, userId, userId);
            List<String[]> resultList = results.getResults();
            if (resultList.size() == 0) {
                return count;
            }
            Date now = new Date();
            Calendar instance = Calendar.getInstance();
            for (String[] rowVal : resultList) {
                String chargeId = rowVal[0];
                UserCharge origin = userChargeDao.queryForId(chargeId);
                long version1 = origin.getVersion();
                // A charge is skipped only when its version is already at least the target version
                // and its bill date is not before now.
                if (version1 >= version && origin.getDate().getTime() >= now.getTime()) {
                    continue;
                }
                // The client add date is used when present, otherwise the write date. timeColumn
                // names the matching column, so both sides are compared on the same field.
                Date cAddDate = origin.getClientAddDate() == null ? origin.getUpdateTime() : origin.getClientAddDate();
                String timeColumn = origin.getClientAddDate() == null ? "cwritedate" : "clientadddate";
                instance.setTime(cAddDate);
                instance.add(Calendar.MILLISECOND, -ALLOW_UPDATE_TIME_ERROR);
                Date min = instance.getTime();
                // Adding 1000 after subtracting 500 sets max to t + 500. For t = 12:00:00.800 the
                // window is 12:00:00.300 to 12:00:01.300.
                instance.add(Calendar.MILLISECOND, 1000);
                Date max = instance.getTime();
                // The opposite side has a different id, the same money, user, charge type and bill
                // date, the other transfer bill (4 for 3, otherwise 3) and a different fund
                // account. and(8) joins all eight clauses.
                UserCharge matchCharge = userChargeDao.queryBuilder().where()
                        .ne("ichargeid", origin.getChargeId())
                        .eq("imoney", origin.getMoney())
                        .eq("cuserid", userId)
                        .eq("ichargetype", origin.getType())
                        .eq("cbilldate", origin.getDate())
                        .eq("ibillid", "3".equals(origin.getBillId()) ? "4" : "3")
                        .ne("ifunsid", origin.getFundAccount())
                        .between(timeColumn, min, max)
                        .and(8).queryForFirst();
                // 找到了，且typeId不一样才有可能是被分开的
                instance.setTime(now);
                // Adding the running count gives later updates later times; after two updated rows
                // the next gets now + 2 ms.
                instance.add(Calendar.MILLISECOND, count);
                Date newUpdateTime = instance.getTime();

                // A charge with no opposite side is marked with operation type 2.
                if (matchCharge == null) {
                    origin.setOperationType(2);
                    origin.setVersion(version);
                    origin.setUpdateTime(newUpdateTime);
                    count += userChargeDao.update(origin);
                } else if (!TextUtils.equals(origin.getTypeId(), matchCharge.getTypeId())) {
                    // A fresh random UUID becomes the shared type id that links the two sides.
                    String tid = UUID.randomUUID().toString();
                    origin = updateCharge(origin, version, newUpdateTime, tid);
                    UserCharge another = updateCharge(matchCharge, version, newUpdateTime, tid);
                    count += userChargeDao.update(origin);
                    count += userChargeDao.update(another);
                }
            }
        } catch (Exception ex) {
            Log.e("---", "fixErrTransferCharges failed!", ex);
            count = 0;
        } finally {
            dbHelper.getWriteLock().unlock();
        }
        return count;
    }

    /**
     * Changes the given object in place: operation type 1, the version, the write time, the shared
     * type id and charge type 5. It returns the same object.
     */
    private static UserCharge updateCharge(UserCharge charge, long version, Date newUpdateTime, String tid) {
        charge.setOperationType(1);
        charge.setVersion(version);
        charge.setUpdateTime(newUpdateTime);
        charge.setTypeId(tid);
        charge.setType(5);
        return charge;
    }

    /**
     * A single bulk UPDATE for this user. Every charge with charge type 4 on bill 3 or 4 and an
     * operatortype other than 2 gets charge type 5, the version, the current time and operatortype
     * 1. On failure it logs and returns 0.
     */
    private static int updateTransferChargeType(DBHelper dbHelper, String userId, long version) {
        int count = 0;
        try {
            UpdateBuilder<UserCharge, String> ub = dbHelper.getUserChargeDao().updateBuilder();
            ub.updateColumnValue("ichargetype", 5)
                    .updateColumnValue("iversion", version)
                    .updateColumnValue("cwritedate", new Date())
                    .updateColumnValue("operatortype", 1);
            ub.where().eq("ichargetype", 4).ne("operatortype", 2)
                    .in("ibillid", "3", "4")
                    .eq("cuserid",userId).and(4);
            count = ub.update();
        } catch (Exception ex) {
            Log.e("---", "updateTransferChargeType failed!", ex);
        }
        return count;
    }
}
