/*
 * Loads drawables from resources against the context's theme and can tint them with a color, a
 * color state list, or a color resolved from a theme attribute. Each tinting path loads the
 * drawable through fromResources and returns null when that does. Otherwise it tints a wrapped,
 * mutated copy.
 */
package com.dalnora.internal.inventory.utils;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.support.annotation.AttrRes;
import android.support.annotation.ColorInt;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.graphics.drawable.DrawableCompat;

/**
 * Helper class to create {@link Drawable Drawables}.
 */
public final class Drawables {
    @Nullable
    public static Drawable fromResources(@NonNull Context context, @DrawableRes int resId) {
        return ResourcesCompat.getDrawable(context.getResources(), resId, context.getTheme());
    }

    @Nullable
    public static Drawable fromResourcesTinted(@NonNull Context context, @DrawableRes int resId, @NonNull ColorStateList color) {
        Drawable originalDrawable = fromResources(context, resId);
        if (originalDrawable == null) return null;
        // mutate keeps the tint from spreading to other drawables loaded from the same resource,
        // which share state until one is mutated.
        Drawable tintedDrawable = DrawableCompat.wrap(originalDrawable).mutate();
        DrawableCompat.setTintList(tintedDrawable, color);
        return tintedDrawable;
    }

    @Nullable
    public static Drawable fromResourcesTinted(@NonNull Context context, @DrawableRes int resId, @ColorInt int color) {
        Drawable originalDrawable = fromResources(context, resId);
        if (originalDrawable == null) return null;
        Drawable tintedDrawable = DrawableCompat.wrap(originalDrawable).mutate();
        DrawableCompat.setTint(tintedDrawable, color);
        return tintedDrawable;
    }

    @Nullable
    public static Drawable fromResourcesTintedByAttribute(@NonNull Context context, @DrawableRes int resId, @AttrRes int attrResId) {
        ColorStateList csl = colorFromResources(context, attrResId);
        // When the attribute resolves to no color, the drawable is returned untinted rather than
        // as null.
        if (csl == null) {
            return fromResources(context, resId);
        } else {
            return fromResourcesTinted(context, resId, csl);
        }
    }

    @Nullable
    private static ColorStateList colorFromResources(@NonNull Context context, @AttrRes int attrResId) {
        // The attribute array has a single element, so the color sits at index 0. The finally
        // block recycles the TypedArray even if reading the color throws.
        TypedArray a = context.obtainStyledAttributes(new int[]{attrResId});
        try {
            return a.getColorStateList(0);
        } finally {
            a.recycle();
        }
    }

    private Drawables() {
    }
}
