/*
 * Reports device capabilities: camera support comes from the package manager's system-feature
 * flag, and Bluetooth support from whether a default adapter exists. The private constructor
 * prevents instances.
 */
package com.dalnora.internal.inventory.utils;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;

public abstract class FeatureUtils {
    private FeatureUtils() {
        // Disabled
    }

    public static boolean isCameraSupported(@NonNull Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
    }

    public static boolean isBluetoothSupported() {
        return BluetoothAdapter.getDefaultAdapter() != null;
    }
}
