/*
 * Lists the scanner kinds and maps each one to a fixed string name in both directions.
 */
package com.dalnora.internal.inventory.service;

import android.support.annotation.NonNull;

import com.google.common.collect.BiMap;
import com.google.common.collect.ImmutableBiMap;

public enum ScannerType {
    Bluetooth,
    Wepoy,
    TextInput,
    Camera;

    /**
     * Immutable bidirectional map: the forward direction gives the stored name, and the inverse
     * resolves a name back to its type.
     */
    public static final BiMap<ScannerType, String> SCANNER_TYPES = ImmutableBiMap.<ScannerType, String>builder()
            .put(Bluetooth, "bluetooth")
            .put(Wepoy, "wepoy")
            .put(TextInput, "text_input")
            .put(Camera, "camera")
            .build();

    @NonNull
    public static ScannerType from(String aName) {
        // Exact, case-sensitive match: "wepoy" gives Wepoy, while "Wepoy" or null finds nothing
        // and throws below.
        ScannerType type = SCANNER_TYPES.inverse().get(aName);

        if (type == null) {
            throw new IllegalArgumentException("Unknown scanner name:" + aName);
        }

        return type;
    }
}
