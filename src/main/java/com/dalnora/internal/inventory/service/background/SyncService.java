/*
 * Bound service that exposes a SyncAdapter to the sync framework: onCreate builds it under a
 * static lock into a static field, and onBind hands out that adapter's binder.
 */
package com.dalnora.internal.inventory.service.background;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;

public class SyncService extends Service {
    private static SyncAdapter SYNC_ADAPTER;

    private static final Object LOCK = new Object();

    @Override
    public void onCreate() {
        synchronized (LOCK) {
            SYNC_ADAPTER = new SyncAdapter(this, true);
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return SYNC_ADAPTER.getSyncAdapterBinder();
    }
}
