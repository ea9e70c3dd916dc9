/*
 * Reads and merges the member-level rows of charges for sync. queryMemberChargesSince picks rows
 * newer than a version by joining them to the user's charges. importMemberCharges holds the
 * helper's write lock and runs one transaction. In it, rows above the old version first move to
 * newVersion + 1, then each charge's local member rows are replaced when the incoming ones are
 * newer. The two sync methods only forward to these.
 */
package com.lormevio.accounting.service.impl;

import android.content.Context;

import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.MemberCharge;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.service.MemberChargeDao;
import com.lormevio.accounting.service.UserDataDao;
import com.lormevio.accounting.util.Logger;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;

public class DbMemberChargeStore implements MemberChargeDao{
    Logger logger=new Logger();
    UserDataDao versionSource;
    public DbMemberChargeStore(UserDataDao versionSource) {
        this.versionSource=versionSource;
    }

    @Override
    public List<MemberCharge> queryMemberChargesSince(Context context, User user, long version) throws SQLException {

        DBHelper helper=DBHelper.getInstance(context);

        // The charge builder only filters the join: member charges are kept only when their charge
        // row has cuserid equal to the user's id, so rows tied to other users' charges are left
        // out.
        QueryBuilder<UserCharge,String> chargeQb=helper.getUserChargeDao().queryBuilder();
        QueryBuilder<MemberCharge, String> memChargeQb = helper.getMemberChargeDao().queryBuilder();
        //选中本人所有的流水id
        chargeQb.where().eq("cuserid",user.getUserId());
        //找到所有的成员流水
        memChargeQb.join(chargeQb);
        //当前成员的流水必须有ichargeid不为空
        memChargeQb.where().gt("iversion", version).isNotNull("ichargeid").and(2);


        // forceIgnoreForeignAutoRefresh stops ORMLite from loading the linked charge for each row,
        // so only the foreign ids are filled in.
        return memChargeQb.forceIgnoreForeignAutoRefresh().query();
    }

    /**
     * 成员流水匹配规则:
     * 每次匹配都只以chargeId为基准，因此不需要判断memberChargeId
     */
    @Override
    public boolean importMemberCharges(final Context context, final Iterator<MemberCharge> data, final long version, final long newVersion) {
        final DBHelper helper = DBHelper.getInstance(context.getApplicationContext());
        // The lock wraps the whole transaction and is released in finally, so it is freed whether
        // the import commits, rolls back or throws.
        helper.getWriteLock().lock();
        try {
            // ORMLite rolls the transaction back when the callable throws, so a failure leaves
            // neither the version bump nor a partial import behind; the SQLException is logged and
            // reported as false.
            return TransactionManager.callInTransaction(helper.getConnectionSource(), new Callable<Boolean>() {
                @Override
                public Boolean call() throws Exception {
                    final Dao<MemberCharge, String> memberChargeDao = helper.getMemberChargeDao();
                    UpdateBuilder<MemberCharge,String> updateBuilder=memberChargeDao.updateBuilder();
                    // Every row above the old version, for any user, moves to newVersion + 1 so
                    // local changes made since the last sync still rank above the new version;
                    // e.g. version 10 and newVersion 20 turn rows at 11 and 15 into 21.
                    updateBuilder.updateColumnValue("iversion",newVersion+1);
                    updateBuilder.where().gt("iversion",version);
                    updateBuilder.update();
                    MemberCharge onlineRec;
                    QueryBuilder<MemberCharge, String> selectBuilder = memberChargeDao.queryBuilder();
                    DeleteBuilder<MemberCharge, String> deleteBuilder = memberChargeDao.deleteBuilder();
                    // These locals cache the lookup for the last charge id seen, so a run of
                    // incoming rows for the same charge triggers one query and at most one delete.
                    String localChargeId = null;
                    long localRecUpdateDate = -1;
                    MemberCharge latestRec;
                    boolean isLocalPresent = false;
                    while (data.hasNext()) {
                        onlineRec = data.next();
                        onlineRec.restoreForeignId();
                        String onlineChargeId = onlineRec.getUserCharge().getChargeId();
                        //提前拿到第一条比对的本地记录
                        if (!onlineChargeId.equals(localChargeId)) {
                            //只有记录不相等时,才需要重新查询.
                            selectBuilder.where().eq("ichargeid", onlineChargeId);

                            // Any one local member row of the charge stands for all of them; its
                            // update time is what every incoming row of that charge is compared
                            // against.
                            latestRec = selectBuilder.queryForFirst();
                            isLocalPresent = latestRec != null;
                            if (isLocalPresent) {

                                localChargeId = latestRec.getUserCharge().getChargeId();
                                localRecUpdateDate = latestRec.getUpdateTime().getTime();

                                //线上记录更新,先删除本地该流水的成员记录
                                if (onlineRec.getUpdateTime().getTime() > localRecUpdateDate) {
                                    deleteBuilder.where().eq("ichargeid", onlineChargeId);
                                    deleteBuilder.delete();
                                }
                            }else{
                                // With no local rows the id is still cached, so later incoming
                                // rows for the same charge skip the query and are inserted too.
                                localChargeId =onlineChargeId;
                            }
                        }

                        //本地没有该流水,或线上记录更新时才写入
                        if (!isLocalPresent||onlineChargeId.equals(localChargeId)&&onlineRec.getUpdateTime().getTime() > localRecUpdateDate) {
                            memberChargeDao.create(onlineRec);
                        }
                    }
                    return true;
                }
            });
        } catch (SQLException e) {
            logger.d("mergeMemberCharge failed", e);
            return false;
        } finally {
            helper.getWriteLock().unlock();
        }
    }

    @Override
    public int deleteForUser(Context context, User user) throws SQLException {
        // This method runs a delete on every member charge belonging to the user's members and
        // returns the number of rows removed.
        return DBHelper.getInstance(context).getMemberChargeDao().executeRaw("delete from bk_member_charge where "+
                "cmemberid in (select cmemberid from bk_member where cuserid = ?);",user.getUserId());
    }

    @Override
    public List<MemberCharge> queryForSync(Context context, User user, long timestamp) throws SQLException {
        // The timestamp is used as the version bound.
        return queryMemberChargesSince(context, user, timestamp);
    }

    @Override
    public boolean mergeForSync(Context context, Iterator<MemberCharge> charges, long timestamp, long versionTime) {
        // timestamp becomes the old version and versionTime the new one.
        return importMemberCharges(context, charges, timestamp, versionTime);
    }
}
