package com.dalnora.internal.inventory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.os.Looper;

import com.dalnora.internal.inventory.database.DatabaseEngine;
import com.dalnora.internal.inventory.scanner.CommunicationThread;
import com.dalnora.internal.inventory.scanner.ng.ExternalScannerConnectorFactory;
import com.dalnora.internal.inventory.scanner.ng.ExternalScannerController;
import com.dalnora.internal.inventory.scanner.ng.IExternalScannerConnector;
import com.dalnora.internal.inventory.scanner.ng.LaserChampScannerConnector;
import com.dalnora.internal.inventory.scanner.ng.UnsupportedScannerConnector;
import com.dalnora.internal.inventory.service.ScannerType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The rules the scanners rest on: the scanner's frames, the duplicate-code filter and the
 * connector of the stored scanner.
 */
@RunWith(RobolectricTestRunner.class)
public class ScannerRulesTest {

    @Test
    public void framesAreGatheredOverReadsAcknowledgedByTheirSequenceNumberUntilTheLinkBreaks() throws Exception {
        BluetoothSocket socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55")
                .createRfcommSocketToServiceRecord(UUID.randomUUID());
        List<String> events = new CopyOnWriteArrayList<>();
        Thread link = new Thread(new CommunicationThread(socket, new CommunicationThread.OnCodeReceivedListener() {
            @Override
            public void onCodeReceived(String code) {
                events.add(code);
            }

            @Override
            public void onDisconnected() {
                events.add("disconnected");
            }
        }));
        link.setDaemon(true);
        link.start();
        assertEquals(" Set BtCT,900\r", ScannerFlows.receive(socket, 14));
        ScannerFlows.send(socket, "\u0006\r\n");

        ScannerFlows.send(socket, "\u0002123");
        ScannerFlows.send(socket, "4560042\r\n");
        assertEquals("\u00020042\u0006", ScannerFlows.receive(socket, 6));
        ScannerFlows.send(socket, "\u00021234567890043\r\n");
        assertEquals("\u00020043\u0006", ScannerFlows.receive(socket, 6));
        link.interrupt();
        link.join(5000);
        assertEquals(Arrays.asList("123456", "123456789", "disconnected"), events);
    }

    @Test
    public void duplicateFilterDropsOnlyARepeatOfTheLastCodeWithinThreeSeconds() {
        List<String> scanned = new CopyOnWriteArrayList<>();
        ExternalScannerController controller = new ExternalScannerController(null, null);
        controller.setScannerListener(scanned::add);

        controller.onBarcodeScanned("111");
        controller.onBarcodeScanned("111");
        controller.onBarcodeScanned("222");
        controller.onBarcodeScanned("111");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        controller.onBarcodeScanned("111");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        controller.onBarcodeScanned("111");
        assertEquals(Arrays.asList("111", "222", "111", "111"), scanned);
    }

    @Test
    public void factoryBuildsTheConnectorOfTheStoredScannerAndKeepsItUntilClosed() {
        DatabaseEngine database = new DatabaseEngine(RuntimeEnvironment.getApplication());
        ExternalScannerConnectorFactory factory =
                new ExternalScannerConnectorFactory(RuntimeEnvironment.getApplication(), database);

        assertEquals("No supported scanner selected", factory.createConnector().getScannerName());
        database.setScannerType(ScannerType.Bluetooth);
        IExternalScannerConnector none = factory.getLastConnector();
        assertTrue(none instanceof UnsupportedScannerConnector);
        assertNull(none.getScannerName());

        database.setBluetoothScanner("00:11:22:33:44:55", "LaserChamp 7");
        assertSame(none, factory.getLastConnector());
        factory.close();
        IExternalScannerConnector laserChamp = factory.getLastConnector();
        assertNotSame(none, laserChamp);
        assertTrue(laserChamp instanceof LaserChampScannerConnector);
        assertEquals("LaserChamp 7", laserChamp.getScannerName());
    }
}
