/*
 * Reads scanner output from a connected Bluetooth socket and turns each received line into a code
 * plus an acknowledgement. run first sends a wake byte, waits, and sends DataParser's
 * connection-timer command, then loops on blocking reads, buffering bytes until a newline arrives.
 * Each buffered line that DataParser accepts as a frame yields a code for the listener and an
 * acknowledgement written back to the scanner. run blocks its calling thread until a read fails,
 * which is reported through onDisconnected.
 */
package com.dalnora.internal.inventory.scanner;

import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CommunicationThread implements Runnable {
    /**
     * Milliseconds slept between the wake byte and the timer command.
     */
    private static final int WAKE_TIMEOUT = 4000;
    private static final byte SPACE_CHARACTER = 0x20;

    private final InputStream iInStream;
    private final OutputStream iOutStream;
    private final BluetoothSocket iSocket;

    private OnCodeReceivedListener iOnCodeReceivedListener;

    /**
     * A failure to get either stream is only printed, and the constructor does not rethrow it. The
     * failed stream field stays null, and so does any stream not yet fetched.
     */
    public CommunicationThread(BluetoothSocket aSocket, OnCodeReceivedListener aOnCodeReceivedListener) {
        OutputStream lTmpOut = null;
        InputStream lTmpIn = null;
        iSocket = aSocket;
        iOnCodeReceivedListener = aOnCodeReceivedListener;

        try {
            lTmpIn = aSocket.getInputStream();
            lTmpOut = aSocket.getOutputStream();
        } catch (IOException e) {
            e.printStackTrace();
        }

        iInStream = lTmpIn;
        iOutStream = lTmpOut;
    }

    public void run() {
        byte[]        lBuffer = new byte[1024];
        int           lBytes;
        StringBuilder lFields = new StringBuilder();
        StringBuilder lData   = new StringBuilder();

        setConnectionTimeout();

        while (true) {
            try {
                // Blocks until data arrives; a result of -1 appends nothing.
                lBytes = iInStream.read(lBuffer);

                for (int i = 0; i < lBytes; i++) {
                    lFields.append(String.format("%02X", lBuffer[i]));
                    // One char per byte, with no charset decoding.
                    lData.append((char) lBuffer[i]);
                }

                // The whole buffer is taken as one line once it holds a newline anywhere in it.
                if (lData.indexOf("\n") != -1) {
                    // A line too short to be a frame, such as a late answer to the timer
                    // command, is dropped with no code and no acknowledgement.
                    if (DataParser.isFrame(lData.toString())) {
                        // Example: start byte, "ABC", "1234", "\r\n" is 10 chars, so getCode takes
                        // indexes 1 to 10-4-2=4, giving "ABC". The acknowledgement is PREFIX +
                        // "1234" + SUFFIX.
                        String lCorrectCode = DataParser.getCode(lData.toString());
                        String lAck         = DataParser.getAcknowledgement(lData.toString());

                        iOnCodeReceivedListener.onCodeReceived(lCorrectCode);
                        // The acknowledgement is written only after the listener has returned.
                        confirmCode(lAck.getBytes());
                    }
                    // Both buffers restart after every newline, whether or not a frame was found.
                    lData   = new StringBuilder();
                    lFields = new StringBuilder();
                }
            } catch (IOException e) {
                e.printStackTrace();
                iOnCodeReceivedListener.onDisconnected();
                break;
            }
        }
    }

    /**
     * Reads once after the command, so that reply is consumed before the frame loop starts.
     * Failures are only printed, and run goes on to its loop regardless.
     */
    private void setConnectionTimeout() {
        byte[]        lBuffer = new byte[1024];
        int           lBytes;
        StringBuilder lData = new StringBuilder();

        try {
            iOutStream.write(SPACE_CHARACTER);
            Thread.sleep(WAKE_TIMEOUT);
            iOutStream.write(DataParser.getConnectionTimerCommand().getBytes());

            lBytes = iInStream.read(lBuffer);

            for (int i = 0; i < lBytes; i++) {
                lData.append((char) lBuffer[i]);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * A failed write reports onDisconnected but does not end the read loop.
     */
    private void confirmCode(byte[] aConfirmation) {
        try {
            iOutStream.write(aConfirmation);
        } catch (IOException e) {
            e.printStackTrace();
            iOnCodeReceivedListener.onDisconnected();
            Log.i("myTag", "CommunicationThread confirmCode exception");
        }
    }

    /**
     * Both callbacks run on the thread executing run.
     */
    public interface OnCodeReceivedListener {
        void onCodeReceived(String aCode);

        void onDisconnected();
    }
}
