/*
 * Repairs loan and debt records in the local database. loanJMoneyReCalculate reads amounts from a
 * raw SQL query stored in a string resource and writes them into LoanOwed rows whose stored amount
 * differs. upgradeLoanOwed works on one user or on every user. For each user it finds charges on
 * fund accounts whose parent is 10 or 11, pairs each with its mirror charge through billIdMapper,
 * and replaces both, plus an optional bill 5 or 6 charge, with copies that share one id. The
 * methods that write rows hold the DBHelper write lock for their whole pass and release it in
 * finally; upgradeUserLoanOwed takes it once per user.
 */
package com.lormevio.accounting.db.dbDataCompat;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.Log;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.LoanOwed;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.service.DaoManager2;
import com.lormevio.accounting.util.Logger;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LoanOwedDataUpgrade {

    /**
     * 重新计算借入借出余额
     */
    public static int loanJMoneyReCalculate(Context context, String userid, long version) {
        int count = 0;

        String sql = context.getString(R.string.loanowed_jmoney_recalculate);

        DBHelper dbHelper = DBHelper.getInstance(context);
        dbHelper.getWriteLock().lock();

        try {
            // The two userid arguments fill the two placeholders of the resource SQL, in order.
            GenericRawResults<String[]> results = dbHelper.getUserChargeDao().queryRaw(sql, userid, userid);
            List<String[]> resultList = results.getResults();
            // An empty result writes nothing and reports 0; the lock is still released by finally.
            if (resultList.size() == 0) {
                return count;
            }
            Dao<LoanOwed, String> LoanOwedDao = dbHelper.getLoanOwedDao();
            Date now = new Date();
            for (String[] rowVal : resultList) {
                // Column 0 is the amount, stored as its absolute value, so a row reading -250.5
                // sets 250.5. Column 2 is the LoanOwed id; column 1 is not read.
                double loanJMoney = Math.abs(Double.valueOf(rowVal[0]));
                String loId = rowVal[2];
                LoanOwed loanOwed = LoanOwedDao.queryForId(loId);
                // Exact double comparison, so only rows whose amount actually changed are
                // rewritten and counted.
                if (loanOwed.getLoanOwedMoney() != loanJMoney) {
                    loanOwed.setLoanOwedMoney(loanJMoney);
                    loanOwed.setVersion(version);
                    loanOwed.setWriteDate(now);
                    // Operation type 2 is kept as it is; any other value becomes 1.
                    loanOwed.setOperationType(loanOwed.getOperationType() == 2 ? 2 : 1);
                    count += LoanOwedDao.update(loanOwed);
                }
            }
        } catch (Exception ex) {
            Log.e("---", "loanJMoneyReCalculate failed!", ex);
            // Any exception makes the method report 0.
            count = 0;
        } finally {
            dbHelper.getWriteLock().unlock();
        }
        return count;
    }

    /**
     * 升级借入借出表，user 为 null 时升级所有用户
     */
    public static int upgradeLoanOwed(Context context, @Nullable User user) {
        int count = 0;

        // A null user means every row of the user table is processed, each in its own locked pass.
        if (user == null) {
            List<User> users;
            try {
                Dao<User, String> userDao = DBHelper.getInstance(context).getUserDao();
                users = userDao.queryForAll();
            } catch (SQLException e) {
                Log.e("---", "query user failed!", e);
                return count;
            }
            for (User aUser : users) {
                count += upgradeUserLoanOwed(context, aUser);
            }
        } else {
            count = upgradeUserLoanOwed(context, user);
        }
        return count;
    }

    private static int upgradeUserLoanOwed(Context context, User user) {
        Logger logger = new Logger("upgradeUserLoanOwed");
        int count = 0;
        DBHelper dbHelper = DBHelper.getInstance(context);
        dbHelper.getWriteLock().lock();

        try {
            Dao<UserCharge, String> userChargeDao = dbHelper.getUserChargeDao();
            QueryBuilder<FundAccount, String> loanFundQb = dbHelper.getFundAccountDao().queryBuilder();
            Where<FundAccount, String> loanFundWhere = loanFundQb.where();
            // and(2) joins the last two clauses, giving cparent in (11, 10) AND cuserid = user.
            loanFundWhere.in("cparent", 11, 10)
                    .eq("cuserid", user.getUserId())
                    .and(2);

            QueryBuilder<UserCharge, String> userChargeQb = userChargeDao.queryBuilder();
            Where<UserCharge, String> where = userChargeQb.where();
            where.eq("cuserid", user.getUserId()).raw("length(ichargeid) = 36")
                    .ne("operatortype", 2).and(3);
            // The join limits the charges to those whose fund account matches loanFundQb.
            userChargeQb.join(loanFundQb);

            List<UserCharge> charges = userChargeQb.query();
            int size = charges.size();
            if (size == 0) {
                return count;
            }

            Date now = new Date();
            int diff = 0;

            // The version is read once per user, and every rewritten row gets version + 1.
            long version = DaoManager2.getInstance().getUserDataDao().getUserVersion(context, user.getUserId());
            Map<String, String> mapIds = billIdMapper();

            // This builder is reused for every lookup. Each where() call starts a fresh clause, so
            // the conditions of earlier queries do not build up.
            QueryBuilder<UserCharge, String> pairCharBuilder = userChargeDao.queryBuilder();

            for (UserCharge loanedCharge : charges) {
                // The mirror has the mapped bill id (for example 9 gives 10, 3 gives 4) and equal
                // money, user, bill date, type id, charge type and write date. and(7) joins all
                // seven clauses.
                UserCharge pairCharge = pairCharBuilder.where()
                        .eq("ibillid", mapIds.get(loanedCharge.getBillId()))
                        .eq("imoney", loanedCharge.getMoney())
                        .eq("cuserid", loanedCharge.getUser().getUserId())
                        .eq("cbilldate", loanedCharge.getDate())
                        .eq("cid", loanedCharge.getTypeId())
                        .eq("ichargetype", loanedCharge.getType()) // 收入支出额外判断
                        .eq("cwritedate", loanedCharge.getUpdateTime())
                        .and(7)
                        .queryForFirst();

                if (pairCharge == null) {
                    logger.debug("can't find pair charge->" + loanedCharge);
                } else {
                    //尝试查找计入收支线图的一方
                    UserCharge intoBill = pairCharBuilder.where()
                            .in("ibillid", "5", "6")
                            .eq("ifunsid", pairCharge.getFundAccount().getFundId())
                            .eq("cuserid", loanedCharge.getUser().getUserId())
                            .eq("cbilldate", loanedCharge.getDate())
                            .eq("cid", loanedCharge.getTypeId())
                            .eq("ichargetype", loanedCharge.getType()) // 收入支出额外判断
                            .eq("cwritedate", loanedCharge.getUpdateTime())
                            .and(7)
                            .queryForFirst();


                    String newChargeId = findNewUUIDFromPairCharge(loanedCharge, pairCharge);
                    // Pre-increment gives each pair its own write time: the first pair gets now +
                    // 1 ms, the second now + 2 ms.
                    Date newDate = new Date(now.getTime() + ++diff);
                    // Each call adds 2, so a pair counts 4, or 6 when intoBill exists.
                    count += changeLoChargeId(userChargeDao, loanedCharge, newChargeId, version, newDate);
                    count += changeLoChargeId(userChargeDao, pairCharge, newChargeId, version, newDate);
                    if (intoBill != null) {
                        count += changeLoChargeId(userChargeDao, intoBill, newChargeId, version, newDate);
                    }
                }
            }
        } catch (SQLException ex) {
            logger.debug("upgradeUserLoanOwed failed!", ex);
            count = 0;
        } finally {
            dbHelper.getWriteLock().unlock();
        }
        return count;
    }

    /**
     * Chooses which side's existing charge id becomes the shared id. Bill 9 wins when present on
     * either side, because a bill 10 charge takes its mirror's id, and that mirror has bill 9.
     * Otherwise the smaller bill id wins, compared as strings: for "3" against "4", the loaned
     * charge's id is used. Handling 9 and 10 first avoids the string order "10" < "9".
     */
    private static String findNewUUIDFromPairCharge(UserCharge loanedCharge, UserCharge pairCharge) {
        String charId;
        if ("9".equals(loanedCharge.getBillId())) {
            charId = loanedCharge.getChargeId();
        } else if ("10".equals(loanedCharge.getBillId())) {
            charId = pairCharge.getChargeId();
        } else {
            //筛选一下billId小的那一方
            if (loanedCharge.getBillId().compareTo(pairCharge.getBillId()) < 0) {
                charId = loanedCharge.getChargeId();
            } else {
                charId = pairCharge.getChargeId();
            }
        }
        return charId;
    }

    /**
     * The clone is taken before the old row is changed. The old row is then marked with operation
     * type 2, version + 1 and the new write time. The copy is inserted under newId + "_" + the
     * bill id, so the rows that share newId still get different ids, for example X_9 and X_10. The
     * method returns 2 whatever the DAO reports.
     */
    private static int changeLoChargeId(Dao<UserCharge, String> userChargeDao, UserCharge oldCharge, String newId, long version, Date date) throws SQLException {
        UserCharge newLoanCharge = oldCharge.clone();
        oldCharge.setOperationType(2);
        oldCharge.setVersion(version + 1);
        oldCharge.setUpdateTime(date);
        userChargeDao.update(oldCharge);


        newLoanCharge.setChargeId(newId + "_" + oldCharge.getBillId());
        newLoanCharge.setVersion(version + 1);
        userChargeDao.create(newLoanCharge);
        return 2;
    }

    /**
     * A symmetric map of each bill id to its mirror: 3↔4, 5↔6, 7↔8, 9↔10. Ids outside it map to
     * null.
     */
    private static Map<String, String> billIdMapper() {
        Map<String, String> mapper = new HashMap<>();
        mapper.put("3", "4");
        mapper.put("4", "3");
        mapper.put("5", "6");
        mapper.put("6", "5");
        mapper.put("7", "8");
        mapper.put("8", "7");
        mapper.put("9", "10");
        mapper.put("10", "9");
        return mapper;
    }
}
