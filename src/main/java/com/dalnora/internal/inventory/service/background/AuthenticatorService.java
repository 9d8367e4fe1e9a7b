/*
 * Bound service that gives the system the binder of an AccountAuthenticator built in onCreate; the
 * Service lifecycle runs onCreate before onBind, so the field is set by then.
 */
package com.dalnora.internal.inventory.service.background;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;

public class AuthenticatorService extends Service {
    @Override
    public void onCreate() {
        iAuthenticator = new AccountAuthenticator(this);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return iAuthenticator.getIBinder();
    }

    private AccountAuthenticator iAuthenticator;
}
