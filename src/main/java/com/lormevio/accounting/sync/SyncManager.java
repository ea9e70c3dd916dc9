/*
 * A static-only entry point that converts a User into the user id SyncService expects.
 */
package com.lormevio.accounting.sync;

import android.content.Context;

import com.lormevio.accounting.db.User;

/**
 * Entry point for starting a sync of one user's data; the work runs in SyncService.
 */
public class SyncManager {

    /**
     * Private so that no instance can be created; it is only used through its static method.
     */
    private SyncManager() {
    }

    /**
     * Asks SyncService to check the user's data and sync it when something changed.
     */
    public static void startSync(Context context, User user) {
        // A null user starts a sync with a null id, just as the system sync adapter does.
        SyncService.startSync(context, false, user == null ? null : user.getUserId());
    }
}
