/*
 * Drives the Scanning screen's text input on sample data that JobSteps imports. JobSteps.scan
 * types each code and taps Scan. The test then checks the database record, the bottom panel's name
 * and colour, and the rows of the expandable list. row finds a device's row by the code text it
 * shows. isRowOpen reports whether that row's content is expanded. The main looper's clock is
 * moved on three seconds wherever a repeat of the last code has to get past the duplicate filter.
 */
package com.dalnora.internal.inventory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.dalnora.internal.inventory.database.DatabaseEngine;
import com.dalnora.internal.inventory.gui.activities.MainActivity;
import com.dalnora.internal.inventory.models.Device;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ScanningTest {

    @Before
    public void setUp() {
        AppTestSupport.prepareHost();
    }

    /**
     * Text input scanning of known, repeated, unknown and invalid codes, then a status change to
     * Problem with its comment and a location pick from the bottom panel.
     */
    @Test
    public void scansCodesAndSavesStatusCommentAndLocation() throws Exception {
        MainActivity activity = JobSteps.startWithSampleImported();
        DatabaseEngine database = new DatabaseEngine(activity);
        TextView name = activity.findViewById(R.id.device_name);

        // A known code marks the device scanned and fills the bottom panel: "101" is shown padded
        // to six digits as "000101", in white, with its row expanded.
        JobSteps.scan(activity, "101");
        assertTrue(database.getDeviceByCode("101").getDeviceScanned() != 0);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.scan_bottom_panel).getVisibility());
        assertEquals("000101", name.getText().toString());
        assertEquals(Color.WHITE, name.getCurrentTextColor());
        assertTrue(isRowOpen(activity, "000101"));

        // Repeating the last code within three seconds is dropped, so the panel and the row stay
        // as they were.
        JobSteps.scan(activity, "101");
        assertEquals(Color.WHITE, name.getCurrentTextColor());
        assertTrue("a repeat within 3 s is dropped", isRowOpen(activity, "000101"));

        // A different code replaces the shown device, and the previous device's row leaves the
        // list.
        JobSteps.scan(activity, "102");
        assertEquals("000102", name.getText().toString());
        assertNull("the last device leaves the list", row(activity, "000101"));
        assertTrue(isRowOpen(activity, "000102"));

        // The first scan of an unknown code only shows it in red; nothing is written to the
        // database.
        JobSteps.scan(activity, "999");
        assertEquals("000999", name.getText().toString());
        assertEquals(Color.RED, name.getCurrentTextColor());
        assertNull(database.getDeviceByCode("999"));
        // After three seconds of looper time the same unknown code passes the filter again, and
        // this second scan stores it under the unknown-device name, marked scanned.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        JobSteps.scan(activity, "999");
        Device unknown = database.getDeviceByCode("999");
        assertEquals(activity.getString(R.string.unknown_device_name), unknown.getName());
        assertTrue(unknown.getDeviceScanned() != 0);

        // Each rejected input, including the empty string, raises exactly one toast with the
        // invalid-barcode message and leaves the last shown device ("000999") in place.
        for (String invalid : new String[]{"abc", "0", "5000000000", ""}) {
            int toasts = ShadowToast.shownToastCount();
            JobSteps.scan(activity, invalid);
            assertEquals(invalid, toasts + 1, ShadowToast.shownToastCount());
            assertEquals(activity.getString(R.string.scan_invalid_barcode_message), ShadowToast.getTextOfLatestToast());
        }
        assertEquals("000999", name.getText().toString());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        JobSteps.scan(activity, "104");
        Spinner status = activity.findViewById(R.id.device_status_spinner);
        // Choosing Problem opens a comment prompt whose save button stays disabled while the
        // comment is empty or only blanks.
        status.setSelection(Device.Status.Problem.ordinal());
        AppTestSupport.idle();
        AlertDialog prompt = AppTestSupport.shownDialog();
        Button save = prompt.getButton(DialogInterface.BUTTON_POSITIVE);
        assertFalse(save.isEnabled());
        EditText comment = prompt.findViewById(android.R.id.text1);
        comment.setText("   ");
        assertFalse(save.isEnabled());
        comment.setText("screen cracked");
        assertTrue(save.isEnabled());
        // Saving stores both the Problem status and the comment text as the device's note.
        save.performClick();
        AppTestSupport.idle();
        Device phone = database.getDeviceByCode("104");
        assertEquals(Device.Status.Problem, phone.getStatus());
        assertEquals("screen cracked", phone.getNote());

        Spinner location = activity.findViewById(R.id.device_location_spinner);
        // The location spinner starts on the root path.
        assertEquals("Building/", ((TextView) location.getSelectedView().findViewById(R.id.text_item)).getText().toString());
        // Keeps the last entry whose label contains "Room 101"; room stays -1 if none does.
        int room = -1;
        for (int i = 0; i < location.getCount(); i++) {
            if (location.getItemAtPosition(i).toString().contains("Room 101")) {
                room = i;
            }
        }
        location.setSelection(room);
        AppTestSupport.idle();
        // The spinner shows the full path, while the device stores only the room's own name, and a
        // toast confirms the save.
        assertEquals("Building/Floor 1/Room 101/",
                ((TextView) location.getSelectedView().findViewById(R.id.text_item)).getText().toString());
        assertEquals("Room 101", database.getDeviceByCode("104").getLocationName());
        assertEquals(activity.getString(R.string.location_saved), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Returns the list's view that shows that code, or null once the row is gone, as the assertion
     * after scanning "102" expects.
     */
    private static View row(MainActivity activity, String code) {
        RecyclerView list = activity.findViewById(R.id.expandable_list);
        assertNotNull(list);
        return AppTestSupport.viewWithText(list, code);
    }

    private static boolean isRowOpen(MainActivity activity, String code) {
        View codeView = row(activity, code);
        assertNotNull(code + " is not in the list", codeView);
        View item = codeView;
        // Climbs from the code's text view to the list's direct child, which is the row item
        // holding the expandable content.
        while (item.getParent() != activity.findViewById(R.id.expandable_list)) {
            item = (View) item.getParent();
        }
        return item.findViewById(R.id.item_device_expandable_content).getVisibility() == View.VISIBLE;
    }
}
