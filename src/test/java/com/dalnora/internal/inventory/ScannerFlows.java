package com.dalnora.internal.inventory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalnora.internal.inventory.database.DatabaseEngine;
import com.dalnora.internal.inventory.gui.activities.MainActivity;
import com.dalnora.internal.inventory.gui.fragments.ScanFragment;
import com.dalnora.internal.inventory.gui.fragments.SettingsFragment;
import com.ralbetix.bluetoothdevicediscoveryactivity.view.DeviceDiscoveryActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * What a user does on the way to a scanner: import devices from a file, pick the scanner type in
 * Settings, open Scanning.
 */
final class ScannerFlows {

    static final String CODE = "123456";

    static final String IMPORT_FILE = JobSteps.inventory("file-token", JobSteps.location(1, "Office", "0"),
            JobSteps.device(CODE, "Laptop", "", "Normal", 1) + JobSteps.device("234567", "Monitor", "", "Normal", 1));

    private ScannerFlows() {
    }

    /**
     * Starts the app and imports the devices file through the file import screen, which then
     * opens Scanning.
     */
    static ActivityController<MainActivity> startWithImportedDevices() throws Exception {
        return JobSteps.startWithImported("devices.xml", IMPORT_FILE);
    }

    static DatabaseEngine database(MainActivity activity) {
        return new DatabaseEngine(activity);
    }

    /**
     * Drawer > Settings (unless shown), a tap on the scanner type and on the entry with that label
     * in its list.
     */
    static SettingsFragment chooseScannerType(MainActivity activity, String label) {
        SettingsFragment settings = AppTestSupport.tapSetting(activity, "scanner_type");
        AlertDialog dialog = AppTestSupport.shownDialog();
        ListView entries = dialog.getListView();
        int position = entryLabels(dialog).indexOf(label);
        assertTrue("offered: " + entryLabels(dialog), position >= 0);
        entries.performItemClick(entries.getAdapter().getView(position, null, entries), position, position);
        AppTestSupport.idle();
        return settings;
    }

    static List<String> entryLabels(Dialog dialog) {
        ListView entries = ((AlertDialog) dialog).getListView();
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < entries.getAdapter().getCount(); i++) {
            labels.add(entries.getAdapter().getItem(i).toString());
        }
        return labels;
    }

    /**
     * After the tap that opens the discovery screen, with Bluetooth on: a tap on the row of that
     * name; the screen's result goes back to the app.
     */
    static void chooseBluetoothScanner(ActivityController<MainActivity> main, Runnable openTap, String name) {
        openTap.run();
        IntentForResult open = shadowOf(main.get()).getNextStartedActivityForResult();
        main.pause().stop();
        ActivityController<DeviceDiscoveryActivity> screen =
                Robolectric.buildActivity(DeviceDiscoveryActivity.class, open.intent).setup();
        tap(screen.get().findViewById(R.id.scanners_list), name);
        returnResult(main, open, screen);
    }

    /**
     * The discovery screen closes and its result goes back to the screen that opened it.
     */
    static void returnResult(ActivityController<MainActivity> main, IntentForResult open,
                             ActivityController<DeviceDiscoveryActivity> screen) {
        DeviceDiscoveryActivity discovery = screen.get();
        assertTrue(discovery.isFinishing());
        Intent result = shadowOf(discovery).getResultIntent();
        int resultCode = shadowOf(discovery).getResultCode();
        screen.pause().stop().destroy();
        shadowOf(main.get()).receiveResult(open.intent, resultCode, result);
        main.restart().resume();
        AppTestSupport.idle();
    }

    /**
     * The rows of a list: each row's shown texts joined by ": ".
     */
    static List<String> rows(RecyclerView list) {
        AppTestSupport.layOut(list);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(String.join(": ", AppTestSupport.visibleTexts(list.getChildAt(i))));
        }
        return rows;
    }

    static void tap(RecyclerView list, String text) {
        AppTestSupport.layOut(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (AppTestSupport.visibleTexts(list.getChildAt(i)).contains(text)) {
                list.getChildAt(i).performClick();
                AppTestSupport.idle();
                return;
            }
        }
        throw new AssertionError("No row " + text);
    }

    /**
     * Writes to the app as the device at the other end of the socket, and waits until the app
     * has read it all.
     */
    static void send(BluetoothSocket socket, String text) throws IOException {
        OutputStream toApp = shadowOf(socket).getInputStreamFeeder();
        toApp.write(text.getBytes(StandardCharsets.US_ASCII));
        toApp.flush();
        AppTestSupport.waitFor("the app reading " + text, () -> {
            try {
                return socket.getInputStream().available() == 0;
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        });
    }

    /**
     * Reads that many characters written by the app to the socket.
     */
    static String receive(BluetoothSocket socket, int length) throws IOException {
        InputStream fromApp = shadowOf(socket).getOutputStreamSink();
        byte[] bytes = new byte[length];
        for (int n = 0; n < length; ) {
            n += fromApp.read(bytes, n, length - n);
        }
        return new String(bytes, StandardCharsets.US_ASCII);
    }

    static ScanFragment openScanning(MainActivity activity) {
        AppTestSupport.selectDrawerItem(activity, R.id.action_open_scanning);
        Fragment fragment = AppTestSupport.screen(activity);
        assertEquals(ScanFragment.class, fragment.getClass());
        return (ScanFragment) fragment;
    }

    static Fragment scanner(ScanFragment scan) {
        return scan.getChildFragmentManager().findFragmentById(R.id.scanner_container);
    }

    /**
     * Waits until the device of that code is marked scanned in the database, then checks that
     * Scanning shows it in white, as a known device, in its bottom panel.
     */
    static void assertScanned(MainActivity activity, String code) {
        AppTestSupport.waitFor("device " + code + " scanned",
                () -> database(activity).getDeviceByCode(code).getDeviceScanned() > 0);
        AppTestSupport.idle();
        TextView name = activity.findViewById(R.id.device_name);
        assertEquals(code, name.getText().toString());
        assertEquals(Color.WHITE, name.getCurrentTextColor());
    }

    /**
     * The host's media part: every sound source plays, and the players the app makes are kept.
     */
    static void playMedia(List<MediaPlayer> players) {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    /**
     * The app made one player and started it: the scan beep.
     */
    static void assertBeeped(List<MediaPlayer> players) {
        assertEquals("one beep", 1, players.size());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(players.get(0)).getState());
    }
}
