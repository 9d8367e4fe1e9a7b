package com.dalnora.internal.inventory.scanner.ng;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.dalnora.internal.inventory.scanner.ng.settings.IExternalScannerServiceSettings;

/**
 * Connection to one external scanner. Connection results and scanned data arrive through the
 * status and data listeners, possibly on a background thread, so callers learn the outcome there
 * or through getStatus rather than from connect itself.
 */
public interface IExternalScannerConnector {
    /**
     * Represents external scanner connector status.
     */
    public enum Status {
        /**
         * No communication with scanner.
         */
        Idle,
        /**
         * In process of establishing connection between app and scanner.
         */
        Establishing,
        /**
         * Scanner is now connected and ready to scan.
         */
        Connected
    }

    /**
     * Tries to connect to scanner.
     *
     * The only way to terminate connection with scanner is call to {@link #disconnect()}.
     *
     * This method is non blocking operation and connection result will be notified to the subscribed
     * {@link IExternalScannerStatusListener}.
     */
    void
    connect();

    /**
     * Tries to disconnect from scanner. If scanner was already disconnected, then method does nothing.
     */
    void
    disconnect();

    /**
     * Returns whether external scanner is ready to serve.
     *
     * @return scanner's status
     */
    @NonNull
    Status
    getStatus();

    /**
     * Subscribe to status changes of this external scanner.
     *
     * @param listener listener
     */
    void
    setStatusListener(@Nullable IExternalScannerStatusListener listener);

    /**
     * Subscribe to data from this external scanner.
     *
     * @param listener listener
     */
    void
    setDataListener(@Nullable IExternalScannerDataListener listener);

    /**
     * Get name of the external scanner.
     */
    @Nullable
    String
    getScannerName();

    /**
     * Retrieves {@link IExternalScannerServiceSettings}.
     */
    @NonNull
    IExternalScannerServiceSettings
    getServiceSettings();

    /**
     * Is external scanner can be connected
     */
    boolean
    canConnect();

}
