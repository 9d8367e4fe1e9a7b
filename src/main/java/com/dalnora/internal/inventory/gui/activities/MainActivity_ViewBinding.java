/*
 * Connects MainActivity's toolbar, drawer layout, navigation view and container fields to the
 * views with matching ids under a root view, and sets them back to null on unbind.
 */
package com.dalnora.internal.inventory.gui.activities;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.dalnora.internal.inventory.R;

public class MainActivity_ViewBinding implements Unbinder {
  private MainActivity target;

  @UiThread
  public MainActivity_ViewBinding(MainActivity target) {
    // With no root given, searches the whole window through its decor view.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public MainActivity_ViewBinding(MainActivity target, View source) {
    this.target = target;

    // findRequiredViewAsType fails with the field name in its message if the id is missing or the
    // view has a different type.
    target.iToolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'iToolbar'", Toolbar.class);
    target.iDrawerLayout = Utils.findRequiredViewAsType(source, R.id.drawer_layout, "field 'iDrawerLayout'", DrawerLayout.class);
    target.iNavigationView = Utils.findRequiredViewAsType(source, R.id.nav_view, "field 'iNavigationView'", NavigationView.class);
    target.iContainer = Utils.findRequiredViewAsType(source, R.id.container, "field 'iContainer'", ViewGroup.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    MainActivity target = this.target;
    // Clearing target makes unbind single-use; a second call throws instead of clearing the fields
    // again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.iToolbar = null;
    target.iDrawerLayout = null;
    target.iNavigationView = null;
    target.iContainer = null;
  }
}
