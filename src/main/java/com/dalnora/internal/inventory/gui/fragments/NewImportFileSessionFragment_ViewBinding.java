/*
 * ButterKnife view binding for the import fragment: the constructor looks up the three required
 * views in the source view by id and assigns them into the fragment's fields, and unbind clears
 * them again.
 */
package com.dalnora.internal.inventory.gui.fragments;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.dalnora.internal.inventory.R;

public class NewImportFileSessionFragment_ViewBinding implements Unbinder {
  private NewImportFileSessionFragment target;

  @UiThread
  public NewImportFileSessionFragment_ViewBinding(NewImportFileSessionFragment target, View source) {
    this.target = target;

    // findRequiredViewAsType fails, naming the field, if a view with the id is missing or has the
    // wrong type.
    target.iProgressBar = Utils.findRequiredViewAsType(source, R.id.progressBar, "field 'iProgressBar'", ProgressBar.class);
    target.iContainer = Utils.findRequiredViewAsType(source, R.id.contentPanel, "field 'iContainer'", ViewGroup.class);
    target.iListHeader = Utils.findRequiredViewAsType(source, R.id.import_info, "field 'iListHeader'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    NewImportFileSessionFragment target = this.target;
    // A second unbind throws, because the first call cleared the target reference.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.iProgressBar = null;
    target.iContainer = null;
    target.iListHeader = null;
  }
}
