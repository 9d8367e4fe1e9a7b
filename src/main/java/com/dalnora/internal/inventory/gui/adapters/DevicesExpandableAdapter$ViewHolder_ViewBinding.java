/*
 * Connects the view fields of DevicesExpandableAdapter.ViewHolder to views in an inflated row and
 * clears them again on unbind. The constructor looks up each field by id through Butter Knife's
 * Utils, which throws with the quoted field description if a view is missing or has the wrong
 * type. unbind nulls the same fields and may run only once.
 */
package com.dalnora.internal.inventory.gui.adapters;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.dalnora.internal.inventory.R;

public class DevicesExpandableAdapter$ViewHolder_ViewBinding implements Unbinder {
  /**
   * Held until unbind; null means the bindings were already cleared.
   */
  private DevicesExpandableAdapter.ViewHolder target;

  @UiThread
  public DevicesExpandableAdapter$ViewHolder_ViewBinding(DevicesExpandableAdapter.ViewHolder target,
      View source) {
    this.target = target;

    // The description string names the field in the exception thrown when the id is absent or the
    // view is not a TextView.
    target.iCode = Utils.findRequiredViewAsType(source, R.id.text_code, "field 'iCode'", TextView.class);
    target.iName = Utils.findRequiredViewAsType(source, R.id.text_name, "field 'iName'", TextView.class);
    target.iLocation = Utils.findRequiredViewAsType(source, R.id.text_location, "field 'iLocation'", TextView.class);
    target.iComments = Utils.findRequiredViewAsType(source, R.id.text_comments, "field 'iComments'", EditText.class);
    target.iStatusImageView = Utils.findRequiredViewAsType(source, R.id.device_status_image, "field 'iStatusImageView'", ImageView.class);
    // These two fields are plain Views, so no type check is needed.
    target.iClickableView = Utils.findRequiredView(source, R.id.item_device_clickable_content, "field 'iClickableView'");
    target.iExpandableView = Utils.findRequiredView(source, R.id.item_device_expandable_content, "field 'iExpandableView'");
    target.iHoldByText = Utils.findRequiredViewAsType(source, R.id.hold_by_text, "field 'iHoldByText'", TextView.class);
    target.iContainer = Utils.findRequiredViewAsType(source, R.id.hold_by_container, "field 'iContainer'", ViewGroup.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    DevicesExpandableAdapter.ViewHolder target = this.target;
    // A second unbind throws instead of silently doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The reference is dropped before the fields are cleared, so this binding no longer keeps the
    // holder reachable.
    this.target = null;

    target.iCode = null;
    target.iName = null;
    target.iLocation = null;
    target.iComments = null;
    target.iStatusImageView = null;
    target.iClickableView = null;
    target.iExpandableView = null;
    target.iHoldByText = null;
    target.iContainer = null;
  }
}
