/*
 * Reports whether the Bluetooth adapter is on and, on request, asks the user to enable it through
 * one BluetoothFragment, found or added under a fixed tag. Each request makes a new future that
 * the fragment completes with true or fails.
 */
package com.dalnora.internal.inventory.scanner.ng.settings;

import android.bluetooth.BluetoothAdapter;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;

public class BluetoothScannerServiceSettings implements IExternalScannerServiceSettings {

    /**
     * Fixed tag under which the fragment is looked up, so repeated requests reuse one fragment
     * instead of adding another.
     */
    private final static String TAG = "bluetooth_fragment";

    private final BluetoothAdapter iAdapter;

    public BluetoothScannerServiceSettings(@NonNull BluetoothAdapter adapter) {
        iAdapter = adapter;
    }

    @Override
    public boolean isServiceEnabled() {
        return iAdapter.isEnabled();
    }

    @NonNull
    @Override
    public ListenableFuture<Boolean> requestServiceEnable(FragmentManager fragmentManager) {
        SettableFuture<Boolean> future = SettableFuture.create();

        BluetoothFragment fragment = getBluetoothFragment(fragmentManager);
        fragment.requestBluetooth(future);

        return future;
    }

    private BluetoothFragment getBluetoothFragment(FragmentManager fragmentManager) {
        BluetoothFragment fragment = findBluetoothFragment(fragmentManager);

        if (fragment == null) {
            fragment = BluetoothFragment.newInstance();

            // commitNow attaches the fragment synchronously, before requestBluetooth calls
            // startActivityForResult on it. Allowing state loss lets this run even after the host
            // has saved its state.
            fragmentManager.beginTransaction()
                    .add(fragment, TAG)
                    .commitNowAllowingStateLoss();
        }

        return fragment;
    }

    @Nullable
    private BluetoothFragment findBluetoothFragment(FragmentManager fragmentManager) {
        return (BluetoothFragment) fragmentManager.findFragmentByTag(TAG);
    }
}
