package com.dalnora.internal.inventory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.widget.EditText;

import com.dalnora.internal.inventory.gui.activities.LoginActivity;
import com.dalnora.internal.inventory.gui.activities.MainActivity;
import com.dalnora.internal.inventory.gui.fragments.ScanFragment;
import com.dalnora.internal.inventory.service.network.firebase.MessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import inventoryserver.InventoryServer;

/**
 * Job 18: a push message of an assigned task shows a notification; its tap imports the task.
 */
@RunWith(RobolectricTestRunner.class)
public class NewTaskNotificationTest {

    private static final long TASK_DATE = 1_765_022_400_000L; // 06-12-2025, midday UTC

    private InventoryServer iServer;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.prepareHost();
        iServer = InventoryServer.start(new File("stubs/inventoryserver/data.json"), 0);
    }

    @After
    public void tearDown() {
        iServer.stop();
    }

    @Test
    public void tapOnNotificationWhileAppRunsImportsTheTask() {
        ActivityController<MainActivity> main = AppTestSupport.startMain();
        setServerUrl(main.get());
        logIn(main, "anna", "anna-pass");

        Notification notification = receiveAssignedTask("101", "Floor 1 inventory");
        main.newIntent(shadowOf(notification.contentIntent).getSavedIntent());

        waitForScanning(main.get());
        assertEquals("in_progress", iServer.task("101").status);
        assertEquals(0, notificationManager().getActiveNotifications().length);
    }

    @Test
    public void notificationStartsClosedAppAndImportsTheTaskAfterLogin() {
        ActivityController<MainActivity> first = AppTestSupport.startMain();
        setServerUrl(first.get());
        first.pause().stop().destroy();

        Notification notification = receiveAssignedTask("102", "Server room check");
        ActivityController<MainActivity> main = AppTestSupport.startMain(
                shadowOf(notification.contentIntent).getSavedIntent());
        logIn(main, "anna", "anna-pass");

        waitForScanning(main.get());
        assertEquals("in_progress", iServer.task("102").status);
    }

    private Notification receiveAssignedTask(String token, String name) {
        Map<String, String> data = new HashMap<>();
        data.put("type", "AssignedTask");
        data.put("name", name);
        data.put("date", String.valueOf(TASK_DATE));
        data.put("token", token);
        Robolectric.setupService(MessagingService.class).onMessageReceived(new RemoteMessage(data));

        Notification notification = shadowOf(notificationManager()).getNotification(Integer.parseInt(token));
        Context context = RuntimeEnvironment.getApplication();
        assertEquals(context.getString(R.string.notification_assigned_task_title),
                shadowOf(notification).getContentTitle().toString());
        String text = shadowOf(notification).getBigText().toString();
        assertTrue(text, text.contains(name) && text.contains("06-12-2025"));
        return notification;
    }

    private static NotificationManager notificationManager() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Drawer > Settings > Server URL, as a user enters it.
     */
    private void setServerUrl(MainActivity activity) {
        AppTestSupport.selectDrawerItem(activity, R.id.action_open_settings);
        Fragment settings = activity.getSupportFragmentManager().findFragmentById(R.id.container);
        ((PreferenceFragmentCompat) settings).findPreference("server_url").performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) dialog.findViewById(android.R.id.text1)).setText(iServer.url());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppTestSupport.idle();
    }

    /**
     * The login screen that the app started on top: fields, button, and its result back to the app.
     */
    private void logIn(ActivityController<MainActivity> main, String user, String password) {
        Intent loginIntent = shadowOf(main.get()).getNextStartedActivityForResult().intent;
        assertEquals(LoginActivity.class.getName(), loginIntent.getComponent().getClassName());
        main.pause().stop();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, loginIntent).setup().get();
        ((EditText) login.findViewById(R.id.login_editor)).setText(user);
        ((EditText) login.findViewById(R.id.password_editor)).setText(password);
        login.findViewById(R.id.login_button).performClick();
        AppTestSupport.waitFor("login", login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        shadowOf(main.get()).receiveResult(loginIntent, Activity.RESULT_OK, shadowOf(login).getResultIntent());
        main.restart().resume();
        AppTestSupport.idle();
    }

    private static void waitForScanning(MainActivity activity) {
        AppTestSupport.waitFor("the Scanning screen", () ->
                activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof ScanFragment);
    }
}
