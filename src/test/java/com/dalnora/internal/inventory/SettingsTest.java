package com.dalnora.internal.inventory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.dalnora.internal.inventory.gui.activities.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private static final String URL = "http://127.0.0.1:8080/";

    @Before
    public void setUp() {
        AppTestSupport.prepareHost();
    }

    /**
     * The scanner type (its list dialog) and the server URL (its text dialog) are shown as summaries
     * and are still there when the app is started again.
     */
    @Test
    public void scannerTypeAndServerUrlAreShownAndKeptAcrossStarts() {
        MainActivity activity = AppTestSupport.startMain().get();
        AppTestSupport.selectDrawerItem(activity, R.id.action_open_settings);
        String bluetooth = activity.getString(R.string.settings_scanner_type_bluetooth);

        tapPreference(activity, R.string.settings_scanner_type_title);
        AlertDialog types = (AlertDialog) JobSteps.shownDialog();
        ListView entries = types.getListView();
        int position = -1;
        for (int i = 0; i < entries.getCount(); i++) {
            if (bluetooth.equals(entries.getItemAtPosition(i).toString())) {
                position = i;
            }
        }
        assertTrue("offered: " + AppTestSupport.visibleTexts(entries), position >= 0);
        entries.performItemClick(entries.getChildAt(position), position, entries.getItemIdAtPosition(position));
        AppTestSupport.idle();

        tapPreference(activity, R.string.settings_server_url_title);
        AlertDialog urlDialog = (AlertDialog) JobSteps.shownDialog();
        EditText url = urlDialog.findViewById(android.R.id.text1);
        url.setText(URL);
        urlDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTestSupport.idle();

        List<String> texts = AppTestSupport.visibleTexts(activity.findViewById(R.id.container));
        assertTrue(texts.toString(), texts.containsAll(List.of(bluetooth, URL)));

        MainActivity again = AppTestSupport.startMain().get();
        AppTestSupport.selectDrawerItem(again, R.id.action_open_settings);
        texts = AppTestSupport.visibleTexts(again.findViewById(R.id.container));
        assertTrue(texts.toString(), texts.containsAll(List.of(bluetooth, URL)));
    }

    private static void tapPreference(MainActivity activity, int titleId) {
        AppTestSupport.sleep(350);
        View title = JobSteps.viewWithText(activity.findViewById(R.id.container), activity.getString(titleId));
        assertNotNull(title);
        View row = title;
        while (!row.isClickable()) {
            row = (View) row.getParent();
        }
        row.performClick();
        AppTestSupport.idle();
    }
}
