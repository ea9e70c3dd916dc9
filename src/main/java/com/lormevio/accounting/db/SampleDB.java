/*
 * Manages a demo database, sample.db, kept apart from the main one and shipped as a zipped asset.
 * createOrUpgradeSampleDB replaces the on-disk file from the asset when it is missing, older,
 * newer or unreadable. getInstance lazily builds the singleton helper and then rolls the sample
 * charges forward month by month up to the current month, so the demo always shows recent data.
 * Schema upgrades through onUpgrade are refused, since the file is replaced wholesale. close
 * clears the singleton, so the next getInstance builds a new helper and repeats the roll-forward.
 */
package com.lormevio.accounting.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.utils.DateUtils;
import com.lormevio.accounting.util.Logger;
import com.lormevio.accounting.util.ZipUtil;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.support.ConnectionSource;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.DateFormat;
import java.util.Calendar;

public class SampleDB extends DBHelper {
    private static final String ASSETS_DB_FILE = "sample.zip";

    public static final String SAMPLE_DB_USER_ID = "81f31c02-c888-4e70-8c81-62fd0da56859";
    /**
     * Must equal the user_version stored inside the bundled file. If the file's value is lower,
     * createOrUpgradeSampleDB unpacks again on every call; if it is higher, it logs a reminder and
     * also unpacks on every call.
     */
    private static final int SAMPLE_DB_VERSION = 3;
    private static final String SAMPLE_DB_NAME = "sample.db";
    /**
     * volatile so the double-checked locking in getInstance never hands out a partly constructed
     * helper.
     */
    private static volatile SampleDB mHelper;

    private SampleDB(Context context) {
        super(context, SAMPLE_DB_NAME, SAMPLE_DB_VERSION);
    }

    /**
     * Uses the application context so the singleton holds no Activity. When the outer check finds
     * no instance, checkCopyMonthData runs under the lock. Any exception it throws is only logged,
     * and the helper is still returned.
     */
    public static DBHelper getInstance(Context context) {
        if (mHelper == null) {
            synchronized (SampleDB.class) {
                if (mHelper == null) {
                    mHelper = new SampleDB(context.getApplicationContext());
                }

                try {
                    checkCopyMonthData();
                } catch (Exception e) {
                    Log.e("---", "check and Copy sample db MonthData failed!", e);
                }
            }

        }
        return mHelper;
    }

    /**
     * Returns true when the file was (re)unpacked and false when it was kept. For example,
     * user_version 2 unpacks and returns true; 3 returns false; 4 logs, unpacks and returns true.
     * A file that cannot be opened is also unpacked.
     */
    public static boolean createOrUpgradeSampleDB(Context context) {
        File db = context.getDatabasePath(SAMPLE_DB_NAME);
        if (!db.exists()) {
            unpackSampleDbFile(context);
            return true;
        } else {
            SQLiteDatabase sqLiteDatabase = null;
            try {
                // Opened read-only just to read user_version; the finally block closes it before
                // any path returns.
                sqLiteDatabase = SQLiteDatabase.openDatabase(db.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY, null);
                int version = sqLiteDatabase.getVersion();
                if (version < SAMPLE_DB_VERSION) {
                    unpackSampleDbFile(context);
                    return true;
                } else if (version == SAMPLE_DB_VERSION) {
                    return false;
                } else {
                    new Logger("SampleDB").d(SAMPLE_DB_NAME + "版本号大于当前配置的版本号，你是不是忘了修改数据库版本号了(PRAGMA user_version = " + SAMPLE_DB_VERSION + " )");
                    unpackSampleDbFile(context);
                    return true;
                }
            } catch (Exception e) {
                unpackSampleDbFile(context);
                return true;
            } finally {
                if (sqLiteDatabase != null) {
                    sqLiteDatabase.close();
                }
            }
        }
    }

    /**
     * Copies the zip asset into the database directory under the name sample.zip and extracts its
     * entries into that directory. The zip is then deleted, or marked for deletion at exit if
     * deletion fails. Errors are only logged, so callers still report true.
     */
    private static void unpackSampleDbFile(Context context){
        try {
            File dbFile = context.getDatabasePath(ASSETS_DB_FILE);
            InputStream inputStream = context.getAssets().open(ASSETS_DB_FILE);
            // append=false overwrites any zip left over from an earlier run.
            FileOutputStream fileOutputStream = new FileOutputStream(dbFile, false);
            byte[] buff = new byte[1024];
            int bytesRead;
            while ((bytesRead = inputStream.read(buff)) != -1) {
                fileOutputStream.write(buff, 0, bytesRead);
            }
            fileOutputStream.flush();
            AppUtils.closeQuietly((Closeable) inputStream);
            AppUtils.closeQuietly(fileOutputStream);

            ZipUtil.unzip(dbFile, dbFile.getParentFile());
            if (!dbFile.delete()) {
                dbFile.deleteOnExit();
            }
        } catch (Exception e) {
            Log.e("SampleDB", "unpackSampleDbFile failed!", e);
        }
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        super.onCreate(database, connectionSource);
        Log.e("----", "SampleDB onCreate!!!!");
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        // Version bumps cannot be migrated in place; a newer SAMPLE_DB_VERSION needs a matching
        // asset, which createOrUpgradeSampleDB unpacks.
        throw new RuntimeException("you must upgrade sample.db yourself!!!");
    }

