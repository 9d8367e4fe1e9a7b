/*
 * Looks up R.id.hint_text as a TextView for WepoyScannerFragment's iHintText, throwing if it is
 * missing, and nulls that field on unbind.
 */
package com.dalnora.internal.inventory.gui.fragments;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.dalnora.internal.inventory.R;

public class WepoyScannerFragment_ViewBinding implements Unbinder {

  private WepoyScannerFragment target;

  @UiThread
  public WepoyScannerFragment_ViewBinding(WepoyScannerFragment target, View source) {
    this.target = target;

    target.iHintText = Utils.findRequiredViewAsType(source, R.id.hint_text,
        "field 'iHintText'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    WepoyScannerFragment target = this.target;
    // Unbinding twice throws IllegalStateException because the first call clears target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.iHintText = null;
  }
}
