/*
 * Connects the Android sync framework to the app's own sync path. On each call it only logs the
 * account name and asks SyncService to start. It does not use the provider client and reports
 * nothing in SyncResult.
 */
package com.lormevio.accounting.sync;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;

import com.lormevio.accounting.util.Logger;

/**
 * The system's sync adapter (bound by SyncAdapterService): a periodic or requested account sync
 * asks SyncService to check the current user's data and sync it.
 */
public class SyncAdapter extends AbstractThreadedSyncAdapter {

    private Logger logger = new Logger();

    public SyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
    }

    @Override
    public void onPerformSync(Account account, Bundle extras, String authority,
                              ContentProviderClient provider, SyncResult syncResult) {
        // The account can be null here, so the name is read only when it is present.
        logger.info("onPerformSync account->" + (account == null ? null : account.name));
        // Passes no user id, while SyncManager.startSync passes the given user's id; both use the
        // same false flag.
        SyncService.startSync(getContext(), false, null);
    }
}
