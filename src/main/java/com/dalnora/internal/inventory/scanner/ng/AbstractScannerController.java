package com.dalnora.internal.inventory.scanner.ng;

import android.os.Handler;
import android.support.annotation.CallSuper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.concurrent.TimeUnit;

/**
 * Base controller that drops a barcode equal to the last accepted one until 3 seconds after that
 * one was accepted.
 */
public abstract class AbstractScannerController implements IScannerController {
    private IOnBarcodeScannedListener iListener;

    // The last barcode is forgotten after a delay so the same barcode can be scanned again later
    private String    iLastScannerBarcode;
    /**
     * Clearing the remembered barcode lets the same code be reported again.
     */
    private Runnable  iEmptyfier = () -> iLastScannerBarcode = null;
    /**
     * Bound to the constructing thread's Looper, so controllers must be created on a thread with
     * one, such as the UI thread.
     */
    private Handler   iHandler   = new Handler();

    @Override
    public void
    setScannerListener(@Nullable IOnBarcodeScannedListener listener) {
        iListener = listener;
    }

    @CallSuper
    @Override
    public void
    close() {
        // do nothing in default implementation
    }

    @Override
    public abstract void
    pauseScanner();

    @Override
    public abstract void
    resumeScanner();

    /**
     * Call this method in your implementation to notify this controller about new barcode
     * that was scanned so it can handle duplicated barcodes.
     *
     * @param barcode barcode
     * @return {@code true} if barcode not duplicated and listener notified
     */
    protected boolean
    notifyListener(@NonNull String barcode) {
        if (barcode.equals(iLastScannerBarcode)) {
            return false;
        }

        iLastScannerBarcode = barcode;
        // Restarts the 3-second window; a different barcode replaces the remembered one at once.
        iHandler.removeCallbacks(iEmptyfier);
        iHandler.postDelayed(iEmptyfier, TimeUnit.SECONDS.toMillis(3));

        if (iListener != null) {
            iListener.onBarcodeScanned(barcode);
        }

        return true;
    }
}
