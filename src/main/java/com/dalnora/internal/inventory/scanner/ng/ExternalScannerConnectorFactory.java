package com.dalnora.internal.inventory.scanner.ng;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.ContextWrapper;
import android.support.annotation.NonNull;

import com.dalnora.internal.inventory.R;
import com.dalnora.internal.inventory.database.DatabaseEngine;
import com.dalnora.internal.inventory.utils.StringUtils;
import com.ralbetix.bluetoothdevicediscoveryactivity.adapter.ExternalScanner;

/**
 * Builds the connector for the scanner stored in DatabaseEngine and caches one instance for
 * getLastConnector.
 */
public final class ExternalScannerConnectorFactory {
    private static final String                   LASER_CHAMP_SCANNER_PREFIX = "LaserChamp";

    private IExternalScannerConnector iCachedConnector;
    private final Context             iContext;
    private final DatabaseEngine      iDatabaseEngine;

    public ExternalScannerConnectorFactory(@NonNull Context context, DatabaseEngine aDatabaseEngine) {
        iContext = new ContextWrapper(context); // wrap given context
        iDatabaseEngine = aDatabaseEngine;

    }


    /**
     * Instantiates new connector to the external scanner based on the scanner saved in {@link DatabaseEngine}.
     *
     * @return instance of {@link IExternalScannerConnector}
     */
    @NonNull
    public IExternalScannerConnector
    createConnector() {
        // Any type other than Bluetooth gets an unsupported connector named from a string
        // resource.
        switch (iDatabaseEngine.getScannerType()) {
            case Bluetooth:
                return createBluetoothConnector(iDatabaseEngine.getBluetoothScanner());
            default:
                return new UnsupportedScannerConnector(iContext.getString(R.string.external_scanner_connection_unsupported_scanner_name));
        }
    }

    private IExternalScannerConnector
    createBluetoothConnector(@NonNull ExternalScanner scanner) {
        String  deviceName = scanner.getScannerName();
        String  macAddress = scanner.getAddress();
        // checkBluetoothAddress accepts only upper-case, colon-separated form such as
        // "00:11:22:AA:BB:CC". A null or lower-case address counts as invalid.
        boolean isValidAddress = BluetoothAdapter.checkBluetoothAddress(macAddress);

        if (isValidAddress && !StringUtils.isNullOrEmpty(deviceName)) {
            // Only names starting with "LaserChamp" get a working connector, and the match is
            // case-sensitive.
            if (deviceName.startsWith(LASER_CHAMP_SCANNER_PREFIX)) {
                BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
                // getRemoteDevice builds a device object from the address without contacting the
                // device.
                BluetoothDevice  btDevice  = btAdapter.getRemoteDevice(macAddress);
                return new LaserChampScannerConnector(deviceName, btDevice, btAdapter);
            }
            // device with correct mac address, but not recognized
            return new UnsupportedScannerConnector(deviceName);
        }

        // Reached with a null or empty name, which the unsupported connector then carries.
        if (isValidAddress) {
            // device with correct mac address, but not recognized
            return new UnsupportedScannerConnector(deviceName);
        }

        // device with invalid address or device where that address was corrupted.
        return new UnsupportedScannerConnector(null);
    }

    /**
     *
     * Instantiates new connector to the external scanner based on the scanner saved in {@link DatabaseEngine} or
     * returns previously instantiated one keeping reference, but does not connect.
     *
     * @return instance of {@link IExternalScannerConnector}, cached or newly instantiated
     */
    @NonNull
    public IExternalScannerConnector
    getLastConnector() {
        // Created on first call; later calls return the same instance until close.
        if (iCachedConnector == null) {
            iCachedConnector = createConnector();
            return iCachedConnector;
        }

        return iCachedConnector;
    }

    /**
     * Disconnects from external scanner if it is not null and free resources.
     */
    public void
    close() {
        // After close, the next getLastConnector builds a fresh connector from the current
        // database settings.
        if (iCachedConnector != null) {
            iCachedConnector.disconnect();
            iCachedConnector = null;
        }
    }
}
