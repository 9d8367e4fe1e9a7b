/*
 * Wraps the app's content provider in typed reads and writes for device rows, location rows and a
 * settings table. Every call goes through one ContentResolver taken from the Context. A full
 * import is built as a list of ContentProviderOperation objects and applied in one applyBatch call
 * under the provider authority string. Each device read runs a second query for its location row,
 * so a device whose location row is missing is left out of results. An ImportState stamp, replaced
 * only after a successful import, lets callers detect that a new import has happened.
 */
package com.dalnora.internal.inventory.database;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.RemoteException;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.dalnora.internal.inventory.models.AccessToken;
import com.dalnora.internal.inventory.models.Account;
import com.dalnora.internal.inventory.models.DataSourceType;
import com.dalnora.internal.inventory.models.Device;
import com.dalnora.internal.inventory.models.Location;
import com.dalnora.internal.inventory.service.ScannerType;
import com.dalnora.internal.inventory.utils.DeviceUtils;
import com.ralbetix.bluetoothdevicediscoveryactivity.adapter.ExternalScanner;
import com.ralbetix.bluetoothdevicediscoveryactivity.adapter.ExternalScannerStatus;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;

import javax.annotation.concurrent.Immutable;

@SuppressWarnings("unused")
public class DatabaseEngine {

    /**
     * Set once in the constructor and used for every query, update and batch below; no method here
     * replaces it.
     */
    private ContentResolver iContentResolver;

    /**
     * Time stamp of the last successful replaceDevicesAndLocationsAndToken, or of construction if
     * none has run yet; handed out by getCurrentState and compared in isStateChanged.
     */
    @NonNull
    private ImportState iImportState = new ImportState();

    /**
     * Only the ContentResolver is kept from the Context; the Context itself is not stored.
     */
    public DatabaseEngine(Context context) {
        iContentResolver = context.getContentResolver();
    }

    /////////////////////////////////////////
    //
    // Locations:
    //
    /////////////////////////////////////////

    public void addLocation(Location location) {
        // createLocation puts the Location's own id into _id, so the row is inserted with that id.
        ContentValues cv = createLocation(location);
        iContentResolver.insert(DatabaseContentProvider.CONTENT_URI_LOCATION, cv);
    }

    /////////////////////////////////////////
    //
    // Devices:
    //
    /////////////////////////////////////////

    public boolean addAllDevices(List<Device> devices) {
        // Adds device rows without deleting existing ones; replaceDevicesAndLocationsAndToken is
        // the path that clears the tables first.
        List<ContentProviderOperation> operations = new ArrayList<>();
        operations.addAll(prepareDevice(devices));
        try {
            // All inserts go in one applyBatch call under the provider authority, and the result
            // array has one entry per operation.
            ContentProviderResult[] result = iContentResolver.applyBatch(
                    "com.dalnora.internal.inventory",
                    new ArrayList<>(operations));
            for (ContentProviderResult contentProviderResult : result) {
                // An insert result carries a uri and an update or delete result carries a count,
                // so a result with neither is taken as a failed operation and the whole call
                // reports false.
                if (contentProviderResult.count == null && contentProviderResult.uri == null) {
                    return false;
                }
            }
            return true;
        } catch (OperationApplicationException | RemoteException e) {
            e.printStackTrace();
        }

        // Reached only when applyBatch throws; the exception is printed and not rethrown.
        return false;
    }

    /////////////////////////////////////////
    //
    // Current import state:
    //
    /////////////////////////////////////////

