package com.google.firebase.iid;

import java.util.UUID;

/**
 * Stand-in for Firebase's instance id (Firebase is not served): one instance token for the app,
 * made on the first getToken and kept until deleteInstanceId drops it, so the next getToken makes
 * a new one.
 */
public class FirebaseInstanceId {

    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private String iToken;

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public synchronized String getToken() {
        if (iToken == null) {
            iToken = UUID.randomUUID().toString();
        }
        return iToken;
    }

    public synchronized void deleteInstanceId() {
        iToken = null;
    }
}
