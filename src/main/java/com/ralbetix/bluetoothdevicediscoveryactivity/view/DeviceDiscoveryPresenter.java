/*
 * Keeps two scanner sets, the known ones passed in and the unknown ones found by discovery, and
 * pushes both to the view each time the service emits a device. Discovery and pairing each hold
 * one subscription, which is disposed before a new one starts and when the view detaches. The
 * service must be set with onServiceReady before attachView, which either starts discovery or asks
 * the view for permissions and Bluetooth. Pairing maps a tapped scanner to a buffered
 * BluetoothDevice by address and, on success, tells the view to return that scanner.
 */
package com.ralbetix.bluetoothdevicediscoveryactivity.view;

import android.bluetooth.BluetoothDevice;
import android.support.annotation.NonNull;

import com.ralbetix.bluetoothdevicediscoveryactivity.adapter.ExternalScanner;
import com.ralbetix.bluetoothdevicediscoveryactivity.adapter.ExternalScannerStatus;
import com.ralbetix.bluetoothdevicediscoveryactivity.bluetooth.IBluetoothService;

import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.Disposables;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

class DeviceDiscoveryPresenter
{
    private IView iView; // View.
    /**
     * Starts as an empty disposable, so dispose can be called before any request without a null
     * check.
     */
    private Disposable iRequestPairingSubscription = Disposables.empty(); // Pairing disposable.
    private Disposable iDiscoverySubscription = Disposables.empty(); // Discovery disposable.
    private IBluetoothService iBluetoothService; // Bluetooth service.
    /**
     * Discovered scanners whose address matches no known scanner; the view shows them as unknown.
     */
    private Set<ExternalScanner> iDevices = new HashSet<>();
    /**
     * Known scanners. When a discovered device has the same address, its new entry replaces the
     * old one here.
     */
    private Set<ExternalScanner> iScanners = new HashSet<>();

    DeviceDiscoveryPresenter(Collection<ExternalScanner> aKnownScanners)
    {
        iScanners.addAll(aKnownScanners);
    }

    void attachView(IView aView)
    {
        iView = aView;
        // With Bluetooth off, missing permissions are requested first, then enabling is requested;
        // discovery waits for the view to call onBluetoothReady.
        if (!iBluetoothService.checkBluetoothState())
        {
            if (!iView.checkBluetoothPermissions())
            {
                iView.requestPermissions();
            }
            iView.requestBluetooth();
        }
        else
        {
            onBluetoothReady();
        }
    }

    void onServiceReady(IBluetoothService aService)
    {
        iBluetoothService = aService;

    }

    void onBluetoothReady()
    {
        // Disposing first ends any earlier scan stream, so its receiver is unregistered before a
        // new one registers.
        iDiscoverySubscription.dispose();
        iDiscoverySubscription = iBluetoothService
                .startBluetoothDiscovery()
                .subscribe(this::handleFoundOrChangedDevice,
                this::handleError,
                this::handleCompletion);
    }

    void detachView()
    {
        if (iBluetoothService != null)
        {
            // Stops the adapter scan itself; the disposals that follow unregister the receivers.
            iBluetoothService.terminateBluetoothDiscovery();
        }
        iDiscoverySubscription.dispose();
        iRequestPairingSubscription.dispose();
        iView = null;

    }

    void requestPairingToDevice(ExternalScanner aDevice)
    {

        if (iBluetoothService != null)
        {
            Collection<BluetoothDevice> bufferedDevices = iBluetoothService.getBufferedDevices();
            for (BluetoothDevice device : bufferedDevices)
            {
                // The buffer only holds devices emitted by discovery, so a passed-in scanner that
                // no scan has seen finds no match and nothing happens.
                if (device.getAddress().equals(aDevice.getAddress()))
                {
                    iRequestPairingSubscription.dispose();
                    // On success the tapped scanner is handed back, not the bonded device, so the
                    // view returns it exactly as it was listed.
                    iRequestPairingSubscription = iBluetoothService
                            .requestPairing(device)
                            .subscribe((BluetoothDevice aValue) ->
                                            iView.onBoundRequestSuccess(aDevice),
                                    this::handlePairingError);
                    break;
                }
            }
        }
    }

    private void handleFoundOrChangedDevice(BluetoothDevice aDevice)
    {
        ExternalScanner scanner = getDeviceData(aDevice);

        ExternalScanner toRemove = null;
        // Finds the entry with the same address, so a bond-state change replaces that entry with
        // the new status instead of adding a second row.
        for (ExternalScanner element : iDevices)
        {
            if (element.getAddress().equals(scanner.getAddress()))
            {
                toRemove = element;
            }
        }
        if (toRemove != null)
        {
            iDevices.remove(toRemove);
        }
        iDevices.add(scanner);

        // With no known scanners, every device stays in the unknown list.
        if (!iScanners.isEmpty())
        {
            updateCached();
        }

        // The view is null once detached, so updates are skipped then.
        if (iView != null)
        {
            iView.setData(iDevices, iScanners);
        }
    }

    private void handleCompletion()
    {

    }

    /**
     * Moves each discovered scanner whose address matches a known one into the known set, in place
     * of the old entry. For example, take a known scanner at address A with status Disconnected
     * and a newly found device at A that is now Paired. The old known entry is removed, the Paired
     * entry is added to iScanners, and it is removed from iDevices.
     */
    private void updateCached()
    {
        Collection<ExternalScanner> nonCachedToRemove = new ArrayList<>();
        Collection<ExternalScanner> cachedToRemove = new ArrayList<>();
        for (ExternalScanner nonCached : iDevices)
        {
            for (ExternalScanner cached : iScanners)
            {
                if (nonCached.getAddress().equals(cached.getAddress()))
                {
                    nonCachedToRemove.add(nonCached);
                    cachedToRemove.add(cached);
                }
            }
        }

        iScanners.removeAll(cachedToRemove);
        iScanners.addAll(nonCachedToRemove);
        iDevices.removeAll(nonCachedToRemove);
    }

    private ExternalScanner getDeviceData(BluetoothDevice aDevice)
    {
        String nameToUse;
        ExternalScannerStatus state;
        // BOND_NONE and any other state map to Disconnected.
        switch (aDevice.getBondState())
        {
            case BluetoothDevice.BOND_BONDING:
                state = ExternalScannerStatus.Pairing;
                break;
            case BluetoothDevice.BOND_BONDED:
                state = ExternalScannerStatus.Paired;
                break;
            default:
                state = ExternalScannerStatus.Disconnected;
                break;
        }
        nameToUse = aDevice.getName();
        // Devices with no name are listed by their address instead.
        if (nameToUse == null || nameToUse.isEmpty())
        {
            nameToUse = aDevice.getAddress();
        }

        return new ExternalScanner(nameToUse, state, aDevice.getAddress());
    }

    private void handleError(Throwable aEror)
    {
        // Discovery errors, such as the adapter turning off, reach the user as the exception's
        // message.
        iView.showMessage(aEror.getMessage());
    }

    private void handlePairingError(Throwable aEror)
    {
        iView.showMessage(aEror.getMessage());
    }

    interface IView
    {
        void setData(Collection<ExternalScanner> aUnknownDevices, Collection<ExternalScanner> aKnownRegister);

        void requestBluetooth();

        void onBoundRequestSuccess(ExternalScanner aDevice);

        boolean checkBluetoothPermissions();

        void requestPermissions();

        void showMessage(@NonNull String aMessage);
    }
}
