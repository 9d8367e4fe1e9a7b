package android.device;

/**
 * Stand-in for the ScanManager of the Wepoy handheld's SDK (the device's built-in barcode
 * scanner), which is not served. It keeps the scanner's state and nothing more: the handheld is
 * one device, so its state is shared by every instance. Decoded barcodes reach the app as the
 * device's "android.intent.ACTION_DECODE_DATA" broadcasts, which a host sends itself.
 */
public class ScanManager {

    /**
     * Output modes: decoded data as a broadcast intent, or typed into the focused view.
     */
    private static final int MODE_INTENT = 0;
    private static final int MODE_KEYBOARD = 1;

    private static boolean sOpened;
    private static int sOutputMode = MODE_KEYBOARD;

    public boolean openScanner() {
        sOpened = true;
        return true;
    }

    public boolean closeScanner() {
        sOpened = false;
        return true;
    }

    public boolean getScannerState() {
        return sOpened;
    }

    public boolean stopDecode() {
        return sOpened;
    }

    public int getOutputMode() {
        return sOutputMode;
    }

    public boolean switchOutputMode(int mode) {
        if (!sOpened || (mode != MODE_INTENT && mode != MODE_KEYBOARD)) {
            return false;
        }
        sOutputMode = mode;
        return true;
    }

    public boolean unlockTrigger() {
        return sOpened;
    }
}
