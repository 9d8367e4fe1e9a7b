/*
 * Service settings for scanners that need no system service: the service is always enabled, and an
 * enable request resolves to true at once without using the fragment manager.
 */
package com.dalnora.internal.inventory.scanner.ng.settings;

import android.support.annotation.NonNull;
import android.support.v4.app.FragmentManager;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

public final class AlwaysEnabledScannerServiceSettings implements IExternalScannerServiceSettings {

    @NonNull
    @Override
    public ListenableFuture<Boolean> requestServiceEnable(FragmentManager fragmentManager) {
        return Futures.immediateFuture(true);
    }

    @Override
    public boolean isServiceEnabled() {
        return true;
    }
}
