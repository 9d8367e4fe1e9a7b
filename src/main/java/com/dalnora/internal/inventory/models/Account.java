/*
 * Immutable pair of a user name and an avatar URL, fixed at construction with no checks beyond the
 * non-null annotations.
 */
package com.dalnora.internal.inventory.models;

import android.support.annotation.NonNull;

public class Account {
    private final String iUserName;
    private final String iAvatarUrl;

    public Account(@NonNull String userName, @NonNull String avatarUrl) {
        iUserName = userName;
        iAvatarUrl = avatarUrl;
    }

    public String getUserName() {
        return iUserName;
    }

    public String getAvatarUrl() {
        return iAvatarUrl;
    }
}