    public boolean replaceDevicesAndLocationsAndToken(@NonNull String token,
                                                      @NonNull Collection<Device> devices,
                                                      @NonNull Collection<Location> locations,
                                                      @NonNull DataSourceType importDataSourceType) {
        // Operations are added in a fixed order: both deletes, then the token update, then device
        // inserts, then location inserts. The deletes have no selection, so they must come first
        // or they would also remove the rows inserted in the same batch.
        List<ContentProviderOperation> operations = new ArrayList<>();

        try {
            operations.addAll(deleteDevicesAndLocationsSafe());
            // A DataSourceType other than File or Server adds no token operation, so both stored
            // tokens keep their previous values.
            switch (importDataSourceType) {
                case File:
                    // setFileToken also writes an empty server task token, so after an import at
                    // most one of the two tokens is non-empty.
                    operations.add(setFileToken(token));
                    break;
                case Server:
                    operations.add(setServerTaskToken(token));
                    break;
                default:
                    break;
            }
            operations.addAll(prepareDevice(devices));
            operations.addAll(insertAllLocationsSafe(locations));
            ContentProviderResult[] result = iContentResolver.applyBatch(
                    "com.dalnora.internal.inventory",
                    new ArrayList<>(operations));
            // Same success test as addAllDevices: every result must carry either a uri or a count.
            boolean importSuccessful = true;
            for (ContentProviderResult contentProviderResult : result) {
                if (contentProviderResult.count == null && contentProviderResult.uri == null) {
                    importSuccessful = false;
                    break;
                }
            }
            // A new ImportState takes the current time in millis, so a caller holding the state
            // from an earlier getCurrentState now gets true from isStateChanged.
            if (importSuccessful) {
                //Update the current last modified date
                iImportState = new ImportState();
            }
            return importSuccessful;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Updates status and comment in a Device row by giving its code.
     *
     * @param code    device code
     * @param status  new status of the device
     * @param comment new comment for the device
     * @return a boolean indicating if the data has been updated
     */
    public boolean updateStatusAndCommentByBarcode(@NonNull String code, @NonNull Device.Status status, @NonNull String comment) {
        // Status is stored as its enum ordinal, and getDevice maps it back through
        // Device.Status.values(), so reordering the enum changes the meaning of rows already
        // stored.
        ContentValues cv = new ContentValues();
        cv.put("comments", comment);
        cv.put("status", status.ordinal());
        // The code is shortened with cutDeviceCode to match the stored form; the result is true
        // when at least one row matched, and every row with that code is updated.
        return iContentResolver.update(DatabaseContentProvider.CONTENT_URI_DEVICE, cv,
                "code = ?",
                new String[]{DeviceUtils.cutDeviceCode(code)}) > 0;
    }

    /**
     * Updates the Note, Status, Location and device name in a Device row by giving the code.
     *
     * @param device Device object
     * @return a boolean indicating if the data has been updated
     */
    public boolean updateDevice(@NonNull Device device) {
        // Writes five columns taken from the Device; the code is only used to find the row and is
        // not rewritten.
        ContentValues cv = new ContentValues();
        cv.put("comments", device.getNote());
        cv.put("status", device.getStatus().ordinal());
        cv.put("ref_location", device.getLocationId());
        cv.put("device_name", device.getName());
        // is_scanned holds a scan time in millis, and 0 marks a device as not scanned, which
        // getAllNotScannedDevices and getAllScannedDevices filter on.
        cv.put("is_scanned", device.getDeviceScanned());
        return iContentResolver.update(DatabaseContentProvider.CONTENT_URI_DEVICE, cv,
                "code = ?",
                new String[]{DeviceUtils.cutDeviceCode(device.getCode())}) > 0;
    }

    /**
     * Updates comment in a Device row by giving the code.
     *
     * @param code    device code
     * @param comment new comment for the device
     * @return a boolean indicating if the data has been updated
     */
    public boolean updateDeviceComment(@NonNull String code, @NonNull String comment) {
        ContentValues cv = new ContentValues();
        cv.put("comments", comment);
        return iContentResolver.update(DatabaseContentProvider.CONTENT_URI_DEVICE, cv,
                "code = ?",
                new String[]{DeviceUtils.cutDeviceCode(code)}) > 0;
    }

    /**
     * Same matching as updateStatusAndCommentByBarcode, but only the status ordinal is written.
     */
    public boolean updateDeviceStatus(String code, Device.Status status) {
        ContentValues cv = new ContentValues();
        cv.put("status", status.ordinal());
        return iContentResolver.update(DatabaseContentProvider.CONTENT_URI_DEVICE, cv,
                "code = ?",
                new String[]{DeviceUtils.cutDeviceCode(code)}) > 0;
    }

    /**
     * Updates location of the device by giving the Device code.
     *
     * @param code       device code
     * @param locationId id of the new location
     * @return {@link com.dalnora.internal.inventory.models.Location Location} object containing updated information.
     * in case no device has been updated returns null
     */
    @Nullable
    public Location updateDeviceLocationByBarcode(String code, long locationId) {
        // Unlike the update methods above, the code is used exactly as passed without
        // cutDeviceCode, so it must already be in the stored form to match a row.
        ContentValues cv = new ContentValues();
        cv.put("ref_location", locationId);
        int result = iContentResolver.update(DatabaseContentProvider.CONTENT_URI_DEVICE, cv,
                "code=?",
                new String[]{code});
        // The location is read back by id only after at least one row changed; zero matched rows
        // give null.
        return (result > 0) ? getLocationById(locationId) : null;
    }

    public boolean setDeviceAsScanned(String code) {
        // The current time in millis marks the device as scanned. Any non-zero value counts as
        // scanned in getAllScannedDevices, for example 1,700,000,000,000.
        long timestamp = Calendar.getInstance().getTimeInMillis();
        ContentValues cv = new ContentValues();
        cv.put("is_scanned", timestamp);
        // The code is matched as passed, without cutDeviceCode.
        return iContentResolver.update(DatabaseContentProvider.CONTENT_URI_DEVICE, cv,
                "code=?",
                new String[]{code}) > 0;
    }

    /**
     * Looks the device up by _id, not by code, and returns the stored is_scanned value, which is 0
     * for a device not yet scanned.
     */
    public long getDeviceScanned(long deviceId) {
        Cursor cursor = iContentResolver.query(DatabaseContentProvider.CONTENT_URI_DEVICE,
                new String[]{"is_scanned"},
                "_id=?",
                new String[]{String.valueOf(deviceId)}, null, null);
        // Stays -1 when no row has that _id, which tells that case apart from the 0 of an
        // unscanned device.
        long result = -1;
        try {
            // moveToFirst returns false on an empty cursor, so the value is read only when a row
            // exists.
            if (cursor.moveToFirst()) {
                result = cursor.getLong(cursor.getColumnIndexOrThrow("is_scanned"));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /////////////////////////////////////////
    //
    // Search:
    //
    /////////////////////////////////////////

    public Device getDeviceByCode(String code) {
        // Only the first matching row is used; null comes back when no row matches or when that
        // device's location row is missing, because getDevice returns null then.
        Cursor cursor = iContentResolver.query(DatabaseContentProvider.CONTENT_URI_DEVICE, null,
                "code=?", new String[]{DeviceUtils.cutDeviceCode(code)}, null, null);
        Device device = null;
        try {
            if (cursor.getCount() != 0) {
                cursor.moveToFirst();
                device = getDevice(cursor);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return device;
    }

    /**
     * The first row with that _id is turned into a Location by getLocation.
     */
    public Location getLocationById(long locationId) {
        Cursor cursor = iContentResolver.query(DatabaseContentProvider.CONTENT_URI_LOCATION, null,
                "_id=?",
                new String[]{String.valueOf(locationId)}, null, null);
        Location result = null;
        try {
            cursor.moveToFirst();
            result = getLocation(cursor);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }


    /**
     * Searches for keyword in the table
     *
     * @param keyword searched word
     * @return List of devices
     */
    public List<Device> searchForDevices(String keyword) {
        List<Device> devices = new ArrayList<>();
        // The keyword is wrapped for LIKE: "ab" becomes "%ab%". Any % or _ typed by the user acts
        // as a wildcard. The location name is matched in the location table.
        String pattern = "%" + keyword + "%";
        // The same pattern is bound to all four placeholders, so a device matches when its code,
        // name or comments contain the keyword, or when its location's name does. No sort order is
        // given.
        Cursor cursor = iContentResolver.query(DatabaseContentProvider.CONTENT_URI_DEVICE,
                null,
                "code LIKE ? OR " +
                        "device_name LIKE ? OR " +
                        "comments LIKE ? OR " +
                        "ref_location IN (SELECT _id FROM location WHERE location_name LIKE ?)",
                new String[]{pattern, pattern, pattern, pattern}, null, null);
        try {
            while (cursor.moveToNext()) {
                Device device = getDevice(cursor);
                // getDevice returns null for a device whose location row is missing, and such
                // devices are skipped.
                if (device != null) devices.add(device);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return devices;
    }

    /**
     * The update has no selection, so every settings row gets the values; the result is false when
     * no row exists, since update never inserts.
     */
    public boolean setBluetoothScanner(@NonNull String scannerId, @NonNull String scannerName) {
        ContentValues cv = new ContentValues();
        cv.put("bluetooth_scanner_id", scannerId);
        cv.put("bluetooth_scanner_name", scannerName);
        return
                iContentResolver.update(
                        DatabaseContentProvider.CONTENT_URI_SETTINGS,
                        cv,
                        null,
                        null) > 0;
    }

    /**
     * The scanner is cleared by storing id "-1" and an empty name rather than by removing
     * anything, so getBluetoothScanner afterwards returns a scanner with those values.
     */
    public boolean deleteBluetoothScanner() {
        ContentValues cv = new ContentValues();
        cv.put("bluetooth_scanner_id", "-1");
        cv.put("bluetooth_scanner_name", "");
        return
                iContentResolver.update(
                        DatabaseContentProvider.CONTENT_URI_SETTINGS,
                        cv,
                        null,
                        null) > 0;
    }

    @NonNull
    public ExternalScanner getBluetoothScanner() {
        // Reads id and name from the first settings row.
        ExternalScanner scanner;
        String[] projection = {
                "bluetooth_scanner_id",
                "bluetooth_scanner_name"
        };
        Cursor cursor = iContentResolver.query(
                DatabaseContentProvider.CONTENT_URI_SETTINGS,
                projection, null, null, null, null);
        try {
            cursor.moveToFirst();
            String scannerId = cursor.getString
                    (cursor.getColumnIndexOrThrow("bluetooth_scanner_id"));
            String scannerName = cursor.getString
                    (cursor.getColumnIndexOrThrow("bluetooth_scanner_name"));
            // The status is always set to Disconnected here, because only the id and name are kept
            // in the settings table.
            scanner = new ExternalScanner(scannerName, ExternalScannerStatus.Disconnected, scannerId);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return scanner;
    }

    /**
     * Returns the operation without applying it, so it can be part of the import batch. Clearing
     * server_task_token at the same time keeps the two token kinds exclusive.
     */
    public ContentProviderOperation setFileToken(String token) {
        ContentValues cv = new ContentValues();
        cv.put("import_file_token", token);
        cv.put("server_task_token", "");
        return ContentProviderOperation
                .newUpdate(DatabaseContentProvider.CONTENT_URI_SETTINGS)
                .withValues(cv)
                .build();
    }

    @NonNull
    public AccessToken getAccessToken() {
        // Reads the first settings row; the token string and its stored expiry come from two
        // columns.
        AccessToken accessToken;
        String[] projection = {
                "access_token", "access_token_expiration_date"
        };
        Cursor cursor = iContentResolver.query(
                DatabaseContentProvider.CONTENT_URI_SETTINGS,
                projection, null, null, null, null);
        try {
            cursor.moveToFirst();
            String token = cursor.getString
                    (cursor.getColumnIndexOrThrow("access_token"));
            // Example: a stored expiry of 1,000,000 and a current time of 400,000 give (1,000,000
            // - 400,000) / 1000 = 600 seconds. A past expiry gives a negative lifetime, and the
            // integer division truncates toward zero.
            long expirationDate = cursor.getLong
                    (cursor.getColumnIndexOrThrow("access_token_expiration_date"));
            // setAccessToken stored the absolute expiry in millis; AccessToken takes the lifetime
            // left, in seconds.
            accessToken = new AccessToken(token, (expirationDate - System.currentTimeMillis()) / 1000);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return accessToken;
    }

    /**
     * Stores getExpirationDate as returned and writes it to every settings row, since the update
     * has no selection.
     */
    public boolean setAccessToken(AccessToken accessToken) {
        ContentValues cv = new ContentValues();
        cv.put("access_token", accessToken.getAccessToken());
        cv.put("access_token_expiration_date", accessToken.getExpirationDate());
        return
                iContentResolver.update(
                        DatabaseContentProvider.CONTENT_URI_SETTINGS,
                        cv,
                        null,
                        null) > 0;
    }

    /**
     * Returns the value set by setFileToken, or an empty string after a server import, because
     * setServerTaskToken blanks this column.
     */
    public String getFileToken() {
        String token;
        String[] projection = {"import_file_token"};
        Cursor cursor = iContentResolver.query(
                DatabaseContentProvider.CONTENT_URI_SETTINGS,
                projection, null, null, null, null);
        try {
            cursor.moveToFirst();
            token = cursor.getString
                    (cursor.getColumnIndexOrThrow("import_file_token"));
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return token;
    }

    /**
     * Mirror of setFileToken: writes the server token and blanks the file token, and is applied
     * only as part of a batch.
     */
    public ContentProviderOperation setServerTaskToken(@NonNull String token) {
        ContentValues cv = new ContentValues();
        cv.put("server_task_token", token);
        cv.put("import_file_token", "");
        return ContentProviderOperation
                .newUpdate(DatabaseContentProvider.CONTENT_URI_SETTINGS)
                .withValues(cv)
                .build();
    }

    /**
     * Empty after a file import, because setFileToken blanks this column.
     */
    @NonNull
    public String getTaskToken() {
        String token;
        String[] projection = {"server_task_token"};
        Cursor cursor = iContentResolver.query(
                DatabaseContentProvider.CONTENT_URI_SETTINGS,
                projection, null, null, null, null);
        try {
            cursor.moveToFirst();
            token = cursor.getString
                    (cursor.getColumnIndexOrThrow("server_task_token"));
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return token;
    }

    public boolean setScannerType(ScannerType type) {
        ContentValues cv = new ContentValues();
        // The enum is stored as the value ScannerType.SCANNER_TYPES maps it to, and getScannerType
        // turns it back with ScannerType.from, so the two must stay in step.
        cv.put("scanner_type", ScannerType.SCANNER_TYPES.get(type));
        return iContentResolver.update(
                DatabaseContentProvider.CONTENT_URI_SETTINGS,
                cv,
                null,
                null) > 0;
    }

    /**
     * Stored as an integer, but getSynchronizationTime reads it back as text; for example 15 comes
     * back as "15".
     */
    public boolean setSyncTime(int syncTime) {
        ContentValues cv = new ContentValues();
        cv.put("sync_time", syncTime);
        return iContentResolver.update(
                DatabaseContentProvider.CONTENT_URI_SETTINGS,
                cv,
                null,
                null) > 0;
    }

    /**
     * Reads the first settings row and converts its stored string through ScannerType.from.
     */
    public ScannerType getScannerType() {
        ScannerType scannerType;
        String[] projection = {"scanner_type"};
        Cursor cursor = iContentResolver.query(
                DatabaseContentProvider.CONTENT_URI_SETTINGS,
                projection, null, null, null, null);
        try {
            cursor.moveToFirst();
            String type = cursor.getString
                    (cursor.getColumnIndexOrThrow("scanner_type"));
            scannerType = ScannerType.from(type);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return scannerType;
    }

    /**
     * Written to every settings row and read back by getServerUrl from the first row.
     */
    public boolean setServerUrl(String serverUrl) {
        ContentValues cv = new ContentValues();
        cv.put("server_url", serverUrl);
        return iContentResolver.update(
                DatabaseContentProvider.CONTENT_URI_SETTINGS,
                cv, null, null) > 0;
    }

    public String getServerUrl() {
        String url;
        String[] projection = {"server_url"};
        Cursor cursor = iContentResolver.query(
                DatabaseContentProvider.CONTENT_URI_SETTINGS,
                projection, null, null, null, null);
        try {
            cursor.moveToFirst();
            url = cursor.getString
                    (cursor.getColumnIndexOrThrow("server_url"));
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return url;
    }

    /**
     * Returns the sync_time column as a String rather than the int passed to setSyncTime.
     */
    public String getSynchronizationTime() {
        String synchronizationTime;
        String[] projection = {"sync_time"};
        Cursor cursor = iContentResolver.query(
                DatabaseContentProvider.CONTENT_URI_SETTINGS,
                projection, null, null, null, null);
        try {
            cursor.moveToFirst();
            synchronizationTime = cursor.getString
                    (cursor.getColumnIndexOrThrow("sync_time"));
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return synchronizationTime;
    }

    /**
     * Two deletes with no selection remove every device row and every location row. They are
     * returned for batching, not applied here.
     */
    private List<ContentProviderOperation> deleteDevicesAndLocationsSafe() {
        List<ContentProviderOperation> deleteDevice = new ArrayList<>();
        deleteDevice.add(ContentProviderOperation
                .newDelete(DatabaseContentProvider.CONTENT_URI_DEVICE)
                .withSelection(null, null)
                .build());
        deleteDevice.add(ContentProviderOperation
                .newDelete(DatabaseContentProvider.CONTENT_URI_LOCATION)
                .withSelection(null, null)
                .build());
        return deleteDevice;
    }

    /**
     * Sorted by code ascending; devices whose location row is missing are dropped by the null
     * check.
     */
    public List<Device> getAllDevices() {
        List<Device> devices = new ArrayList<>();
        Cursor cursor = iContentResolver.query(
                DatabaseContentProvider.CONTENT_URI_DEVICE, null, null, null,
                "code ASC");
        try {
            while (cursor.moveToNext()) {
                Device device = getDevice(cursor);
                if (device != null) devices.add(device);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return devices;
    }

    /**
     * is_scanned = 0 selects devices never marked as scanned, and "code ASC" is the sortOrder
     * argument of the six-argument query.
     */
    public List<Device> getAllNotScannedDevices() {
        List<Device> devices = new ArrayList<>();
        Cursor cursor = iContentResolver.query(
                DatabaseContentProvider.CONTENT_URI_DEVICE,
                null,
                "is_scanned = ?",
                new String[]{String.valueOf(0)},
                "code ASC", null
        );
        try {
            while (cursor.moveToNext()) {
                Device device = getDevice(cursor);
                if (device != null) devices.add(device);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return devices;
    }

    /**
     * The complement of getAllNotScannedDevices: any non-zero is_scanned, such as a stored
     * timestamp, counts as scanned.
     */
    public List<Device> getAllScannedDevices() {
        List<Device> devices = new ArrayList<>();
        Cursor cursor = iContentResolver.query(DatabaseContentProvider.CONTENT_URI_DEVICE, null,
                "is_scanned != ?",
                new String[]{String.valueOf(0)},
                "code ASC");
        try {
            while (cursor.moveToNext()) {
                Device device = getDevice(cursor);
                if (device != null) devices.add(device);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return devices;
    }

    /**
     * Returns every location row with no filter and no sort order; each row is read by
     * getLocation.
     */
    public List<Location> getAllLocations() {
        List<Location> locations = new ArrayList<>();
        Cursor cursor = iContentResolver.query(DatabaseContentProvider.CONTENT_URI_LOCATION,
                null, null, null, null);
        try {
            while (cursor.moveToNext()) {
                locations.add(getLocation(cursor));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return locations;
    }

    /**
     * Reads the row the cursor already points at and does not move it. It then runs a separate
     * query for the location, so loading n devices costs n extra queries.
     */
    @Nullable
    public Device getDevice(@NonNull Cursor cursor) {
        //We should select a location now:
        String code = cursor.getString(cursor.getColumnIndexOrThrow("code"));
        String name = cursor.getString(cursor.getColumnIndexOrThrow("device_name"));
        // ref_location is read as a String so it can be bound directly as the selection argument
        // of the location query.
        String locationId = cursor.getString(cursor.getColumnIndexOrThrow("ref_location"));
        long scannedTime = cursor.getLong(cursor.getColumnIndexOrThrow("is_scanned"));
        String comments = cursor.getString(cursor.getColumnIndexOrThrow("comments"));
        // This ordinal indexes Device.Status.values() below; a stored value outside the enum's
        // range throws ArrayIndexOutOfBoundsException.
        int statusOrdinal = cursor.getInt(cursor.getColumnIndexOrThrow("status"));

        Cursor locationCursor = iContentResolver.query(DatabaseContentProvider.CONTENT_URI_LOCATION,
                null, "_id = ?", new String[]{locationId}, null);
        try {
            locationCursor.moveToFirst();
            // With no matching location row the whole device is treated as absent and null is
            // returned, after the finally block closes the cursor.
            if (locationCursor.getCount() == 0) return null;
            Location location = getLocation(locationCursor);
            return new Device.Builder(code, name)
                    .setLocation(location)
                    .setNote(comments)
                    .setStatus(Device.Status.values()[statusOrdinal])
                    .setDeviceScanned(scannedTime)
                    .build();
        } finally {
            if (locationCursor != null) {
                locationCursor.close();
            }
        }
    }

    /**
     * Queries all settings columns and builds the Account from user_name and avatar_url in the
     * first row.
     */
    public Account getAccount() {
        Account account;
        Cursor cursor = iContentResolver.query(DatabaseContentProvider.CONTENT_URI_SETTINGS,
                null, null, null, null, null);
        try {
            cursor.moveToFirst();
            String userName = cursor.getString(cursor.getColumnIndexOrThrow("user_name"));
            String userAvatarImageUrl = cursor.getString(cursor.getColumnIndexOrThrow("avatar_url"));
            account = new Account(userName, userAvatarImageUrl);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return account;
    }

    /**
     * Writes both fields to every settings row; false when the table has no row.
     */
    public boolean setAccount(Account account) {
        ContentValues cv = new ContentValues();
        cv.put("user_name", account.getUserName());
        cv.put("avatar_url", account.getAvatarUrl());
        return
                iContentResolver.update(
                        DatabaseContentProvider.CONTENT_URI_SETTINGS,
                        cv, null, null) > 0;
    }

    /**
     * Reads the current row without moving the cursor, so callers must position it first, as
     * getDevice and getAllLocations do.
     */
    public Location getLocation(Cursor locationCursor) {
        long locationId = locationCursor.getLong(locationCursor.getColumnIndexOrThrow("_id"));
        String name = locationCursor.getString(locationCursor.getColumnIndexOrThrow("location_name"));
        long parentId = locationCursor.getLong(locationCursor.getColumnIndexOrThrow("parent_location_id"));
        return new Location(locationId, name, parentId);
    }

    /**
     * The same three columns are built inline in insertAllLocationsSafe, so a column change must
     * be made in both places.
     */
    public ContentValues createLocation(Location location) {
        ContentValues cv = new ContentValues();
        cv.put("_id", location.getId());
        cv.put("location_name", location.getName());
        cv.put("parent_location_id", location.getParentLocationId());
        return cv;
    }

    /**
     * One insert operation per location, in the collection's iteration order, with explicit _id
     * values so device ref_location values can point at them.
     */
    private List<ContentProviderOperation> insertAllLocationsSafe(@NonNull Collection<Location> locations) {
        List<ContentProviderOperation> insertLocations = new ArrayList<>();
        for (Location location : locations) {
            ContentValues cv = new ContentValues();
            cv.put("_id", location.getId());
            cv.put("location_name", location.getName());
            cv.put("parent_location_id", location.getParentLocationId());
            insertLocations.add(
                    ContentProviderOperation
                            .newInsert(DatabaseContentProvider.CONTENT_URI_LOCATION)
                            .withValues(cv)
                            .build()
            );
        }
        return insertLocations;
    }

    /**
     * The same instance is returned until the next successful import; a caller keeps it and later
     * passes it to isStateChanged.
     */
    @NonNull
    public ImportState getCurrentState() {
        return iImportState;
    }

    /**
     * Returns true once a successful import has replaced iImportState after the caller took its
     * copy.
     */
    public boolean isStateChanged(@NonNull ImportState toCompare) {
        return !iImportState.equals(toCompare);
    }

    /**
     * Builds one insert per device with the code shortened by cutDeviceCode, the same form the
     * update and search methods match against. It writes the same columns as updateDevice, plus
     * code.
     */
    private List<ContentProviderOperation> prepareDevice(@NonNull Collection<Device> devices) {
        List<ContentProviderOperation> insertion = new ArrayList<>();
        for (Device device : devices) {
            DeviceUtils.recreateDeviceCode(device.getCode());
            ContentValues cv = new ContentValues();
            cv.put("code", DeviceUtils.cutDeviceCode(device.getCode()));
            cv.put("comments", device.getNote());
            cv.put("status", device.getStatus().ordinal());
            cv.put("ref_location", device.getLocationId());
            cv.put("device_name", device.getName());
            cv.put("is_scanned", device.getDeviceScanned());
            insertion.add(ContentProviderOperation
                    .newInsert(DatabaseContentProvider.CONTENT_URI_DEVICE)
                    .withValues(cv)
                    .build());
        }
        return insertion;
    }

    /**
     * Holds only the creation time in millis, and equality depends on that value alone.
     */
    @Immutable
    public static class ImportState {

        private final long iImportTime;

        ImportState() {
            iImportTime = System.currentTimeMillis();
        }

        /**
         * Two states are equal when both are ImportState objects with the same iImportTime; null
         * or any other type gives false.
         */
        @Override
        public boolean equals(Object object) {
            if (object == null) {
                return false;
            } else if (object == this) {
                return true;
            }
            if (object instanceof ImportState) {
                ImportState state = (ImportState) object;
                return iImportTime == state.iImportTime;
            }
            return false;
        }
    }
}
