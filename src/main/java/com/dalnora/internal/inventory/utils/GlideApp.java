package com.dalnora.internal.inventory.utils;

import android.support.annotation.NonNull;
import android.view.View;

import com.bumptech.glide.Glide;

/**
 * Entry point to Glide that hands out the app's GlideRequests (made by the factory of
 * GeneratedAppGlideModuleImpl).
 */
public final class GlideApp {

    private GlideApp() {
        //do nothing
    }

    @NonNull
    public static GlideRequests with(@NonNull View view) {
        return (GlideRequests) Glide.with(view);
    }
}
