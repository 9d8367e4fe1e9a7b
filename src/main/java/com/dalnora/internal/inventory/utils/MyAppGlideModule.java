package com.dalnora.internal.inventory.utils;

import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.module.AppGlideModule;

/**
 * GlideModule class that allows us to add glide configuration.
 **/
@GlideModule
public class MyAppGlideModule extends AppGlideModule {

}
