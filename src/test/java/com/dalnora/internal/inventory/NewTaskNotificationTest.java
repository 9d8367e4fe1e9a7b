/*
 * Sends the app's messaging service an assigned-task push message and follows the notification it
 * posts into the app. The StandIn rule starts a fresh test server before each test and stops it
 * afterwards. receiveAssignedTask builds the message data, hands it to a newly set-up
 * MessagingService, fetches the notification posted under the token as its id, and checks its
 * title and text. Each test then feeds the notification's saved content intent to MainActivity: as
 * a new intent to a running, signed-in activity, or as the start intent of a fresh one that then
 * logs in. Success means the Scanning screen appears and the server reports the task as in
 * progress.
 */
package com.dalnora.internal.inventory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.dalnora.internal.inventory.gui.activities.MainActivity;
import com.dalnora.internal.inventory.gui.fragments.ScanFragment;
import com.dalnora.internal.inventory.service.network.firebase.MessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.HashMap;
import java.util.Map;

/**
 * Job 18: a push message of an assigned task shows a notification; its tap imports the task.
 * (A new push token reaching the server is in BackgroundSyncJobTest.)
 */
@RunWith(RobolectricTestRunner.class)
public class NewTaskNotificationTest {

    /**
     * Sent in the message as a millisecond string; receiveAssignedTask expects the notification
     * text to show this date in day-month-year form.
     */
    private static final long TASK_DATE = 1_765_022_400_000L; // 06-12-2025, midday UTC

    /**
     * The tests read task status from stub.server, which the rule replaces with a new server for
     * each test.
     */
    @Rule
    public final ServerTestSupport.StandIn stub = new ServerTestSupport.StandIn();

    @Test
    public void tapOnNotificationWhileAppRunsImportsTheTask() {
        ActivityController<MainActivity> main = AppTestSupport.startMain();
        // Clears the first start's login request, stores the server URL and logs in, so the task
        // can be imported when the tap arrives.
        ServerTestSupport.signIn(main, stub.server);

        Notification notification = receiveAssignedTask("101", "Floor 1 inventory");
        // The content intent is a PendingIntent; its shadow gives the wrapped intent, delivered
        // here the way a tap reaches an already running activity.
        main.newIntent(shadowOf(notification.contentIntent).getSavedIntent());

        waitForScanning(main.get());
        assertEquals("in_progress", stub.server.task("101").status);
        // Opening the task also removes the notification, so none stays active.
        assertEquals(0, notificationManager().getActiveNotifications().length);
    }

    @Test
    public void notificationStartsClosedAppAndImportsTheTaskAfterLogin() {
        ActivityController<MainActivity> first = AppTestSupport.startMain();
        ServerTestSupport.setServerUrl(first.get(), stub.server.url());
        // This first run only stores the server URL; destroying it means the tap below has to
        // start the app anew.
        first.pause().stop().destroy();

        Notification notification = receiveAssignedTask("102", "Server room check");
        // The notification's intent becomes the launch intent of the new main screen.
        ActivityController<MainActivity> main = AppTestSupport.startMain(
                shadowOf(notification.contentIntent).getSavedIntent());
        // The new main screen asks for login itself; the import waits until it is done.
        ServerTestSupport.logIn(main);

        waitForScanning(main.get());
        assertEquals("in_progress", stub.server.task("102").status);
    }

    /**
     * Plays the push host: hands the app's messaging service the message, and checks the
     * notification it shows.
     */
    private Notification receiveAssignedTask(String token, String name) {
        Map<String, String> data = new HashMap<>();
        data.put("type", "AssignedTask");
        data.put("name", name);
        data.put("date", String.valueOf(TASK_DATE));
        // The token doubles as the notification id, so "101" is looked up as id 101 below; a
        // non-numeric token would make parseInt throw.
        data.put("token", token);
        // onMessageReceived is called directly, so no push connection is involved.
        Robolectric.setupService(MessagingService.class).onMessageReceived(new RemoteMessage(data));

        Notification notification = shadowOf(notificationManager()).getNotification(Integer.parseInt(token));
        Context context = RuntimeEnvironment.getApplication();
        assertEquals(context.getString(R.string.notification_assigned_task_title),
                shadowOf(notification).getContentTitle().toString());
        String text = shadowOf(notification).getBigText().toString();
        // The full text is the failure message, so a mismatch shows what was displayed.
        assertTrue(text, text.contains(name) && text.contains("06-12-2025"));
        return notification;
    }

    private static NotificationManager notificationManager() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static void waitForScanning(MainActivity activity) {
        AppTestSupport.waitFor("the Scanning screen", () ->
                AppTestSupport.screen(activity) instanceof ScanFragment);
    }
}
