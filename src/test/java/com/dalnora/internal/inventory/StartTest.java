/*
 * Checks which screen MainActivity opens on start and what its navigation drawer offers. With
 * nothing imported, it shows the file import fragment under its title, starts LoginActivity and
 * hides the Scanning and Devices items. After JobSteps.startWithSampleImported, it opens the scan
 * fragment and shows both items. The back test runs the login round trip by hand: it builds
 * LoginActivity from the intent MainActivity started, presses back, and hands the result back to
 * MainActivity.
 */
package com.dalnora.internal.inventory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.view.Menu;

import com.dalnora.internal.inventory.gui.activities.LoginActivity;
import com.dalnora.internal.inventory.gui.activities.MainActivity;
import com.dalnora.internal.inventory.gui.fragments.NewImportFileSessionFragment;
import com.dalnora.internal.inventory.gui.fragments.ScanFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void setUp() {
        AppTestSupport.prepareHost();
    }

    @Test
    public void firstStartShowsFileImportWithLoginOnTopAndNoScanningItems() {
        MainActivity activity = AppTestSupport.startMain().get();

        assertTrue(AppTestSupport.screen(activity) instanceof NewImportFileSessionFragment);
        assertEquals(activity.getString(R.string.import_from_file_fragment_title), activity.getTitle().toString());
        // getNextStartedActivity takes the intent off Robolectric's record of started activities,
        // so the login start is checked without running LoginActivity.
        Intent login = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());

        // Visibility is read from the drawer's menu items, since hidden items still exist in the
        // menu.
        Menu drawer = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
        assertFalse(drawer.findItem(R.id.action_open_scanning).isVisible());
        assertFalse(drawer.findItem(R.id.action_open_devices).isVisible());
        assertTrue(drawer.findItem(R.id.action_new_session).isVisible());
    }

    /**
     * Back on the login screen leaves it for the file import screen still under it.
     */
    @Test
    public void backOnLoginReturnsToFileImport() {
        MainActivity activity = AppTestSupport.startMain().get();
        // The for-result form is used because receiveResult below must be given this same intent
        // to match the request.
        Intent login = shadowOf(activity).getNextStartedActivityForResult().intent;
        LoginActivity loginActivity = Robolectric.buildActivity(LoginActivity.class, login).setup().get();

        loginActivity.onBackPressed();
        assertTrue(loginActivity.isFinishing());
        // Robolectric does not pass results between separately built activities, so the result
        // code and intent that LoginActivity set on back are delivered to MainActivity here.
        shadowOf(activity).receiveResult(login, shadowOf(loginActivity).getResultCode(), shadowOf(loginActivity).getResultIntent());
        AppTestSupport.idle();
        assertTrue(AppTestSupport.screen(activity) instanceof NewImportFileSessionFragment);
        assertEquals(activity.getString(R.string.import_from_file_fragment_title), activity.getTitle().toString());
    }

    /**
     * Once a file is imported, a new start opens Scanning and the drawer shows Scanning and
     * Devices.
     */
    @Test
    public void startWithDevicesOpensScanningAndShowsItsDrawerItems() throws Exception {
        // Runs before startMain, so the imported devices are already there when MainActivity
        // chooses its first screen.
        JobSteps.startWithSampleImported();

        MainActivity activity = AppTestSupport.startMain().get();
        assertTrue(AppTestSupport.screen(activity) instanceof ScanFragment);
        assertEquals(activity.getString(R.string.scan_fragment_title), activity.getTitle().toString());
        Menu drawer = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
        assertTrue(drawer.findItem(R.id.action_open_scanning).isVisible());
        assertTrue(drawer.findItem(R.id.action_open_devices).isVisible());
    }
}
