/*
 * Wraps a Retrofit REST client for an inventory server. Each public method gets an access token,
 * either from the database or from the caller, and issues one request through a cached
 * NetworkService. It then checks the HTTP status and maps the body into app models through
 * ModelsMapper. Failures reach subscribers as Rx errors: a 401 becomes LoginException, a 404
 * becomes IllegalArgumentException in the two device calls, and any other failure is a plain
 * Exception. The server URL is re-read from the database on every call, and the cached client is
 * rebuilt when the URL changes. The four task methods subscribe on the io scheduler; the rest
 * leave threading to the subscriber.
 */
package com.dalnora.internal.inventory.service.network;

import android.app.ActivityManager;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Base64;

import com.google.common.base.Charsets;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Lists;
import com.dalnora.internal.inventory.database.DatabaseEngine;
import com.dalnora.internal.inventory.models.AccessToken;
import com.dalnora.internal.inventory.models.Account;
import com.dalnora.internal.inventory.models.Device;
import com.dalnora.internal.inventory.models.ImportMetadata;
import com.dalnora.internal.inventory.models.ImportedData;
import com.dalnora.internal.inventory.models.Location;
import com.dalnora.internal.inventory.models.ServerTaskData;
import com.dalnora.internal.inventory.utils.DeviceUtils;
import com.readystatesoftware.chuck.ChuckInterceptor;

import io.reactivex.Completable;
import io.reactivex.Maybe;
import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

import java.net.MalformedURLException;
import java.util.List;

import javax.security.auth.login.LoginException;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.moshi.MoshiConverterFactory;

public class TaskService {
    /**
     * Responses with this status are turned into LoginException, so subscribers can tell a
     * rejected token or bad credentials apart from other failures.
     */
    private final static int AUTHORIZATION_FAILED_CODE = 401;
    private final static int NOT_FOUND_RESPONSE_CODE = 404;

    private final DatabaseEngine iDatabase;
    private final Context iContext;

    /**
     * Holds the URL the cached NetworkService was built for; getNetworkService compares it with
     * the stored value to decide whether to rebuild.
     */
    private String iServerUrl;

    /**
     * Built lazily on the first request and replaced whenever the stored server URL changes.
     */
    private NetworkService iNetworkService;

    public TaskService(@NonNull Context androidContext, DatabaseEngine databaseEngine) {
        iContext = androidContext;
        iDatabase = databaseEngine;
        // Seeds the cached URL so the first getNetworkService call has something to compare
        // against.
        iServerUrl = iDatabase.getServerUrl();
    }

    public Single<List<ServerTaskData>> getTaskList() throws MalformedURLException {
        // The token is read when this method is called, not at subscription, so resubscribing to
        // the returned Single reuses the same token.
        AccessToken token = iDatabase.getAccessToken();
        return getNetworkService()
                .getTaskList(token.getAccessToken())
                .map(response -> {
                    // Any 2xx status counts as success; the body then flows to the mapper below.
                    if (response.isSuccessful()) return response.body();
                    else if (response.code() == AUTHORIZATION_FAILED_CODE) {
                        // Throwing a checked exception inside map is allowed because RxJava's
                        // Function may throw; the exception is delivered as the Single's onError.
                        throw new LoginException(String.format("%s: %s", response.code(), response.message()));
                    } else {
                        throw new Exception(String.format("%s: %s", response.code(), response.message()));
                    }
                })
                .map(ModelsMapper::mapToTaskList)
                .subscribeOn(Schedulers.io());
    }

    /**
     * Fetches a single task by its token and maps the response into ImportedData, building
     * locations first and then the devices placed in them.
     */
    public Single<ImportedData> viewTask(@NonNull String taskToken) throws MalformedURLException {
        AccessToken accessToken = iDatabase.getAccessToken();
        return getNetworkService()
                .viewTask(taskToken, accessToken.getAccessToken())
                .map(response -> {
                    if (response.isSuccessful()) return response.body();
                    else if (response.code() == AUTHORIZATION_FAILED_CODE) {
                        throw new LoginException(String.format("%s: %s", response.code(), response.message()));
                    } else {
                        throw new Exception(String.format("%s: %s", response.code(), response.message()));
                    }
                })
                .map(ModelsMapper::mapToImportedData)
                .subscribeOn(Schedulers.io());
    }

