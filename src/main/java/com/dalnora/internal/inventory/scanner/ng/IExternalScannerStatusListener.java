package com.dalnora.internal.inventory.scanner.ng;

import android.support.annotation.AnyThread;
import android.support.annotation.NonNull;

/**
 * Listener of the external scanner's status. The methods may not be called on UI thread, so
 * if you plan to use them to update UI, you should use {@link android.app.Activity#runOnUiThread(Runnable)} inside
 * implementation.
 */
@AnyThread
public interface IExternalScannerStatusListener {

    /**
     * Scanner connector will call this method when connection is successfully established.
     */
    void onScannerConnected(@NonNull IExternalScannerConnector connector);

    /**
     * Scanner will call this method whenever connection with external scanner was lost in any reason.
     *
     * @param source source where disconnection happened.
     */
    void onScannerDisconnected(@NonNull IExternalScannerConnector source);

    /**
     * Scanner will call this method whenever any error occurred while communicating with external scanner.
     *
     * @param source source where the error happened.
     */
    void onScannerFailed(@NonNull IExternalScannerConnector source, @NonNull Throwable cause);
}
