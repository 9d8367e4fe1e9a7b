/*
 * Declares the REST API as a Retrofit interface with RxJava return types, plus the Moshi body
 * classes it sends and receives. Most calls pass the session token as the "access-token" query
 * parameter, while authenticate sends a client id and an authorization value in headers instead.
 * Calls typed Single<Response<...>> emit the Response for any HTTP status, so callers must check
 * its code. The Completable registerFirebaseToken fails with an error on a non-2xx status.
 */
package com.dalnora.internal.inventory.service.network;

import com.squareup.moshi.Json;

import io.reactivex.Completable;
import io.reactivex.Single;

import java.util.List;

import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface NetworkService {
    @GET("location")
    Single<Response<List<LocationResponse>>> getListOfLocations(@Query("access-token")String token);

    @GET("device")
    Single<Response<List<DeviceData>>> getDevice(@Query("access-token")String token, @Query("scancode")String scanCode);

    /**
     * The scan code goes in the path, and the status, notes and target location go in a
     * ReleaseBody.
     */
    @POST("device/{scancode}/release")
    Single<Response<Void>> releaseDevice(@Path("scancode")String scanCode, @Body ReleaseBody body, @Query("access-token")String token);

    @GET("task")
    Single<Response<List<TaskListResponse>>> getTaskList(@Query("access-token")String token);

    @GET("task/{taskToken}/stuff")
    Single<Response<TaskResponse>> viewTask(@Path("taskToken")String taskToken, @Query("access-token")String token);

    /**
     * Uploads scanned devices for one task; the list is wrapped in an object under "devices"
     * rather than sent as a bare array.
     */
    @PUT("task/{taskToken}/stuff")
    Single<Response<Void>> saveTask(@Path("taskToken")String taskToken, @Body DeviceEntities entities, @Query("access-token")String token);

    /**
     * Unlike saveTask, this PUT targets the task itself and sends only a status.
     */
    @PUT("task/{taskToken}")
    Single<Response<Void>> updateTask(@Path("taskToken")String taskToken, @Body UpdateTaskBody body, @Query("access-token")String token);

    @GET("auth")
    Single<Response<AuthResponse>> authenticate(@Header("Client-Id") String clientId, @Header("Authorization") String authToken);

    @GET("me")
    Single<Response<UserData>> requestUserData(@Query("access-token")String token);

    @PUT("register")
    Completable registerFirebaseToken(@Body UpdateTokenBody body, @Query("access-token")String token);

    class LocationResponse {
        @Json(name = "id")
        public long iId;

        @Json(name = "name")
        public String iName;

        @Json(name = "parent_id")
        public long iParentId;
    }

    class ReleaseBody {
        @Json(name = "status")
        public String iStatus;

        @Json(name = "notes")
        public String iNotes;

        @Json(name = "location_id")
        public long iLocationId;
    }

    class UpdateTaskBody {
        @Json(name = "status")
        public String iStatus;
    }

    class DeviceEntities {
        @Json(name = "devices")
        public List<DeviceEntity> iDeviceEntities;
    }

    class DeviceEntity {
        @Json(name = "location_id")
        public long iLocationId;

        @Json(name = "code")
        public String iCode;

        @Json(name = "status")
        public String iStatus;

        @Json(name = "scan_date")
        public long iScanDate;

        @Json(name = "notes")
        public String iNotes;
    }

    class DeviceData {
        @Json(name = "status")
        public String iStatus;

        @Json(name = "code")
        public String iCode;

        @Json(name = "notes")
        public String iNotes;

        @Json(name = "hold_by")
        public String iHoldBy;

        @Json(name = "location_id")
        public long iLocationId;

        @Json(name = "name")
        public String iName;

        @Json(name = "image_url")
        public String iImageUrl;
    }

    class TaskListResponse {
        @Json(name = "token")
        public String iToken;

        @Json(name = "name")
        public String iName;

        @Json(name = "date")
        public long iDate;
    }

    /**
     * Returned by viewTask, carrying the task token, its locations and its devices in one payload.
     */
    class TaskResponse {
        @Json(name = "token")
        public String iTaskToken;

        @Json(name = "locations")
        public List<LocationResponse> iLocations;

        @Json(name = "devices")
        public List<DeviceResponse> iDevices;
    }

    class DeviceResponse {
        @Json(name = "status")
        public String iStatus;

        @Json(name = "code")
        public String iCode;

        @Json(name = "notes")
        public String iNotes;

        @Json(name = "location_id")
        public long iLocationId;

        @Json(name = "name")
        public String iName;
    }

    /**
     * Expiry arrives as a duration in seconds, not as a point in time.
     */
    class AuthResponse {
        @Json(name = "access_token")
        public String iAccessToken;

        @Json(name = "expire_in_seconds")
        public long iTokenExpirationInSeconds;
    }

    class UserData {
        @Json(name = "name")
        public String iName;

        @Json(name = "avatarUrl")
        public String iAvatarUrl;
    }

    /**
     * Body for registerFirebaseToken, sent as an object with a single "token" key.
     */
    class UpdateTokenBody {
        @Json(name = "token")
        public String iToken;
    }
}
