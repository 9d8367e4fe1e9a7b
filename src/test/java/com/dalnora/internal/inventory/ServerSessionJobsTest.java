/*
 * Exercises server import, Sync and Finish task from MainActivity against a test server that the
 * StandIn rule starts for each test. setUp starts a main activity and opens a DatabaseEngine on
 * it. Tests reach Scanning through signIn or importTask. Robolectric only records sync requests,
 * so the tests count them through ShadowContentResolver's per-account status, and runRequestedSync
 * runs the sync adapter for the last request. Assertions compare the local database with the
 * server's task record: its status and its scanned codes.
 */
package com.dalnora.internal.inventory;

import static com.dalnora.internal.inventory.AppTestSupport.*;
import static com.dalnora.internal.inventory.ServerTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import com.dalnora.internal.inventory.database.DatabaseEngine;
import com.dalnora.internal.inventory.gui.activities.MainActivity;
import com.dalnora.internal.inventory.gui.fragments.NewImportServerSessionFragment;
import com.dalnora.internal.inventory.models.Device;
import com.dalnora.internal.inventory.service.background.SyncAdapter;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.List;

/**
 * Import from server, Sync and Finish task, from the main screen against the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerSessionJobsTest {

    @Rule
    public final StandIn stub = new StandIn();

    private ActivityController<MainActivity> main;
    private DatabaseEngine database;

    @Before
    public void setUp() {
        main = AppTestSupport.startMain();
        database = new DatabaseEngine(main.get());
    }

    @Test
    public void tappedTaskIsImportedMarkedInProgressAndShownAsCurrent() {
        signIn(main, stub.server);
        MainActivity activity = main.get();
        waitForText(activity, "Server room check");
        // Before any import, the "Current task" heading has no entry and both server tasks are
        // listed as available, each followed by its date.
        assertEquals(Arrays.asList("Current task", "Available tasks", "Floor 1 inventory", "06-05-2024",
                "Server room check", "08-05-2024"), AppTestSupport.visibleTexts(activity.findViewById(R.id.task_list)));

        tapTask(activity, "Floor 1 inventory");
        // Tapping the task sets it to in progress on the server and stores its server token,
        // "101", locally, along with its four devices.
        assertEquals("in_progress", stub.server.task("101").status);
        assertEquals("101", database.getTaskToken());
        List<Device> devices = database.getAllDevices();
        assertEquals(4, devices.size());
        assertEquals("Room 101", devices.get(0).getLocationName());

        // Reopening the import screen lists the imported task under "Current task", and only the
        // other task remains available.
        AppTestSupport.selectDrawerItem(activity, R.id.action_new_session);
        waitForText(activity, "Server room check");
        assertEquals(Arrays.asList("Current task", "Floor 1 inventory", "06-05-2024", "Available tasks",
                "Server room check", "08-05-2024"), AppTestSupport.visibleTexts(activity.findViewById(R.id.task_list)));
    }

    @Test
    public void syncSendsScannedDevicesToTheServer() throws Exception {
        importTask(main, stub.server, "Floor 1 inventory");
        MainActivity activity = main.get();
        Account account = syncAccount();
        // Baseline count, so the checks below see only the requests this test causes.
        int requests = syncRequests(account);
        tapMenuItem(activity, R.id.action_sync_scanned);
        // With nothing scanned, Sync only shows a message and makes no sync request.
        waitForText(activity, activity.getString(R.string.sync_no_scanned_devices));
        assertEquals(requests, syncRequests(account));

        scan(activity, "1001");
        tapMenuItem(activity, R.id.action_sync_scanned);
        // After one scan, Sync adds exactly one request; nothing reaches the server until
        // runRequestedSync plays the sync manager.
        assertEquals(requests + 1, syncRequests(account));
        runRequestedSync(account);
        waitForText(activity, activity.getString(R.string.sync_success));
        // The server holds exactly the one scanned device, with its code and a positive scan date.
        assertEquals(1, stub.server.task("101").scanned.size());
        assertEquals("1001", stub.server.task("101").scanned.get(0).code);
        assertTrue(stub.server.task("101").scanned.get(0).scanDate > 0);
    }

    /**
     * A sync left before its answer, from Scanning and from a new task's import, leaves no
     * receiver behind.
     */
    @Test
    public void syncLeftBeforeItsAnswerLeavesNoReceiver() {
        importTask(main, stub.server, "Floor 1 inventory");
        MainActivity activity = main.get();
        // Used only to ask whether any receiver is still registered for the sync-success action.
        Intent success = new Intent(SyncAdapter.SYNC_SUCCESS_ACTION);
        scan(activity, "1001");
        tapMenuItem(activity, R.id.action_sync_scanned);
        // The sync is never run here, so leaving Scanning before its answer must unregister the
        // receiver.
        selectDrawerItem(activity, R.id.action_open_devices);
        assertFalse(shadowOf(activity.getApplication()).hasReceiverForIntent(success));

        Account account = syncAccount();
        int requests = syncRequests(account);
        selectDrawerItem(activity, R.id.action_new_session);
        View container = activity.findViewById(R.id.container);
        waitFor("task list", () -> hasText(container, "Server room check"));
        sleep(350);
        tapText(container, "Server room check");
        // Confirming the switch to the other task makes a sync request, which the next line waits
        // for.
        shownDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("sync request", () -> syncRequests(account) > requests);
        selectDrawerItem(activity, R.id.action_open_settings);
        // Leaving the import screen for Settings before that sync answers must also leave no
        // receiver.
        assertFalse(shadowOf(activity.getApplication()).hasReceiverForIntent(success));
    }

    @Test
    public void finishSyncsCompletesTaskAndEmptiesTheDatabase() throws Exception {
        importTask(main, stub.server, "Floor 1 inventory");
        MainActivity activity = main.get();
        scan(activity, "1002");
        Account account = syncAccount();
        int requests = syncRequests(account);
        // Finish task requests a sync; only after runRequestedSync does the app complete the task
        // and return to the new-session screen.
        tapMenuItem(activity, R.id.action_finish_scanning);
        AppTestSupport.waitFor("sync request", () -> syncRequests(account) > requests);
        runRequestedSync(account);
        AppTestSupport.waitFor("new session screen", () -> screen(activity) instanceof NewImportServerSessionFragment);
        assertEquals("completed", stub.server.task("101").status);
        assertEquals("1002", stub.server.task("101").scanned.get(0).code);
        // After finishing, the local device table is empty and the stored task token is the empty
        // string.
        assertTrue(database.getAllDevices().isEmpty());
        assertEquals("", database.getTaskToken());
    }
}
