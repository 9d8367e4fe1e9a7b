/*
 * Registers the app's one sync account and hooks it into the Android sync framework. getAccount
 * builds the same name and type pair on each call. createSyncAccount adds that account through
 * AccountManager, and only when the add succeeds does it enable sync for it, schedule an hourly
 * periodic sync and request an immediate run through SyncAdapter.
 */
package com.dalnora.internal.inventory.service.background;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Bundle;

public final class AccountGeneral {
    /**
     * Account type id
     */
    private static final String ACCOUNT_TYPE = "com.dalnora.internal.inventory";

    /**
     * Account constant
     */
    private static final String ACCOUNT_NAME = "Inventory";

    public static Account getAccount() {
        return new Account(ACCOUNT_NAME, ACCOUNT_TYPE);
    }

    public static void createSyncAccount(Context context) {
        Account newAccount = getAccount();
        // Get an instance of the Android account manager
        AccountManager accountManager =
                (AccountManager) context.getSystemService(
                        Context.ACCOUNT_SERVICE);

        boolean needsSync;

        /*
         * Add the account and account type, no password or user data
         */
        if (accountManager.addAccountExplicitly(newAccount, null, null)) {
            // The authority given here is the same string as the account type, and SyncAdapter
            // uses that same authority in requestSync.
            ContentResolver.setIsSyncable(newAccount, ACCOUNT_TYPE, 1);

            ContentResolver.setSyncAutomatically(newAccount, ACCOUNT_TYPE, true);

            Bundle forcedSyncBundle = new Bundle();
            // Key "type" is the key SyncAdapter reads its action from, so periodic runs are
            // dispatched to SyncData.
            forcedSyncBundle.putInt("type", SyncAdapter.Action.SyncData.ordinal());

            // The period is given in seconds, so 3600 means one run per hour.
            ContentResolver.addPeriodicSync(
                    newAccount,
                    ACCOUNT_TYPE,
                    forcedSyncBundle,
                    3600L);

            needsSync = true;
        }
        else {
            /*
             * The account exists or some other error occurred.
             */
            needsSync = false;
        }

        // addAccountExplicitly returns false for an account that already exists, so repeat calls
        // skip both the setup and the immediate sync.
        if(needsSync) {
            SyncAdapter.performSync();
        }
    }
}
