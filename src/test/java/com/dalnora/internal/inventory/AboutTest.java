/*
 * Opens the main screen, picks About from the drawer, and checks the fragment shown, the title and
 * the texts under the container. The version text is compared with the installed package's
 * versionName.
 */
package com.dalnora.internal.inventory;

import static org.junit.Assert.assertEquals;

import com.dalnora.internal.inventory.gui.activities.MainActivity;
import com.dalnora.internal.inventory.gui.fragments.AboutFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AboutTest {

    /**
     * Drawer > About shows the app's name, company, link and version.
     */
    @Test
    public void aboutShowsNameCompanyLinkAndVersion() throws Exception {
        AppTestSupport.prepareHost();
        MainActivity activity = AppTestSupport.startMain().get();
        AppTestSupport.selectDrawerItem(activity, R.id.action_open_about);

        // screen reads the fragment in the container, so this checks that the drawer item put
        // About there.
        assertEquals(AboutFragment.class, AppTestSupport.screen(activity).getClass());
        assertEquals(activity.getString(R.string.about_fragment_title), activity.getTitle().toString());
        String version = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        // The lists are compared in order and in full, so these texts must appear in this sequence
        // and no other visible text may sit under the container.
        assertEquals(List.of("Inventory", "Dalnora", "https://www.dalnora.com", "v. " + version),
                AppTestSupport.visibleTexts(activity.findViewById(R.id.container)));
    }
}
