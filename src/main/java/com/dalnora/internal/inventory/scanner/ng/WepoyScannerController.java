/*
 * Drives the built-in scanner through ScanManager, receiving decoded barcodes as broadcast intents
 * and passing non-empty ones to notifyListener. resumeScanner opens the manager lazily, registers
 * the receiver, then saves the current output mode once and switches to intent output.
 * pauseScanner stops decoding, restores the saved mode and unregisters. The manager, saved mode
 * and receiver are nullable fields, so each step can repeat without a second open or a second
 * registration.
 */
package com.dalnora.internal.inventory.scanner.ng;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.device.ScanManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.common.base.Strings;

public final class WepoyScannerController extends AbstractScannerController {

    /**
     * Output mode passed to switchOutputMode in configureScanner.
     */
    private static final int MODE_INTENT = 0;

    private final Context iContext;
    @Nullable
    private Integer iOriginalOutputMode;
    private ScanManager iScanManager;
    @Nullable
    private ScannerBroadcastReceiver iScannerReceiver;

    public WepoyScannerController(@NonNull Context context) {
        iContext = new ContextWrapper(context);
    }

    @Override
    public void pauseScanner() {
        if (iScanManager != null) {
            iScanManager.stopDecode();
            // The mode can only be restored while a manager is open, so this happens inside the
            // null check.
            resetScannerConfiguration();
        }
        unregisterScannerReceiver();
    }

    @Override
    public void resumeScanner() {
        openScannerIfNeeded();
        registerScannerReceiver();
        // Runs after openScannerIfNeeded so the manager exists when the mode is read and switched.
        configureScanner();
    }

    @Override
    public void close() {
        // Closing and dropping the ScanManager here means the next resume creates and opens a new
        // one.
        super.close();
        unregisterScannerReceiver();
        closeScannerIfOpened();
    }

    private void openScannerIfNeeded() {
        if (iScanManager == null) {
            iScanManager = new ScanManager();
            iScanManager.openScanner();
        }
    }

    private void closeScannerIfOpened() {
        if (iScanManager != null) {
            iScanManager.stopDecode();
            iScanManager.closeScanner();
            iScanManager = null;
        }
    }

    private void configureScanner() {
        if (iScanManager == null) {
            return;
        }
        // Saved only once, so a second resume without a pause does not overwrite the saved mode
        // with MODE_INTENT itself.
        if (iOriginalOutputMode == null) {
            iOriginalOutputMode = iScanManager.getOutputMode();
        }
        iScanManager.switchOutputMode(MODE_INTENT);
        iScanManager.unlockTrigger();
    }

    private void resetScannerConfiguration() {
        if (iScanManager == null) {
            return;
        }
        if (iOriginalOutputMode != null) {
            iScanManager.switchOutputMode(iOriginalOutputMode);
            // Cleared so the next configureScanner reads the mode afresh.
            iOriginalOutputMode = null;
        }
    }

    private void registerScannerReceiver() {
        if (iScannerReceiver == null) {
            iScannerReceiver = new ScannerBroadcastReceiver();
            // The null check keeps a second resume from registering a second receiver, which would
            // deliver each barcode twice.
            iContext.registerReceiver(iScannerReceiver, new IntentFilter("android.intent.ACTION_DECODE_DATA"));
        }
    }

    private void unregisterScannerReceiver() {
        if (iScannerReceiver != null) {
            iContext.unregisterReceiver(iScannerReceiver);
            iScannerReceiver = null;
        }
    }

    private class ScannerBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String barcodeString = intent.getStringExtra("barcode_string");
            // Broadcasts without a barcode_string extra, or with an empty one, are ignored.
            if (!Strings.isNullOrEmpty(barcodeString)) {
                notifyListener(barcodeString);
            }
        }
    }
}
