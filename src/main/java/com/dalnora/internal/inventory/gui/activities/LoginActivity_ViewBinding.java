/*
 * An Unbinder that assigns the six login views of a LoginActivity from the given root by resource
 * id and sets them all back to null on unbind. The one-argument constructor searches the activity
 * window's decor view, so the layout must already be set. Each lookup throws, naming the field,
 * when its id is absent or the view has another type. A second unbind throws
 * IllegalStateException, because the first one clears the target reference.
 */
package com.dalnora.internal.inventory.gui.activities;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.dalnora.internal.inventory.R;

public class LoginActivity_ViewBinding implements Unbinder {
  private LoginActivity target;

  @UiThread
  public LoginActivity_ViewBinding(LoginActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public LoginActivity_ViewBinding(LoginActivity target, View source) {
    this.target = target;

    // iContainer is the Snackbar parent for messages, and iContent is the form hidden while
    // loading.
    target.iContainer = Utils.findRequiredViewAsType(source, R.id.container, "field 'iContainer'", ViewGroup.class);
    target.iContent = Utils.findRequiredViewAsType(source, R.id.content, "field 'iContent'", ViewGroup.class);
    target.iProgressBar = Utils.findRequiredViewAsType(source, R.id.progress_bar, "field 'iProgressBar'", ProgressBar.class);
    target.iUserNameText = Utils.findRequiredViewAsType(source, R.id.login_editor, "field 'iUserNameText'", EditText.class);
    target.iPasswordText = Utils.findRequiredViewAsType(source, R.id.password_editor, "field 'iPasswordText'", EditText.class);
    target.iLoginButton = Utils.findRequiredViewAsType(source, R.id.login_button, "field 'iLoginButton'", Button.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    LoginActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.iContainer = null;
    target.iContent = null;
    target.iProgressBar = null;
    target.iUserNameText = null;
    target.iPasswordText = null;
    target.iLoginButton = null;
  }
}
