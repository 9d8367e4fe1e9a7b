/*
 * Checks that a chosen scanner type and server URL appear as visible texts in the settings
 * container. It then checks that they still appear after MainActivity is started again and
 * settings are reopened from the drawer.
 */
package com.dalnora.internal.inventory;

import static org.junit.Assert.assertTrue;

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
        String bluetooth = activity.getString(R.string.settings_scanner_type_bluetooth);
        ScannerFlows.chooseScannerType(activity, bluetooth);
        ServerTestSupport.setServerUrl(activity, URL);

        List<String> texts = AppTestSupport.visibleTexts(activity.findViewById(R.id.container));
        // containsAll ignores order and any other texts on screen. The list itself is the failure
        // message, so a miss shows what was visible.
        assertTrue(texts.toString(), texts.containsAll(List.of(bluetooth, URL)));

        // A new activity from startMain is opened to settings through the drawer and given the
        // same check, so both texts must have outlived the first activity.
        MainActivity again = AppTestSupport.startMain().get();
        AppTestSupport.selectDrawerItem(again, R.id.action_open_settings);
        texts = AppTestSupport.visibleTexts(again.findViewById(R.id.container));
        assertTrue(texts.toString(), texts.containsAll(List.of(bluetooth, URL)));
    }
}
