package com.dalnora.internal.inventory.scanner.ng;

import android.support.annotation.AnyThread;
import android.support.annotation.NonNull;

/**
 * Listens for the external scanner's data which is usually barcode of product. Your implementation
 * should not assume that results will come only on UI thread.
 */
@AnyThread
public interface IExternalScannerDataListener {
    /**
     * Scanner connector calls this method to notify listener that new barcode was scanned.
     * Connector does not guarantee that method will be called from UI thread.
     *
     * @param barcode scanned barcode
     */
    void onBarcodeScanned(@NonNull String barcode);

}
