/*
 * Holds the OnCodeScannedListener that scanner fragments report codes to. onAttach uses the host
 * context as the listener unless one was already set through setOnCodeScannedListener before
 * attaching.
 */
package com.dalnora.internal.inventory.gui.fragments;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.common.base.Preconditions;

public class BaseScannerFragment extends BaseFragment {

    @Nullable
    protected TextInputScannerFragment.OnCodeScannedListener iListener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (iListener != null) return;

        // Without a preset listener, a host that does not implement the interface makes
        // checkArgument throw IllegalArgumentException with this formatted message.
        Preconditions.checkArgument(context instanceof TextInputScannerFragment.OnCodeScannedListener, "%s must implement %s", context, TextInputScannerFragment.OnCodeScannedListener.class);
        iListener = (TextInputScannerFragment.OnCodeScannedListener) context;
    }

    public void setOnCodeScannedListener(@NonNull TextInputScannerFragment.OnCodeScannedListener listener) {
        iListener = listener;
    }
}
