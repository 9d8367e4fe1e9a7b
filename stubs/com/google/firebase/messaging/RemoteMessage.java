package com.google.firebase.messaging;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Firebase's push message (Firebase is not served): the key-value data it carries.
 */
public class RemoteMessage {

    private final Map<String, String> iData;

    public RemoteMessage(Map<String, String> data) {
        iData = Collections.unmodifiableMap(new HashMap<>(data));
    }

    public Map<String, String> getData() {
        return iData;
    }
}
