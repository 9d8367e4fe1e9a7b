/*
 * Checks scanning with the built-in scanner of a Wepoy handheld. The test sets the build's maker
 * and model, chooses the Wepoy scanner type and opens Scanning. It then sends the decode broadcast
 * itself and expects the code scanned with a beep. It also checks that pausing restores the output
 * mode and unregisters the receiver, and that leaving Scanning for Devices closes the scanner.
 */
package com.dalnora.internal.inventory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.device.ScanManager;
import android.media.MediaPlayer;

import com.dalnora.internal.inventory.gui.activities.MainActivity;
import com.dalnora.internal.inventory.gui.fragments.WepoyScannerFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Job 16: Scanning with the scanner built into a Wepoy handheld. The test plays the handheld: its
 * model, and the decode broadcast its scanner sends in intent output mode.
 */
@RunWith(RobolectricTestRunner.class)
public class WepoyScanningTest {

    private static final Intent DECODE = new Intent("android.intent.ACTION_DECODE_DATA")
            .putExtra("barcode_string", ScannerFlows.CODE);

    private final List<MediaPlayer> players = new ArrayList<>();

    @Before
    public void setUp() {
        AppTestSupport.prepareHost();
        // Set before any activity starts; the list of scanner types checked below must then
        // include the Wepoy entry.
        ShadowBuild.setManufacturer("UBX");
        ShadowBuild.setModel("SQ50");
        ScannerFlows.playMedia(players);
    }

    @Test
    public void wepoyDecodeBroadcastScansTheDeviceWithABeep() throws Exception {
        ActivityController<MainActivity> main = ScannerFlows.startWithImportedDevices();
        MainActivity activity = main.get();
        // The output mode before the app changes it, kept so that pause can be checked to put it
        // back.
        int deviceMode = new ScanManager().getOutputMode();
        ScannerFlows.chooseScannerType(activity, "Wepoy scanner");
        assertEquals(Arrays.asList("Bluetooth scanner", "Wepoy scanner"),
                ScannerFlows.entryLabels(ShadowDialog.getLatestDialog()));

        assertTrue(ScannerFlows.scanner(ScannerFlows.openScanning(activity)) instanceof WepoyScannerFragment);
        // 0 is intent output, so decoded codes must now come as the broadcast sent below.
        assertEquals("intent output", 0, new ScanManager().getOutputMode());

        RuntimeEnvironment.getApplication().sendBroadcast(DECODE);
        ScannerFlows.assertScanned(activity, ScannerFlows.CODE);
        ScannerFlows.assertBeeped(players);

        main.pause();
        assertEquals(deviceMode, new ScanManager().getOutputMode());
        // No receiver for the decode action may stay registered after pause.
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(DECODE));

        // Leaving Scanning closes the scanner.
        main.resume();
        AppTestSupport.selectDrawerItem(activity, R.id.action_open_devices);
        // ScanManager state is static, so a fresh instance shows whether the app closed the
        // scanner.
        assertFalse(new ScanManager().getScannerState());
    }
}
