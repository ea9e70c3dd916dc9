/*
 * Backfills date fields on bk_user_charge rows that lack them: clientadddate is copied from
 * cwritedate, and cdetaildate becomes five characters of clientadddate starting at position 12.
 * The two DBHelper-based methods only fill the gaps. updateUserChargeDateTimeFields also stamps
 * each changed row with the current write time, a given version and operatortype 1, skipping rows
 * whose operatortype is 2. Every method logs failures instead of throwing.
 */
package com.lormevio.accounting.db.dbDataCompat;

import android.content.Context;

import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.utils.DateUtils;
import com.lormevio.accounting.util.Logger;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.Date;

public class UserChargeUpgrade {

    /**
     * Returns the number of rows filled, but also 0 when the update fails, so the two cases look
     * alike to callers.
     */
    public static int setupUserChargeClientDate(DBHelper dbHelper) {
        try {
            //补全userCharge中的日期字段
            String sql = "update bk_user_charge set clientadddate = cwritedate where clientadddate is null";
            Dao<UserCharge, String> dao = dbHelper.getUserChargeDao();
            return dao.updateRaw(sql);
        } catch (Exception e) {
            new Logger().d("setupUserChargeClientDate failed!", e);
            return 0;
        }
    }

    public static void setupUserChargeDetailTime(DBHelper dbHelper) {
        try {
            //填充detailTime字段
            String sql = "update bk_user_charge set cdetaildate = substr(clientadddate, 12, 5) where cdetaildate is null ";
            Dao<UserCharge, String> dao = dbHelper.getUserChargeDao();
            dao.updateRaw(sql);
        } catch (SQLException e) {
            new Logger().d("setupUserChargeDetailTime failed!", e);
        }
    }

    /**
     * Order matters. SQLite evaluates an UPDATE's right-hand sides against the old row, so
     * clientadddate receives the old cwritedate before cwritedate is overwritten. The second
     * statement then reads the clientadddate just set. A row changed by both statements is counted
     * twice in the returned total.
     */
    public static int updateUserChargeDateTimeFields(Context context, long maxVersion){
        try {
            Dao<UserCharge, String> userChargeDao = DBHelper.getInstance(context).getUserChargeDao();
            String curDate = DateUtils.getDateTimeFormat().format(new Date());
            String sql = "update bk_user_charge set clientadddate = cwritedate, cwritedate = ?, iversion = ?, operatortype = 1 where clientadddate is null and operatortype != 2";
            int count = userChargeDao.updateRaw(sql, curDate, String.valueOf(maxVersion));
            sql = "update bk_user_charge set cdetaildate = substr(clientadddate, 12, 5), cwritedate = ?, iversion = ?, operatortype = 1 where cdetaildate is null and operatortype != 2";
            count += userChargeDao.updateRaw(sql, curDate, String.valueOf(maxVersion));
            return count;
        } catch (Exception e) {
            new Logger().d("updateUserChargeDateTimeFields failed!", e);
            return 0;
        }
    }
}
