/*
 * An Unbinder that fills the three view fields of an ExportActivity by resource id and sets them
 * back to null on unbind.
 */
package com.dalnora.internal.inventory.gui.activities;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.dalnora.internal.inventory.R;

public class ExportActivity_ViewBinding implements Unbinder {
  private ExportActivity target;

  @UiThread
  public ExportActivity_ViewBinding(ExportActivity target) {
    // With no root given, views are looked up in the activity window's decor view, so
    // setContentView must already have run.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public ExportActivity_ViewBinding(ExportActivity target, View source) {
    this.target = target;

    // Throws an exception naming the field when the id is missing from the layout or the view has
    // another type.
    target.iExportButton = Utils.findRequiredViewAsType(source, R.id.export_button, "field 'iExportButton'", ImageButton.class);
    target.iExportFileNameEditText = Utils.findRequiredViewAsType(source, R.id.export_file, "field 'iExportFileNameEditText'", EditText.class);
    target.iExportFileInfo = Utils.findRequiredViewAsType(source, R.id.export_info2, "field 'iExportFileInfo'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ExportActivity target = this.target;
    // A second unbind throws. The target is dropped before the fields are cleared, so the binding
    // keeps no reference to the activity.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.iExportButton = null;
    target.iExportFileNameEditText = null;
    target.iExportFileInfo = null;
  }
}
