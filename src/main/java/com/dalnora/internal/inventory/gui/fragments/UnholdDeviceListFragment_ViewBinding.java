/*
 * Fills UnholdDeviceListFragment's two view fields from the inflated layout and clears them again
 * on unbind; the lookups of R.id.expandable_list and R.id.empty_device_list_label throw if a view
 * is missing or of the wrong type.
 */
package com.dalnora.internal.inventory.gui.fragments;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.dalnora.internal.inventory.R;

public class UnholdDeviceListFragment_ViewBinding implements Unbinder {
  private UnholdDeviceListFragment target;

  @UiThread
  public UnholdDeviceListFragment_ViewBinding(UnholdDeviceListFragment target, View source) {
    // Kept so unbind knows which fragment's fields to clear.
    this.target = target;

    target.iListView = Utils.findRequiredViewAsType(source, R.id.expandable_list, "field 'iListView'", RecyclerView.class);
    target.iEmptyListTextView = Utils.findRequiredViewAsType(source, R.id.empty_device_list_label, "field 'iEmptyListTextView'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    UnholdDeviceListFragment target = this.target;
    // A second unbind throws, since the first call clears target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.iListView = null;
    target.iEmptyListTextView = null;
  }
}
