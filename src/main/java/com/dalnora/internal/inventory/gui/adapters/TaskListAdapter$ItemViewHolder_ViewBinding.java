/*
 * Connects a task-list item row to its holder. The constructor finds the task_name_text and
 * task_date_text views in the source view and stores them as TextViews, and unbind nulls both
 * fields. Both lookups are required, so a row layout missing either id fails during construction
 * rather than when the adapter later binds data.
 */
package com.dalnora.internal.inventory.gui.adapters;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.dalnora.internal.inventory.R;

public class TaskListAdapter$ItemViewHolder_ViewBinding implements Unbinder {
  private TaskListAdapter.ItemViewHolder target;

  @UiThread
  public TaskListAdapter$ItemViewHolder_ViewBinding(TaskListAdapter.ItemViewHolder target,
      View source) {
    this.target = target;

    target.iName = Utils.findRequiredViewAsType(source, R.id.task_name_text, "field 'iName'", TextView.class);
    target.iDate = Utils.findRequiredViewAsType(source, R.id.task_date_text, "field 'iDate'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    TaskListAdapter.ItemViewHolder target = this.target;
    // Nulling target first means a repeated unbind throws rather than clearing the fields again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.iName = null;
    target.iDate = null;
  }
}