    public Completable saveTask(@NonNull String taskToken, @NonNull List<Device> devices) throws MalformedURLException {
        AccessToken accessToken = iDatabase.getAccessToken();
        // The device list is converted eagerly, before any request is made, so a mapping failure
        // surfaces as an exception from this call rather than as an Rx error.
        NetworkService.DeviceEntities deviceEntities = ModelsMapper.mapToDeviceEntities(devices);

        return getNetworkService()
                .saveTask(taskToken, deviceEntities, accessToken.getAccessToken())
                .toMaybe()
                .map(response -> {
                    if (response.isSuccessful()) return Maybe.empty();
                    else if (response.code() == AUTHORIZATION_FAILED_CODE) {
                        throw new LoginException(String.format("%s: %s", response.code(), response.message()));
                    } else {
                        throw new Exception(String.format("%s: %s", response.code(), response.message()));
                    }
                })
                .ignoreElement()
                .subscribeOn(Schedulers.io());
    }

    public Completable updateTaskStatus(@NonNull String taskToken, @NonNull ServerTaskData.Status status)
            throws MalformedURLException {
        AccessToken accessToken = iDatabase.getAccessToken();

        NetworkService.UpdateTaskBody body = new NetworkService.UpdateTaskBody();
        // The enum is translated into the server's key before it is placed in the request body.
        body.iStatus = ServerTaskData.Status.getKey(status);

        return getNetworkService()
                .updateTask(taskToken, body, accessToken.getAccessToken())
                .toMaybe()
                .map(response -> {
                    if (response.isSuccessful()) return Maybe.empty();
                    else if (response.code() == AUTHORIZATION_FAILED_CODE) {
                        throw new LoginException(String.format("%s: %s", response.code(), response.message()));
                    } else {
                        throw new Exception(String.format("%s: %s", response.code(), response.message()));
                    }
                })
                .ignoreElement()
                .subscribeOn(Schedulers.io());
    }

    /**
     * Unlike the task calls, the token comes from the caller, and no scheduler is set here.
     */
    public Completable releaseDevice(@NonNull String accessToken, @NonNull Device device) throws MalformedURLException {
        NetworkService.ReleaseBody body = new NetworkService.ReleaseBody();
        body.iLocationId = device.getLocationId();
        body.iNotes = device.getNote();
        // The status enum is looked up in the STATUSES map to get the value the server expects.
        body.iStatus = Device.Status.STATUSES.get(device.getStatus());

        // The device code is trimmed by cutDeviceCode before it is used in the request.
        String code = DeviceUtils.cutDeviceCode(device.getCode());

        return getNetworkService()
                .releaseDevice(code, body, accessToken)
                .map(response -> {
                    if (response.isSuccessful()) return Maybe.empty();
                    else if (response.code() == AUTHORIZATION_FAILED_CODE) {
                        throw new LoginException(String.format("%s: %s", response.code(), response.message()));
                    } else if (response.code() == NOT_FOUND_RESPONSE_CODE) {
                        // A 404 is reported as IllegalArgumentException, so callers can treat an
                        // unknown device code apart from auth or server errors.
                        throw new IllegalArgumentException(String.format("%s: %s", response.code(), response.message()));

                    } else {
                        throw new Exception(String.format("%s: %s", response.code(), response.message()));
                    }
                })
                .ignoreElement();
    }

    public Single<AccessToken> authenticate(@NonNull String username, @NonNull String password)
            throws MalformedURLException {
        // Builds an HTTP Basic header. For example, user "a" and password "b" give "a:b", which
        // encodes to "YTpi", giving "Basic YTpi". NO_WRAP keeps the base64 on one line, because a
        // header value cannot contain line breaks.
        String userPass = String.format("%s:%s", username, password);
        String base64 = Base64.encodeToString(userPass.getBytes(Charsets.UTF_8), Base64.NO_WRAP);
        final String auth = "Basic " + base64;

        String clientId = "YOUR_CLIENT_ID";
        return getNetworkService()
                .authenticate(clientId, auth)
                .map(response -> {
                    if (response.isSuccessful()) {
                        NetworkService.AuthResponse authResponse = response.body();
                        // The token and its lifetime in seconds from the response body are wrapped
                        // into the AccessToken model.
                        String accessToken = authResponse.iAccessToken;
                        long tokenExpiration = authResponse.iTokenExpirationInSeconds;
                        return new AccessToken(accessToken, tokenExpiration);
                    } else if (response.code() == AUTHORIZATION_FAILED_CODE) {
                        throw new LoginException(String.format("%s: %s", response.code(), response.message()));
                    } else {
                        throw new Exception(String.format("%s: %s", response.code(), response.message()));
                    }
                });
    }

