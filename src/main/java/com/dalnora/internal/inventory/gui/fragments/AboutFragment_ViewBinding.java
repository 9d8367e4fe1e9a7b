/*
 * Fills AboutFragment's five view fields from its inflated layout: the constructor looks up each
 * id in the source view with the expected type, and unbind sets all five back to null.
 * AboutFragment creates this binding through ButterKnife.bind in onViewCreated and calls unbind
 * from onDestroyView, so the fields are non-null only between those two calls.
 */
package com.dalnora.internal.inventory.gui.fragments;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.dalnora.internal.inventory.R;

public class AboutFragment_ViewBinding implements Unbinder {
  private AboutFragment target;

  @UiThread
  public AboutFragment_ViewBinding(AboutFragment target, View source) {
    this.target = target;

    // Every lookup is required, so a layout missing one of these ids, or holding a view of a
    // different type, fails here rather than later.
    target.iLogoImage = Utils.findRequiredViewAsType(source, R.id.image_logo, "field 'iLogoImage'", ImageView.class);
    target.iApplicationNameText = Utils.findRequiredViewAsType(source, R.id.application_name, "field 'iApplicationNameText'", TextView.class);
    target.iLinkText = Utils.findRequiredViewAsType(source, R.id.application_link, "field 'iLinkText'", TextView.class);
    target.iDescriptionText = Utils.findRequiredViewAsType(source, R.id.company_name_text, "field 'iDescriptionText'", TextView.class);
    target.iVersionText = Utils.findRequiredViewAsType(source, R.id.version_name, "field 'iVersionText'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    AboutFragment target = this.target;
    // Clearing target first makes a second unbind throw IllegalStateException.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.iLogoImage = null;
    target.iApplicationNameText = null;
    target.iLinkText = null;
    target.iDescriptionText = null;
    target.iVersionText = null;
  }
}