    @Override
    public void close() {
        // Clearing mHelper makes the next getInstance create a fresh helper and rerun
        // checkCopyMonthData.
        super.close();
        mHelper = null;
    }

    /**
     * The table must hold at least one charge: an empty table gives a null maximum, and parsing
     * null throws, which getInstance logs.
     */
    private static void checkCopyMonthData() throws Exception {
        Calendar calendar = Calendar.getInstance();
        DateFormat dayFormat = DateUtils.getMonthFormat();

        // Taken before the calendar is moved to the latest bill day below.
        String currentDate = dayFormat.format(calendar.getTime());

        Dao<UserCharge, String> dao = mHelper.getUserChargeDao();
        String lastMonthData = "select max(cbilldate) from bk_user_charge";
        GenericRawResults<String[]> monthResult = dao.queryRaw(lastMonthData);
        String[] last = monthResult.getFirstResult();// 获取数据表中最新的一天
        String lastDate = last[0];

        calendar.setTime(DateUtils.getDayFormat().parse(lastDate));

        // When the day string begins with the month string, a bill day inside the current month is
        // longer with the same prefix, so it compares greater and nothing is copied.
        if(lastDate.compareTo(currentDate)>0){
            //数据库中的最新日期大于当前日期不做处理
            return;
        }

        //create a data copy table代表最新数据所在月的数据
        String sql = "select * from bk_user_charge where cbilldate like '" +
                dayFormat.format(calendar.getTime()) + "%'";

        StringBuilder builder = new StringBuilder();
        builder.append("drop table if exists tuc");
        dao.executeRawNoArgs(builder.toString());
        builder.setLength(0);
        builder.append("create table tuc as ");
        builder.append(sql);
        dao.executeRawNoArgs(builder.toString());

        int order = 0;
        // The same source month is copied once per month up to the current one. If the latest data
        // lies three months back, the loop runs three times and the last copy lands in the current
        // month. Each pass after the first refills tuc from the unchanged query, because the
        // previous pass rewrote tuc's ids and dates.
        while (lastDate.compareTo(currentDate) < 0) {//copy 最新数据的那一月的数据放入数据库表中
            if (order > 0) {
                dao.executeRawNoArgs("delete from tuc");
                builder.setLength(0);
                builder.append("insert into tuc ");
                builder.append(sql);
                dao.executeRawNoArgs(builder.toString());
            }

            calendar.add(Calendar.MONTH, 1);

            lastDate = dayFormat.format(calendar.getTime());

            builder.setLength(0);
            // Gives each copy a new 40-character hex id so it stays distinct from its source. The
            // new month string is bound as the prefix and cbilldate from the 8th character on is
            // kept after it.
            builder.append("update tuc set ichargeid = lower(hex(randomblob(20))), cbilldate = ? || substr(cbilldate, 8)");
            dao.executeRaw(builder.toString(), lastDate);

            builder.setLength(0);
            builder.append("insert into bk_user_charge select * from tuc");
            dao.executeRaw(builder.toString());
            order++;
        }
        //更新所有成员关联单
        builder.setLength(0);
        // Adds a member-charge row, with member id cuserid followed by '-0', for every charge that
        // has none, which covers the copies just inserted.
        builder.append("insert into bk_member_charge(ichargeid, cmemberid, imoney, cwritedate, iversion, operatortype)\n")
                .append("select uc.ichargeid, uc.cuserid || '-0', uc.imoney, uc.cwritedate, uc.iversion, uc.operatortype\n")
                .append("from bk_user_charge  uc\n")
                .append("left join bk_member_charge mc on uc.ichargeid = mc.ichargeid\n")
                .append("where mc.ichargeid is null");
        dao.executeRawNoArgs(builder.toString());

//		delete temporary data
        builder.setLength(0);
        builder.append("drop table if exists tuc");
        dao.executeRawNoArgs(builder.toString());
    }
}
