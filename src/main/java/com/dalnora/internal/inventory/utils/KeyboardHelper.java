/*
 * Hides or shows the soft keyboard for a view through the InputMethodManager of the view's
 * context.
 */
package com.dalnora.internal.inventory.utils;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class KeyboardHelper
{
    public static void hideSoftKeyboard(@Nullable View view)
    {
        // A null view makes hiding a no-op.
        if (view == null) return;
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
        if (imm != null && imm.isActive())
        {
            // This first asks to hide only a keyboard that was shown implicitly. If that hides
            // nothing, it retries with HIDE_NOT_ALWAYS, which also hides an explicitly opened
            // keyboard unless it was forced.
            final boolean result = imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
            if (!result)
            {
                imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
    }

    public static void showSoftKeyboard(@NonNull View view)
    {
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
        if (imm != null)
        {
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

}
