/*
 * Drives the login screen against the HTTP server held by the stub rule. It checks how
 * LoginActivity reports each failure and what DatabaseEngine holds after a success. The first test
 * takes one login screen through a missing server URL, a wrong password, a stopped server and a
 * server restarted on the same port. The other two change the server's token lifetime, once to
 * make the account request fail and once to let a stored token expire. Statically imported helpers
 * open the screen, type, tap and pass the result back to MainActivity.
 */
package com.dalnora.internal.inventory;

import static com.dalnora.internal.inventory.AppTestSupport.*;
import static com.dalnora.internal.inventory.ServerTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.dalnora.internal.inventory.database.DatabaseEngine;
import com.dalnora.internal.inventory.gui.activities.LoginActivity;
import com.dalnora.internal.inventory.gui.activities.MainActivity;
import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import io.reactivex.plugins.RxJavaPlugins;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LoginJobTest {

    /**
     * JUnit builds a new test instance for each test, so each test gets this rule and its server
     * afresh. The tests stop and replace stub.server themselves.
     */
    @Rule
    public final StandIn stub = new StandIn();

    @Test
    public void loginRejectsBadUrlAndWrongPasswordThenStoresTokenAndAccount() throws Exception {
        ActivityController<MainActivity> main = AppTestSupport.startMain();
        ActivityController<LoginActivity> login = openLogin(main);
        LoginActivity screen = login.get();
        // The button stays disabled until both the user name and the password are non-empty.
        assertFalse(screen.findViewById(R.id.login_button).isEnabled());
        typeCredentials(screen, "anna", "");
        assertFalse(screen.findViewById(R.id.login_button).isEnabled());
        typeCredentials(screen, "anna", "anna-pass");
        assertTrue(screen.findViewById(R.id.login_button).isEnabled());
        tapLogin(screen);
        // No server URL is set yet, and Retrofit rejects an empty one.
        waitForText(screen, screen.getString(R.string.login_service_incorrect_url));
        // Backing out and returning the result hands control back to MainActivity, so the server
        // URL can be set before the next attempt.
        screen.onBackPressed();
        returnResult(main, login);

        setServerUrl(main.get(), stub.server.url());
        AppTestSupport.selectDrawerItem(main.get(), R.id.action_new_session);
        // The second login screen is reached through the new session screen's login button.
        main.get().findViewById(R.id.propose_login_button).performClick();
        login = openLogin(main);
        screen = login.get();
        typeCredentials(screen, "anna", "wrong");
        tapLogin(screen);
        waitForText(screen, screen.getString(R.string.login_failed_message));

        // The port is read before stopping, so the restarted server answers at the same URL the
        // app has stored.
        int port = URI.create(stub.server.url()).getPort();
        stub.server.stop();
        // With the server down, the tap gives the service failure message, which differs from the
        // wrong-password message.
        tapLogin(screen);
        waitForText(screen, screen.getString(R.string.login_service_failed_message));

        stub.server = startServer(port);
        typeCredentials(screen, "anna", "anna-pass");
        tapLogin(screen);
        // login is reassigned above, so the lambda needs this unchanging copy.
        ActivityController<LoginActivity> done = login;
        AppTestSupport.waitFor("login", () -> done.get().isFinishing());
        returnResult(main, login);
        DatabaseEngine database = new DatabaseEngine(main.get());
        // After a success the token is valid, the account name comes from the server, and the
        // device's push token has reached the server for this user.
        assertTrue(database.getAccessToken().isValid());
        assertEquals("Anna Berg", database.getAccount().getUserName());
        assertEquals(FirebaseInstanceId.getInstance().getToken(), stub.server.user("anna").pushToken);
        waitForText(main.get(), "Floor 1 inventory");
    }

    @Test
    public void accountRefusedAfterTheLoginIsNoCrash() {
        // RxJava errors that no subscriber can receive are collected here instead of being thrown,
        // so the test can assert that there were none.
        List<Throwable> undelivered = new ArrayList<>();
        RxJavaPlugins.setErrorHandler(undelivered::add);
        try {
            // The server takes its token back at once, so the account request after it fails.
            stub.server.setTokenLifetimeSeconds(0);
            ActivityController<MainActivity> main = AppTestSupport.startMain();
            askForLogin(main, stub.server);
            LoginActivity screen = openLogin(main).get();
            typeCredentials(screen, "anna", "anna-pass");
            tapLogin(screen);
            waitForText(screen, screen.getString(R.string.login_service_failed_message));
            // An empty list shows that the failed account request was handled, and it reached the
            // user as the service failure message.
            assertEquals(List.of(), undelivered);
        } finally {
            // Restores RxJava's default error handling for later tests.
            RxJavaPlugins.reset();
        }
    }

    @Test
    public void expiredStoredTokenAsksForLoginAgain() {
        // The app takes a token as expired five minutes early: this one is good for three seconds.
        stub.server.setTokenLifetimeSeconds(303);
        signIn(AppTestSupport.startMain(), stub.server);
        assertTrue(new DatabaseEngine(RuntimeEnvironment.getApplication()).getAccessToken().isValid());

        // 3.5 seconds passes the three seconds the app treats as valid, so the next start finds an
        // expired token.
        AppTestSupport.sleep(3500);
        // Starting MainActivity again must put LoginActivity on top.
        Intent onTop = shadowOf(AppTestSupport.startMain().get()).peekNextStartedActivity();
        assertNotNull("login not asked for", onTop);
        assertEquals(LoginActivity.class.getName(), onTop.getComponent().getClassName());
    }
}
