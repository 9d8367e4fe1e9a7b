package com.dalnora.internal.inventory.utils;

import android.os.Build;

import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.google.common.collect.Sets;

import java.util.Locale;
import java.util.Set;

public final class WepoyUtils {

    /**
     * Built once on first use. Entries must stay upper-case because the model is upper-cased
     * before lookup.
     */
    private static final Supplier<Set<String>> SUPPORTED_MODELS = Suppliers.memoize(new Supplier<Set<String>>() {
        @Override
        public Set<String> get() {
            return Sets.newHashSet(
                    "SQ50"
                    , "S91"
                    , "S95"
                    , "S96"
                    , "S97"
                    , "S96H"
            );
        }
    });

    private WepoyUtils() {
        //do nothing
    }

    public static boolean isUbxDevice() {
        return Build.MANUFACTURER.equalsIgnoreCase("UBX");
    }

    /**
     * Indicates whether the application runs on supported by Wepoy SDK devices.
     *
     * @return {@code true} if the application runs on supported by Wepoy SDK devices, {@code false} - otherwise.
     */
    public static boolean isSupportedWepoyDevice() {
        if (!isUbxDevice()) {
            return false;
        }
        // Locale.ENGLISH avoids locale-specific case mapping, such as the Turkish dotted i.
        String model = Build.MODEL.toUpperCase(Locale.ENGLISH);
        return SUPPORTED_MODELS.get().contains(model);
    }
}
