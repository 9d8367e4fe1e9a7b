package com.dalnora.internal.inventory.scanner.ng;

import android.support.annotation.NonNull;

/**
 * Called by scanner controller to deliver new barcode that was scanned
 */
public interface IOnBarcodeScannedListener {

    /**
     * Receives only barcodes that passed the controller's duplicate filter.
     */
    void onBarcodeScanned(@NonNull String barcode);
}
