package com.dalnora.internal.inventory;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dalnora.internal.inventory.gui.activities.MainActivity;
import com.dalnora.internal.inventory.gui.fragments.ScanFragment;

import org.robolectric.shadows.ShadowDialog;

/**
 * What a user does on the app's screens, shared by the job tests: import files, taps on lists and
 * menus, typed codes.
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

    static Fragment screen(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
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
        AppTestSupport.waitFor("Scanning after the import", () -> screen(activity) instanceof ScanFragment);
    }

    /**
     * Writes the sample file, starts the app and imports it: the app's own way to have devices.
     */
    static MainActivity startWithSampleImported() throws Exception {
        AppTestSupport.importFile("inventory.xml", INVENTORY);
        MainActivity activity = AppTestSupport.startMain().get();
        importFile(activity, "inventory.xml");
        return activity;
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

    /**
     * Taps an item of the toolbar's menu, which holds the items the shown fragment inflated.
     */
    static void tapMenuItem(Activity activity, int itemId) {
        AppTestSupport.idle();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertNotNull("menu item not in the toolbar's menu", toolbar.getMenu().findItem(itemId));
        assertTrue(toolbar.getMenu().findItem(itemId).isVisible());
        toolbar.getMenu().performIdentifierAction(itemId, 0);
        AppTestSupport.idle();
    }

    static Dialog shownDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue("no dialog shown", dialog != null && dialog.isShowing());
        return dialog;
    }

    /**
     * The first shown view under the root whose text is exactly the given one.
     */
    static View viewWithText(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) {
            return root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = viewWithText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
