/*
 * Each method checks that the given row is present and already of operation type 2, then hands it
 * to RecycleBinManager and returns its count. Otherwise it returns 0 without writing anything.
 */
package com.lormevio.accounting.service.impl;

import com.lormevio.accounting.db.BooksType;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.UserCharge;

import java.sql.SQLException;

/**
 * Puts removed charges, fund accounts and books into the recycle bin, so they can be restored.
 * Only rows already marked removed (operation type 2) get an entry; the caller holds the write
 * lock.
 */
public class FundSyncHelper {

    private FundSyncHelper() {
    }

    public static int syncCharge(DBHelper dbHelper, UserCharge charge) throws SQLException {
        // A null charge or one not of type 2 is skipped, so callers may pass any saved charge and
        // only removed ones get an entry.
        if (charge == null || charge.getOperationType() != 2) {
            return 0;
        }
        return RecycleBinManager.createRecycleBinForCharge(dbHelper, charge);
    }

    public static int syncFundAccount(DBHelper dbHelper, FundAccount fundAccount) throws SQLException {
        if (fundAccount == null || fundAccount.getOperationType() != 2) {
            return 0;
        }
        return RecycleBinManager.createRecycleBinForFundAccount(dbHelper, fundAccount);
    }

    /**
     * Same as syncFundAccount: only the account's own entry is added here, not entries for its
     * charges.
     */
    public static int deleteFund(DBHelper dbHelper, FundAccount fundAccount) throws SQLException {
        return syncFundAccount(dbHelper, fundAccount);
    }

    public static int deleteBooksData(DBHelper dbHelper, BooksType booksType) throws SQLException {
        if (booksType == null || booksType.getOperationType() != 2) {
            return 0;
        }
        return RecycleBinManager.createRecycleBinForBooksType(dbHelper, booksType);
    }
}
