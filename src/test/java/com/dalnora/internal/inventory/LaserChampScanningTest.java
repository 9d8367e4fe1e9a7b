package com.dalnora.internal.inventory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Bundle;
import android.view.View;

import com.dalnora.internal.inventory.gui.activities.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * Job 14: Scanning with a Bluetooth scanner.
 */
@RunWith(RobolectricTestRunner.class)
public class LaserChampScanningTest {

    private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private BluetoothAdapter adapter;

    @Before
    public void setUp() {
        AppTestSupport.prepareHost();
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
    }

    @Test
    public void laserChampConnectsOverRfcommScansAFrameAndDisconnects() throws Exception {
        BluetoothDevice laserChamp = paired("00:11:22:33:44:55", "LaserChamp 1");
        paired("00:11:22:33:44:66", "Headset");
        ActivityController<MainActivity> main = ScannerFlows.startWithImportedDevices();
        MainActivity activity = main.get();
        ScannerFlows.chooseScannerType(activity, "Bluetooth scanner");
        ScannerFlows.chooseBluetoothScanner(main,
                () -> AppTestSupport.tapSetting(activity, "bluetooth_scanner"), "LaserChamp 1");

        // Scanning connects to the stored scanner over RFCOMM.
        View view = ScannerFlows.scanner(ScannerFlows.openScanning(activity)).getView();
        BluetoothSocket socket = laserChamp.createRfcommSocketToServiceRecord(SERIAL_PORT);
        AppTestSupport.waitFor("the connection", () -> socket.isConnected()
                && AppTestSupport.visibleTexts(view).equals(Arrays.asList("LaserChamp 1", "Connected", "Disconnect")));

        // The test is the scanner: wake byte, timer command and its answer, then a frame.
        assertEquals(" ", ScannerFlows.receive(socket, 1));
        assertEquals("Set BtCT,900\r", ScannerFlows.receive(socket, 13));
        ScannerFlows.send(socket, "\u0006\r\n");
        // A late second answer is too short for a frame: it is passed over.
        ScannerFlows.send(socket, "\u0006\r\n");
        ScannerFlows.send(socket, "\u0002" + ScannerFlows.CODE + "0007\r\n");
        assertEquals("\u00020007\u0006", ScannerFlows.receive(socket, 6));
        ScannerFlows.assertScanned(activity, ScannerFlows.CODE);

        view.findViewById(R.id.disconnect_button).performClick();
        AppTestSupport.waitFor("the disconnection",
                () -> AppTestSupport.visibleTexts(view).equals(Arrays.asList("LaserChamp 1", "Disconnected", "Connect")));
        assertFalse(socket.isConnected());

        // Another scanner chosen through the drawer item: not supported, no buttons.
        ScannerFlows.chooseBluetoothScanner(main,
                () -> AppTestSupport.selectDrawerItem(activity, R.id.action_choose_bluetooth_scanner), "Headset");
        assertEquals(Arrays.asList("Headset", "Not supported"), AppTestSupport.visibleTexts(view));
    }

    @Test
    public void bluetoothTurnedOnWhileTheAppWasKilledIsTakenOnRestore() throws Exception {
        paired("00:11:22:33:44:55", "LaserChamp 1");
        ActivityController<MainActivity> main = ScannerFlows.startWithImportedDevices();
        ScannerFlows.chooseScannerType(main.get(), "Bluetooth scanner");
        ScannerFlows.chooseBluetoothScanner(main,
                () -> AppTestSupport.tapSetting(main.get(), "bluetooth_scanner"), "LaserChamp 1");
        shadowOf(adapter).setEnabled(false);
        ScannerFlows.openScanning(main.get());
        IntentForResult prompt = shadowOf(main.get()).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, prompt.intent.getAction());

        // The app is killed while the prompt shows; the user turns Bluetooth on.
        Bundle state = new Bundle();
        main.pause().stop().saveInstanceState(state).destroy();
        shadowOf(adapter).setEnabled(true);
        ActivityController<MainActivity> restored = Robolectric.buildActivity(MainActivity.class).setup(state);
        shadowOf(restored.get()).callOnActivityResult(prompt.requestCode, Activity.RESULT_OK, null);
        AppTestSupport.idle();
        assertTrue(AppTestSupport.hasText(restored.get().findViewById(R.id.scanner_container), "LaserChamp 1"));
    }

    private BluetoothDevice paired(String address, String name) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        Set<BluetoothDevice> bonded = new HashSet<>(adapter.getBondedDevices());
        bonded.add(device);
        shadowOf(adapter).setBondedDevices(bonded);
        return device;
    }
}
