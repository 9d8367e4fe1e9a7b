/*
 * Drives a ZXing compound barcode view as a scanner controller. Resume creates the decode callback
 * once, draws the viewfinder and starts continuous decoding. Pause stops the camera and decoding
 * and covers the laser line with a blank bitmap, while close tears down only if a callback exists.
 * Decoded non-empty text goes through notifyListener's duplicate filter, and only accepted
 * barcodes are shown as status text.
 */
package com.dalnora.internal.inventory.scanner.ng;

import android.graphics.Bitmap;
import android.support.annotation.NonNull;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.BarcodeView;
import com.journeyapps.barcodescanner.CompoundBarcodeView;
import com.journeyapps.barcodescanner.ViewfinderView;
import com.dalnora.internal.inventory.R;

import java.util.List;

public final class CameraScannerController extends AbstractScannerController {
    private final CompoundBarcodeView iScannerView;
    private final BarcodeView         iBarcodeView;

    private BarcodeCallback iBarcodeCallback;

    public CameraScannerController(@NonNull CompoundBarcodeView aScannerView) {
        iScannerView = Preconditions.checkNotNull(aScannerView);
        // The inner surface view is looked up so decoding can be stopped on it directly.
        iBarcodeView = iScannerView.findViewById(R.id.zxing_barcode_surface);
    }

    @Override
    public void pauseScanner() {
        // Blocks until the camera has paused.
        iScannerView.pauseAndWait();
        iBarcodeView.stopDecoding();
        removeViewfinderLaserLine();
    }

    @Override
    public void resumeScanner() {
        startScannerIfNeeded();
        iScannerView.getViewFinder().drawViewfinder();
        // The same callback instance is reused on every resume, since startScannerIfNeeded creates
        // it only while the field is null.
        iScannerView.decodeContinuous(iBarcodeCallback);
        iScannerView.resume();
    }

    @Override
    public void close() {
        super.close();
        stopScannerIfStarted();
    }

    private void startScannerIfNeeded() {
        if (iBarcodeCallback == null) {
            iBarcodeCallback = new BarcodeCallback();
            iScannerView.setStatusText("");
        }
    }

    /**
     * Clearing the callback means a later resume creates a new one and clears the status text
     * again.
     */
    private void stopScannerIfStarted() {
        if (iBarcodeCallback != null) {
            iScannerView.pauseAndWait();
            iBarcodeView.stopDecoding();
            iBarcodeCallback = null;
        }
    }

    private void removeViewfinderLaserLine() {
        ViewfinderView viewFinder = iScannerView.getViewFinder();
        // Bitmap.createBitmap rejects a zero width or height, so before layout the viewfinder is
        // left as is.
        if (viewFinder.getWidth() > 0 && viewFinder.getHeight() > 0) {
            viewFinder.drawResultBitmap(Bitmap.createBitmap(viewFinder.getWidth(), viewFinder.getHeight(), Bitmap.Config.ALPHA_8));
        }
    }

    private void handleScannedBarcode(@NonNull String barcode) {
        if (notifyListener(barcode)) {
            // A barcode rejected as a duplicate leaves the previous status text in place.
            iScannerView.setStatusText(barcode);
        }
    }

    private class BarcodeCallback implements com.journeyapps.barcodescanner.BarcodeCallback {

        @Override
        public void barcodeResult(BarcodeResult aResult) {
            // Null or empty results are ignored.
            if (!Strings.isNullOrEmpty(aResult.getText())) {
                handleScannedBarcode(aResult.getText());
            }
        }

        @Override
        public void possibleResultPoints(List<ResultPoint> resultPoints) {

        }
    }
}
