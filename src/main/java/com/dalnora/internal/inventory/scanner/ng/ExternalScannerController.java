/*
 * Adapts an external scanner connector to the scanner controller contract. It registers itself as
 * the connector's data and status listener, passes barcodes through notifyListener's duplicate
 * filter, and relays status events to an optional status listener. Pause and resume map to
 * disconnect and connect, and close disconnects and detaches. Connector callbacks may arrive on
 * any thread, so relayed events reach the listener on the connector's thread.
 */
package com.dalnora.internal.inventory.scanner.ng;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public final class ExternalScannerController extends AbstractScannerController implements IExternalScannerStatusListener,
                                                                                          IExternalScannerDataListener {
    @Nullable
    private IExternalScannerConnector iScannerConnector;

    @Nullable
    private IExternalScannerStatusListener iStatusListener;

    /**
     * Creates and inits new external scanner controller. If a connector is given, it is set and
     * connected right away.
     */
    public
    ExternalScannerController(@Nullable IExternalScannerConnector connector,
                              @Nullable IExternalScannerStatusListener statusListener) {

        iStatusListener = statusListener;

        if (connector != null) {
            // Giving a connector here connects it during construction.
            setScannerConnector(connector);
        }
    }

    /**
     * Sets scanner connector for this controller and connects it immediately. The previous connector,
     * if any, is disconnected and detached.
     *
     * @param scannerConnector connector
     */
    public void setScannerConnector(@NonNull IExternalScannerConnector scannerConnector) {
        // Compared by reference: setting the same instance again neither reconnects nor resets its
        // listeners.
        if (iScannerConnector == scannerConnector) {
            return;
        }

        if (iScannerConnector != null) {
            // Disconnecting before the listeners are cleared lets the old connector's disconnected
            // event still reach this controller and its status listener.
            iScannerConnector.disconnect();
            iScannerConnector.setDataListener(null);
            iScannerConnector.setStatusListener(null);
            iScannerConnector = null;
        }

        iScannerConnector = scannerConnector;
        iScannerConnector.setDataListener(this);
        iScannerConnector.setStatusListener(this);

        // always start right after connector is set.
        iScannerConnector.connect();
    }

    @Override
    public void
    pauseScanner() {
        if (iScannerConnector != null) {
            // The connector stays attached, so resumeScanner reconnects the same one.
            iScannerConnector.disconnect();
        }
    }

    @Override
    public void
    resumeScanner() {
        if (iScannerConnector != null) {
            iScannerConnector.connect();
        }
    }

    @Override
    public void
    close() {
        super.close();

        if (iScannerConnector != null) {
            // Same order as in setScannerConnector: disconnect first, then detach both listeners.
            iScannerConnector.disconnect();
            iScannerConnector.setDataListener(null);
            iScannerConnector.setStatusListener(null);
            iScannerConnector = null;
        }
    }

    //region connector listeners
    @Override
    public void
    onBarcodeScanned(@NonNull String barcode) {
        // The duplicate result is not needed here, so the return value is ignored.
        notifyListener(barcode);
    }

    @Override
    public void
    onScannerConnected(@NonNull IExternalScannerConnector connector) {
        if (iStatusListener != null) {
            iStatusListener.onScannerConnected(connector);
        }
    }

    @Override
    public void
    onScannerDisconnected(@NonNull IExternalScannerConnector connector) {
        if (iStatusListener != null) {
            iStatusListener.onScannerDisconnected(connector);
        }
    }

    @Override
    public void
    onScannerFailed(@NonNull IExternalScannerConnector connector, @NonNull Throwable error) {
        if (iStatusListener != null) {
            iStatusListener.onScannerFailed(connector, error);
        }
    }
    //endregion


    public void setStatusListener(@Nullable IExternalScannerStatusListener aStatusListener) {
        // A new listener receives only events raised after this call.
        iStatusListener = aStatusListener;
    }
}
