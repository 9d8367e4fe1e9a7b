/*
 * Thin service layer over DatabaseEngine for device and location reads and updates. Every method
 * passes its arguments straight through, except getDeviceByCode, which first shortens the code
 * with DeviceUtils.cutDeviceCode.
 */
package com.dalnora.internal.inventory.service;

import android.support.annotation.NonNull;

import com.dalnora.internal.inventory.database.DatabaseEngine;
import com.dalnora.internal.inventory.models.Device;
import com.dalnora.internal.inventory.models.Location;
import com.dalnora.internal.inventory.utils.DeviceUtils;

import java.util.List;

public class DeviceWorker {

    private DatabaseEngine iDatabaseEngine;

    public DeviceWorker(DatabaseEngine databaseEngine) {
        iDatabaseEngine = databaseEngine;
    }

    public List<Device> getAllDevices() {
        return iDatabaseEngine.getAllDevices();
    }

    public List<Location> getAllLocations() {
        return iDatabaseEngine.getAllLocations();
    }

    public List<Device> getAllNotScannedDevices() {
        return iDatabaseEngine.getAllNotScannedDevices();
    }

    public boolean updateDevice(Device device) {
        return iDatabaseEngine.updateDevice(device);
    }

    public boolean updateDeviceComment(@NonNull String code, @NonNull String comment) {
        return iDatabaseEngine.updateDeviceComment(code, comment);
    }

    public boolean updateDeviceStatus(@NonNull String code, Device.Status status) {
        return iDatabaseEngine.updateDeviceStatus(code, status);
    }

    public Location updateDeviceLocation(@NonNull String code, long locationId) {
        // Looks the device up by barcode and returns the Location that the engine gives back.
        return iDatabaseEngine.updateDeviceLocationByBarcode(code, locationId);
    }

    public Device getDeviceByCode(String code) {
        // Only this lookup cuts the code. setDeviceAsScanned and the update methods pass the code
        // unchanged.
        return iDatabaseEngine.getDeviceByCode(DeviceUtils.cutDeviceCode(code));
    }

    public void setDeviceAsScanned(String code) {
        iDatabaseEngine.setDeviceAsScanned(code);
    }
}
