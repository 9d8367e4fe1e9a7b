/*
 * Fills the title text, code input and scan button fields of a TextInputScannerFragment from its
 * layout. unbind nulls those same three fields so the fragment keeps no views once its view is
 * gone. A second unbind throws because the target reference is already cleared.
 */
package com.dalnora.internal.inventory.gui.fragments;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.dalnora.internal.inventory.R;

public class TextInputScannerFragment_ViewBinding implements Unbinder {
  private TextInputScannerFragment target;

  @UiThread
  public TextInputScannerFragment_ViewBinding(TextInputScannerFragment target, View source) {
    this.target = target;

    // Each lookup throws, naming the field, if the id is missing or the view has another type.
    target.iScannerTypeTitleText = Utils.findRequiredViewAsType(source, R.id.scanner_type, "field 'iScannerTypeTitleText'", TextView.class);
    target.iCodeText = Utils.findRequiredViewAsType(source, R.id.serial_text, "field 'iCodeText'", EditText.class);
    target.iScanButton = Utils.findRequiredViewAsType(source, R.id.scan_button, "field 'iScanButton'", Button.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    TextInputScannerFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.iScannerTypeTitleText = null;
    target.iCodeText = null;
    target.iScanButton = null;
  }
}
