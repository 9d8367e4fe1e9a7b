/*
 * Fills the fragment's four bound view fields from the given root view by id and sets them back to
 * null in unbind. findRequiredView and findRequiredViewAsType throw if a view is missing or has
 * another type, naming the field in the message.
 */
package com.dalnora.internal.inventory.gui.fragments;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.Spinner;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.dalnora.internal.inventory.R;

public class UnholdDeviceFragment_ViewBinding implements Unbinder {
  private UnholdDeviceFragment target;

  @UiThread
  public UnholdDeviceFragment_ViewBinding(UnholdDeviceFragment target, View source) {
    this.target = target;

    target.iUnholdButton = Utils.findRequiredViewAsType(source, R.id.unhold_button, "field 'iUnholdButton'", Button.class);
    target.iDeviceLocationSpinner = Utils.findRequiredViewAsType(source, R.id.device_location_spinner, "field 'iDeviceLocationSpinner'", Spinner.class);
    target.iDeviceStatusSpinner = Utils.findRequiredViewAsType(source, R.id.device_status_spinner, "field 'iDeviceStatusSpinner'", Spinner.class);
    target.iBottomPanelView = Utils.findRequiredView(source, R.id.scan_bottom_panel, "field 'iBottomPanelView'");
  }

  @Override
  @CallSuper
  public void unbind() {
    UnholdDeviceFragment target = this.target;
    // A binding can be cleared once; the target is dropped first, so a second unbind throws
    // IllegalStateException.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.iUnholdButton = null;
    target.iDeviceLocationSpinner = null;
    target.iDeviceStatusSpinner = null;
    target.iBottomPanelView = null;
  }
}
