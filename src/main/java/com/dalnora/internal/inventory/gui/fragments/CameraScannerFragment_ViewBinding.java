/*
 * Binds CameraScannerFragment's barcode view: the constructor finds view_barcode in the source
 * view as a CompoundBarcodeView and stores it in the fragment, and unbind nulls it. The fragment
 * calls unbind in onDestroyView after it has closed the scanner controller that uses this view.
 */
package com.dalnora.internal.inventory.gui.fragments;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.journeyapps.barcodescanner.CompoundBarcodeView;
import com.dalnora.internal.inventory.R;

public class CameraScannerFragment_ViewBinding implements Unbinder {
  private CameraScannerFragment target;

  @UiThread
  public CameraScannerFragment_ViewBinding(CameraScannerFragment target, View source) {
    this.target = target;

    target.iBarcodeView = Utils.findRequiredViewAsType(source, R.id.view_barcode, "field 'iBarcodeView'", CompoundBarcodeView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    CameraScannerFragment target = this.target;
    // Clearing target first makes a second unbind throw IllegalStateException.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.iBarcodeView = null;
  }
}
