package com.dalnora.internal.inventory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Activity;
import android.app.Service;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.SyncResult;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.os.Process;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

import com.dalnora.internal.inventory.gui.activities.LoginActivity;
import com.dalnora.internal.inventory.gui.activities.MainActivity;

import inventoryserver.InventoryServer;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowContentResolver;
import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * What a user does on the server jobs' screens, and the parts of Android that Robolectric only
 * records: the activity manager's results and the sync manager.
 */
public final class ServerTestSupport {

    static final String AUTHORITY = "com.dalnora.internal.inventory";

    private ServerTestSupport() {
    }

    public static InventoryServer startServer() throws Exception {
        return startServer(0);
    }

    static InventoryServer startServer(int port) throws Exception {
        return InventoryServer.start(new File("stubs/inventoryserver/data.json"), port);
    }

    /**
     * A server test's host, prepared, and its server stand-in, started before the test and
     * stopped after it.
     */
    public static final class StandIn extends ExternalResource {

        public InventoryServer server;

        @Override
        protected void before() throws Exception {
            AppTestSupport.prepareHost();
            server = startServer();
        }

        @Override
        protected void after() {
            server.stop();
        }
    }

    /**
     * Drawer > Settings (unless shown) > Server URL, typed into the dialog and saved.
     */
    static void setServerUrl(MainActivity activity, String url) {
        AppTestSupport.tapSetting(activity, "server_url");
        AlertDialog dialog = AppTestSupport.shownDialog();
        ((EditText) dialog.findViewById(android.R.id.text1)).setText(url);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppTestSupport.idle();
    }

