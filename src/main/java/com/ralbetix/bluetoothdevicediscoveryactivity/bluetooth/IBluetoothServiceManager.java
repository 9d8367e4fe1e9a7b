/*
 * Gives access to the Bluetooth service that its owner holds.
 */
package com.ralbetix.bluetoothdevicediscoveryactivity.bluetooth;

public interface IBluetoothServiceManager
{
    IBluetoothService getService();
}
