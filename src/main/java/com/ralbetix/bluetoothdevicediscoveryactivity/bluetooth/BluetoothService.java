/*
 * Wraps the default Bluetooth adapter in RxJava streams. Discovery first emits the devices that
 * are already paired, then the devices found or changing bond state while a scan runs. Pairing
 * yields the device once its bond completes. Each stream registers its own broadcast receiver on
 * the wrapped context, keeps it in a field and removes it when the stream ends or is disposed, so
 * one discovery and one pairing can be live at a time. Every device the discovery stream emits is
 * also kept in a buffer, which callers read to map a listed address back to a BluetoothDevice.
 */
package com.ralbetix.bluetoothdevicediscoveryactivity.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.ralbetix.bluetoothdevicediscoveryactivity.R;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.Single;
import io.reactivex.SingleEmitter;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.HashSet;

public final class BluetoothService implements IBluetoothService
{
    /**
     * Receiver of the current discovery stream. It is non-null only between subscription and the
     * stream's end or disposal, so the cleanup code can tell whether unregistering is still
     * needed.
     */
    private BroadcastReceiver iBluetoothBroadcastReceiver;
    /**
     * Receiver waiting for the bond of the device being paired. It is registered only when
     * createBond succeeded and the bond state was neither bonding nor bonded right after.
     */
    private BroadcastReceiver iPairingBroadcastReceiver;
    private Context iContext;
    /**
     * Holds every device emitted by discovery, paired or found. This class only adds to it, so
     * devices from earlier scans stay, and the HashSet keeps a single copy of equal devices.
     */
    private Collection<BluetoothDevice> iBuffer = new HashSet<>();

    public BluetoothService(Context aContext)
    {
        // Receivers are registered and unregistered through this one wrapper, so both calls act on
        // the same context.
        iContext = new ContextWrapper(aContext);
    }

    @Override
    public Observable<BluetoothDevice> startBluetoothDiscovery()
    {
        // Cancels a scan already running when the stream is built; the new scan starts only on
        // subscription.
        stopDiscoveryIfNeeded();
        // Startuje odkrywanie Bluetooth
        return queryPairedDevices()
                .concatWith(
                        Observable.defer(
                                () -> Observable
                                        .create((ObservableEmitter<BluetoothDevice> aEmitter) ->
                                        {
                                            // Runs only after every paired device has been
                                            // emitted, because concatWith subscribes here once the
                                            // first source completes.
                                            BluetoothAdapter.getDefaultAdapter().startDiscovery();
                                            iBluetoothBroadcastReceiver = new BluetoothBroadcastReceiver()
                                            {
                                                @Override
                                                public void deviceFound(BluetoothDevice aDevice)
                                                {
                                                    aEmitter.onNext(aDevice);
                                                }

                                                @Override
                                                public void discoveryTerminated()
                                                {
                                                    // The end of the scan completes the stream, which
                                                    // triggers the doOnTerminate cleanup.
                                                    aEmitter.onComplete();
                                                }

                                                @Override
                                                public void bluetoothAdapterTerminated()
                                                {
                                                    // The adapter turning off fails the stream with a
                                                    // localized message, which the presenter shows.
                                                    aEmitter.onError(new Exception(iContext.getString(R.string.device_list_discovery_bluetooth_failed)));
                                                }

                                                // Bond-state changes go to onNext just like found
                                                // devices, so one device can be emitted several
                                                // times; the presenter replaces its row by address.
                                                @Override
                                                public void deviceChanged(BluetoothDevice aDevice)
                                                {
                                                    aEmitter.onNext(aDevice);
                                                }
                                            };

                                            iContext.registerReceiver(iBluetoothBroadcastReceiver, prepareIntentFilter());
                                        })
                        )
                ).doOnNext(iBuffer::add)
                .doOnTerminate(() ->
                {
                    // Runs on complete or error. This block and the doOnDispose block both cancel
                    // and unregister, and the null check makes sure the receiver is unregistered
                    // at most once, whichever path comes first.
                    stopDiscoveryIfNeeded();
                    if (iBluetoothBroadcastReceiver != null)
                    {
                        iContext.unregisterReceiver(iBluetoothBroadcastReceiver);
                        iBluetoothBroadcastReceiver = null;
                    }
                }).doOnDispose(() ->
                {
                    // Covers disposal by the subscriber, such as the presenter starting a new scan
                    // or detaching, which does not trigger doOnTerminate.
                    stopDiscoveryIfNeeded();
                    if (iBluetoothBroadcastReceiver != null)
                    {
                        iContext.unregisterReceiver(iBluetoothBroadcastReceiver);
                        iBluetoothBroadcastReceiver = null;
                    }
                });
    }
    @Override
    public void terminateBluetoothDiscovery()
    {
        // Cancels the adapter scan without checking isDiscovering. Unregistering the stream's
        // receiver is left to the subscriber's disposal.
        BluetoothAdapter.getDefaultAdapter().cancelDiscovery();

    }

