/*
 * Shows and cancels task-assignment notifications whose tap opens MainActivity with the task's
 * name, date and token. Each notification is keyed by an integer derived from the task token, so
 * showing twice with one token replaces the earlier notification, and removeNotification with that
 * token cancels it. On API 26 and higher a channel is created, if missing, before posting.
 */
package com.dalnora.internal.inventory.utils;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.dalnora.internal.inventory.R;
import com.dalnora.internal.inventory.gui.activities.MainActivity;

import java.util.Locale;

public final class NotificationHelper {

    /**
     * Action set on every intent built by prepareIntent.
     */
    public static final String ACTION_VIEW = "com.dalnora.internal.inventory.action.notification.VIEW";
    private static final String CHANNEL_ID = "com.dalnora.internal.inventory";

    private NotificationHelper() {
        //nothing to do
    }

    public static void showNewTaskNotification(@NonNull String aName, long aDate, @NonNull String aToken, @NonNull Context aContext) {
        NotificationManager notificationManager =
                (NotificationManager) aContext.getSystemService(Context.NOTIFICATION_SERVICE);

        // The request code is 0 for every task, so these PendingIntents differ only through the
        // intent's data URI; with FLAG_UPDATE_CURRENT, a second notification for the same task
        // name reuses the existing PendingIntent and replaces its extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(aContext, 0,
                prepareIntent(aName, aDate, aToken, aContext), PendingIntent.FLAG_UPDATE_CURRENT);

        // Notification channels are new in API 26 (and not a part of the android-support lib).
        // If we want to use them, we do it conditionally here.
        createNotificationChannelIfNeeded(notificationManager);

        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(aContext, CHANNEL_ID)
                        .setSmallIcon(R.mipmap.notification_icon)
                        .setContentTitle(prepareTitle(aContext))
                        .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                        .setContentIntent(pendingIntent)
                        .setStyle(new NotificationCompat.BigTextStyle()
                                .bigText(prepareBody(aContext, aName, aDate)))
                        .setAutoCancel(true);

        // The same token-derived id is used by removeNotification, so two tokens that cut to the
        // same number share one notification slot.
        notificationManager.notify(generateId(aToken), builder.build());

    }

    public static void removeNotification(@NonNull Context aContext, @NonNull String aToken) {
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(aContext);
        notificationManager.cancel(generateId(aToken));
    }

    private static void createNotificationChannelIfNeeded(@NonNull NotificationManager aManager) {
        // Create channel to show notifications.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // getNotificationChannel returns null when no channel with this id exists; an existing
            // channel is left untouched.
            NotificationChannel notificationChannel = aManager.getNotificationChannel(CHANNEL_ID);
            if (notificationChannel == null) {
                // The channel id string also serves as the channel's visible name.
                notificationChannel = new NotificationChannel(CHANNEL_ID, CHANNEL_ID, NotificationManager.IMPORTANCE_DEFAULT);
                aManager.createNotificationChannel(notificationChannel);
            }
        }
    }

    @NonNull
    private static Intent prepareIntent(@NonNull String aName, long aDate, @NonNull String aToken, @NonNull Context aContext) {
        Intent intent = new Intent(aContext, MainActivity.class);
        intent.putExtra("name", aName);
        intent.putExtra("date", aDate);
        intent.putExtra("token", aToken);
        intent.setAction(ACTION_VIEW);
        // The data URI "task:<name>" makes intents for different task names unequal under
        // Intent.filterEquals, giving each task its own PendingIntent.
        intent.setData(Uri.parse(String.format(Locale.ENGLISH, "task:%s", aName)));
        return intent;
    }

    private static String prepareTitle(@NonNull Context aContext) {
        return aContext.getString(R.string.notification_assigned_task_title);
    }

    private static String prepareBody(@NonNull Context aContext, @NonNull String aName, long aDate) {
        // The string resource receives the task name and the date formatted by
        // DateUtils.getStringFromLong as its format arguments.
        return aContext.getString(R.string.notification_assigned_task_content, aName, DateUtils.getStringFromLong(aDate));
    }

    private static String generateTag(@NonNull String aName) {
        return String.format("task:%s", aName);
    }

    private static int generateId(@NonNull String aToken) {
        // Integer.parseInt throws NumberFormatException if the part cut from the token is not a
        // valid int, so both showing and removing fail for such tokens.
        return Integer.parseInt(DeviceUtils.cutDeviceCode(aToken));
    }
}
