/*
 * Declares the recycle bin contract: asynchronous load, restore and delete of records, plus the
 * synchronous sync methods. Loaded entries come back as RecycleRecord from the data package, while
 * the sync methods exchange the RecycleBin entity.
 */
package com.lormevio.accounting.service;

import io.reactivex.Single;

import android.content.Context;

import com.lormevio.accounting.data.RecycleRecord;
import com.lormevio.accounting.db.RecycleBin;
import com.lormevio.accounting.db.User;

import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

public interface RecycleBinDao {

    /**
     * Takes varargs ids, so a call with no ids passes an empty array rather than null.
     */
    Single<Integer> deleteRecycleRecords(Context context, User user, String... entityIds);

    Single<Integer> restoreRecycleBinRecord(Context context, String recordId);

    List<RecycleBin> queryRecycleBinSince(Context context, User user, long timestamp) throws SQLException;

    boolean initRecycleBin(Context context, User user);

    boolean importRecycleBin(Context context, Iterator<RecycleBin> recycleBins, long timestamp, long versionTime);

    int deleteForUser(Context context, User user) throws SQLException;

    Single<List<RecycleRecord>> loadRecycleItems(Context context, String userId);

    List<RecycleBin> queryForSync(Context context, User user, long timestamp) throws SQLException;

    boolean mergeForSync(Context context, Iterator<RecycleBin> recycleBins, long timestamp, long versionTime);

    /**
     * Takes a plain array rather than varargs, so callers must build the array themselves and can
     * pass null.
     */
    Single<Integer> deleteRecycleBinRecord(Context context, User user, String[] recycleIds);

    Single<List<RecycleRecord>> getRecycleRecords(Context context, String userId);
}
