/*
 * Implements the external scanner connector for a device that cannot be driven: canConnect() is
 * false, status stays Idle, and connect() only reports an UnsupportedOperationException to the
 * status listener set beforehand. Data listeners are ignored, and the service settings report the
 * service as always enabled.
 */
package com.dalnora.internal.inventory.scanner.ng;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.dalnora.internal.inventory.scanner.ng.settings.AlwaysEnabledScannerServiceSettings;
import com.dalnora.internal.inventory.scanner.ng.settings.IExternalScannerServiceSettings;

public final class UnsupportedScannerConnector implements IExternalScannerConnector {

    private String iDeviceName;
    @Nullable
    private IExternalScannerStatusListener iStatusListener;

    /**
     * The name may be null and is returned unchanged by getScannerName().
     */
    public UnsupportedScannerConnector(@Nullable String aDeviceName) {
        iDeviceName = aDeviceName;
    }

    @Override
    public void connect() {
        // If setStatusListener was not called first, the failure is dropped silently, and
        // connect() itself never throws.
        if (iStatusListener != null) {
            iStatusListener.onScannerFailed(this, new UnsupportedOperationException());
        }
    }

    @Override
    public void disconnect() {

    }

    @Override
    public boolean canConnect() {
        return false;
    }

    @NonNull
    @Override
    public Status getStatus() {
        return Status.Idle;
    }

    @Nullable
    @Override
    public String getScannerName() {
        return iDeviceName;
    }

    @Override
    public void setDataListener(@Nullable IExternalScannerDataListener dataListener) {
        // Nothing.
    }

    @Override
    public void setStatusListener(@Nullable IExternalScannerStatusListener statusListener) {
        iStatusListener = statusListener;
    }

    @NonNull
    @Override
    public IExternalScannerServiceSettings getServiceSettings() {
        // A new settings object is made on each call and needs no enable flow.
        return new AlwaysEnabledScannerServiceSettings();
    }
}