    /**
     * Starts the login screen the main screen asked for, in front of it, as the activity manager
     * would.
     */
    static ActivityController<LoginActivity> openLogin(ActivityController<MainActivity> main) {
        Intent intent = shadowOf(main.get()).peekNextStartedActivity();
        assertNotNull("no screen started", intent);
        assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
        main.pause();
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class, intent).setup();
        main.stop();
        // The login button's subscription is made on an io thread.
        AppTestSupport.sleep(300);
        AppTestSupport.idle();
        return login;
    }

    static void typeCredentials(LoginActivity login, String user, String password) {
        ((EditText) login.findViewById(R.id.login_editor)).setText(user);
        ((EditText) login.findViewById(R.id.password_editor)).setText(password);
    }

    /**
     * Taps the login button; taps within a second of the last one are dropped by the screen.
     */
    static void tapLogin(LoginActivity login) {
        AppTestSupport.sleep(1100);
        login.findViewById(R.id.login_button).performClick();
    }

    /**
     * Returns the finished login screen's result to the main screen, which comes back to the
     * front.
     */
    static void returnResult(ActivityController<MainActivity> main, ActivityController<LoginActivity> login) {
        LoginActivity activity = login.get();
        assertTrue(activity.isFinishing());
        Intent request = shadowOf(main.get()).getNextStartedActivity();
        login.pause();
        shadowOf(main.get()).receiveResult(request, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
        main.restart().resume();
        login.stop().destroy();
        AppTestSupport.idle();
    }

    /**
     * From the first start: server URL set, then signed in as anna through the server import
     * screen's "log in" button.
     */
    static void signIn(ActivityController<MainActivity> main, InventoryServer server) {
        askForLogin(main, server);
        logIn(main);
    }

    /**
     * From the first start: server URL set, then a tap on the server import screen's "log in"
     * button.
     */
    static void askForLogin(ActivityController<MainActivity> main, InventoryServer server) {
        // The login screen of the first start is not used.
        shadowOf(main.get()).clearNextStartedActivities();
        setServerUrl(main.get(), server.url());
        AppTestSupport.selectDrawerItem(main.get(), R.id.action_new_session);
        main.get().findViewById(R.id.propose_login_button).performClick();
    }

    /**
     * On the login screen the main screen asked for: anna's credentials, a tap on the login
     * button, and the result back to the main screen.
     */
    static void logIn(ActivityController<MainActivity> main) {
        ActivityController<LoginActivity> login = openLogin(main);
        typeCredentials(login.get(), "anna", "anna-pass");
        tapLogin(login.get());
        AppTestSupport.waitFor("login", () -> login.get().isFinishing());
        returnResult(main, login);
    }

    /**
     * Signs in and imports the task with that name from the server import screen.
     */
    static void importTask(ActivityController<MainActivity> main, InventoryServer server, String taskName) {
        signIn(main, server);
        tapTask(main.get(), taskName);
    }

    /**
     * Taps the task in the server import screen's list and waits for the Scanning screen.
     */
    static void tapTask(MainActivity main, String taskName) {
        View container = main.findViewById(R.id.container);
        AppTestSupport.waitFor("task list", () -> AppTestSupport.hasText(container, taskName));
        AppTestSupport.sleep(350);
        AppTestSupport.tapText(container, taskName);
        AppTestSupport.waitFor("scanning screen", () -> main.getTitle().toString()
                .equals(main.getString(R.string.scan_fragment_title)));
    }

    static void scan(Activity activity, String code) {
        ((EditText) activity.findViewById(R.id.serial_text)).setText(code);
        activity.findViewById(R.id.scan_button).performClick();
        AppTestSupport.idle();
    }

    static int syncRequests(Account account) {
        return ShadowContentResolver.getStatus(account, AUTHORITY, true).syncRequests;
    }

    /**
     * Plays Android's sync manager for the last sync requested for the account: finds the sync
     * adapter service declared for the account type and authority, binds it and starts the sync
     * through its binder as the system does, and waits until the adapter reports it finished.
     */
    static void runRequestedSync(Account account) throws Exception {
        runSync(account, ShadowContentResolver.getStatus(account, AUTHORITY).syncExtras);
    }

    static void runSync(Account account, Bundle extras) throws Exception {
        ISyncAdapter adapter = ISyncAdapter.Stub.asInterface(bindService("android.content.SyncAdapter",
                "sync-adapter", "contentAuthority", AUTHORITY, account.type));
        CountDownLatch finished = new CountDownLatch(1);
        ISyncContext context = new ISyncContext.Stub() {
            @Override
            public void sendHeartbeat() {
            }

            @Override
            public void onFinished(SyncResult result) {
                finished.countDown();
            }
        };
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
        try {
            adapter.startSync(context, AUTHORITY, account, extras);
        } finally {
            ShadowBinder.setCallingUid(Process.myUid());
        }
        assertTrue("sync did not finish", finished.await(10, TimeUnit.SECONDS));
    }

    /**
     * Binds the service that handles the action and whose meta-data names the account type (and
     * the value of the attribute, if given), as Android's registered-services cache finds it.
     */
    static android.os.IBinder bindService(String action, String tag, String attribute, String value,
                                          String accountType) throws Exception {
        PackageManager packageManager = RuntimeEnvironment.getApplication().getPackageManager();
        for (ResolveInfo info : packageManager.queryIntentServices(
                new Intent(action).setPackage(AUTHORITY), PackageManager.GET_META_DATA)) {
            XmlResourceParser xml = info.serviceInfo.loadXmlMetaData(packageManager, action);
            while (xml != null && xml.next() != XmlPullParser.END_DOCUMENT) {
                String ns = "http://schemas.android.com/apk/res/android";
                if (xml.getEventType() == XmlPullParser.START_TAG && xml.getName().equals(tag)
                        && accountType.equals(xml.getAttributeValue(ns, "accountType"))
                        && (attribute == null || value.equals(xml.getAttributeValue(ns, attribute)))) {
                    Class<? extends Service> type = Class.forName(info.serviceInfo.name).asSubclass(Service.class);
                    return Robolectric.buildService(type, new Intent(action)).create().get().onBind(new Intent(action));
                }
            }
        }
        throw new AssertionError("no service for " + action + " " + accountType);
    }

    static Account syncAccount() {
        return new Account("Inventory", AUTHORITY);
    }
}
