/*
 * Binds the fragment's list and empty-label views. The constructor finds each view by id in the
 * source view and assigns it to the fragment field, and fails if a view is missing or has the
 * wrong type. unbind clears both fields.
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

public class DevicesListFragment_ViewBinding implements Unbinder {
    private DevicesListFragment target;

    @UiThread
    public DevicesListFragment_ViewBinding(DevicesListFragment target, View source) {
        this.target = target;

        target.iListView = Utils.findRequiredViewAsType(source, R.id.expandable_list, "field 'iListView'", RecyclerView.class);
        target.iEmptyListTextView = Utils.findRequiredViewAsType(source, R.id.empty_device_list_label, "field 'iEmptyListTextView'", TextView.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        DevicesListFragment target = this.target;
        // The target is cleared on the first unbind, so a second call throws instead of running
        // again.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.iListView = null;
        target.iEmptyListTextView = null;
    }
}
