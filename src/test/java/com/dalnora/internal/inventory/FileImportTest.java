/*
 * Drives the file import flow from end to end under Robolectric. Files are written through
 * AppTestSupport and MainActivity is started. Rows of the import file list are then tapped through
 * JobSteps, and DatabaseEngine is queried directly to check what was stored. The first test runs
 * three imports in one activity, in order, so each step depends on the database state the step
 * before it left. The second test diverts AsyncTask background work so the import can finish only
 * after its screen has been left.
 */
package com.dalnora.internal.inventory;

import static com.dalnora.internal.inventory.AppTestSupport.screen;
import static com.dalnora.internal.inventory.JobSteps.device;
import static com.dalnora.internal.inventory.JobSteps.inventory;
import static com.dalnora.internal.inventory.JobSteps.location;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.dalnora.internal.inventory.database.DatabaseEngine;
import com.dalnora.internal.inventory.gui.activities.MainActivity;
import com.dalnora.internal.inventory.gui.fragments.NewImportFileSessionFragment;
import com.dalnora.internal.inventory.models.Device;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FileImportTest {

    @Before
    public void setUp() {
        AppTestSupport.prepareHost();
    }

    /**
     * The list shows the files; a tap imports one and opens Scanning; a second import asks first and
     * replaces the first; a malformed file shows the import error dialog and keeps the data.
     */
    @Test
    public void importsReplacesAfterAskingAndKeepsDataOnABadFile() throws Exception {
        // All three files are written before the activity starts. broken.xml stops right after the
        // opening locations tag, so it is not well-formed XML.
        AppTestSupport.importFile("first.xml", JobSteps.INVENTORY);
        AppTestSupport.importFile("second.xml", inventory("file-token-2",
                location(7, "Garage", null), device("000555", "Drill", "", "Broken", 7)));
        AppTestSupport.importFile("broken.xml", "<inventory><token>t</token><locations>");
        MainActivity activity = AppTestSupport.startMain().get();
        List<String> texts = AppTestSupport.visibleTexts(activity.findViewById(R.id.container));
        // containsAll is used rather than equals, so other visible text in the container does not
        // fail the check, and the order of the rows is not checked.
        assertTrue(texts.toString(), texts.containsAll(List.of("broken.xml", "first.xml", "second.xml")));

        JobSteps.importFile(activity, "first.xml");
        DatabaseEngine database = new DatabaseEngine(activity);
        // Codes are stored without their leading zeros, so 000101 in the file reads back as 101.
        assertEquals(List.of("101", "102", "103", "104"), codes(database.getAllDevices()));
        // All four locations of the sample are stored, including Warehouse, which has no
        // parent_id.
        assertEquals(4, database.getAllLocations().size());
        assertEquals(JobSteps.TOKEN, database.getFileToken());
        Device printer = database.getDeviceByCode("102");
        assertEquals(Device.Status.Problem, printer.getStatus());
        assertEquals("Floor 1", printer.getLocationName());
        // Device 102 sits in Floor 1 (id 2), whose parent_id is 1, the Building location, so its
        // parent id reads back as 1.
        assertEquals(1, printer.getLocation().getParentLocationId());

        AppTestSupport.selectDrawerItem(activity, R.id.action_new_session);
        assertTrue(screen(activity) instanceof NewImportFileSessionFragment);
        AppTestSupport.sleep(350);
        JobSteps.tapFile(activity, "second.xml");
        // Data is already imported, so tapping a second file must first ask the new-scan question.
        // The device check after it shows that nothing has been replaced while the question is
        // open.
        AlertDialog question = AppTestSupport.shownDialog();
        assertEquals(activity.getString(R.string.question_new_scan),
                ((TextView) question.findViewById(android.R.id.message)).getText().toString());
        assertEquals(List.of("101", "102", "103", "104"), codes(database.getAllDevices()));
        // Confirming starts the import, so the replacement is checked only after Scanning has
        // opened.
        question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTestSupport.waitFor("Scanning after the second import",
                () -> screen(activity) instanceof com.dalnora.internal.inventory.gui.fragments.ScanFragment);
        // second.xml holds the single device 000555, so the four earlier devices are gone rather
        // than merged with it.
        assertEquals(List.of("555"), codes(database.getAllDevices()));
        List<String> shown = AppTestSupport.visibleTexts(activity.findViewById(R.id.expandable_list));
        // Scanning lists the code with its leading zeros, 000555, although the stored code is 555,
        // then the name and a location path ending in a slash.
        assertEquals(List.of("000555", "Drill", "Garage/"), shown);
        assertEquals(1, database.getAllLocations().size());
        assertEquals("file-token-2", database.getFileToken());

        AppTestSupport.selectDrawerItem(activity, R.id.action_new_session);
        AppTestSupport.sleep(350);
        JobSteps.tapFile(activity, "broken.xml");
        // The replace question appears again because data exists, and confirming it lets the
        // broken file be read.
        AppTestSupport.shownDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The wait polls the latest dialog until it shows the import error title, so the question
        // dialog that was just confirmed cannot satisfy it.
        AppTestSupport.waitFor("the import error dialog", () -> {
            android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
            TextView title = dialog.findViewById(R.id.alertTitle);
            return dialog.isShowing() && title != null
                    && activity.getString(R.string.import_error_title).equals(title.getText().toString());
        });
        TextView message = AppTestSupport.shownDialog().findViewById(android.R.id.message);
        assertEquals(activity.getString(R.string.import_from_file_error), message.getText().toString());
        // After the failure the app stays on the import screen, and the device and token from
        // second.xml are still in place.
        assertTrue(screen(activity) instanceof NewImportFileSessionFragment);
        assertEquals(List.of("555"), codes(database.getAllDevices()));
        assertEquals("file-token-2", database.getFileToken());
    }

    /**
     * An import left before it ends shows its result on no other screen.
     */
    @Test
    public void importLeftBeforeItEndsShowsNothingOnTheNextScreen() throws Exception {
        // Background runnables are collected here instead of being run, so the import is held
        // until the user has moved to Settings.
        List<Runnable> background = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        AppTestSupport.importFile("broken.xml", "<inventory><token>t</token><locations>");
        MainActivity activity = AppTestSupport.startMain().get();
        JobSteps.tapFile(activity, "broken.xml");
        AppTestSupport.selectDrawerItem(activity, R.id.action_open_settings);
        // The import's background work runs only now, after its screen was left. idle then lets
        // its result reach the main thread.
        background.forEach(Runnable::run);
        AppTestSupport.idle();
        // No dialog may appear at all, so the error for the broken file never shows on the
        // Settings screen.
        assertNull(ShadowDialog.getLatestDialog());
    }

    /**
     * Maps devices to their codes in the order the database returns them, so the assertions
     * compare order as well as content.
     */
    static List<String> codes(List<Device> devices) {
        List<String> codes = new ArrayList<>();
        for (Device device : devices) {
            codes.add(device.getCode());
        }
        return codes;
    }
}
