/*
 * Wires views from an inflated layout into the fields of an ExternalScannerFragment, and later
 * clears them. The constructor looks up each view by id in the given root and assigns it to the
 * matching field. unbind nulls those same fields, so the fragment keeps no view references
 * afterwards, and it may run only once per binding.
 */
package com.dalnora.internal.inventory.gui.fragments;

import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.dalnora.internal.inventory.R;

public final class ExternalScannerFragment_ViewBinding implements Unbinder {
    private ExternalScannerFragment target;

    @UiThread
    public ExternalScannerFragment_ViewBinding(ExternalScannerFragment target, View source) {
        this.target = target;

        // Each lookup throws an exception naming the quoted field if the id is missing from
        // source; the typed variants also check the view's class.
        target.iProgressContainer = Utils.findRequiredView(source, R.id.progress_container, "field 'iProgressContainer'");
        target.iContentContainer = Utils.findRequiredView(source, R.id.content, "field 'iContentContainer'");
        target.iConnectionStatusText = Utils.findRequiredViewAsType(source, R.id.status_text, "field 'iConnectionStatusText'", TextView.class);
        target.iDeviceNameText = Utils.findRequiredViewAsType(source, R.id.name_text, "field 'iDeviceNameText'", TextView.class);
        target.iConnectButton = Utils.findRequiredViewAsType(source, R.id.connect_button, "field 'iConnectButton'", Button.class);
        target.iDisconnectButton = Utils.findRequiredViewAsType(source, R.id.disconnect_button, "field 'iDisconnectButton'", Button.class);
        target.iMessageText = Utils.findRequiredViewAsType(source, R.id.message_text, "field 'iMessageText'", TextView.class);
    }

    @Override
    public void unbind() {
        ExternalScannerFragment target = this.target;
        // Because target is cleared just below, a second unbind call fails here instead of
        // silently repeating the work.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.iProgressContainer = null;
        target.iContentContainer = null;
        target.iConnectionStatusText = null;
        target.iDeviceNameText = null;
        target.iConnectButton = null;
        target.iDisconnectButton = null;
        target.iMessageText = null;
    }
}
