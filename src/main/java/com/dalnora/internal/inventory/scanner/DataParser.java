package com.dalnora.internal.inventory.scanner;

import android.support.annotation.NonNull;

public class DataParser {
    private static final String COMMAND_NACK             = "nack";
    private static final String COMMAND_CONNECTION_TIMER = "Set BtCT,";

    private static final int    CONNECTION_TIMEOUT = 900;
    private static       String PREFIX             = "\u0002";
    private static       String SUFFIX             = "\u0006";

    private static int SEQ_NUM_LENGTH           = 4;
    private static int COMMAND_TERMINATOR_LENGTH = 2;
    private static int START_INDEX              = 1;

    /**
     * A line shorter than the start byte, sequence number and terminator is no frame.
     */
    public static boolean isFrame(@NonNull String data) {
        return data.length() >= START_INDEX + SEQ_NUM_LENGTH + COMMAND_TERMINATOR_LENGTH;
    }

    @NonNull
    public static String getCode(@NonNull String data) {
        // skips the leading start byte and drops the trailing sequence number and terminator
        int lEndIndex = data.length() - SEQ_NUM_LENGTH - COMMAND_TERMINATOR_LENGTH;
        return data.substring(START_INDEX, lEndIndex);
    }

    @NonNull
    public static String getAcknowledgement(@NonNull String aCode) {
        int lAckNumStart = aCode.length() - COMMAND_TERMINATOR_LENGTH - SEQ_NUM_LENGTH;
        int lAckNumEnd   = aCode.length() - COMMAND_TERMINATOR_LENGTH;

        return aCode != null ? PREFIX + aCode.substring(lAckNumStart, lAckNumEnd) + SUFFIX : null;
    }

    public static boolean isAcknowledged(@NonNull String aAcknowledgement) {
        return !aAcknowledgement.contains(COMMAND_NACK);
    }

    @NonNull
    public static String getConnectionTimerCommand() {
        return COMMAND_CONNECTION_TIMER + CONNECTION_TIMEOUT + "\r";
    }
}
