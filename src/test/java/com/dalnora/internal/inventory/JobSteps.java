package com.dalnora.internal.inventory;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dalnora.internal.inventory.gui.activities.MainActivity;
import com.dalnora.internal.inventory.gui.fragments.ScanFragment;

import org.robolectric.android.controller.ActivityController;

/**
 * The job tests' sample data and what a user does with it: import files, taps on file lists, codes
 * typed into Scanning.
 */
final class JobSteps {

    static final String TOKEN = "file-token-1";

    /**
     * A tree of locations (Building > Floor 1 > Room 101, and Warehouse at the top) and four
     * devices, one of them already Problem.
     */
    static final String INVENTORY = inventory(TOKEN,
            location(1, "Building", "0") + location(2, "Floor 1", "1") + location(3, "Room 101", "2")
                    + location(4, "Warehouse", null),
            device("000101", "Laptop", "spare battery", "Normal", 3)
                    + device("000102", "Printer", "", "Problem", 2)
                    + device("000103", "Monitor", "", "Normal", 4)
                    + device("000104", "Desk phone", "", "Normal", 1));

    private JobSteps() {
    }

    static String inventory(String token, String locations, String devices) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><inventory><token>" + token + "</token><locations>"
                + locations + "</locations><devices>" + devices + "</devices></inventory>";
    }

    static String location(long id, String name, String parentId) {
        return "<location><id>" + id + "</id><name>" + name + "</name>"
                + (parentId == null ? "" : "<parent_id>" + parentId + "</parent_id>") + "</location>";
    }

    static String device(String code, String name, String note, String status, long locationId) {
        return "<device><code>" + code + "</code><name>" + name + "</name><note>" + note + "</note><status>"
                + status + "</status><location_id>" + locationId + "</location_id></device>";
    }

    /**
     * Taps the row of the named file in the file list shown by the activity (import or export).
     */
    static void tapFile(Activity activity, String fileName) {
        AppTestSupport.idle();
        ListView list = activity.findViewById(R.id.list_of_files);
        assertNotNull("no file list shown", list);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (((TextView) row.findViewById(R.id.text_name_file)).getText().toString().equals(fileName)) {
                int position = list.getFirstVisiblePosition() + i;
                list.performItemClick(row, position, list.getItemIdAtPosition(position));
                AppTestSupport.idle();
                return;
            }
        }
        throw new AssertionError(fileName + " is not listed: " + AppTestSupport.visibleTexts(list));
    }

    /**
     * From the file import screen: taps the file and waits for the import to open Scanning.
     */
    static void importFile(MainActivity activity, String fileName) {
        tapFile(activity, fileName);
        AppTestSupport.waitFor("Scanning after the import", () -> AppTestSupport.screen(activity) instanceof ScanFragment);
    }

    /**
     * Writes the file, starts the app and imports it through the file import screen: the app's
     * own way to have devices.
     */
    static ActivityController<MainActivity> startWithImported(String fileName, String content) throws Exception {
        AppTestSupport.importFile(fileName, content);
        ActivityController<MainActivity> main = AppTestSupport.startMain();
        importFile(main.get(), fileName);
        return main;
    }

    static MainActivity startWithSampleImported() throws Exception {
        return startWithImported("inventory.xml", INVENTORY).get();
    }

    /**
     * Types the code into the text scanner and presses the keyboard's Done key.
     */
    static void scan(MainActivity activity, String code) {
        EditText field = activity.findViewById(R.id.serial_text);
        field.setText(code);
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        AppTestSupport.idle();
    }
}
