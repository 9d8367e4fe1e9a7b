/*
 * Scans barcodes with the camera. onViewCreated binds the barcode view, creates a BeepManager and
 * a CameraScannerController that reports to this fragment, and asks for the camera permission when
 * it is missing. The scanner resumes in onResume only when permission is granted, or later from
 * the permission result if the fragment is resumed, and pauses in onPause. Each scanned code beeps
 * and vibrates, then goes to the listener held by BaseScannerFragment. onDestroyView detaches and
 * closes the controller before unbinding views, so the controller lives exactly as long as the
 * view.
 */
package com.dalnora.internal.inventory.gui.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.google.zxing.client.android.BeepManager;
import com.journeyapps.barcodescanner.CompoundBarcodeView;
import com.dalnora.internal.inventory.R;
import com.dalnora.internal.inventory.scanner.ng.CameraScannerController;
import com.dalnora.internal.inventory.scanner.ng.IOnBarcodeScannedListener;
import com.dalnora.internal.inventory.scanner.ng.IScannerController;

public class CameraScannerFragment extends BaseScannerFragment implements IOnBarcodeScannedListener {

    /**
     * Matched in onRequestPermissionsResult; results for other request codes are ignored.
     */
    private static final int CAMERA_PERMISSIONS_REQUEST_CODE = 10;

    public static CameraScannerFragment newInstance() {
        return new CameraScannerFragment();
    }

    @Nullable
    private IScannerController iScannerController;

    @BindView(R.id.view_barcode)
    protected CompoundBarcodeView iBarcodeView;

    @Nullable
    private BeepManager iBeepManager;

    private Unbinder iUnbinder;

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_camera_scanner, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        iUnbinder = ButterKnife.bind(this, view);

        final Activity activity = requireActivity();
        iBeepManager = new BeepManager(activity);
        // The controller wraps the bound barcode view, so ButterKnife.bind must run before this
        // line.
        iScannerController = new CameraScannerController(iBarcodeView);
        iScannerController.setScannerListener(this);

        requestCameraPermission();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Without permission the scanner stays paused until onRequestPermissionsResult reports a
        // grant.
        if (isCameraPermissionsGranted(getContext())) {
            iScannerController.resumeScanner();
        }
    }

    @Override
    public void onPause() {
        iScannerController.pauseScanner();

        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // The listener is removed before close so that no late scan reaches the fragment during
        // teardown.
        iScannerController.setScannerListener(null);
        iScannerController.close();
        iScannerController = null;

        iBeepManager = null;

        iUnbinder.unbind();
        super.onDestroyView();
    }

    @Override
    public void setOnCodeScannedListener(@NonNull TextInputScannerFragment.OnCodeScannedListener listener) {
        iListener = listener;
    }

    @Override
    public void onBarcodeScanned(@NonNull String code) {
        // Sound and vibration come first, then the code is handed to the listener set in onAttach
        // or through the setter.
        iBeepManager.playBeepSoundAndVibrate();

        iListener.onScanned(code);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {

            case CAMERA_PERMISSIONS_REQUEST_CODE: {

                // An empty grantResults array, as when the request is cancelled, counts as a
                // denial. On a grant the scanner resumes only while the fragment is resumed;
                // otherwise the next onResume starts it.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    if (isResumed()) {
                        iScannerController.resumeScanner();
                    }
                } else {
                    iScannerController.pauseScanner();
                }

                break;
            }
        }
    }

    private void requestCameraPermission() {
        if (!isCameraPermissionsGranted(getContext())) {
            // Requesting through the fragment delivers the answer to this fragment's
            // onRequestPermissionsResult.
            requestPermissions(new String[]{Manifest.permission.CAMERA}, CAMERA_PERMISSIONS_REQUEST_CODE);
        }
    }

    private boolean isCameraPermissionsGranted(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }
}
