/*
 * Connects a task-list header holder to its inflated views. The constructor finds the header_title
 * view in the source view, casts it to TextView and stores it in the holder. unbind sets that
 * field back to null.
 */
package com.dalnora.internal.inventory.gui.adapters;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.dalnora.internal.inventory.R;

public class TaskListAdapter$HeaderViewHolder_ViewBinding implements Unbinder {
  private TaskListAdapter.HeaderViewHolder target;

  @UiThread
  public TaskListAdapter$HeaderViewHolder_ViewBinding(TaskListAdapter.HeaderViewHolder target,
      View source) {
    this.target = target;

    target.iTitle = Utils.findRequiredViewAsType(source, R.id.header_title, "field 'iTitle'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    TaskListAdapter.HeaderViewHolder target = this.target;
    // Because target is cleared before the field is nulled, a second unbind call throws instead of
    // running twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.iTitle = null;
  }
}
