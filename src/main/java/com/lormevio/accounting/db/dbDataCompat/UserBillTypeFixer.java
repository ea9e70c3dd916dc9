/*
 * Cleans up the user bill type table. duplicateChargeFix removes duplicate rows and short bill ids
 * that are bound to a user or a book. losingUserBillTypeFix recreates missing user bill types for
 * (bill id, book id) pairs returned by a resource SQL query. It builds each one from the BillType
 * table if the id exists there, else from the default tree for 4-character ids, else as a generic
 * placeholder. Both methods log and swallow errors, and neither takes the write lock.
 */
package com.lormevio.accounting.db.dbDataCompat;

import android.content.Context;
import android.util.Log;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.BillType;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserBill;
import com.lormevio.accounting.db.UserBillType;
import com.lormevio.accounting.service.DaoManager2;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UserBillTypeFixer {
    /**
     * 去除重复的billtype
     */
    public static void duplicateChargeFix(Context context) {
        try {
            Dao<UserBillType, Long> userBillTypeDao = DBHelper.getInstance(context).getUserBillTypeDao();
            int count = 0;
            // Keeps the highest rowid of each (cuserid, cbooksid, cbillid) group. With rowids 5, 8
            // and 9 in one group, 5 and 8 are deleted.
            long tmp = userBillTypeDao.executeRaw("delete from bk_user_bill_type where rowid not in (select max(rowid) from bk_user_bill_type group by cuserid, cbooksid, cbillid)");
            count += tmp;
            // Deletes rows whose cbillid is shorter than 4 characters unless both cuserid and
            // cbooksid are null. A row with cbillid "12" and a user set is deleted.
            tmp = userBillTypeDao.executeRaw("delete from bk_user_bill_type where length(cbillid) < 4 and  (cuserid is not null or cbooksid is not null)");
            count += tmp;
            if (count > 0) {
                Log.e("---", "delete duplicate UserBillType count " + count);
            }
        } catch (Exception ex) {
            Log.e("---", "do duplicateChargeFix failed!", ex);
        }
    }

    /**
     * 修复billType数据，取出有使用的usercharge及booksType。
     * 对于丢失的billId, 如果数据库里存在，则添加
     * 如果数据库不存在，采取保守判断。
     */
    public static void losingUserBillTypeFix(Context context, String userId, long version) {
        String sql = context.getString(R.string.losingUserBillTypeFix);
        DBHelper dbHelper = DBHelper.getInstance(context);
        try {
            // userId fills the two placeholders. Column 0 of each row is the bill id and column 1
            // the book id.
            GenericRawResults<String[]> results = dbHelper.getUserChargeDao().queryRaw(sql, userId, userId);
            List<String[]> resultList = results.getResults();
            if (resultList.size() == 0) {
                return;
            }
            Date now = new Date();
            // Loaded lazily, at most once per call, and only if a 4-character id is missing from
            // BillType.
            Map<String, UserBillType> defaultBillTypes = null;
            User user = new User(userId);
            for (String[] rowVal : resultList) {
                String billId = rowVal[0];
                String booksId = rowVal[1];
                if (billId == null) {
                    continue;
                }
                UserBillType userBillType;
                BillType billType = dbHelper.getBillTypeDao().queryForId(billId);
                if (billType != null) {
                    // 存在，使用老的转换
                    userBillType = UserBillType.fromOldUserBill(new UserBill(billType, user, booksId, 1, now, version, 1));
                } else {
                    // 不存在
                    userBillType = new UserBillType();
                    // An unknown id of exactly 4 characters is looked up in the defaults and
                    // skipped if not found there. Other lengths get the placeholder.
                    if (billId.length() == 4) {
                        // 在default billType列表里，则添加进去。
                        if (defaultBillTypes == null) {
                            defaultBillTypes = getDefBillTypes(context);
                        }
                        userBillType = defaultBillTypes.get(billId);
                        if (userBillType == null) {
                            continue;
                        }
                    } else {
                        // 使用保守办法
                        userBillType.setType(1);
                        userBillType.setName("未知");
                        userBillType.setColor("#626262");
                        userBillType.setIcon("bt_others");
                    }
                    userBillType.setUser(user);
                    userBillType.setUpdateTime(now);
                    userBillType.setVersion(version);
                    userBillType.setBooksId(booksId);
                    userBillType.setBillId(billId);
                }
                dbHelper.getUserBillTypeDao().create(userBillType);
            }
        } catch (Exception ex) {
            // An exception ends the loop; rows already created stay in the table.
            Log.e("---", "losingUserBillTypeFix field!", ex);
        }
    }

    /**
     * Merges the bill type trees loaded with flag 1 and then flag 0, keyed by bill id. Both loads
     * block until done. For the same bill id, the flag 0 entry replaces the flag 1 entry because
     * it is put later.
     */
    private static Map<String, UserBillType> getDefBillTypes(Context context) {
        Map<Integer, Map<String, List<UserBillType>>> userBillTypeConfigs =
                DaoManager2.getInstance().getUserBillTypeService().loadBillTypeTree(context, 1).blockingGet();
        Map<String, UserBillType> defaultBillTypes = new HashMap<>();
        for (Map<String, List<UserBillType>> configItem : userBillTypeConfigs.values()) {
            for (List<UserBillType> billTypes : configItem.values()) {
                for (UserBillType billType : billTypes) {
                    defaultBillTypes.put(billType.getBillId(), billType);
                }
            }
        }

        Map<Integer, Map<String, List<UserBillType>>> billTypeConfigs =
                DaoManager2.getInstance().getUserBillTypeService().loadBillTypeTree(context, 0).blockingGet();
        for (Map<String, List<UserBillType>> configItem : billTypeConfigs.values()) {
            for (List<UserBillType> billTypes : configItem.values()) {
                for (UserBillType billType : billTypes) {
                    defaultBillTypes.put(billType.getBillId(), billType);
                }
            }
        }
        return defaultBillTypes;
    }
}