    /**
     * Looks up one device by code and builds a Device from the first entry of the returned list.
     * An empty list makes get(0) throw, and that ends the Single with an error.
     */
    public Single<Device> getDevice(@NonNull String deviceCode, @NonNull String accessToken)
            throws MalformedURLException {
        return getNetworkService()
                .getDevice(deviceCode, accessToken)
                .map(response -> {
                    if (response.isSuccessful()) {
                        NetworkService.DeviceData deviceData = response.body().get(0);
                        return new Device.Builder(deviceData.iCode, deviceData.iName)
                                .setNote(deviceData.iNotes)
                                .setLocation(new Location(deviceData.iLocationId, null, 0L))
                                .setStatus(Device.Status.fromServerStatus(deviceData.iStatus))
                                .setHoldBy(deviceData.iHoldBy)
                                .build();
                    } else if (response.code() == AUTHORIZATION_FAILED_CODE) {
                        throw new LoginException(String.format("%s: %s", response.code(), response.message()));
                    } else if (response.code() == NOT_FOUND_RESPONSE_CODE) {
                        throw new IllegalArgumentException(String.format("%s: %s", response.code(), response.message()));
                    } else {
                        throw new Exception(String.format("%s: %s", response.code(), response.message()));
                    }
                });
    }

    /**
     * Maps the server's location list through the same mapper that viewTask uses.
     */
    public Single<List<Location>> getLocations(@NonNull String accessToken)
            throws MalformedURLException {
        return getNetworkService().getListOfLocations(accessToken)
                .map(response -> {
                    if (response.isSuccessful()) {
                        return ModelsMapper.mapToLocations(response.body());
                    } else if (response.code() == AUTHORIZATION_FAILED_CODE) {
                        throw new LoginException(String.format("%s: %s", response.code(), response.message()));
                    } else {
                        throw new Exception(String.format("%s: %s", response.code(), response.message()));
                    }
                });
    }

    public Completable registerFirebaseToken(@NonNull String token, @NonNull String accessToken)
            throws MalformedURLException {
        NetworkService.UpdateTokenBody tokenBody = new NetworkService.UpdateTokenBody();
        tokenBody.iToken = token;
        // The Completable is returned as the service gives it, with no status-code check or error
        // translation.
        return getNetworkService().registerFirebaseToken(tokenBody, accessToken);
    }

    /**
     * Builds an Account from the name and avatar URL in the user-data response.
     */
    public Single<Account> requestAccount(@NonNull String accessToken) throws MalformedURLException {
        return getNetworkService()
                .requestUserData(accessToken)
                .map(response -> {
                    if (response.isSuccessful()) {
                        return new Account(response.body().iName, response.body().iAvatarUrl);
                    } else if (response.code() == AUTHORIZATION_FAILED_CODE) {
                        throw new LoginException(String.format("%s: %s", response.code(), response.message()));
                    } else {
                        throw new Exception(String.format("%s: %s", response.code(), response.message()));
                    }
                });
    }

    /**
     * Compares the URL stored in the database with the one the cached client uses. If the stored
     * value changes from A to B, the next call builds a new client for B, and later calls reuse it
     * until the value changes again.
     */
    private NetworkService getNetworkService() throws MalformedURLException {
        String oldUrl = iServerUrl;
        String newUrl = iDatabase.getServerUrl();
        if (iNetworkService == null || !oldUrl.equals(newUrl)) {
            iServerUrl = newUrl;
            iNetworkService = createRetrofitService(iServerUrl);
        }
        return iNetworkService;
    }

    @NonNull
    private OkHttpClient createHttpClient() {
        String processName = getCurrentProcessName();
        // Processes whose name contains "sync" get a plain client; every other process gets
        // ChuckInterceptor added to its client.
        if (processName.contains("sync")) { // If sync service is making network queries
            return new OkHttpClient().newBuilder().build();
        } else {
            return new OkHttpClient().newBuilder()
                    .addInterceptor(new ChuckInterceptor(iContext))
                    .build();
        }
    }

