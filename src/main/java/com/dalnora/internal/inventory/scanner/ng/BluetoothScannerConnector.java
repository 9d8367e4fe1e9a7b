/*
 * Base for Bluetooth scanner connectors: it holds the device and adapter that subclasses connect
 * with, and a display name fixed at construction. getScannerName is final, so subclasses cannot
 * change it, and canConnect reports true unless it is overridden.
 */
package com.dalnora.internal.inventory.scanner.ng;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.support.annotation.NonNull;

public abstract class BluetoothScannerConnector implements IExternalScannerConnector {
    protected BluetoothDevice   iDevice;
    protected BluetoothAdapter  iAdapter;

    private final String iDeviceName;

    protected BluetoothScannerConnector(@NonNull String        aDeviceName,
                                        @NonNull BluetoothDevice  aDevice,
                                        @NonNull BluetoothAdapter aAdapter) {
        iDevice  = aDevice;
        iAdapter = aAdapter;
        iDeviceName = aDeviceName;
    }

    @NonNull
    @Override
    public final String getScannerName() {
        return iDeviceName;
    }

    @Override
    public boolean canConnect() {
        return true;
    }
}
