/*
 * Connects to a Bluetooth serial scanner over RFCOMM on a single-thread executor. It then runs
 * CommunicationThread's read loop on that same executor thread until the link fails. Status goes
 * from Idle to Establishing on connect and to Connected once the socket opens. It returns to Idle
 * on disconnect, on connect failure or on read failure. disconnect shuts the executor down with
 * interrupts, and interrupt checks in the task then stop socket storage and callbacks.
 * getExecutorService replaces a shut-down executor so a later connect can run.
 */
package com.dalnora.internal.inventory.scanner.ng;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.dalnora.internal.inventory.scanner.CommunicationThread;
import com.dalnora.internal.inventory.scanner.ng.settings.BluetoothScannerServiceSettings;
import com.dalnora.internal.inventory.scanner.ng.settings.IExternalScannerServiceSettings;

import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public final
class LaserChampScannerConnector extends BluetoothScannerConnector implements CommunicationThread.OnCodeReceivedListener {
    /**
     * UUID passed to createRfcommSocketToServiceRecord for the service lookup.
     */
    private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * Volatile because the executor thread writes these fields while caller threads read them.
     */
    private volatile BluetoothSocket      iSocket;
    private volatile IExternalScannerConnector.Status                                 iStatus;

    private IExternalScannerDataListener   iDataListener;
    private IExternalScannerStatusListener iStatusListener;

    private ExecutorService iExecutorService;

    private final IExternalScannerServiceSettings iSettings;

    public LaserChampScannerConnector(@NonNull String        aDeviceName,
                                      @NonNull BluetoothDevice  aDevice,
                                      @NonNull BluetoothAdapter aAdapter) {
        super(aDeviceName, aDevice, aAdapter);

        iStatus = Status.Idle;
        iExecutorService = Executors.newSingleThreadExecutor();

        iSettings = new BluetoothScannerServiceSettings(iAdapter);
    }

    @Override
    public void
    connect() {
        // While Establishing or Connected, a repeated connect queues no second task.
        if (iStatus != Status.Idle) {
            return;
        }

        iStatus = Status.Establishing;
        getExecutorService().execute(() -> {
            // Returns without opening a socket if disconnect has already interrupted this thread.
            if (Thread.currentThread().isInterrupted()) {
                return;
            }

            BluetoothSocket socket;
            try {
                // Get the BluetoothSocket to connect with the given BluetoothDevice.
                socket = iDevice.createRfcommSocketToServiceRecord(SERIAL_PORT);
                socket.connect();

                // Set before manageConnectedSocket so its Connected check passes, unless a
                // disconnect has interrupted this task and reset the status. The read loop then
                // occupies the executor thread until it ends.
                if (!Thread.currentThread().isInterrupted()) {
                    iStatus = Status.Connected;
                }
                manageConnectedSocket(socket);
            } catch (IOException e) {
                // Returning to Idle lets a later connect retry.
                iStatus = Status.Idle;
                notifyConnectionError(e);
            }
        });
    }

    @Override
    public void
    disconnect() {
        // From Idle nothing happens and no event is sent.
        if (iStatus == Status.Idle) {
            return;
        }

        try {
            // shutdownNow interrupts the running task, and awaitTermination waits at most 1
            // second. Status is reset whether or not the task has ended by then.
            iExecutorService.shutdownNow();
            iExecutorService.awaitTermination(1, TimeUnit.SECONDS);

            // While still Establishing, iSocket is null: the interrupted connect task closes the
            // socket it gets, and the status goes back to Idle all the same.
            if (iSocket != null) {
                // Closing the socket makes a read blocked in the loop throw, which ends it.
                iSocket.close();
                iSocket = null;
            }
            iStatus = Status.Idle;
            // Sent on the thread that called disconnect.
            iStatusListener.onScannerDisconnected(this);
            Log.i("myTag", "socket disconnected");
        } catch (IOException e) {
            // If close throws, the status stays unchanged and no event is sent.
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    @NonNull
    @Override
    public Status
    getStatus() {
        return iStatus;
    }

    @Override
    public void
    setStatusListener(@Nullable IExternalScannerStatusListener listener) {
        iStatusListener = listener;
    }

    @Override
    public void
    setDataListener(@Nullable IExternalScannerDataListener listener) {
        iDataListener = listener;
    }

    @NonNull
    @Override
    public IExternalScannerServiceSettings
    getServiceSettings() {
        return iSettings;
    }

    /**
     * Stores the socket, reports the connection, then blocks this executor thread in the read
     * loop.
     */
    private void
    manageConnectedSocket(BluetoothSocket aSocket) throws IOException {
        // After disconnect has interrupted this task, the socket is closed, not stored, and no
        // event is sent.
        if (Thread.currentThread().isInterrupted()) {
            aSocket.close();
            return;
        }

        iSocket = aSocket;
        Log.i("myTag", "socket connected");
        iStatusListener.onScannerConnected(this);

        // The loop starts only while the status is still Connected; otherwise the method returns
        // with the socket stored.
        if (iStatus == Status.Connected) {
            // run is called directly, so the loop holds the executor's only thread.
            new CommunicationThread(aSocket, this).run();
        }
    }

    private void
    notifyConnectionError(@NonNull Exception cause) {
        if (Thread.currentThread().isInterrupted()) {
            return;
        }

        Exception exception;
        // The message tells an adapter that is off apart from other failures, keeping the
        // IOException as the cause.
        if (!iAdapter.isEnabled()) {
            exception = new Exception("Bluetooth is turned off", cause);
        } else {
            exception = new Exception("Failed to connect to scanner", cause);
        }

        iStatusListener.onScannerFailed(this, exception);
    }

    private ExecutorService
    getExecutorService() {
        // After disconnect's shutdownNow the executor accepts no tasks, so reconnecting needs a
        // fresh one.
        if (iExecutorService.isShutdown()) {
            iExecutorService = Executors.newSingleThreadExecutor();
        }

        return iExecutorService;
    }

    @Override
    public void onCodeReceived(String aCode) {
        // Codes arriving after disconnect has interrupted the thread are dropped.
        if (Thread.currentThread().isInterrupted()) {
            return;
        }

        iDataListener.onBarcodeScanned(aCode);
    }

    @Override
    public void onDisconnected() {
        // When disconnect interrupted the thread, it handles status and the event itself, so
        // nothing is done here.
        if (Thread.currentThread().isInterrupted()) {
            return;
        }

        try {
            // Without a stored socket only the log line is written and the status stays as it was.
            if (iSocket != null) {
                iSocket.close();

                iStatus = Status.Idle;
                iStatusListener.onScannerDisconnected(this);
            }
            Log.i("myTag", "socket disconnected exception while communicationg with scanner");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
