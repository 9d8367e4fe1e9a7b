/*
 * Copies four views from an inflated scan layout into a ScanFragment's fields, and later clears
 * them. The constructor looks each view up by id in the given root. unbind drops the fragment
 * reference and nulls the same four fields, so it may be called only once.
 */
package com.dalnora.internal.inventory.gui.fragments;

import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.dalnora.internal.inventory.R;

public final class ScanFragment_ViewBinding implements Unbinder {
    /**
     * Set by the constructor and nulled by the first unbind. A null here is how a repeated unbind
     * is detected.
     */
    private ScanFragment target;

    @UiThread
    public ScanFragment_ViewBinding(ScanFragment fragment, View source) {
        this.target = fragment;

        // findRequiredViewAsType throws if the id is absent from source or the view has another
        // class. The quoted field name is used in that error message.
        fragment.iDeviceName = Utils.findRequiredViewAsType(source, R.id.device_name, "field 'iDeviceName'", TextView.class);
        fragment.iDeviceLocationSpinner = Utils.findRequiredViewAsType(source, R.id.device_location_spinner, "field 'iDeviceLocationSpinner'", Spinner.class);
        fragment.iDeviceStatusSpinner = Utils.findRequiredViewAsType(source, R.id.device_status_spinner, "field 'iDeviceStatusSpinner'", Spinner.class);
        fragment.iBottomPanelView = Utils.findRequiredView(source, R.id.scan_bottom_panel, "field 'iBottomPanelView'");
    }

    @Override
    public void unbind() {
        ScanFragment fragment = this.target;
        if (fragment == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.target = null;

        fragment.iDeviceName = null;
        fragment.iDeviceLocationSpinner = null;
        fragment.iDeviceStatusSpinner = null;
        fragment.iBottomPanelView = null;
    }
}