    @Override
    public Single<BluetoothDevice> requestPairing(BluetoothDevice aBluetoothDevice)
    {
        return Single
                .<BluetoothDevice>create((SingleEmitter<BluetoothDevice> aEmitter) ->
        {
            // With the adapter off, the Single fails at once with its own message and no bond is
            // attempted.
            if (checkBluetoothState())
            {
                boolean returnValue;
                // Starts pairing Bluetooth
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                {
                    // From KITKAT on, createBond is public and returns false when the bond request
                    // cannot start; older levels reach the same method by reflection.
                    returnValue = aBluetoothDevice.createBond();
                }
                else
                {
                    returnValue = requestPairingWithReflection(aBluetoothDevice);
                }

                // The bond state is read right after the request. If the device is already
                // bonding, the Single ends with an error carrying the pairing-started message. If
                // it is already bonded, the Single succeeds at once, and a failed request errors.
                // Only in the remaining case does a receiver wait for the outcome.
                if (aBluetoothDevice.getBondState() == BluetoothDevice.BOND_BONDING)
                {
                    aEmitter.onError(new Exception(iContext.getString(R.string.device_list_device_pairing_bluetooth_pairing_started)));
                }
                else if (aBluetoothDevice.getBondState() == BluetoothDevice.BOND_BONDED)
                {
                    aEmitter.onSuccess(aBluetoothDevice);
                }
                else if(!returnValue)
                {
                    aEmitter.onError(new Exception(iContext.getString(R.string.device_list_device_pairing_fail)));
                }
                else
                {
                    // Uses the same intent filter as discovery, so scan and adapter broadcasts
                    // also arrive here; the empty overrides ignore them.
                    iPairingBroadcastReceiver = new BluetoothBroadcastReceiver()
                    {
                        @Override
                        public void deviceFound(BluetoothDevice aDevice)
                        {

                        }

                        @Override
                        public void discoveryTerminated()
                        {

                        }

                        @Override
                        public void bluetoothAdapterTerminated()
                        {

                        }

                        @Override
                        public void deviceChanged(BluetoothDevice aDevice)
                        {
                            // Bond-change broadcasts for other devices are skipped. BOND_BONDING
                            // matches no case, so the Single keeps waiting until the state becomes
                            // BONDED or NONE.
                            if (aBluetoothDevice.equals(aDevice))
                            {
                                switch (aDevice.getBondState())
                                {
                                    case BluetoothDevice.BOND_BONDED:
                                    {
                                        aEmitter.onSuccess(aDevice);
                                        break;
                                    }
                                    case BluetoothDevice.BOND_NONE:
                                    {
                                        aEmitter.onError(new Exception(iContext.getString(R.string.device_list_device_pairing_rejected)));
                                        break;
                                    }
                                }
                            }
                        }
                    };
                    iContext.registerReceiver(iPairingBroadcastReceiver, prepareIntentFilter());
                }
            }
            else
            {
                aEmitter.onError(new Exception(iContext.getString(R.string.device_list_device_pairing_bluetooth_fail)));
            }
        }).doOnDispose(() ->
        {
            // Disposal before an outcome, such as a new pairing request from the presenter,
            // removes the waiting receiver.
            if (iPairingBroadcastReceiver != null)
            {
                iContext.unregisterReceiver(iPairingBroadcastReceiver);
                iPairingBroadcastReceiver = null;
            }
        }).doAfterTerminate(() ->
        {
            // After success or error the receiver is removed; the null check stops the two hooks
            // from unregistering twice.
            if (iPairingBroadcastReceiver != null)
            {
                iContext.unregisterReceiver(iPairingBroadcastReceiver);
                iPairingBroadcastReceiver = null;
            }
        });
    }