    /**
     * Scans the running app processes for the entry whose pid equals this process's pid. If no
     * entry matches, processName keeps its initial value.
     */
    private String getCurrentProcessName() {
        // Find name of the current process.
        String processName = "";
        int pid = android.os.Process.myPid();
        ActivityManager manager = (ActivityManager) iContext.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            if (process.pid == pid) processName = process.processName;
        }

        return processName;
    }

    @Nullable
    private NetworkService createRetrofitService(@NonNull String serverUrl)
            throws MalformedURLException {
        Retrofit.Builder builder;
        try {
            // Retrofit's baseUrl throws IllegalArgumentException for a URL it cannot parse or
            // whose path does not end in "/". This is rethrown as the MalformedURLException that
            // every public method declares.
            builder = new Retrofit.Builder().baseUrl(serverUrl);
        } catch (IllegalArgumentException e) {
            throw new MalformedURLException("Invalid server URL.");
        }
        // The RxJava2 adapter lets the interface return Single and Completable, and Moshi converts
        // the JSON bodies.
        return builder.addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(MoshiConverterFactory.create())
                .client(createHttpClient())
                .build()
                .create(NetworkService.class);
    }

    /**
     * Converts between the app's models and NetworkService's request and response types; mapping
     * is in both directions.
     */
    static class ModelsMapper {
        @NonNull
        public static NetworkService.DeviceEntities mapToDeviceEntities(@NonNull List<Device> deviceList) {
            List<NetworkService.DeviceEntity> deviceEntityList = Lists.newArrayList();
            for (Device device : deviceList) {
                NetworkService.DeviceEntity deviceEntity = new NetworkService.DeviceEntity();
                deviceEntity.iCode = device.getCode();
                deviceEntity.iLocationId = device.getLocationId();
                deviceEntity.iNotes = device.getNote();
                deviceEntity.iStatus = Device.Status.STATUSES.get(device.getStatus());
                deviceEntity.iScanDate = device.getDeviceScanned();
                deviceEntityList.add(deviceEntity);
            }
            NetworkService.DeviceEntities deviceEntities = new NetworkService.DeviceEntities();
            deviceEntities.iDeviceEntities = deviceEntityList;
            return deviceEntities;
        }

        @NonNull
        public static List<ServerTaskData> mapToTaskList(@NonNull List<NetworkService.TaskListResponse> body) {
            List<ServerTaskData> taskList = Lists.newArrayList();
            for (NetworkService.TaskListResponse task : body) {
                taskList.add(new ServerTaskData(task.iToken, task.iName, task.iDate));
            }
            return taskList;
        }

        public static ImportedData mapToImportedData(@NonNull NetworkService.TaskResponse taskResponse) {
            // Locations are mapped first because mapToDevices resolves each device's location
            // object from this list.
            List<Location> locations = mapToLocations(taskResponse.iLocations);
            List<Device> devices = mapToDevices(taskResponse.iDevices, locations);
            ImportMetadata metadata = new ImportMetadata(taskResponse.iTaskToken);
            return new ImportedData(metadata, devices, locations);
        }

        /**
         * Builds a Location from each raw entry's id, name and parent id, keeping server order.
         */
        private static List<Location> mapToLocations(@NonNull List<NetworkService.LocationResponse> rawLocations) {
            List<Location> locations = Lists.newArrayList();
            for (NetworkService.LocationResponse rawLocation : rawLocations) {
                locations.add(new Location(rawLocation.iId, rawLocation.iName, rawLocation.iParentId));
            }
            return locations;
        }

        private static List<Device> mapToDevices(@NonNull List<NetworkService.DeviceResponse> rawDevices,
                                                 @NonNull List<Location> locations) {
            List<Device> devices = Lists.newArrayList();
            for (NetworkService.DeviceResponse rawDevice : rawDevices) {
                // Picks the first location whose id equals the device's location id. If none
                // matches, Optional.get throws, and the whole task mapping fails with an error.
                Location location = FluentIterable.from(locations).firstMatch(candidate ->
                        candidate.getId() == rawDevice.iLocationId).get();
                // The same code trimming used in releaseDevice is applied before the Device is
                // built.
                String code = DeviceUtils.cutDeviceCode(rawDevice.iCode);
                devices.add(new Device.Builder(code, rawDevice.iName)
                        .setLocation(location)
                        .setNote(rawDevice.iNotes)
                        .setStatus(Device.Status.fromServerStatus(rawDevice.iStatus))
                        .build());
            }
            return devices;
        }
    }
}
