/*
 * Bundles the result of one import: its metadata, the loaded devices and the locations. It hands
 * back the very list objects it was given, so changes made through either side are seen by the
 * other.
 */
package com.dalnora.internal.inventory.models;

import java.util.List;

public class ImportedData {
    private final ImportMetadata iMetaData;
    private final List<Device> iDevices;
    private final List<Location> iLocations;

    public ImportedData(ImportMetadata metaData, List<Device> loadedItems, List<Location> locations){
        this.iMetaData = metaData;
        this.iDevices = loadedItems;
        this.iLocations = locations;
    }

    public ImportMetadata getMetaData() {
        return iMetaData;
    }

    public List<Device> getDevices() {
        return iDevices;
    }

    public List<Location> getLocations() {
        return iLocations;
    }
}