    @Override
    public Collection<BluetoothDevice> getBufferedDevices()
    {
        // Returns the field itself, so the caller also sees devices added by later emissions.
        return iBuffer;
    }

    @Override
    public boolean checkBluetoothState()
    {
        return BluetoothAdapter.getDefaultAdapter().isEnabled();
    }

    private boolean requestPairingWithReflection(BluetoothDevice aDevice)
    {
        // Stays false if the method is missing or the call throws, and requestPairing reports that
        // as a pairing failure.
        boolean returnValue = false;
        try
        {
            final Method createBond = aDevice.getClass().getMethod("createBond", new Class[]{});
            returnValue = (Boolean) createBond.invoke(aDevice, (Object[]) null);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return returnValue;
    }

    private IntentFilter prepareIntentFilter()
    {
        // The four actions serve both receivers: found devices, bond changes, the end of a scan
        // and adapter state.
        IntentFilter returnValue = new IntentFilter();
        returnValue.addAction(BluetoothDevice.ACTION_FOUND);
        returnValue.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        returnValue.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        returnValue.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        return returnValue;
    }

    private Observable<BluetoothDevice> queryPairedDevices()
    {
        // The bonded set is read when startBluetoothDiscovery builds the stream, not at
        // subscription. An empty set completes at once, and the scan then begins.
        return Observable
                .fromIterable(BluetoothAdapter.getDefaultAdapter().getBondedDevices());
    }

    private void stopDiscoveryIfNeeded()
    {
        if (BluetoothAdapter.getDefaultAdapter().isDiscovering())
        {
            BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
        }
    }

    /**
     * Turns the four filtered broadcasts into callbacks, so each stream only decides how to signal
     * its emitter.
     */
    private abstract class BluetoothBroadcastReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context aContext, Intent aIntent)
        {
            switch(aIntent.getAction())
            {
                case BluetoothDevice.ACTION_FOUND:
                {
                    // Get the BluetoothDevice object from the Intent
                    BluetoothDevice device = aIntent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    deviceFound(device);
                    break;
                }
                case BluetoothAdapter.ACTION_DISCOVERY_FINISHED:
                {
                    discoveryTerminated();
                    break;
                }
                case BluetoothAdapter.ACTION_STATE_CHANGED:
                {
                    // A missing state extra defaults to STATE_OFF and is therefore treated as the
                    // adapter turning off; other states, such as turning on, are ignored.
                    final int state = aIntent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);
                    if (state == BluetoothAdapter.STATE_OFF)
                    {
                        bluetoothAdapterTerminated();
                    }
                    break;
                }
                case BluetoothDevice.ACTION_BOND_STATE_CHANGED:
                {
                    BluetoothDevice device = aIntent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    deviceChanged(device);
                    break;
                }
            }
        }

        public abstract void deviceFound(BluetoothDevice aDevice);
        public abstract void discoveryTerminated();
        public abstract void bluetoothAdapterTerminated();
        public abstract void deviceChanged(BluetoothDevice aDevice);
    }
}
