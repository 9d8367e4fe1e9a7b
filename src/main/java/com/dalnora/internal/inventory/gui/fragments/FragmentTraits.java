/*
 * Stores and reads a fragment's title and navigation style in its arguments Bundle, so the values
 * travel with the fragment when it is recreated. Each setter reuses the existing Bundle or creates
 * one, writes a single key and reassigns the Bundle, so keys written by different setters coexist.
 * The readers fall back to defaults when the Bundle or the key is missing.
 */
package com.dalnora.internal.inventory.gui.fragments;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.dalnora.internal.inventory.R;

public final class FragmentTraits {

    private static final String ARG_TITLE_ID = "traits_title_id";
    private static final String ARG_TITLE_VALUE = "traits_title_value";
    private static final String ARG_NAVIGATION_TYPE = "traits_navigation_type";

    private FragmentTraits() {
    }

    @NonNull
    public static CharSequence getTitleFromFragment(@NonNull Fragment fragment) {
        @NonNull CharSequence sequence;

        final Bundle args = fragment.getArguments();

        if (args == null) {
            sequence = fragment.getResources().getText(R.string.app_name);
        } else {
            if (args.containsKey(ARG_TITLE_ID)) {
                sequence = fragment.getResources().getText(args.getInt(ARG_TITLE_ID));
            } else if (args.containsKey(ARG_TITLE_VALUE)) {
                sequence = args.getCharSequence(ARG_TITLE_VALUE);

                // A null or zero-length stored title, for example an empty string passed to
                // setTitleToFragment, also falls back to app_name.
                if (TextUtils.isEmpty(sequence)) {
                    sequence = fragment.getResources().getText(R.string.app_name);
                }
            } else {
                sequence = fragment.getResources().getText(R.string.app_name);
            }
        }

        return sequence;
    }

    public static void setTitleIdToFragment(@NonNull Fragment fragment, @StringRes int titleResId) {
        Bundle args = fragment.getArguments();

        if (args == null) {
            args = new Bundle();
        }

        args.putInt(ARG_TITLE_ID, titleResId);

        fragment.setArguments(args);
    }

    public static void setTitleToFragment(@NonNull Fragment fragment, @NonNull CharSequence value) {
        Bundle args = fragment.getArguments();

        if (args == null) {
            args = new Bundle();
        }

        args.putCharSequence(ARG_TITLE_VALUE, value);

        fragment.setArguments(args);
    }

    public static void setNavigationType(@NonNull Fragment fragment, @NonNull NavigationType value) {
        Bundle args = fragment.getArguments();

        if (args == null) {
            args = new Bundle();
        }

        // Only the ordinal is saved, so the order of the NavigationType constants is part of the
        // stored format: saving Close writes 2, and getNavigationType turns 2 back into whichever
        // constant is third.
        args.putInt(ARG_NAVIGATION_TYPE, value.ordinal());

        fragment.setArguments(args);
    }

    public static NavigationType getNavigationType(@NonNull Fragment fragment, @NonNull NavigationType fallbackValue) {
        final Bundle args = fragment.getArguments();

        NavigationType type;

        if(args != null && args.containsKey(ARG_NAVIGATION_TYPE)) {
            type = NavigationType.values()[args.getInt(ARG_NAVIGATION_TYPE)];
        } else {
            type = fallbackValue;
        }

        return type;
    }

    public static NavigationType getNavigationType(@NonNull Fragment fragment) {
        return getNavigationType(fragment, NavigationType.BackButton);
    }

    public enum NavigationType {
        NavigationDrawer,
        BackButton,
        Close,
        Disabled
    }
}
