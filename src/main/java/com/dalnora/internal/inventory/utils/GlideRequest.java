/*
 * Extends Glide's RequestBuilder with a circleCrop that returns this GlideRequest, so calls keep
 * chaining on the app's own type.
 */
package com.dalnora.internal.inventory.utils;

import android.content.Context;
import android.support.annotation.CheckResult;
import android.support.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;

/**
 * The request that GlideRequests builds, with the options the app applies to it.
 */
public class GlideRequest<TranscodeType> extends RequestBuilder<TranscodeType> {

    /**
     * Package-private, so requests are made from this package, such as by GlideRequests.
     */
    GlideRequest(@NonNull Glide glide, @NonNull RequestManager requestManager,
                 @NonNull Class<TranscodeType> transcodeClass, @NonNull Context context) {
        super(glide, requestManager, transcodeClass, context);
    }

    @NonNull
    @CheckResult
    public GlideRequest<TranscodeType> circleCrop() {
        // getMutableOptions gives options this builder may change; the crop is set on them and
        // stored back before returning this.
        requestOptions = getMutableOptions().circleCrop();
        return this;
    }
}
