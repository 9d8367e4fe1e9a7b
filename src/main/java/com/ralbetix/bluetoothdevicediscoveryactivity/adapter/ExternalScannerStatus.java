package com.ralbetix.bluetoothdevicediscoveryactivity.adapter;

/**
 * Represents a status of external scanner.
 *
 */
public enum ExternalScannerStatus {Disconnected, Pairing, Paired}
