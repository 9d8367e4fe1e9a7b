/*
 * Fills the fragment's four view fields from views looked up by id under the given root view,
 * failing if any is missing or has the wrong type. unbind sets those fields back to null and
 * releases the fragment.
 */
package com.dalnora.internal.inventory.gui.fragments;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.dalnora.internal.inventory.R;

public class NewImportServerSessionFragment_ViewBinding implements Unbinder {
  private NewImportServerSessionFragment target;

  @UiThread
  public NewImportServerSessionFragment_ViewBinding(NewImportServerSessionFragment target,
      View source) {
    this.target = target;

    target.iAuthorizationContainer = Utils.findRequiredViewAsType(source, R.id.authorization_container, "field 'iAuthorizationContainer'", ViewGroup.class);
    target.iRecyclerView = Utils.findRequiredViewAsType(source, R.id.task_list, "field 'iRecyclerView'", RecyclerView.class);
    target.iProgressBar = Utils.findRequiredViewAsType(source, R.id.progress_bar, "field 'iProgressBar'", ProgressBar.class);
    target.iProposeLoginButton = Utils.findRequiredViewAsType(source, R.id.propose_login_button, "field 'iProposeLoginButton'", Button.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    NewImportServerSessionFragment target = this.target;
    // The target is nulled on the first unbind, so a second call throws instead of silently doing
    // nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.iAuthorizationContainer = null;
    target.iRecyclerView = null;
    target.iProgressBar = null;
    target.iProposeLoginButton = null;
  }
}
