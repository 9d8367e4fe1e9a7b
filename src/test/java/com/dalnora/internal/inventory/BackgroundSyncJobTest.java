/*
 * Starting the main screen creates exactly one sync account, which has an authenticator service,
 * automatic sync switched on, an hourly periodic sync and one sync already requested. The test
 * then drives three kinds of sync through that account. A server URL change requests a sync that
 * replaces the Firebase instance id. A new push token requests a sync that sends the token to
 * stub.server. Running the periodic sync's own extras uploads a scan. Each trigger raises
 * syncRequests by one, so the checks have to follow this order.
 */
package com.dalnora.internal.inventory;

import static com.dalnora.internal.inventory.ServerTestSupport.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.content.ContentResolver;
import android.content.PeriodicSync;

import com.dalnora.internal.inventory.gui.activities.MainActivity;
import com.dalnora.internal.inventory.service.network.firebase.MessagingService;
import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class BackgroundSyncJobTest {

    @Rule
    public final StandIn stub = new StandIn();

    @Test
    public void startMakesSyncAccountWhoseSyncsClearSendTokenAndUploadScans() throws Exception {
        ActivityController<MainActivity> main = AppTestSupport.startMain();
        Account account = syncAccount();
        assertArrayEquals(new Account[]{account}, AccountManager.get(main.get()).getAccountsByType(account.type));
        assertNotNull(IAccountAuthenticator.Stub.asInterface(bindService("android.accounts.AccountAuthenticator",
                "account-authenticator", null, null, account.type)));
        assertTrue(ContentResolver.getSyncAutomatically(account, AUTHORITY));
        PeriodicSync hourly = ContentResolver.getPeriodicSyncs(account, AUTHORITY).get(0);
        // PeriodicSync.period is in seconds, so 3600 is one hour.
        assertEquals(3600, hourly.period);
        assertEquals(1, syncRequests(account));

        // ClearToken, asked for when the server URL changes.
        String oldToken = FirebaseInstanceId.getInstance().getToken();
        setServerUrl(main.get(), stub.server.url());
        // The URL change is the second request, because the first one came from starting the app.
        assertEquals(2, syncRequests(account));
        runRequestedSync(account);
        AppTestSupport.waitFor("new instance id", () -> !oldToken.equals(FirebaseInstanceId.getInstance().getToken()));

        // SendToken, asked for when the push service hands out a new token.
        signIn(main, stub.server);
        Robolectric.buildService(MessagingService.class).create().get().onNewToken("new-push-token");
        runRequestedSync(account);
        AppTestSupport.waitFor("push token", () -> "new-push-token".equals(stub.server.user("anna").pushToken));

        // SyncData, run hourly.
        tapTask(main.get(), "Floor 1 inventory");
        scan(main.get(), "1003");
        // The upload runs with the periodic sync's extras, not a requested sync, which shows that
        // the hourly schedule carries the data upload.
        runSync(account, hourly.extras);
        AppTestSupport.waitFor("upload", () -> !stub.server.task("101").scanned.isEmpty());
        assertEquals("1003", stub.server.task("101").scanned.get(0).code);
    }
}
