/*
 * Runs background work for the app's sync account. The static perform methods queue a manual,
 * expedited sync whose extras carry an Action ordinal. The framework later calls onPerformSync,
 * which maps that ordinal back to an Action and then uploads scanned devices, registers a Firebase
 * token or resets the Firebase instance. Work is subscribed on the RxJava io scheduler, so
 * onPerformSync returns before it finishes, and device uploads report through local started,
 * success and failure broadcasts.
 */
package com.dalnora.internal.inventory.service.background;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;

import com.google.common.base.Strings;
import com.google.firebase.iid.FirebaseInstanceId;
import com.dalnora.internal.inventory.database.DatabaseEngine;
import com.dalnora.internal.inventory.service.network.TaskService;

import io.reactivex.Completable;
import io.reactivex.schedulers.Schedulers;

import java.net.MalformedURLException;

public class SyncAdapter extends AbstractThreadedSyncAdapter {
    private DatabaseEngine iDatabaseEngine;

    private TaskService iTaskService;

    /**
     * Both helpers get the application context, and TaskService receives the same DatabaseEngine
     * that is read here for tokens and scanned devices.
     */
    public SyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);

        iDatabaseEngine = new DatabaseEngine(context.getApplicationContext());
        iTaskService = new TaskService(context.getApplicationContext(), iDatabaseEngine);
    }

    @Override
    public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {
        if(extras.containsKey(ACTION_KEY)) {
            // The stored int is an Action ordinal, so the enum order is shared with every queued
            // and periodic request; for example, 1 selects SendToken, and a value outside 0..2
            // throws.
            switch (Action.values()[extras.getInt(ACTION_KEY)]) {
                case SyncData:
                    Log.i(getClass().getName(), "Syncing data");
                    syncDevices();
                    break;

                case SendToken:
                    Log.i(getClass().getName(), "Sending token");
                    // A missing token falls back to "", which syncToken treats as nothing to send.
                    syncToken(extras.getString(TOKEN_REFRESH_FLAG_KEY, ""));
                    break;

                case ClearToken:
                    Log.i(getClass().getName(), "Clearing token");
                    refreshFirebaseToken();
                    break;
            }
        } else {
            syncDevices();
        }
    }

    // Run the network sync immediately
    public static void performSync() {
        final Bundle extras = new Bundle();
        // The manual and expedited flags ask the framework to run this request now rather than on
        // its own schedule; the other two request methods set the same pair.
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
        extras.putInt(ACTION_KEY, Action.SyncData.ordinal());

        ContentResolver.requestSync(AccountGeneral.getAccount(), "com.dalnora.internal.inventory", extras);
    }

    public static void performTokenSync(@NonNull final String refreshToken) {
        final Bundle extras = new Bundle();
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
        extras.putInt(ACTION_KEY, Action.SendToken.ordinal());
        extras.putString(TOKEN_REFRESH_FLAG_KEY, refreshToken);

        ContentResolver.requestSync(AccountGeneral.getAccount(), "com.dalnora.internal.inventory", extras);
    }

    public static void performClearToken() {
        final Bundle extras = new Bundle();
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
        extras.putInt(ACTION_KEY, Action.ClearToken.ordinal());

        ContentResolver.requestSync(AccountGeneral.getAccount(), "com.dalnora.internal.inventory", extras);
    }

    /**
     * Extras store only ordinals, so inserting a value anywhere but the end changes the meaning of
     * requests already scheduled.
     */
    public enum Action {
        SyncData,
        SendToken,
        ClearToken
    }

    // Extras
    private static final String ACTION_KEY = "type";
    private static final String TOKEN_REFRESH_FLAG_KEY = "refresh_token";

    // Intents
    public static final String SYNC_STARTED_ACTION = "com.dalnora.internal.inventory.sync.started";
    public static final String SYNC_FAILURE_ACTION = "com.dalnora.internal.inventory.sync.failure";
    public static final String SYNC_SUCCESS_ACTION = "com.dalnora.internal.inventory.sync.success";

    public static final String ERROR_EXTRA = "sync_error";

    private void syncDevices() {
        Log.i(getClass().getName(), "Synchronization process has been started");

        Intent intent = new Intent(SYNC_STARTED_ACTION);
        // Limits delivery to receivers registered at run time, so receivers declared in the
        // manifest never get this broadcast.
        intent.setFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
        getContext().sendBroadcast(intent);

        // With no task token the upload is skipped and only the started broadcast goes out, with
        // no success or failure broadcast to follow.
        if(!Strings.isNullOrEmpty(iDatabaseEngine.getTaskToken())) {
            try {
                // The subscription is not kept, so the upload finishes on an io thread after
                // onPerformSync has returned, and its outcome is reported only through the
                // broadcasts.
                iTaskService.saveTask(iDatabaseEngine.getTaskToken(), iDatabaseEngine.getAllScannedDevices())
                        .subscribeOn(Schedulers.io())
                        .subscribe(this::sendSuccessEvent, this::sendFailureEvent);
            } catch (MalformedURLException e) {
                // A MalformedURLException raised while building the call is reported through the
                // same failure broadcast as a network error.
                sendFailureEvent(e);
            }
        }
    }

    private void syncToken(@NonNull final String refreshToken) {
        try {
            // A blank or missing token is dropped without any log or broadcast.
            if(!Strings.isNullOrEmpty(refreshToken)) {
                iTaskService.registerFirebaseToken(refreshToken, iDatabaseEngine.getAccessToken().getAccessToken())
                        .subscribeOn(Schedulers.io())
                        .subscribe(() -> Log.i(getClass().getName(), "Firebase instance received")
                                , Throwable::printStackTrace);
            }
        } catch (MalformedURLException e) {
            Log.e(getClass().getName(), e.getMessage());
        }
    }

    private void refreshFirebaseToken() {
        // deleteInstanceId blocks, so both calls run inside a Completable on the io scheduler; the
        // getToken call right after it asks Firebase for a new token.
        Completable.create(emitter -> {
            FirebaseInstanceId.getInstance().deleteInstanceId();
            FirebaseInstanceId.getInstance().getToken();
            emitter.onComplete();
        })
        .subscribeOn(Schedulers.io())
        .subscribe(() -> Log.i(getClass().getName(), "Firebase instance cleared")
                , Throwable::printStackTrace);
    }

    private void sendFailureEvent(@NonNull final Throwable throwable) {
        Intent intent = new Intent(SYNC_FAILURE_ACTION);
        intent.setFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
        // The Throwable is attached as a Serializable extra under ERROR_EXTRA for receivers to
        // read.
        intent.putExtra(ERROR_EXTRA, throwable);
        getContext().sendBroadcast(intent);

        Log.i(getClass().getName(), "Synchronization process has been finished with failure");
    }

    private void sendSuccessEvent() {
        Intent intent = new Intent(SYNC_SUCCESS_ACTION);
        intent.setFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
        getContext().sendBroadcast(intent);

        Log.i(getClass().getName(), "Synchronization process has been finished successfully");
    }
}
