/*
 * Describes a task offered by the server, with its token, name and a date held as a long, and
 * carries it between Android components as a Parcelable. The nested Status enum converts between
 * local task states and the server's status strings in both directions.
 */
package com.dalnora.internal.inventory.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import com.google.common.collect.BiMap;
import com.google.common.collect.ImmutableBiMap;

public class ServerTaskData implements Parcelable {
    public static final Creator<ServerTaskData> CREATOR = new Creator<ServerTaskData>() {
        @Override
        public ServerTaskData createFromParcel(Parcel in) {
            return new ServerTaskData(in);
        }

        @Override
        public ServerTaskData[] newArray(int size) {
            return new ServerTaskData[size];
        }
    };
    private String iToken;
    private String iName;
    private long iDate;

    public ServerTaskData(@NonNull String token, @NonNull String name, long date) {
        this.iToken = token;
        this.iName = name;
        this.iDate = date;
    }

    /**
     * Fields are read in the same order writeToParcel writes them: token, name, date.
     */
    protected ServerTaskData(Parcel in) {
        iToken = in.readString();
        iName = in.readString();
        iDate = in.readLong();
    }

    public String getToken() {
        return iToken;
    }

    public String getName() {
        return iName;
    }

    public long getDate() {
        return iDate;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(iToken);
        dest.writeString(iName);
        dest.writeLong(iDate);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public enum Status {
        In_progress, Completed;

        private static BiMap<Status, String> MAPPER = ImmutableBiMap.of(In_progress, "in_progress", Completed, "completed");

        public static Status getState(String text) {
            // Reverse lookup: "in_progress" gives In_progress, "completed" gives Completed, and
            // any other text yields null rather than an exception.
            return MAPPER.inverse().get(text);
        }

        public static String getKey(Status state) {
            // Every constant has a key, so only a null state returns null.
            return MAPPER.get(state);
        }
    }
}
