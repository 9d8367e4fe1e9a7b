/*
 * Loads the stored account's avatar into an image view as a circle through Glide, and clears
 * Glide's caches when the network is up. The constructor only keeps its three arguments. The
 * avatar URL is read from the database engine at each load. The context serves only the network
 * check that comes before clearing.
 */
package com.dalnora.internal.inventory.gui;

import android.content.Context;
import android.support.annotation.NonNull;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.dalnora.internal.inventory.database.DatabaseEngine;
import com.dalnora.internal.inventory.utils.GlideApp;
import com.dalnora.internal.inventory.utils.NetworkUtils;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;

public class ImageManager {

    @NonNull
    private final Context iContext;
    @NonNull
    private final DatabaseEngine iDatabaseEngine;
    @NonNull
    private final Glide iGlide;

    public ImageManager(@NonNull final Context context,
                        @NonNull final Glide glide,
                        @NonNull final DatabaseEngine databaseEngine) {
        iGlide = glide;
        iDatabaseEngine = databaseEngine;
        iContext = context;
    }

    /**
     * Reads the avatar URL anew on every call, so a changed account shows at the next load.
     */
    public void loadImageAndCache(@NonNull final ImageView view) {
        GlideApp.with(view)
                .load(iDatabaseEngine.getAccount().getAvatarUrl())
                .circleCrop()
                .into(view);
    }

    public Completable clearCacheIfNetworkAvailable() {
        // Nothing runs until subscription. Then the check and the disk clear run on the io
        // scheduler, and the result arrives on the main thread. Memory is cleared there only after
        // success, since Glide wants clearMemory on the main thread and clearDiskCache off it.
        return Completable.create(emitter -> {
            if (NetworkUtils.checkNetworkState(iContext)) {
                iGlide.clearDiskCache();
                emitter.onComplete();
            } else {
                // With no network neither cache is cleared, and subscribers get an IOException.
                emitter.onError(new IOException("Connection has been lost!"));
            }
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnComplete(iGlide::clearMemory);
    }
}
