/*
 * Exporter contract: write the data to a given file, or return it as text.
 */
package com.dalnora.internal.inventory.service.writer;

import java.io.File;

public interface DataExporter
{
    boolean exportData(File file);
    String prepareData();
}
