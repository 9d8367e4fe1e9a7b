package com.dalnora.internal.inventory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.device.ScanManager;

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

import java.util.Arrays;

/**
 * Job 16: Scanning with the scanner built into a Wepoy handheld. A decode broadcast can't be
 * followed here: the beep it plays (zxing's BeepManager) closes an AssetFileDescriptor, which
 * Robolectric on Java 17 does only with --add-opens java.base/java.io=ALL-UNNAMED, not in the
 * build's argLine. The test checks the scanner's set-up around it.
 */
@RunWith(RobolectricTestRunner.class)
public class WepoyScanningTest {

    private static final Intent DECODE = new Intent("android.intent.ACTION_DECODE_DATA")
            .putExtra("barcode_string", ScannerFlows.CODE);

    @Before
    public void setUp() {
        AppTestSupport.prepareHost();
        ShadowBuild.setManufacturer("UBX");
        ShadowBuild.setModel("SQ50");
    }

    @Test
    public void wepoyIsOfferedOnItsModelAndScanningSwitchesItsScannerToIntentOutput() throws Exception {
        ActivityController<MainActivity> main = ScannerFlows.startWithImportedDevices();
        MainActivity activity = main.get();
        int deviceMode = new ScanManager().getOutputMode();
        ScannerFlows.chooseScannerType(activity, "Wepoy scanner");
        assertEquals(Arrays.asList("Bluetooth scanner", "Wepoy scanner"),
                ScannerFlows.entryLabels(ShadowDialog.getLatestDialog()));

        assertTrue(ScannerFlows.scanner(ScannerFlows.openScanning(activity)) instanceof WepoyScannerFragment);
        assertEquals(0, new ScanManager().getOutputMode());
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(DECODE));

        main.pause();
        assertEquals(deviceMode, new ScanManager().getOutputMode());
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(DECODE));
    }
}
