package com.dalnora.internal.inventory;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.Preference;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalnora.internal.inventory.gui.activities.MainActivity;
import com.dalnora.internal.inventory.gui.fragments.SettingsFragment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The host's part in the tests: storage, permissions, starting screens, waiting for background
 * work, and what a user does and sees on a screen.
 */
public final class AppTestSupport {

    /**
     * The navigation drawer drops selections within 300 ms of the last one.
     */
    private static final long NAVIGATION_DEBOUNCE_MS = 350;

    /**
     * Settings drops taps on its rows within 300 ms of the last one it took.
     */
    private static final long SETTINGS_THROTTLE_MS = 350;

    private AppTestSupport() {
    }

    /**
     * External storage mounted and the permissions a user grants.
     */
    public static void prepareHost() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
    }

    public static ActivityController<MainActivity> startMain() {
        return startMain(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
    }

    public static ActivityController<MainActivity> startMain(Intent intent) {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        idle();
        return controller;
    }

    public static File importFile(String name, String content) throws Exception {
        File folder = new File(Environment.getExternalStorageDirectory(), "Inventory/Import");
        folder.mkdirs();
        File file = new File(folder, name);
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /**
     * Taps a drawer item as a user does, after the drawer's debounce time.
     */
    public static void selectDrawerItem(Activity activity, int itemId) {
        sleep(NAVIGATION_DEBOUNCE_MS);
        NavigationView navigationView = activity.findViewById(R.id.nav_view);
        navigationView.getMenu().performIdentifierAction(itemId, 0);
        idle();
    }

    /**
     * The screen shown in the main screen's container.
     */
    public static Fragment screen(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /**
     * Taps an item of the toolbar's menu, which holds the items the shown fragment inflated.
     */
    public static void tapMenuItem(Activity activity, int itemId) {
        idle();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertNotNull("menu item not in the toolbar's menu", toolbar.getMenu().findItem(itemId));
        assertTrue(toolbar.getMenu().findItem(itemId).isVisible());
        toolbar.getMenu().performIdentifierAction(itemId, 0);
        idle();
    }

    /**
     * Drawer > Settings, unless Settings is shown, then a tap on the row of the preference with
     * that key, which shows the preference's title, after the settings' throttle time.
     */
    public static SettingsFragment tapSetting(MainActivity activity, String key) {
        if (!(screen(activity) instanceof SettingsFragment)) {
            selectDrawerItem(activity, R.id.action_open_settings);
        }
        SettingsFragment settings = (SettingsFragment) screen(activity);
        sleep(SETTINGS_THROTTLE_MS);
        RecyclerView list = settings.getListView();
        layOut(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            Preference preference = settings.getPreferenceScreen().getPreference(list.getChildAdapterPosition(row));
            if (preference.getKey().equals(key)) {
                assertTrue(key + " row without its title", hasText(row, preference.getTitle().toString()));
                row.performClick();
                idle();
                return settings;
            }
        }
        throw new AssertionError("No row for " + key + ": " + visibleTexts(list));
    }

    /**
     * The dialog shown last; it must still be showing.
     */
    public static AlertDialog shownDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue("no dialog shown", dialog != null && dialog.isShowing());
        return (AlertDialog) dialog;
    }

    /**
     * Taps the clickable view that shows the text.
     */
    public static void tapText(View root, String text) {
        View view = viewWithText(root, text);
        assertNotNull("\"" + text + "\" not shown", view);
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
        idle();
    }

    public static boolean hasText(View root, String text) {
        return visibleTexts(root).contains(text);
    }

    public static void waitForText(Activity activity, String text) {
        View root = activity.getWindow().getDecorView();
        waitFor("\"" + text + "\"", () -> hasText(root, text));
    }

    /**
     * Lays the view out on a phone's screen, so that a list has its rows.
     */
    public static void layOut(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper until the condition holds, while background threads do their work.
     */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            assertTrue("Timed out waiting for " + what, System.currentTimeMillis() < end);
            sleep(20);
            idle();
        }
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * The texts of the shown text views under the view, in order.
     */
    public static List<String> visibleTexts(View view) {
        List<String> texts = new ArrayList<>();
        collectTexts(view, texts);
        return texts;
    }

    /**
     * The first shown view under the root whose text is exactly the given one.
     */
    public static View viewWithText(View root, String text) {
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

    private static void collectTexts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }
}
