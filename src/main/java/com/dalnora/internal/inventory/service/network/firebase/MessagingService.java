package com.dalnora.internal.inventory.service.network.firebase;

import com.dalnora.internal.inventory.service.background.SyncAdapter;
import com.dalnora.internal.inventory.utils.NotificationHelper;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * Receives the push messages: an assigned task is shown as a notification, and a new push token
 * is sent to the server by the sync adapter.
 */
public class MessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Map<String, String> data = message.getData();
        FirebaseMessageType type = FirebaseMessageType.AssignedTask;
        if (type.name().equals(data.get(FirebaseMessageType.TYPE_KEY))
                && data.keySet().containsAll(type.getParams())) {
            NotificationHelper.showNewTaskNotification(data.get("name"), Long.parseLong(data.get("date")),
                    data.get("token"), this);
        }
    }

    @Override
    public void onNewToken(String token) {
        SyncAdapter.performTokenSync(token);
    }
}
