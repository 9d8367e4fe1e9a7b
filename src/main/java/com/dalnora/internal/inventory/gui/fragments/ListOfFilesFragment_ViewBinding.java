/*
 * Binds the single list view of a ListOfFilesFragment by id and clears it again on unbind.
 */
package com.dalnora.internal.inventory.gui.fragments;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ListView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.dalnora.internal.inventory.R;

public class ListOfFilesFragment_ViewBinding implements Unbinder {
    private ListOfFilesFragment target;

    @UiThread
    public ListOfFilesFragment_ViewBinding(ListOfFilesFragment target, View source) {
        this.target = target;

        target.iListView = Utils.findRequiredViewAsType(source, R.id.list_of_files, "field 'iListView'", ListView.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        // The class is not final and unbind is marked CallSuper, so subclasses may extend it;
        // clearing target first makes a repeated call throw instead of running twice.
        ListOfFilesFragment target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.iListView = null;
    }
}
