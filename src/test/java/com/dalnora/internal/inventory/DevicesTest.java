/*
 * Checks device search twice over the same sample import of four devices with codes 101 to 104:
 * once through the screen and once through SearchEngine on the database. The screen test reads
 * what each query leaves in the list through shownCodes, then expands one row and stores a comment
 * typed into it. shownCodes and rowOf only see rows the RecyclerView has laid out as children.
 */
package com.dalnora.internal.inventory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.dalnora.internal.inventory.database.DatabaseEngine;
import com.dalnora.internal.inventory.gui.activities.MainActivity;
import com.dalnora.internal.inventory.models.Device;
import com.dalnora.internal.inventory.service.SearchEngine;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/** A tall screen, so that every device's row is laid out. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class DevicesTest {

    @Before
    public void setUp() {
        AppTestSupport.prepareHost();
    }

    /**
     * The menu's search finds devices by code, name, note and location; a comment typed into an
     * opened row is stored.
     */
    @Test
    public void searchFindsByEachFieldAndATypedCommentIsStored() throws Exception {
        MainActivity activity = JobSteps.startWithSampleImported();
        AppTestSupport.selectDrawerItem(activity, R.id.action_open_devices);
        // Shown codes are padded to six digits, while the database lookups below use the stored
        // form without leading zeros.
        assertEquals(List.of("000101", "000102", "000103", "000104"), shownCodes(activity));

        AppTestSupport.tapMenuItem(activity, R.id.menu_search);
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        SearchView search = (SearchView) toolbar.getMenu().findItem(R.id.menu_search).getActionView();
        // Each pair is a query and the one code it must leave. The upper-case query shows that
        // matching ignores case, and the fragment 0103 still finds 000103.
        String[][] queries = {{"0103", "000103"}, {"print", "000102"}, {"BATTERY", "000101"}, {"warehouse", "000103"}};
        for (String[] query : queries) {
            search.setQuery(query[0], false);
            AppTestSupport.idle();
            assertEquals(query[0], List.of(query[1]), shownCodes(activity));
        }
        // Clearing the query brings every row back, so the row looked up next is on screen.
        search.setQuery("", false);
        AppTestSupport.idle();

        View phone = rowOf(activity, "000104");
        phone.findViewById(R.id.item_device_clickable_content).performClick();
        AppTestSupport.idle();
        // The row is looked up again after the tap instead of reusing phone, so the comment field
        // comes from the row as the list now shows it.
        EditText comment = rowOf(activity, "000104").findViewById(R.id.text_comments);
        assertEquals(View.VISIBLE, ((View) comment.getParent()).getVisibility());
        comment.setText("on loan to reception");
        // The Done action is what stores the comment. The database lookup then uses the unpadded
        // code 104.
        comment.onEditorAction(EditorInfo.IME_ACTION_DONE);
        AppTestSupport.idle();
        assertEquals("on loan to reception", new DatabaseEngine(activity).getDeviceByCode("104").getNote());
    }

    /**
     * The search in the database finds devices by code, name, note and location name.
     */
    @Test
    public void databaseSearchFindsByEachField() throws Exception {
        SearchEngine search = new SearchEngine(new DatabaseEngine(JobSteps.startWithSampleImported()));
        String[][] queries = {{"103", "103"}, {"print", "102"}, {"BATTERY", "101"}, {"warehouse", "103"}};
        for (String[] query : queries) {
            List<String> codes = new ArrayList<>();
            for (Device device : search.searchDevices(query[0])) {
                codes.add(device.getCode());
            }
            assertEquals(query[0], List.of(query[1]), codes);
        }
    }

    private static List<String> shownCodes(MainActivity activity) {
        RecyclerView list = activity.findViewById(R.id.expandable_list);
        List<String> codes = new ArrayList<>();
        // When the list is not visible, no codes are collected and the result is empty.
        if (list.getVisibility() == View.VISIBLE) {
            for (int i = 0; i < list.getChildCount(); i++) {
                codes.add(((TextView) list.getChildAt(i).findViewById(R.id.text_code)).getText().toString());
            }
        }
        return codes;
    }

    private static View rowOf(MainActivity activity, String code) {
        RecyclerView list = activity.findViewById(R.id.expandable_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (code.equals(((TextView) row.findViewById(R.id.text_code)).getText().toString())) {
                return row;
            }
        }
        // assertNotNull on a null value always fails, so this line ends the test and puts the
        // missing code in the message.
        assertNotNull(code + " not shown", null);
        return null;
    }
}
