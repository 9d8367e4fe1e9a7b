/*
 * Drives the app's Bluetooth scanner setting into the discovery screen, with the test acting for
 * the system in between. It reads the intent the setting started, builds the discovery activity
 * from it, answers its enable and permission requests, sends found devices by broadcast and hands
 * the result back to the main screen. The first test follows one choice from a switched-off
 * adapter to a stored, bonded scanner, then checks the list again on reopening. The second test
 * checks that discovery starts again after a location grant. The default adapter fetched in setUp
 * is shared, and its shadow state decides what the screen sees.
 */
package com.dalnora.internal.inventory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v7.widget.RecyclerView;

import com.dalnora.internal.inventory.gui.activities.MainActivity;
import com.dalnora.internal.inventory.gui.fragments.SettingsFragment;
import com.ralbetix.bluetoothdevicediscoveryactivity.view.DeviceDiscoveryActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 * Job 13: choosing the Bluetooth scanner on the discovery screen. The test plays the adapter and
 * the scanners: Robolectric's adapter starts off, and its createBond() bonds at once when the
 * device accepts, so no bond state broadcast is awaited.
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothScannerChoiceTest {

    private BluetoothAdapter adapter;

    @Before
    public void setUp() {
        AppTestSupport.prepareHost();
        adapter = BluetoothAdapter.getDefaultAdapter();
    }

    @Test
    public void discoveryTurnsBluetoothOnListsDevicesAndReturnsThePairedScanner() throws Exception {
        ActivityController<MainActivity> main = ScannerFlows.startWithImportedDevices();
        MainActivity activity = main.get();
        SettingsFragment settings = ScannerFlows.chooseScannerType(activity, "Bluetooth scanner");
        BluetoothDevice paired = device("00:11:22:33:44:55", "LaserChamp 1");
        BluetoothDevice found = device("00:11:22:33:44:66", "LaserChamp 2");
        shadowOf(paired).setBondState(BluetoothDevice.BOND_BONDED);
        // Only the first device is bonded at this point. The screen therefore lists it as paired
        // and the second device, found later by broadcast, as not paired.
        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(paired)));

        AppTestSupport.tapSetting(activity, "bluetooth_scanner");
        IntentForResult open = shadowOf(activity).getNextStartedActivityForResult();
        // The main screen is paused and stopped, as the system would do while another activity
        // covers it.
        main.pause().stop();
        ActivityController<DeviceDiscoveryActivity> screen =
                Robolectric.buildActivity(DeviceDiscoveryActivity.class, open.intent).setup();
        DeviceDiscoveryActivity discovery = screen.get();

        // Bluetooth is off: the screen asks to turn it on, the user agrees.
        IntentForResult enable = shadowOf(discovery).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.intent.getAction());
        // The adapter is switched on before the OK result arrives, as the system would do, so the
        // screen finds it enabled and starts discovery.
        shadowOf(adapter).setEnabled(true);
        shadowOf(discovery).receiveResult(enable.intent, Activity.RESULT_OK, null);
        assertTrue(adapter.isDiscovering());
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
        AppTestSupport.idle();

        RecyclerView list = discovery.findViewById(R.id.scanners_list);
        List<String> rows = ScannerFlows.rows(list);
        assertEquals(Arrays.asList("Selected scanner", "Available devices"), rows.subList(0, 2));
        // The device rows are compared as a set because their order is not checked. The two
        // headers come first, and the selected-scanner section is still empty.
        assertEquals(new HashSet<>(Arrays.asList("LaserChamp 1: Paired", "LaserChamp 2: Not paired")),
                new HashSet<>(rows.subList(2, rows.size())));

        // The scanner refuses the first bond request, then accepts the second.
        ScannerFlows.tap(list, "LaserChamp 2");
        assertTrue(AppTestSupport.visibleTexts(discovery.getWindow().getDecorView()).contains("Pairing failed."));
        shadowOf(found).setCreatedBond(true);
        ScannerFlows.tap(list, "LaserChamp 2");
        // The screen's result goes back to the main screen. The next three checks read the stored
        // choice back from the database and from the preference summary.
        ScannerFlows.returnResult(main, open, screen);

        assertEquals("00:11:22:33:44:66", ScannerFlows.database(activity).getBluetoothScanner().getAddress());
        assertEquals("LaserChamp 2", ScannerFlows.database(activity).getBluetoothScanner().getScannerName());
        assertEquals("LaserChamp 2", settings.findPreference("bluetooth_scanner").getSummary().toString());

        // Opened again, the screen shows the stored scanner in its own section.
        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(paired, found)));
        AppTestSupport.tapSetting(activity, "bluetooth_scanner");
        screen = Robolectric.buildActivity(DeviceDiscoveryActivity.class,
                shadowOf(activity).getNextStartedActivityForResult().intent).setup();
        assertEquals(Arrays.asList("Selected scanner", "LaserChamp 2: Paired", "Available devices", "LaserChamp 1: Paired"),
                ScannerFlows.rows(screen.get().findViewById(R.id.scanners_list)));
    }

    @Test
    public void discoveryStartsAgainOnceLocationIsGranted() throws Exception {
        // The adapter is already on, so the screen starts discovery without asking to enable
        // Bluetooth.
        shadowOf(adapter).setEnabled(true);
        MainActivity activity = ScannerFlows.startWithImportedDevices().get();
        ScannerFlows.chooseScannerType(activity, "Bluetooth scanner");
        AppTestSupport.tapSetting(activity, "bluetooth_scanner");
        DeviceDiscoveryActivity discovery = Robolectric.buildActivity(DeviceDiscoveryActivity.class,
                shadowOf(activity).getNextStartedActivityForResult().intent).setup().get();

        // Without the location permission the discovery ends with nothing found; then the user
        // grants it (the Bluetooth permissions come with the install).
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        AppTestSupport.idle();
        PermissionsRequest request = shadowOf(discovery).getLastRequestedPermission();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH,
                Manifest.permission.BLUETOOTH_ADMIN);
        // Both grant results are PERMISSION_GRANTED, so the screen treats the request as accepted
        // and starts discovery again.
        discovery.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertTrue(adapter.isDiscovering());
    }

    /**
     * Builds the device for the address through the shared adapter and sets the name that the list
     * rows show.
     */
    private BluetoothDevice device(String address, String name) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        return device;
    }
}
