/*
 * Builds one SyncAdapter from the application context when the service is created. Every bind then
 * returns that adapter's binder, so all clients share the one instance.
 */
package com.lormevio.accounting.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;

public class SyncAdapterService extends Service {

    private SyncAdapter syncAdapter;

    @Override public void onCreate() {
        super.onCreate();
        syncAdapter = new SyncAdapter(getApplicationContext(), true);
    }

    @Nullable @Override public IBinder onBind(Intent intent) {
        return syncAdapter.getSyncAdapterBinder();
    }
}
