/*
 * Keeps an access token with an absolute expiry time fixed at construction; isValid treats it as
 * usable only while the string is non-empty and the clock is more than five minutes short of that
 * expiry.
 */
package com.dalnora.internal.inventory.models;

import android.support.annotation.NonNull;

import com.dalnora.internal.inventory.utils.StringUtils;

import java.sql.Timestamp;
import java.util.concurrent.TimeUnit;

public class AccessToken {

    private static final long ACCESS_TOKEN_EXPIRED_INTERVAL = TimeUnit.MINUTES.toMillis(5);

    private String iAccessToken;
    private long iExpirationDate;     // access token expiration time, millis

    public AccessToken(@NonNull String accessToken, long expiresInSeconds) {
        // Expiry is in wall-clock millis: a 3600 s lifetime gives now + 3,600,000.
        long expirationDate = System.currentTimeMillis()
                + TimeUnit.SECONDS.toMillis(expiresInSeconds);

        iAccessToken = accessToken;
        iExpirationDate = expirationDate;
    }

    @NonNull
    public String getAccessToken() {
        return iAccessToken;
    }

    public long getExpirationDate() {
        return iExpirationDate;
    }

    public boolean isValid() {
        if (StringUtils.isNullOrEmpty(iAccessToken)) {
            return false;
        }
        // With that example, validity ends at creation + 3,300,000 ms; at exactly that instant
        // before() is false, so the token already counts as expired.
        long expirationDateWithClockSkew = iExpirationDate - ACCESS_TOKEN_EXPIRED_INTERVAL;
        Timestamp accessTokenExpirationDate = new Timestamp(expirationDateWithClockSkew);
        Timestamp currentDate = new Timestamp(System.currentTimeMillis());
        return currentDate.before(accessTokenExpirationDate);
    }
}
