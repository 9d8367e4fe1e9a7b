/*
 * Drives the unhold-device screen of MainActivity against the InventoryServer held by the rule's
 * server field. It signs in, scans codes and checks the messages shown for a free device, an
 * unknown code and a rejected code. For a held device, it checks that the holder and name survive
 * a recreate. It then sets the status through a comment dialog and the location through a spinner,
 * and confirms the release. Finally it reads the server's record back to check that the device was
 * freed with the new status, notes and location.
 */
package com.dalnora.internal.inventory;

import static com.dalnora.internal.inventory.AppTestSupport.*;
import static com.dalnora.internal.inventory.ServerTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.SpinnerAdapter;
import android.widget.Spinner;

import com.dalnora.internal.inventory.gui.activities.MainActivity;
import com.dalnora.internal.inventory.gui.adapters.DeviceStatusAdapter;
import com.dalnora.internal.inventory.models.Device;
import com.dalnora.internal.inventory.models.Location;
import com.ralbetix.multichildspinner.MultiChildAdapter;

import inventoryserver.InventoryServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UnholdJobTest {

    @Rule
    public final StandIn stub = new StandIn();

    @Test
    public void heldDeviceIsShownChangedAndReleasedOnTheServer() {
        ActivityController<MainActivity> main = AppTestSupport.startMain();
        signIn(main, stub.server);
        AppTestSupport.selectDrawerItem(main.get(), R.id.action_unhold_device);

        MainActivity activity = main.get();
        scan(activity, "1002");
        waitForText(activity, activity.getString(R.string.unhold_device_nobody_took_device_message));
        scan(activity, "9999");
        waitForText(activity, activity.getString(R.string.unhold_device_unhold_not_found));
        scan(activity, "12345678901");
        // This code is answered with a toast, read through ShadowToast, rather than with text in
        // the view.
        assertEquals(activity.getString(R.string.scan_invalid_barcode_message), ShadowToast.getTextOfLatestToast());

        scan(activity, "1001");
        waitForText(activity, "Anna Berg");
        // Turned while the device is shown: it stays shown, and can be changed and released.
        main.recreate();
        // recreate replaces the activity instance, so it must be fetched again before any view is
        // looked up.
        activity = main.get();
        AppTestSupport.idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.scan_bottom_panel).getVisibility());
        assertTrue(hasText(activity.findViewById(R.id.list_of_devices), "Anna Berg"));
        assertTrue(hasText(activity.findViewById(R.id.list_of_devices), "Laptop Latitude 5490"));

        Spinner status = activity.findViewById(R.id.device_status_spinner);
        // The spinner is moved to the position the adapter gives for Problem; the dialog read next
        // is the comment prompt that choice brings up.
        status.setSelection(((DeviceStatusAdapter) status.getAdapter()).getPositionForStatus(Device.Status.Problem));
        AppTestSupport.idle();
        AlertDialog comment = shownDialog();
        ((EditText) comment.findViewById(android.R.id.text1)).setText("Cracked screen");
        comment.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppTestSupport.idle();

        Spinner location = activity.findViewById(R.id.device_location_spinner);
        location.setSelection(position(location.getAdapter(), "Room 102"));
        AppTestSupport.idle();

        activity.findViewById(R.id.unhold_button).performClick();
        // The release goes through only after the confirmation dialog's positive button.
        shownDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForText(activity, activity.getString(R.string.unhold_device_device_unhold_message));
        assertFalse(hasText(activity.findViewById(R.id.list_of_devices), "Laptop Latitude 5490"));
        // device matches codes ignoring leading zeros and returns the live record, so its fields
        // show exactly what the release changed.
        InventoryServer.Device device = stub.server.device("1001");
        assertNull(device.holdBy);
        // The server keeps the lower-case word, so Problem arrives as problem.
        assertEquals("problem", device.status);
        assertEquals("Cracked screen", device.notes);
        // Room 102, picked in the spinner, must reach the server as location id 5.
        assertEquals(5, device.locationId);
    }

    /**
     * Walks the adapter as a MultiChildAdapter and returns the first position whose Location has
     * this name. Every item's data must be a Location, or the cast fails.
     */
    private static int position(SpinnerAdapter adapter, String name) {
        for (int i = 0; i < adapter.getCount(); i++) {
            if (name.equals(((Location) ((MultiChildAdapter) adapter).getItem(i).getData()).getName())) {
                return i;
            }
        }
        // An absent name fails the test here instead of selecting a wrong row.
        throw new AssertionError(name + " not offered");
    }
}
