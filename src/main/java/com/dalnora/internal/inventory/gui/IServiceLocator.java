/*
 * Declares two lookups, the current database engine and the external scanner connector factory,
 * each annotated as never null.
 */
package com.dalnora.internal.inventory.gui;

import android.support.annotation.NonNull;

import com.dalnora.internal.inventory.database.DatabaseEngine;
import com.dalnora.internal.inventory.scanner.ng.ExternalScannerConnectorFactory;

public interface IServiceLocator {

    @NonNull
    DatabaseEngine getCurrentDatabaseEngine();

    @NonNull
    ExternalScannerConnectorFactory getExternalScannerFactory();
}
