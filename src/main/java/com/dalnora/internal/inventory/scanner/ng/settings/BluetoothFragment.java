/*
 * Headless fragment that asks the user to turn on Bluetooth through the system enable-request
 * activity and completes a caller-supplied future with the outcome. requestBluetooth stores the
 * future and launches the activity, and onActivityResult completes it later.
 */
package com.dalnora.internal.inventory.scanner.ng.settings;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;

import com.google.common.util.concurrent.SettableFuture;

public class BluetoothFragment extends Fragment {
    /**
     * Matched in onActivityResult to pick out the answer to the enable request.
     */
    private final static int BLUETOOTH_REQUEST_CODE = 1;

    private SettableFuture<Boolean> iBluetoothResultFuture;

    public static BluetoothFragment newInstance() {
        return new BluetoothFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Retaining the instance keeps iBluetoothResultFuture through activity recreation, such as
        // a rotation while the system dialog is open.
        setRetainInstance(true);
    }

    public void requestBluetooth(SettableFuture<Boolean> bluetoothFuture) {
        // A second call replaces the stored future, so this fragment never completes the earlier
        // one.
        iBluetoothResultFuture = bluetoothFuture;

        requestBluetooth();
    }

    private void requestBluetooth() {
        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        startActivityForResult(enableBtIntent, BLUETOOTH_REQUEST_CODE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case BLUETOOTH_REQUEST_CODE:
                // RESULT_OK gives true. Any other result fails the future, so the future never
                // completes with false. A fragment restored in a new process has no future to
                // complete.
                if (iBluetoothResultFuture == null) {
                    break;
                }
                if (resultCode == Activity.RESULT_OK) {
                    iBluetoothResultFuture.set(true);
                } else {
                    iBluetoothResultFuture.setException(new Exception("The Bluetooth is turned off."));
                }

                break;
        }
    }
}
