/*
 * Checks the rules the app's server layer rests on. These are the status words, how TaskService
 * turns server answers into errors, and how ModelsMapper maps NetworkService responses to the
 * app's models and back. The error test starts an InventoryServer and points a DatabaseEngine at
 * its URL. It calls each TaskService method without a valid token and expects LoginException. With
 * a real token it expects IllegalArgumentException for an unknown device, and neither error for
 * another user's task. The mapping tests build responses by hand through the location and device
 * helpers.
 */
package com.dalnora.internal.inventory.service.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import com.dalnora.internal.inventory.ServerTestSupport;
import com.dalnora.internal.inventory.database.DatabaseEngine;
import com.dalnora.internal.inventory.models.Device;
import com.dalnora.internal.inventory.models.ImportedData;
import com.dalnora.internal.inventory.models.Location;
import com.dalnora.internal.inventory.models.ServerTaskData;

import inventoryserver.InventoryServer;

import io.reactivex.Completable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;

import javax.security.auth.login.LoginException;

/**
 * The rules the server jobs rest on: status words, the 401 and 404 answers, and the mapping of a
 * task to devices and locations.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerRulesTest {

    @Test
    public void deviceAndTaskStatusesMapToAndFromTheServerWords() {
        // Round trip: each word parsed by fromServerStatus must map back to the same word through
        // STATUSES.
        for (String word : Arrays.asList("ok", "problem", "broken")) {
            assertEquals(word, Device.Status.STATUSES.get(Device.Status.fromServerStatus(word)));
        }
        assertSame(Device.Status.Problem, Device.Status.fromServerStatus("problem"));
        // An unknown word must throw IllegalArgumentException rather than fall back to some
        // status.
        try {
            Device.Status.fromServerStatus("lost");
            fail("an unknown status was taken");
        } catch (IllegalArgumentException expected) {
        }
        assertEquals("in_progress", ServerTaskData.Status.getKey(ServerTaskData.Status.In_progress));
        assertEquals("completed", ServerTaskData.Status.getKey(ServerTaskData.Status.Completed));
    }

    @Test
    public void refusedTokenIsLoginErrorAndUnknownDeviceIsNotFound() throws Exception {
        // Stopped in finally, so a failed assertion leaves no server listening.
        InventoryServer server = ServerTestSupport.startServer();
        try {
            Application application = RuntimeEnvironment.getApplication();
            DatabaseEngine database = new DatabaseEngine(application);
            database.setServerUrl(server.url());
            TaskService service = new TaskService(application, database);
            Device device = new Device.Builder("1001", "Laptop").setLocation(new Location(4, "Room 101", 2)).build();

            // No token stored yet: the server answers 401.
            assertLoginError(service.getTaskList().ignoreElement());
            assertLoginError(service.viewTask("101").ignoreElement());
            assertLoginError(service.saveTask("101", Collections.singletonList(device)));
            assertLoginError(service.updateTaskStatus("101", ServerTaskData.Status.Completed));
            // These calls take the token as an argument. bad-token is no session on the server,
            // which answers 401 just as for a missing stored token.
            assertLoginError(service.getDevice("bad-token", "1001").ignoreElement());
            assertLoginError(service.getLocations("bad-token").ignoreElement());
            assertLoginError(service.releaseDevice("bad-token", device));
            assertLoginError(service.requestAccount("bad-token").ignoreElement());
            // A wrong password is also a 401 and must surface as LoginException.
            assertLoginError(service.authenticate("anna", "wrong").ignoreElement());

            // This token is handed straight to the device calls below and is not stored.
            String token = service.authenticate("anna", "anna-pass").blockingGet().getAccessToken();
            Device unknown = new Device.Builder("9999", "Unknown").setLocation(new Location(4, "Room 101", 2)).build();
            // Called as the app calls it, token first.
            assertTrue(error(service.getDevice(token, "9999").ignoreElement()) instanceof IllegalArgumentException);
            assertTrue(error(service.releaseDevice(token, unknown)) instanceof IllegalArgumentException);
            // The task calls take no token argument, so a fresh session is stored before asking
            // for task 103.
            database.setAccessToken(service.authenticate("anna", "anna-pass").blockingGet());
            // Another user's task is not found, which must not ask for a login.
            Throwable notFound = error(service.viewTask("103").ignoreElement());
            // The server answers 404 for a task not assigned to the caller. The resulting error
            // must be neither the login error nor the not-found error used for devices.
            assertFalse(notFound instanceof LoginException || notFound instanceof IllegalArgumentException);
        } finally {
            server.stop();
        }
    }

    @Test
    public void taskMapsToDevicesWithTheirLocationsAndBack() {
        NetworkService.TaskResponse task = new NetworkService.TaskResponse();
        task.iTaskToken = "101";
        task.iLocations = Arrays.asList(location(1, "Main building", 0), location(4, "Room 101", 1));
        task.iDevices = Collections.singletonList(device("000042", "broken", 4));

        ImportedData data = TaskService.ModelsMapper.mapToImportedData(task);
        assertEquals("101", data.getMetaData().getToken());
        // Locations keep the order given, so index 1 is Room 101, whose parent is 1.
        assertEquals(1, data.getLocations().get(1).getParentLocationId());
        Device imported = data.getDevices().get(0);
        // 000042 comes back as 42: leading zeros are dropped on import.
        assertEquals("42", imported.getCode());
        // The name comes from location 4 among the task's own locations.
        assertEquals("Room 101", imported.getLocationName());
        assertSame(Device.Status.Broken, imported.getStatus());
        assertEquals("Lamp", imported.getNote());

        // Starts from the imported device; the asserts below expect code and location to carry
        // over while status and scan time change.
        Device scanned = new Device.Builder(imported).setStatus(Device.Status.Problem).setDeviceScanned(1234L).build();
        NetworkService.DeviceEntity sent = TaskService.ModelsMapper
                .mapToDeviceEntities(Collections.singletonList(scanned)).iDeviceEntities.get(0);
        assertEquals("problem", sent.iStatus);
        assertEquals(4, sent.iLocationId);
        // The value given to setDeviceScanned goes out unchanged as the scan date.
        assertEquals(1234L, sent.iScanDate);
        assertEquals("42", sent.iCode);

        NetworkService.TaskListResponse listed = new NetworkService.TaskListResponse();
        listed.iToken = "102";
        listed.iName = "Server room check";
        listed.iDate = 1715175000000L;
        ServerTaskData entry = TaskService.ModelsMapper.mapToTaskList(Collections.singletonList(listed)).get(0);
        // Token, name and date of a list entry must pass through unchanged.
        assertEquals(Arrays.asList("102", "Server room check", 1715175000000L),
                Arrays.asList(entry.getToken(), entry.getName(), entry.getDate()));
    }

    @Test
    public void deviceWithoutItsLocationFailsTheImport() {
        NetworkService.TaskResponse task = new NetworkService.TaskResponse();
        task.iTaskToken = "101";
        // Only location 1 is listed while the device points at 4, so mapping must fail with
        // IllegalStateException.
        task.iLocations = Collections.singletonList(location(1, "Main building", 0));
        task.iDevices = Collections.singletonList(device("1001", "ok", 4));
        try {
            TaskService.ModelsMapper.mapToImportedData(task);
            fail("a device without its location was imported");
        } catch (IllegalStateException expected) {
        }
    }

    /**
     * The actual error is the failure message, so an unexpected type or a null is visible.
     */
    private static void assertLoginError(Completable call) {
        Throwable error = error(call);
        assertTrue(String.valueOf(error), error instanceof LoginException);
    }

    /**
     * Completable.blockingGet returns the error the call ended with, or null when it completed.
     */
    private static Throwable error(Completable call) {
        Throwable error = call.blockingGet();
        // A RuntimeException with a cause is unwrapped, so a wrapped LoginException is tested as
        // itself. A null stays null and fails every instanceof check.
        return error instanceof RuntimeException && error.getCause() != null ? error.getCause() : error;
    }

    /**
     * Builds a location answer by hand; parent 0 marks the top location in these tests.
     */
    private static NetworkService.LocationResponse location(long id, String name, long parent) {
        NetworkService.LocationResponse location = new NetworkService.LocationResponse();
        location.iId = id;
        location.iName = name;
        location.iParentId = parent;
        return location;
    }

    /**
     * Name and notes are fixed, which is why the imported device above has the note Lamp.
     */
    private static NetworkService.DeviceResponse device(String code, String status, long locationId) {
        NetworkService.DeviceResponse device = new NetworkService.DeviceResponse();
        device.iCode = code;
        device.iStatus = status;
        device.iLocationId = locationId;
        device.iName = "Projector";
        device.iNotes = "Lamp";
        return device;
    }
}
