/*
 * Contract for a scanner's system service: a synchronous enabled check, and an enable request that
 * may use the fragment manager and completes later.
 */
package com.dalnora.internal.inventory.scanner.ng.settings;

import android.support.annotation.NonNull;
import android.support.v4.app.FragmentManager;

import com.google.common.util.concurrent.ListenableFuture;

public interface IExternalScannerServiceSettings {

    boolean isServiceEnabled();

    @NonNull
    ListenableFuture<Boolean> requestServiceEnable(FragmentManager fragmentManager);

}
