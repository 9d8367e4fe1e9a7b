/*
 * Drives a scanner through a WepoyScannerController and relays each scanned code to the inherited
 * iListener after a beep and vibration. The controller and BeepManager are created in
 * onViewCreated, and the scanner is resumed and paused with the fragment. onDestroyView detaches
 * this fragment as listener, closes the controller and drops both objects.
 */
package com.dalnora.internal.inventory.gui.fragments;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.google.zxing.client.android.BeepManager;
import com.dalnora.internal.inventory.R;
import com.dalnora.internal.inventory.scanner.ng.IOnBarcodeScannedListener;
import com.dalnora.internal.inventory.scanner.ng.IScannerController;
import com.dalnora.internal.inventory.scanner.ng.WepoyScannerController;

public class WepoyScannerFragment extends BaseScannerFragment implements IOnBarcodeScannedListener {

    private BeepManager iBeepManager;
    private IScannerController iController;
    private Unbinder iUnbinder;

    @BindView(R.id.hint_text)
    protected TextView iHintText;

    public WepoyScannerFragment() {
    }

    public static WepoyScannerFragment newInstance() {
        return new WepoyScannerFragment();
    }

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_wepoy_scanner, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        iUnbinder = ButterKnife.bind(this, view);

        // requireContext and requireActivity throw when the fragment is not attached, which cannot
        // happen while its view is being created.
        iController = new WepoyScannerController(requireContext());
        iController.setScannerListener(this);

        iBeepManager = new BeepManager(requireActivity());
    }

    @Override
    public void onResume() {
        super.onResume();
        // iController exists only between onViewCreated and onDestroyView, which bracket onResume
        // and onPause.
        iController.resumeScanner();
    }

    @Override
    public void onPause() {
        super.onPause();
        iController.pauseScanner();
    }

    @Override
    public void onDestroyView() {
        // The listener is removed before close so no scan callback reaches this fragment after its
        // beep manager is gone.
        iController.setScannerListener(null);
        iController.close();
        iController = null;

        iBeepManager = null;

        iUnbinder.unbind();
        super.onDestroyView();
    }

    @Override
    public void onBarcodeScanned(@NonNull String barcode) {
        // Beeps first, then forwards the barcode string unchanged.
        iBeepManager.playBeepSoundAndVibrate();
        iListener.onScanned(barcode);
    }
}
