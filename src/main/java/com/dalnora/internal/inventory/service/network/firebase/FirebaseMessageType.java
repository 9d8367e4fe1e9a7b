package com.dalnora.internal.inventory.service.network.firebase;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Kinds of push messages, named by the message's "type" data, each with the data keys it carries.
 */
public enum FirebaseMessageType {
    /**
     * A task was assigned to the user: its name, date (milliseconds) and token.
     */
    AssignedTask("name", "date", "token");

    public static final String TYPE_KEY = "type";

    private final List<String> iParams;

    FirebaseMessageType(String... params) {
        iParams = Collections.unmodifiableList(Arrays.asList(params));
    }

    public List<String> getParams() {
        return iParams;
    }
}
