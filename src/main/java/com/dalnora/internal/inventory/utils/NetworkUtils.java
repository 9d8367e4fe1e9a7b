/*
 * Reports whether the device has a connected active network by asking the system's
 * ConnectivityManager.
 */
package com.dalnora.internal.inventory.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.annotation.NonNull;

public final class NetworkUtils {

    private NetworkUtils() {
        //do nothing
    }

    /**
     * True while the active network is connected.
     */
    public static boolean checkNetworkState(@NonNull Context aContext) {
        ConnectivityManager manager = (ConnectivityManager) aContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service and no active network both give false, as does a network that is not
        // yet connected.
        NetworkInfo networkInfo = manager == null ? null : manager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }
}
