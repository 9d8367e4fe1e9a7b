/*
 * Holds a null-safe emptiness check for strings; the class cannot be instantiated.
 */
package com.dalnora.internal.inventory.utils;

import android.support.annotation.Nullable;

public final class StringUtils {

    private StringUtils() {
        //do nothing
    }

    public static boolean isNullOrEmpty(@Nullable String aString) {
        return aString == null || aString.isEmpty();
    }
}
