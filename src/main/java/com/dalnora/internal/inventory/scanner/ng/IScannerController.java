/*
 * Common lifecycle for barcode sources: pause, resume, close, and a barcode listener.
 */
package com.dalnora.internal.inventory.scanner.ng;

import android.support.annotation.Nullable;

public interface IScannerController {
    void pauseScanner();

    void resumeScanner();

    void close();

    void setScannerListener(@Nullable IOnBarcodeScannedListener listener);
}
