/*
 * Contract for the Bluetooth operations the presenter uses: a discovery stream and its cancel,
 * pairing, the buffer of seen devices and the adapter's enabled state.
 */
package com.ralbetix.bluetoothdevicediscoveryactivity.bluetooth;

import android.bluetooth.BluetoothDevice;

import io.reactivex.Observable;
import io.reactivex.Single;

import java.util.Collection;

public interface IBluetoothService
{
    Observable<BluetoothDevice> startBluetoothDiscovery();
    void terminateBluetoothDiscovery();

    Single<BluetoothDevice> requestPairing(BluetoothDevice aDevice);

    Collection<BluetoothDevice> getBufferedDevices();

    boolean checkBluetoothState();
}
